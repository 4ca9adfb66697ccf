// Stand-in for the backend's profile photo, registration and version calls (see StandInServer).
import java.util.*;

class SettingsApi {
	/** Answers the endpoints of this area; null for any other name. */
	static Object handle(String name, Map<String, String> p) throws Exception {
		switch (name) {
		default: return null;
		}
	}
}
