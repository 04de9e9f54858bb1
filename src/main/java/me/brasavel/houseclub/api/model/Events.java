/*
 * List-item form of an event, returned by GetAllEvents and GetMyEvents, whose hosts use the
 * lighter User type.
 */
package me.brasavel.houseclub.api.model;

import java.util.List;

/**
 * An entry of an events list; time_start is the server's text.
 */
public class Events {
    public int event_id;
    public String name;
    public String description;
    public String url;
    public String time_start;
    public List<User> hosts;
}
