// Stand-in for the backend's chat uploads and file downloads (see StandInServer).
import java.util.*;

class ChatApi {
	/** Answers the endpoints of this area; null for any other name. */
	static Object handle(String name, Map<String, String> p) throws Exception {
		switch (name) {
		default: return null;
		}
	}
}
