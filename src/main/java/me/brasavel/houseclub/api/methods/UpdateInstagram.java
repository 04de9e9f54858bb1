/*
 * Sends only the handle under the username key, with no token pair such as UpdateTwitter sends,
 * and the reply is a bare BaseResponse.
 */
package me.brasavel.houseclub.api.methods;

import me.brasavel.houseclub.api.BaseResponse;
import me.brasavel.houseclub.api.ClubhouseAPIRequestServer;

/**
 * Links an Instagram handle to the signed-in user.
 */
public class UpdateInstagram extends ClubhouseAPIRequestServer<BaseResponse> {
    public UpdateInstagram(String username){
        super(api("update_instagram_username"), BaseResponse.class);
        requestBody=body("username", username);
    }
}
