/*
 * Callback taking a raw string result and an int tag that tells requests apart.
 */
package me.brasavel.houseclub.api;

/**
 * Gets a raw JSON answer (or another string result) with the tag of the request that made it.
 */
public interface AsyncTaskCompleteListener {
    void onTaskCompleted(String json, int tag);
}
