package com.ralnerex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.ralnerex.android.persist.ConversationStore;
import com.ralnerex.android.xms.VcardContactsProvider;
import com.ralnerex.sdk.events.ChatEvent;
import com.ralnerex.sdk.events.ClientEvent;
import com.ralnerex.sdk.events.DiscoveryEvent;
import com.ralnerex.sdk.model.ChatMessage;

import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's client against the stand-in backend, with a second device on the wire. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {

    @Test
    public void addressBooksThatNameEachOtherMakeBothUsersDiscoverTheOther() throws Exception {
        final Client a = ServerHelper.app();
        final ServerHelper.Peer b = new ServerHelper.Peer("discovery-b", "+31600000002", true);
        final List<ClientEvent> discoveries = new CopyOnWriteArrayList<>();
        a.addListener(event -> discoveries.add(event));
        ServerHelper.CONTACTS.add(new String[] {"Bea", b.phone});

        a.uploadAddressBook("Ann", ServerHelper.APP_PHONE, new VcardContactsProvider(RuntimeEnvironment.getApplication()));

        ServerHelper.await("B as A's contact", () -> a.getNetworkController().getContact(b.id) != null);
        ServerHelper.await("A's discovery result", () -> discoveries.stream().anyMatch(e -> e instanceof DiscoveryEvent));
        assertNotNull(b.await("100", ServerHelper.APP_PHONE).get("uid"));
        ServerHelper.rest("/api/1/addressBook/upload.json", b.token, true, "name", "Bea", "telephoneNumber", b.phone,
                "xmlAddressBook", ServerHelper.book("Ann", ServerHelper.APP_PHONE), "cid", "b-upload");
        assertEquals("1", b.await("301", "b-upload").get("added_to_user"));
    }

    @Test
    public void textReachesThePeerItsReadReceiptComesBackAndTypingReachesThePeer() throws Exception {
        Client a = ServerHelper.app();
        ServerHelper.Peer b = new ServerHelper.Peer("chat-b", "+31600000003", true);

        a.getCredentialControl().sendTextMessage(null, b.id, "hello there");

        String msgId = b.await("200", "hello there").get("msgid");
        ServerHelper.await("A's echo (sent)", () -> status(a, msgId) == 0);
        b.act("read_message", "e_user", b.await("200", msgId).get("from"), "e_msgid", msgId);
        ServerHelper.await("A's read receipt", () -> status(a, msgId) == 1);
        a.getCredentialControl().setDisappearingMode(b.id, true);
        assertEquals("on", b.await("203", "on").get("mode"));
    }

    @Test
    public void groupOfBothGetsCreatedAndItsMessageReachesBoth() throws Exception {
        Client a = ServerHelper.app();
        ServerHelper.Peer b = new ServerHelper.Peer("group-b", "+31600000004", true);

        a.getCredentialControl().createGroupChat("Trip", "Trip", new Vector<>(List.of(b.id)), false);

        Map<String, String> created = b.await("600", "Trip");
        String groupId = created.get("from");
        ServerHelper.await("the group among A's contacts", () -> a.getNetworkController().getContact(groupId) != null);
        a.getCredentialControl().sendTextMessage(created.get("conversationid"), groupId, "to all");
        Map<String, String> received = b.await("205", "to all");
        assertEquals(groupId, received.get("from"));
        ServerHelper.await("A's own copy", () -> status(a, received.get("msgid")) == 0);
    }

    @Test
    public void messageToAnOfflineUserArrivesWhenItBindsAgain() throws Exception {
        Client a = ServerHelper.app();
        ServerHelper.Peer b = new ServerHelper.Peer("offline-b", "+31600000005", true);
        b.close();

        List<ChatMessage> pending = new CopyOnWriteArrayList<>();
        a.getCredentialControl().addListener(event -> {
            if (event.getType() == ChatEvent.Type.CHATMESSAGE_ADDED_PENDING) {
                pending.add((ChatMessage) event.getData());
            }
        });
        a.getCredentialControl().sendTextMessage(null, b.id, "while you were away");
        ServerHelper.await("A's message sent", () -> !pending.isEmpty() && status(a, pending.get(0).getId()) == 0);

        ServerHelper.Peer again = new ServerHelper.Peer("offline-b", b.phone, false);
        assertEquals(b.id, again.id);
        assertNotNull(again.await("200", "while you were away"));
    }

    /** The stored status of a message: 2 pending, 0 sent, 1 read; -1 when not stored. */
    private static int status(Client a, String msgId) {
        Integer status = ((ConversationStore) a.getCredentialControl().getMessageStore()).getMessageValue(msgId, "status", Integer.class);
        return status == null ? -1 : status;
    }
}
