/*
 * Declares a Thread subclass whose constructor does nothing but give the thread its name.
 */
package me.brasavel.houseclub.db;

/**
 * A named worker thread. DBController makes one per instance and only sets its priority; it is
 * never started, so no thread is left running.
 */
public class DispatchQueue extends Thread {

    public DispatchQueue(String threadName) {
        setName(threadName);
    }
}
