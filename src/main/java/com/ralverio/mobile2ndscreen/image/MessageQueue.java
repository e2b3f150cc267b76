/*
 * Wraps a LinkedList queue so that each poll, enqueue, clear and size call runs under a lock on
 * that list.
 */
package com.ralverio.mobile2ndscreen.image;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Thread-safe FIFO queue of strings.
 */
public class MessageQueue {
    private static final String logTag = "j";

    private final Queue<String> queue = new LinkedList<String>();

    /**
     * Returns null when empty; a size check followed by poll is not atomic.
     */
    public String poll() {
        synchronized (this.queue) {
            return this.queue.poll();
        }
    }

    public void enqueue(String message) {
        synchronized (this.queue) {
            this.queue.add(message);
        }
    }

    public void clear() {
        synchronized (this.queue) {
            this.queue.clear();
        }
    }
    public int size() {
        synchronized (this.queue) {
            return this.queue.size();
        }
    }
}
