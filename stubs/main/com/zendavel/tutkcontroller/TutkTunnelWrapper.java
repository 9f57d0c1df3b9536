// Stand-in for the peer-to-peer relay module's tunnel wrapper: no relay is reachable, so it only counts its users.
package com.zendavel.tutkcontroller;

/**
 * The relay module is shared by whoever needs a tunnel: each user acquires it and releases it
 * when done, and the module is started for the first user and stopped after the last. No relay
 * is reachable here, so only the number of users is kept.
 */
public class TutkTunnelWrapper {

    private static int mUserCount = 0;

    public static synchronized void acquireSingletonObject() {
        mUserCount++;
    }

    /**
     * A release without a matching acquire is ignored.
     */
    public static synchronized void releaseSingletonObject() {
        if (mUserCount > 0) {
            mUserCount--;
        }
    }
}
