/*
 * One room record, parsed from the GetChannel, JoinChannel and CreatChanel replies and also sent
 * whole as the body of sendDataChannels.
 */
package me.brasavel.houseclub.api.model;

import java.util.List;

/**
 * A room: its id (channel), topic, settings, counts and the people in it.
 */
public class Channel {
    public String channel;
    public String topic;
    public boolean isPrivate;
    public boolean isSocialMode;
    public int numAll;
    public int numSpeakers;
    public List<User> users;
    public int checkInvites;
}
