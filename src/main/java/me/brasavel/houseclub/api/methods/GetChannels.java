/*
 * Sends an empty body; the rooms come back wrapped in a channels list, each parsed into the same
 * Channel type GetChannel returns.
 */
package me.brasavel.houseclub.api.methods;

import java.util.List;

import me.brasavel.houseclub.api.ClubhouseAPIRequestServer;
import me.brasavel.houseclub.api.model.Channel;

/**
 * The rooms the signed-in user may see.
 */
public class GetChannels extends ClubhouseAPIRequestServer<GetChannels.Response> {
    public GetChannels(){
        super(api("get_channels"), Response.class);
        requestBody=body();
    }

    public static class Response {
        public List<Channel> channels;
    }
}
