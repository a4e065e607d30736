package server;

import com.ralnerex.android.xms.TestServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** What the stand-in server holds about groups, invitations and Facebook accounts, for the job tests. */
public final class JobsView {
	private final XmsServer server;

	private JobsView(XmsServer server) {
		this.server = server;
	}

	public static JobsView get() throws Exception {
		return new JobsView(TestServer.start());
	}

	/** The user whose verified number has the digits of phone. */
	private XmsServer.User user(String phone) {
		for (XmsServer.User u : server.byPhone.values()) {
			if (u.phone.replaceAll("[^0-9]", "").equals(phone.replaceAll("[^0-9]", ""))) {
				return u;
			}
		}
		return null;
	}

	public String pin(String phone) {
		synchronized (server) {
			return user(phone).pin;
		}
	}

	/** The numbers the owner of phone has invited by its own SMS. */
	public Set<String> invited(String phone) {
		synchronized (server) {
			return Set.copyOf(user(phone).invited);
		}
	}

	/** The groups the owner of phone is in, each as its id, topic and members' numbers. */
	public List<List<String>> groups(String phone) {
		synchronized (server) {
			List<List<String>> groups = new ArrayList<>();
			for (XmsServer.Group g : server.groups.values()) {
				if (g.members.contains(user(phone).id)) {
					List<String> group = new ArrayList<>(List.of(g.id, String.valueOf(g.topic)));
					for (String m : g.members) {
						group.add(server.users.get(m).phone);
					}
					groups.add(group);
				}
			}
			return groups;
		}
	}

	/** Whether the owner of phone has muted the contact or group. */
	public boolean muted(String phone, String id) {
		synchronized (server) {
			return user(phone).muted.contains(id);
		}
	}

	/** A new Facebook account on Facebook's side of the stand-in; returns its access token. */
	public String facebookAccount(String name) {
		synchronized (server) {
			String token = "EAAB" + XmsServer.random(8);
			server.facebookAccounts.put(token, new String[] {XmsServer.digits(15), name});
			return token;
		}
	}

	/** The owner of phone as the server knows it: its Facebook id, uploaded Facebook token and picture. */
	public List<String> facebook(String phone) {
		synchronized (server) {
			XmsServer.User u = user(phone);
			String id = server.byFacebookId.entrySet().stream().filter(e -> e.getValue() == u).map(e -> e.getKey())
					.findFirst().orElse(null);
			return java.util.Arrays.asList(id, u.facebookToken, u.pictureUrl);
		}
	}

	/** Links the Facebook account of the token to the owner of phone, as its app would. */
	public void link(String phone, String facebookToken) {
		synchronized (server) {
			server.byFacebookId.put(server.facebookAccounts.get(facebookToken)[0], user(phone));
		}
	}
}
