/*
 * Sends user_id; the reply's userProfile is a Profile, which adds the user's clubs to the FullUser
 * fields.
 */
package me.brasavel.houseclub.api.methods;

import java.util.List;

import me.brasavel.houseclub.api.ClubhouseAPIRequestServer;
import me.brasavel.houseclub.api.model.Clubs;
import me.brasavel.houseclub.api.model.FullUser;

/**
 * A user's profile with the clubs the user is in.
 */
public class GetProfile extends ClubhouseAPIRequestServer<GetProfile.Response> {
    public GetProfile(int userId){
        super(api("get_profile"), Response.class);
        requestBody=body("user_id", userId);
    }

    public static class Response {
        public Profile userProfile;
    }

    /**
     * Being a FullUser, a Profile can go wherever one is expected, but FullUser's parcel methods
     * carry only their own fields, not clubs.
     */
    public static class Profile extends FullUser {
        public List<Clubs> clubs;
    }
}
