/*
 * Plain holder: a group id and titles, with the group's topics as a SubTopics list.
 */
package me.brasavel.houseclub.api.model;

import java.util.List;

/**
 * A topic group and its topics.
 */
public class AllTopics {
    public int id;
    public String title;
    public String abbreviated_title;
    public List<SubTopics> topics;
}
