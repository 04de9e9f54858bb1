/*
 * exec() runs inside the constructor, so requestBody and ownServer must both be set before it;
 * moving either after exec() would send the request without it.
 */
package me.brasavel.houseclub.api.methods;

import android.content.Context;

import me.brasavel.houseclub.api.BaseResponse;
import me.brasavel.houseclub.api.ClubhouseAPIRequestServer;
import me.brasavel.houseclub.utils.Const;

/**
 * Has the app's own server notify a user about a room (kind 1 ping, 3 hand accepted, 4 private
 * room). It is sent as soon as it is made.
 */
public class NotificationCenter extends ClubhouseAPIRequestServer<BaseResponse> {
    public NotificationCenter(int userId, int type, Context context, String channel, int kind, String topic){
        super(Const.ServiceType.NOTIFICATION_CENTER, BaseResponse.class);
        // type and kind are separate ints sent side by side in the body, while channel and topic
        // are sent exactly as given.
        requestBody=body("user_id", userId, "type", type, "channel", channel, "kind", kind, "topic", topic);
        ownServer=true;
        exec();
    }
}
