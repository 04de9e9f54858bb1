/*
 * Second sign-in step after StartPhoneNumberAuth: it pairs the phone number with the received
 * code, sent under the verification_code key.
 */
package me.brasavel.houseclub.api.methods;

import me.brasavel.houseclub.api.ClubhouseAPIRequestServer;
import me.brasavel.houseclub.api.model.FullUser;

/**
 * Signs in with the code the server sent to the phone number.
 */
public class CompletePhoneNumberAuth extends ClubhouseAPIRequestServer<CompletePhoneNumberAuth.Response> {
    public CompletePhoneNumberAuth(String phoneNumber, String code){
        super(api("complete_phone_number_auth"), Response.class);
        requestBody=body("phone_number", phoneNumber, "verification_code", code);
    }

    public static class Response {
        /**
         * Set from a successful sign-in; the two flags that follow carry the same state
         * CheckWaitlistStatus reports.
         */
        public String authToken;
        public boolean isWaitlisted;
        public boolean isOnboarding;
        /**
         * The signed-in user, in the same FullUser shape that GetFriends and GetUsers return.
         */
        public FullUser userProfile;
    }
}
