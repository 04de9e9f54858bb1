/*
 * Same channel and user_id body as MakeAudience, sent to invite_to_channel, and the reply is a
 * bare BaseResponse, not the updated room.
 */
package me.brasavel.houseclub.api.methods;

import me.brasavel.houseclub.api.BaseResponse;
import me.brasavel.houseclub.api.ClubhouseAPIRequestServer;

/**
 * Lets a user see and join a room.
 */
public class inviteTchannel extends ClubhouseAPIRequestServer<BaseResponse> {
    public inviteTchannel(String channel, int userId){
        super(api("invite_to_channel"), BaseResponse.class);
        requestBody=body("channel", channel, "user_id", userId);
    }
}
