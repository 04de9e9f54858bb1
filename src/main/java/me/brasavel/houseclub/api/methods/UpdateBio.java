/*
 * Sends the bio text exactly as given under the bio key, and the reply is a bare BaseResponse with
 * no profile data.
 */
package me.brasavel.houseclub.api.methods;

import me.brasavel.houseclub.api.BaseResponse;
import me.brasavel.houseclub.api.ClubhouseAPIRequestServer;

/**
 * Sets the signed-in user's bio.
 */
public class UpdateBio extends ClubhouseAPIRequestServer<BaseResponse> {
    public UpdateBio(String bio){
        super(api("update_bio"), BaseResponse.class);
        requestBody=body("bio", bio);
    }
}
