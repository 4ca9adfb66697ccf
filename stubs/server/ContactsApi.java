// Stand-in for the backend's contact, search and group calls (see StandInServer).
import java.util.*;

class ContactsApi {
	/** Answers the endpoints of this area; null for any other name. */
	static Object handle(String name, Map<String, String> p) throws Exception {
		switch (name) {
		default: return null;
		}
	}
}
