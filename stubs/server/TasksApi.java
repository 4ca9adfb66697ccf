// Stand-in for the backend's task-bottle calls (see StandInServer).
import java.util.*;

class TasksApi {
	/** Answers the endpoints of this area; null for any other name. */
	static Object handle(String name, Map<String, String> p) throws Exception {
		switch (name) {
		default: return null;
		}
	}
}
