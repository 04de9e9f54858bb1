/*
 * Unlike GetFriends, it names the user through user_id rather than sending an empty body, and the
 * suggestions come back as a users list of FullUser.
 */
package me.brasavel.houseclub.api.methods;

import java.util.List;

import me.brasavel.houseclub.api.ClubhouseAPIRequestServer;
import me.brasavel.houseclub.api.model.FullUser;

/**
 * People the user does not follow yet.
 */
public class GetSuggestUsers extends ClubhouseAPIRequestServer<GetSuggestUsers.Response> {
    public GetSuggestUsers(int userId){
        super(api("get_suggested_users"), Response.class);
        requestBody=body("user_id", userId);
    }

    public static class Response {
        public List<FullUser> users;
    }
}
