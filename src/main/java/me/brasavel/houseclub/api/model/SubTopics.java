/*
 * Plain holder; AllTopics lists these under a topic group.
 */
package me.brasavel.houseclub.api.model;

/**
 * One topic a user can pick.
 */
public class SubTopics {
    public int id;
    public String title;
    public String abbreviated_title;
}
