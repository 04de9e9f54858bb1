/*
 * The boolean picks the direction, so the same request type undoes a hide when sent again with
 * hide false; the reply is a bare BaseResponse.
 */
package me.brasavel.houseclub.api.methods;

import me.brasavel.houseclub.api.BaseResponse;
import me.brasavel.houseclub.api.ClubhouseAPIRequestServer;

/**
 * Hides a room from (or shows it again in) the signed-in user's room list.
 */
public class HideChanel extends ClubhouseAPIRequestServer<BaseResponse> {
    public HideChanel(String channel, boolean hide){
        super(api("hide_channel"), BaseResponse.class);
        requestBody=body("channel", channel, "hide", hide);
    }
}
