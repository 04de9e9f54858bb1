/*
 * Sends an empty body; unlike most replies here, the Response fields use snake_case names such as
 * user_profile and num_invites.
 */
package me.brasavel.houseclub.api.methods;

import me.brasavel.houseclub.api.ClubhouseAPIRequestServer;
import me.brasavel.houseclub.api.model.FullUser;

/**
 * The signed-in user with the invite and notification counts.
 */
public class Me extends ClubhouseAPIRequestServer<Me.Response> {
    public Me(){
        super(api("me"), Response.class);
        requestBody=body();
    }

    public static class Response {
        /**
         * The same FullUser type that CompletePhoneNumberAuth returns under the name userProfile.
         */
        public FullUser user_profile;
        public int num_invites;
        public boolean has_unread_notifications;
        public int actionable_notifications_count;
    }
}
