/*
 * Lighter than FullUser, with no bio or last-active time, plus an isSpeaker flag.
 */
package me.brasavel.houseclub.api.model;

/**
 * A person as shown in a room, an event's hosts or a notification.
 */
public class User {
    public int userId;
    public String name;
    public String username;
    public String photoUrl;
    public boolean isSpeaker;
}
