/*
 * Public-field record that CreatEvent sends whole and that GetEvent and CreatEvent receive; its
 * hosts are full FullUser records, unlike the User hosts in Events, and its fields mix camelCase
 * and snake_case names.
 */
package me.brasavel.houseclub.api.model;

import java.util.Date;
import java.util.List;

/**
 * One event: sent to create it, and answered by GetEvent and CreatEvent. channel is its room
 * id, or null before it has one.
 */
public class Event {
    public int eventId;
    public int owner_id;
    public String name;
    public String description;
    public String url;
    public Date timeStart;
    public long timestamp;
    public String timezone_identifier;
    public List<FullUser> hosts;
    public String channel;
    public String channel_id;
    public boolean isExpired;
}
