/*
 * The Event object itself is the request body, not body(...) pairs, and the reply wraps the stored
 * event in a field named events.
 */
package me.brasavel.houseclub.api.methods;

import me.brasavel.houseclub.api.ClubhouseAPIRequestServer;
import me.brasavel.houseclub.api.model.Event;

/**
 * Creates an event; the server answers the stored event.
 */
public class CreatEvent extends ClubhouseAPIRequestServer<CreatEvent.Response> {
    public CreatEvent(Event event){
        super(api("create_event"), Response.class);
        requestBody=event;
    }

    public static class Response {
        public Event events;
    }
}
