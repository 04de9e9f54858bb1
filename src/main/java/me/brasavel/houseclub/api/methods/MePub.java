/*
 * Goes to Const.ServiceType.ME_PUB instead of an api(...) endpoint, and ownServer marks the
 * request for the app's own server; the token is the only input, and the reply nests its flag,
 * event id and name inside a message object.
 */
package me.brasavel.houseclub.api.methods;

import me.brasavel.houseclub.api.ClubhouseAPIRequestServer;
import me.brasavel.houseclub.utils.Const;

/**
 * Gives the app's own server the push token; it answers whether an event of the user's starts now.
 */
public class MePub extends ClubhouseAPIRequestServer<MePub.Response> {
    public MePub(String token){
        super(Const.ServiceType.ME_PUB, Response.class);
        requestBody=body("token", token);
        ownServer=true;
    }

    public static class Response {
        public Message message;
    }

    public static class Message {
        public boolean have_event;
        public int event_now_id;
        public String name;
    }
}
