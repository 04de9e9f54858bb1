/*
 * Needs no parameters because the body is empty; the people come back as a users list of FullUser,
 * the same shape GetUsers and GetSuggestUsers return.
 */
package me.brasavel.houseclub.api.methods;

import java.util.List;

import me.brasavel.houseclub.api.ClubhouseAPIRequestServer;
import me.brasavel.houseclub.api.model.FullUser;

/**
 * The people the signed-in user follows.
 */
public class GetFriends extends ClubhouseAPIRequestServer<GetFriends.Response> {
    public GetFriends(){
        super(api("get_friends"), Response.class);
        requestBody=body();
    }

    public static class Response {
        public List<FullUser> users;
    }
}
