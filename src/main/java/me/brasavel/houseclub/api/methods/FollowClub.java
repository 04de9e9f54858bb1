/*
 * Sends only club_id; UnfollowClub sends the same body to its own endpoint, and both reply with
 * the bare BaseResponse.
 */
package me.brasavel.houseclub.api.methods;

import me.brasavel.houseclub.api.BaseResponse;
import me.brasavel.houseclub.api.ClubhouseAPIRequestServer;

/**
 * Follows a club (refused when the club allows no followers).
 */
public class FollowClub extends ClubhouseAPIRequestServer<BaseResponse> {
    public FollowClub(int clubId){
        super(api("follow_club"), BaseResponse.class);
        requestBody=body("club_id", clubId);
    }
}
