/*
 * Sends an empty body, and its reply class holds just two booleans, the same pair that
 * CompletePhoneNumberAuth.Response carries beside its token and profile.
 */
package me.brasavel.houseclub.api.methods;

import me.brasavel.houseclub.api.ClubhouseAPIRequestServer;

/**
 * Asks whether the signed-in user is still waitlisted or has yet to set up the account.
 */
public class CheckWaitlistStatus extends ClubhouseAPIRequestServer<CheckWaitlistStatus.Response> {
    public CheckWaitlistStatus(){
        super(api("check_waitlist_status"), Response.class);
        requestBody=body();
    }

    public static class Response {
        public boolean isWaitlisted;
        public boolean isOnboarding;
    }
}
