/*
 * Sends user_ids, topic and the two flags together, and parses the reply straight into Channel
 * rather than into a wrapper Response as the list calls do, so the new room's users and counts
 * arrive at once.
 */
package me.brasavel.houseclub.api.methods;

import java.util.List;

import me.brasavel.houseclub.api.ClubhouseAPIRequestServer;
import me.brasavel.houseclub.api.model.Channel;

/**
 * Creates a room (with the invited users, or none) and answers it, its creator in it as a speaker.
 */
public class CreatChanel extends ClubhouseAPIRequestServer<Channel> {
    public CreatChanel(List<Integer> userIds, String topic, boolean isPrivate, boolean isSocialMode){
        super(api("create_channel"), Channel.class);
        requestBody=body("user_ids", userIds, "topic", topic, "is_private", isPrivate, "is_social_mode", isSocialMode);
    }
}
