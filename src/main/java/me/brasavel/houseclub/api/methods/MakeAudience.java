/*
 * Names both the room and the user being moved; inviteTchannel sends the same channel and user_id
 * pair to its own endpoint.
 */
package me.brasavel.houseclub.api.methods;

import me.brasavel.houseclub.api.BaseResponse;
import me.brasavel.houseclub.api.ClubhouseAPIRequestServer;

/**
 * Puts a user into a room's audience.
 */
public class MakeAudience extends ClubhouseAPIRequestServer<BaseResponse> {
    public MakeAudience(String channel, int userId){
        super(api("make_audience"), BaseResponse.class);
        requestBody=body("channel", channel, "user_id", userId);
    }
}
