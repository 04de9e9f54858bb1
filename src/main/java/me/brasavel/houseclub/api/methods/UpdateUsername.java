/*
 * Sends the wanted name under username with no local check; UpdateName sets the display name
 * through a separate endpoint.
 */
package me.brasavel.houseclub.api.methods;

import me.brasavel.houseclub.api.BaseResponse;
import me.brasavel.houseclub.api.ClubhouseAPIRequestServer;

/**
 * Sets the signed-in user's username (refused when it is taken).
 */
public class UpdateUsername extends ClubhouseAPIRequestServer<BaseResponse> {
    public UpdateUsername(String username){
        super(api("update_username"), BaseResponse.class);
        requestBody=body("username", username);
    }
}
