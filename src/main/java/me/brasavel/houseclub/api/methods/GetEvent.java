/*
 * Takes the numeric event id; the reply wraps one full Event, the type CreatEvent sends and
 * receives, in its event field.
 */
package me.brasavel.houseclub.api.methods;

import me.brasavel.houseclub.api.ClubhouseAPIRequestServer;
import me.brasavel.houseclub.api.model.Event;

/**
 * One event, with its room when it has one.
 */
public class GetEvent extends ClubhouseAPIRequestServer<GetEvent.Response> {
    public GetEvent(int eventId){
        super(api("get_event"), Response.class);
        requestBody=body("event_id", eventId);
    }

    public static class Response {
        public Event event;
    }
}
