/*
 * Pages are requested by number under the page key, and each item is the lighter Events type, the
 * same one GetMyEvents returns.
 */
package me.brasavel.houseclub.api.methods;

import java.util.List;

import me.brasavel.houseclub.api.ClubhouseAPIRequestServer;
import me.brasavel.houseclub.api.model.Events;

/**
 * Upcoming events, one page.
 */
public class GetAllEvents extends ClubhouseAPIRequestServer<GetAllEvents.Response> {
    public GetAllEvents(int page){
        super(api("get_all_events"), Response.class);
        requestBody=body("page", page);
    }

    public static class Response {
        public List<Events> events;
    }
}
