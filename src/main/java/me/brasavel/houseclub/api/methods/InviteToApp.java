/*
 * Sends name, phone_number and message exactly as passed, with none of them checked here, and the
 * reply is a bare BaseResponse.
 */
package me.brasavel.houseclub.api.methods;

import me.brasavel.houseclub.api.BaseResponse;
import me.brasavel.houseclub.api.ClubhouseAPIRequestServer;

/**
 * Invites someone by phone number (refused when no invites are left).
 */
public class InviteToApp extends ClubhouseAPIRequestServer<BaseResponse> {
    public InviteToApp(String name, String phoneNumber, String message){
        super(api("invite_to_app"), BaseResponse.class);
        requestBody=body("name", name, "phone_number", phoneNumber, "message", message);
    }
}
