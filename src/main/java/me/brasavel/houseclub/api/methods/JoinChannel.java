/*
 * Same one-key body as GetChannel and LeaveChannel; the reply parses straight into Channel, so the
 * joined room's users arrive at once.
 */
package me.brasavel.houseclub.api.methods;

import me.brasavel.houseclub.api.ClubhouseAPIRequestServer;
import me.brasavel.houseclub.api.model.Channel;

/**
 * Joins a room; answers the room.
 */
public class JoinChannel extends ClubhouseAPIRequestServer<Channel> {
    public JoinChannel(String channel){
        super(api("join_channel"), Channel.class);
        requestBody=body("channel", channel);
    }
}
