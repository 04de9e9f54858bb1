/*
 * Plain holder with no behaviour; GetClubs and GetProfile.Profile both list clubs with this type.
 */
package me.brasavel.houseclub.api.model;

/**
 * A club in search results and on a profile.
 */
public class Clubs {
    public int club_id;
    public String name;
    public String photo_url;
    public int num_members;
    public int num_followers;
}
