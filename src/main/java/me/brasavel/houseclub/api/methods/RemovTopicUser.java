/*
 * Mirror of AddTopicUser: the same club_id and topic_id body goes to remove_topic_user, and the
 * reply is a bare BaseResponse.
 */
package me.brasavel.houseclub.api.methods;

import me.brasavel.houseclub.api.BaseResponse;
import me.brasavel.houseclub.api.ClubhouseAPIRequestServer;

/**
 * Removes a topic from the signed-in user's topics.
 */
public class RemovTopicUser extends ClubhouseAPIRequestServer<BaseResponse> {
    public RemovTopicUser(int clubId, int topicId){
        super(api("remove_topic_user"), BaseResponse.class);
        requestBody=body("club_id", clubId, "topic_id", topicId);
    }
}
