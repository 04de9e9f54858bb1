/*
 * Like CreatEvent, it sends a model object whole, here a Channel, and like MePub it targets a
 * Const.ServiceType address with ownServer set; the reply is a bare BaseResponse.
 */
package me.brasavel.houseclub.api.methods;

import me.brasavel.houseclub.api.BaseResponse;
import me.brasavel.houseclub.api.ClubhouseAPIRequestServer;
import me.brasavel.houseclub.api.model.Channel;
import me.brasavel.houseclub.utils.Const;

/**
 * Gives the app's own server the data of a room being created (its topic encoded).
 */
public class sendDataChannels extends ClubhouseAPIRequestServer<BaseResponse> {
    public sendDataChannels(Channel channel){
        super(Const.ServiceType.SEND_DATA_CHANNELS, BaseResponse.class);
        requestBody=channel;
        ownServer=true;
    }
}
