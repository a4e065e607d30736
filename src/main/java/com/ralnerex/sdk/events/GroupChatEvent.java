/*
 * Chat event for group chats that carries an optional group name, announced flag, group id and
 * description, all fixed at construction.
 */
package com.ralnerex.sdk.events;

/**
* An event about a group chat, e.g. a failed group creation.
*/
public final class GroupChatEvent extends ChatEvent {

    private final String groupName;
    private final boolean announced;

    private final String groupId;
    private final String description;

    public GroupChatEvent(Type type) {
        this(type, null);
    }

    public GroupChatEvent(Type type, Object data) {
        this(type, data, null, false, null, null);
    }

    /**
     * Leaves data and groupName null and announced false. The subject argument is stored and read
     * back through getDescription.
     */
    public GroupChatEvent(Type type, String groupId, String subject) {
        this(type, null, null, false, groupId, subject);
    }

    public GroupChatEvent(Type type, Object data, String groupName, boolean announced, String groupId, String subject) {
        super(type, data);
        this.groupName = groupName;
        this.announced = announced;
        this.groupId = groupId;
        this.description = subject;
    }

    public String getGroupName() {
        return groupName;
    }

    @Override
    public String toString() {
        return "GroupChatEvent: " + getType();
    }

    public boolean isAnnounced() {
        return announced;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getDescription() {
        return description;
    }
}
