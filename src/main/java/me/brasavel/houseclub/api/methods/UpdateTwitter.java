/*
 * Sends the handle, token and secret together in one body, so unlike UpdateInstagram all three
 * keys go with every request.
 */
package me.brasavel.houseclub.api.methods;

import me.brasavel.houseclub.api.BaseResponse;
import me.brasavel.houseclub.api.ClubhouseAPIRequestServer;

/**
 * Links a Twitter handle to the signed-in user.
 */
public class UpdateTwitter extends ClubhouseAPIRequestServer<BaseResponse> {
    public UpdateTwitter(String username, String twitterToken, String twitterSecret){
        super(api("update_twitter_username"), BaseResponse.class);
        requestBody=body("username", username, "twitter_token", twitterToken, "twitter_secret", twitterSecret);
    }
}
