/*
 * Counterpart of FollowClub: the same club_id body goes to unfollow_club, and the reply is a bare
 * BaseResponse.
 */
package me.brasavel.houseclub.api.methods;

import me.brasavel.houseclub.api.BaseResponse;
import me.brasavel.houseclub.api.ClubhouseAPIRequestServer;

/**
 * Stops following a club.
 */
public class UnfollowClub extends ClubhouseAPIRequestServer<BaseResponse> {
    public UnfollowClub(int clubId){
        super(api("unfollow_club"), BaseResponse.class);
        requestBody=body("club_id", clubId);
    }
}
