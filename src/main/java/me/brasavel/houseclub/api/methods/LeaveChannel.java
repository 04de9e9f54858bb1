/*
 * Sends the same channel key as JoinChannel, but the reply is a bare BaseResponse rather than the
 * room.
 */
package me.brasavel.houseclub.api.methods;

import me.brasavel.houseclub.api.BaseResponse;
import me.brasavel.houseclub.api.ClubhouseAPIRequestServer;

/**
 * Leaves a room.
 */
public class LeaveChannel extends ClubhouseAPIRequestServer<BaseResponse> {
    public LeaveChannel(String channel){
        super(api("leave_channel"), BaseResponse.class);
        requestBody=body("channel", channel);
    }
}
