package server;

import java.util.Map;

/** What the stand-in server holds about a user's contacts, for the contacts job tests. */
public final class ContactsView {
	private final XmsServer server;

	public ContactsView(XmsServer server) {
		this.server = server;
	}

	/** The user that owns the verified number, or null. */
	public String userId(String phone) {
		synchronized (server) {
			XmsServer.User u = server.byPhone.get(XmsServer.normalize(phone));
			u = u != null ? u : server.byPhone.get(phone.replace("+", ""));
			return u == null ? null : u.id;
		}
	}

	/** The numbers and names of the address books the owner of phone has uploaded. */
	public Map<String, String> addressBook(String phone) {
		synchronized (server) {
			XmsServer.User u = server.users.get(userId(phone));
			return u == null ? Map.of() : Map.copyOf(u.book);
		}
	}

	/** Whether the owners of the two numbers are contacts of each other. */
	public boolean connected(String phone, String otherPhone) {
		synchronized (server) {
			XmsServer.User u = server.users.get(userId(phone));
			return u != null && u.contacts.contains(userId(otherPhone));
		}
	}

	public String pin(String phone) {
		synchronized (server) {
			return server.users.get(userId(phone)).pin;
		}
	}

	/** The settings the owner of phone has stored on the server (favourites among them). */
	public Map<String, String> settings(String phone) {
		synchronized (server) {
			return Map.copyOf(server.users.get(userId(phone)).settings);
		}
	}

	/** The Google account linked to the owner of phone, and the Google token it uploaded: "id token". */
	public String google(String phone) {
		synchronized (server) {
			XmsServer.User u = server.users.get(userId(phone));
			return server.byGoogleId.entrySet().stream().filter(e -> e.getValue() == u).map(e -> e.getKey())
					.findFirst().orElse(null) + " " + u.googleToken;
		}
	}
}
