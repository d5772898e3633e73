/*
 * Holds the listener counts, bitrate and title read from a server status page; package code sets
 * the fields directly, and callers detect "no info" by identity with the shared empty instance.
 */
package com.mivorio.dev886230.app1016302;

/**
 * A SHOUTcast server's status as its 7.html page gives it. empty() is one shared instance that
 * stands for "no stream info": the screens compare with it by reference.
 */
class ShoutcastInfo {
    /**
     * Shared by every caller, so its fields must never be written.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    /** 1 while a source feeds the stream, 0 when none does. */
    int status;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    /** In kbps. */
    int bitrate;
    /**
     * Starts as "" so that an info with no title still gives a non-null title.
     */
    String songTitle = "";

    static ShoutcastInfo empty() {
        return EMPTY;
    }

    /** Never null: "" when the stream has no title. */
    String getSongTitle() {
        return songTitle;
    }
}
