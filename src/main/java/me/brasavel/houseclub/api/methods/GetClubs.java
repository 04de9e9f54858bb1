/*
 * The query string goes into the body unchanged, and matches come back as a clubs list of the
 * Clubs type, which GetProfile.Profile also uses.
 */
package me.brasavel.houseclub.api.methods;

import java.util.List;

import me.brasavel.houseclub.api.ClubhouseAPIRequestServer;
import me.brasavel.houseclub.api.model.Clubs;

/**
 * Clubs that match the query.
 */
public class GetClubs extends ClubhouseAPIRequestServer<GetClubs.Response> {
    public GetClubs(String query){
        super(api("get_clubs"), Response.class);
        requestBody=body("query", query);
    }

    public static class Response {
        public List<Clubs> clubs;
    }
}
