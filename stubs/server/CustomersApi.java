// Stand-in for the backend's customer, policy and visit-result calls (see StandInServer).
import java.util.*;

class CustomersApi {
	/** Answers the endpoints of this area; null for any other name. */
	static Object handle(String name, Map<String, String> p) throws Exception {
		switch (name) {
		default: return null;
		}
	}
}
