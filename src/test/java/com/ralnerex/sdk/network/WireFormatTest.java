package com.ralnerex.sdk.network;

import static org.junit.Assert.assertEquals;

import com.ralnerex.sdk.Action;
import com.ralnerex.sdk.ActionType;
import com.ralnerex.sdk.Message2;
import com.ralnerex.sdk.MessageParseException;
import com.ralnerex.sdk.MessageParser;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

/** The socket line format: actions as written by the client, results and events as read back. */
public class WireFormatTest {

    private static final String TEXT = "a;b=c:d \u00e9\u20ac";

    /** What LineReader hands on. */
    static final class Received implements MessageListener {
        Hashtable parameters;
        Message2 message;

        public void onMessage(Message2 m) { message = m; }
        public void onParameters(Hashtable p) { parameters = p; }
        public void onError() { }
    }

    private static Received read(byte[] line) {
        Received received = new Received();
        new LineReader(new ByteArrayInputStream(line), received).run();
        return received;
    }

    @Test
    public void actionWrittenComesBackThroughTheResultReader() throws Exception {
        Hashtable params = new Hashtable();
        params.put("e_message", TEXT);
        params.put("e_user", "u1002");
        params.put("e_msgid", "Ab3dE9xQ");
        Action action = new Action(ActionType.sendMessage, params);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write('#');
        action.writeTo(out);
        out.write('\n');

        Hashtable back = read(out.toByteArray()).parameters;
        assertEquals(TEXT, back.get("e_message"));
        assertEquals("send_message", back.get("e_action"));
        assertEquals(action.getCorrelationId(), back.get("e_cid"));
        assertEquals(5, back.size());
    }

    @Test
    public void eventLineBecomesMessage() throws Exception {
        String line = "200:1700000000123:u%C3%A9:xms:from=u1001;message=a%3Bb%3Dc%3Ad%20%C3%A9%E2%82%AC;cid=c1-2;\n";
        Message2 m = read(line.getBytes("US-ASCII")).message;
        assertEquals(200, m.getType());
        assertEquals("1700000000123", m.getMetadata("time"));
        assertEquals("u\u00e9", m.getMetadata("account"));
        assertEquals("xms", m.getMetadata("network"));
        assertEquals("u1001", m.getParameter("from"));
        assertEquals(TEXT, m.getParameter("message"));
        assertEquals("c1-2", m.getClientId());
    }

    @Test(expected = MessageParseException.class)
    public void eventLineWithoutNumericTimeIsRejected() throws Exception {
        MessageParser.parseMessage("200:soon::xms:from=u1001;");
    }
}
