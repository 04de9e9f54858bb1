/*
 * Only a request description: the constructor gives the endpoint name and BaseResponse as the
 * reply type, and the body carries club_id and topic_id.
 */
package me.brasavel.houseclub.api.methods;

import me.brasavel.houseclub.api.BaseResponse;
import me.brasavel.houseclub.api.ClubhouseAPIRequestServer;

/**
 * Adds a topic to the signed-in user's topics.
 */
public class AddTopicUser extends ClubhouseAPIRequestServer<BaseResponse> {
    public AddTopicUser(int clubId, int topicId){
        super(api("add_topic_user"), BaseResponse.class);
        requestBody=body("club_id", clubId, "topic_id", topicId);
    }
}
