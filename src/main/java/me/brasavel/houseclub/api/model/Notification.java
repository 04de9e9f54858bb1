/*
 * Public-field record with no behaviour; userProfile uses the lighter User type, and UserId is a
 * separate plain int field.
 */
package me.brasavel.houseclub.api.model;

/**
 * A notification: from userProfile, about a room (channel) or an event (eventId); message is
 * encoded text.
 */
public class Notification {
    public int notificationId;
    public int type;
    public String channel;
    public int eventId;
    public String message;
    public String timeCreated;
    public boolean inUnread;
    public User userProfile;
    public int UserId;
}
