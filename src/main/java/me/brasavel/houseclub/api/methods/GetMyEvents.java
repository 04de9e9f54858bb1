/*
 * Same page-numbered request and Events list as GetAllEvents, differing only in the endpoint name,
 * so paging code on the caller's side can treat both alike.
 */
package me.brasavel.houseclub.api.methods;

import java.util.List;

import me.brasavel.houseclub.api.ClubhouseAPIRequestServer;
import me.brasavel.houseclub.api.model.Events;

/**
 * Upcoming events the signed-in user owns or hosts, one page.
 */
public class GetMyEvents extends ClubhouseAPIRequestServer<GetMyEvents.Response> {
    public GetMyEvents(int page){
        super(api("get_my_events"), Response.class);
        requestBody=body("page", page);
    }

    public static class Response {
        public List<Events> events;
    }
}
