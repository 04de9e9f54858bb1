/*
 * The query goes into the body as given, null included, and matches come back as a users list of
 * FullUser, the type GetFriends also returns.
 */
package me.brasavel.houseclub.api.methods;

import java.util.List;

import me.brasavel.houseclub.api.ClubhouseAPIRequestServer;
import me.brasavel.houseclub.api.model.FullUser;

/**
 * People whose name, username or bio holds the query (everyone for null).
 */
public class GetUsers extends ClubhouseAPIRequestServer<GetUsers.Response> {
    public GetUsers(String query){
        super(api("get_users"), Response.class);
        requestBody=body("query", query);
    }

    public static class Response {
        public List<FullUser> users;
    }
}
