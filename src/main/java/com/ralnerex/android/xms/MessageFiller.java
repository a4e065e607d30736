/*
 * Generates filler chat messages for a contact and stores them in the persistent chat model. Each
 * message randomly runs to or from the contact and is built from words picked at random from the
 * words list, which loadWords must set before addMessagesToDB is called.
 */
package com.ralnerex.android.xms;

import android.content.Context;

import com.ralnerex.sdk.model.ChatMessage;
import com.ralnerex.sdk.model.Contact;
import com.ralnerex.sdk.model.persist.PersistentChatModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class MessageFiller {

    /**
     * Minimum message length in characters; a message ends with the first word that reaches it.
     */
    private static final int MIN_MESSAGE_LENGTH = 60;
    
    private Context context;
    private PersistentChatModel protocolModel;
    private Random random;
    private List<String> words;
    
    public MessageFiller(Context context, PersistentChatModel protocolModel) {
        super();
        this.context = context;
        this.protocolModel = protocolModel;
        this.random = new Random();
    }
        
    public void loadWords() {
        words = new ArrayList<String>();
    }
    
    public void addMessagesToDB(int amount, Contact contact) {
        String from = contact.getContactId();
        String to = null;
        // Each message gets the current time as its timestamp and the fixed id noid.
        for (int i = 0; i < amount; i++) {
            String messageFrom;
            String messageTo;
            // randomly pick the direction of the message
            if(random.nextBoolean()){
                messageFrom = from;
                messageTo = to;
            }
            else{
                messageFrom = to;
                messageTo = from;
            }
            ChatMessage m = new ChatMessage(getRandomMsg(MIN_MESSAGE_LENGTH), System.currentTimeMillis(), "noid", messageFrom, messageTo);
            protocolModel.addChatMessage(m);
        }
    }

    private String getRandomMsg(int length) {
        StringBuffer sb=new StringBuffer();
        // Appends a random word and a space until the target is reached, so output can exceed it
        // by one word plus a space; with target 60 and length 58, a five-letter word gives 64.
        while (sb.length() < length) {
            sb.append(words.get(random.nextInt(words.size())));
            sb.append(" ");            
        }
        return sb.toString();
    }
}
