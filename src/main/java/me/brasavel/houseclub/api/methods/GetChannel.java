/*
 * Takes the room's id string, the value held in Channel.channel, and parses the reply directly
 * into Channel with no wrapper.
 */
package me.brasavel.houseclub.api.methods;

import me.brasavel.houseclub.api.ClubhouseAPIRequestServer;
import me.brasavel.houseclub.api.model.Channel;

/**
 * Gets a room with the people in it.
 */
public class GetChannel extends ClubhouseAPIRequestServer<Channel> {
    public GetChannel(String channel){
        super(api("get_channel"), Channel.class);
        requestBody=body("channel", channel);
    }
}
