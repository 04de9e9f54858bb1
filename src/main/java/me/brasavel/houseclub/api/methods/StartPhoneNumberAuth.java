/*
 * First sign-in step, paired with CompletePhoneNumberAuth, which sends the same phone number back
 * with the received code and gets the token.
 */
package me.brasavel.houseclub.api.methods;

import me.brasavel.houseclub.api.BaseResponse;
import me.brasavel.houseclub.api.ClubhouseAPIRequestServer;

/**
 * Asks the server to send a sign-in code to the phone number.
 */
public class StartPhoneNumberAuth extends ClubhouseAPIRequestServer<BaseResponse> {
    public StartPhoneNumberAuth(String phoneNumber){
        super(api("start_phone_number_auth"), BaseResponse.class);
        requestBody=body("phone_number", phoneNumber);
    }
}
