package com.ralnerex.android.persist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The upgrade from an old database: typed messages, event rows and one conversation per chat. */
@RunWith(RobolectricTestRunner.class)
public class ChatHistorySyncerTest {
	private SQLiteDatabase db;

	@Before
	public void oldDatabase() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE messages (_id INTEGER PRIMARY KEY, msgsid TEXT UNIQUE, msg_type TEXT, senderid TEXT,"
				+ " recipientid TEXT, content TEXT, timestamp INTEGER, status INTEGER, conversationid TEXT,"
				+ " original_senderid TEXT, msg_params TEXT)");
		db.execSQL("CREATE TABLE conversations (_id INTEGER PRIMARY KEY, contact_id TEXT, is_group_chat BOOLEAN,"
				+ " msgsid TEXT, msg_type TEXT, senderid TEXT, recipientid TEXT, original_senderid TEXT, conversationid TEXT,"
				+ " content TEXT, msg_params TEXT, timestamp INTEGER, status INTEGER, unread_msg_count INTEGER, title TEXT,"
				+ " is_topic_set BOOLEAN, is_muted BOOLEAN, participant_ids TEXT)");
		db.execSQL("CREATE TABLE FTSmediamsg (media_msgsid TEXT PRIMARY KEY, media_type INTEGER, media_content_type TEXT,"
				+ " media_url TEXT, media_file_size INTEGER, media_file_size_encoded INTEGER)");
		db.execSQL("CREATE TABLE FTSlocationmsg (location_msgsid TEXT PRIMARY KEY, latitude REAL, longitude REAL,"
				+ " location_fix_time INTEGER, accuracy REAL, provider TEXT)");
		db.execSQL("CREATE TABLE conversation_events (rowid INTEGER PRIMARY KEY, type TEXT, title TEXT, conversationid TEXT,"
				+ " participantid TEXT, original_senderid TEXT, groupid TEXT, timestamp INTEGER, client_requested BOOLEAN)");
		message("m1", "annannan", null, 1, 0);
		message("m2", null, "annannan", 2, 1);
		message("m3", "annannan", null, 3, 0);
		message("m4", "bobbobbo", null, 4, 2);
		db.execSQL("INSERT INTO FTSmediamsg VALUES ('m3', 1, 'image/jpeg', 'http://media/1', 20, 0)");
		db.execSQL("INSERT INTO FTSlocationmsg VALUES ('m4', 52.5, 4.5, 99, 10, 'gps')");
		db.execSQL("INSERT INTO conversation_events (type, title, conversationid, participantid, original_senderid, groupid,"
				+ " timestamp) VALUES ('EN', 'Lunch', 'c1', 'annannan', 'annannan', 'grpgrpgr', 5)");

		new ChatHistorySyncer(db).syncAll();
	}

	private void message(String id, String sender, String recipient, long time, int status) {
		db.execSQL("INSERT INTO messages (msgsid, senderid, recipientid, content, timestamp, status) VALUES (?, ?, ?, 'hi', ?, ?)",
				new Object[] {id, sender, recipient, time, status});
	}

	private String field(String sql) {
		Cursor c = db.rawQuery(sql, null);
		try {
			c.moveToFirst();
			return c.getString(0);
		} finally {
			c.close();
		}
	}

	@Test
	public void typesMessagesFromTheSideTablesAndCopiesEvents() {
		assertEquals("T", field("SELECT msg_type FROM messages WHERE msgsid = 'm1'"));
		assertEquals("M", field("SELECT msg_type FROM messages WHERE msgsid = 'm3'"));
		String media = field("SELECT msg_params FROM messages WHERE msgsid = 'm3'");
		assertTrue(media, media.contains("\"mediaUrl\":\"http:\\/\\/media\\/1\"") && media.contains("\"mediaFileSize\":\"20\""));
		assertEquals("L", field("SELECT msg_type FROM messages WHERE msgsid = 'm4'"));
		assertTrue(field("SELECT msg_params FROM messages WHERE msgsid = 'm4'").contains("\"latitude\":52.5"));
		assertEquals("Lunch", field("SELECT content FROM messages WHERE msg_type = 'EN' AND recipientid = 'grpgrpgr'"));
	}

	@Test
	public void buildsOneConversationPerChatFromItsLatestMessage() {
		assertEquals("3", field("SELECT COUNT(*) FROM conversations"));
		assertEquals("m3", field("SELECT msgsid FROM conversations WHERE contact_id = 'annannan'"));
		// m1 and m3 are incoming and still new; m2 was sent.
		assertEquals("2", field("SELECT unread_msg_count FROM conversations WHERE contact_id = 'annannan'"));
		assertEquals("0", field("SELECT unread_msg_count FROM conversations WHERE contact_id = 'bobbobbo'"));
		assertEquals("1|Lunch|c1|1", field("SELECT is_group_chat || '|' || title || '|' || conversationid || '|' || is_topic_set"
				+ " FROM conversations WHERE contact_id = 'grpgrpgr'"));
	}
}
