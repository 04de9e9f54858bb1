/*
 * Sends the name under the name key as given; UpdateUsername sets the separate username field
 * through its own endpoint.
 */
package me.brasavel.houseclub.api.methods;

import me.brasavel.houseclub.api.BaseResponse;
import me.brasavel.houseclub.api.ClubhouseAPIRequestServer;

/**
 * Sets the signed-in user's full name.
 */
public class UpdateName extends ClubhouseAPIRequestServer<BaseResponse> {
    public UpdateName(String name){
        super(api("update_name"), BaseResponse.class);
        requestBody=body("name", name);
    }
}
