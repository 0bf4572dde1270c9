/*
 * Runs as a separate process: it binds the databases, starts the shared caches and prints "=ready"
 * with the member count of the cache_sync_channel view. It then answers each command line read
 * from stdin until the input ends. Lines that are neither get nor has are ignored, and every way
 * out ends in System.exit.
 */
package com.mimelor.test;

import com.mimelor.common.util.CommonCache;
import com.mimelor.common.util.cache.InfoListMaskCache;
import com.mimelor.common.util.cache.JChannelPool;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * A second instance of the cache in its own JVM, driven over stdin: "get group key" and
 * "has id" answer on a line that starts with "=".
 */
public class CachePeer {

    public static void main(String[] args) {
        try {
            TestDatabase.bind(false);
            CommonCache cache = CommonCache.getInstance();
            InfoListMaskCache mask = InfoListMaskCache.getInstance();
            // The view size is the number of members the channel currently sees, so a reader of
            // this line can tell whether both processes have joined.
            System.out.println("=ready " + JChannelPool.getInstance().getChannel("cache_sync_channel").getView().size());
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                String[] words = line.split(" ");
                if ("get".equals(words[0])) {
                    System.out.println("=" + cache.getCache(words[1], words[2]));
                } else if ("has".equals(words[0])) {
                    System.out.println("=" + mask.hasId(Integer.parseInt(words[1])));
                }
            }
        } catch (Throwable e) {
            // Errors go to stderr, so stdout carries only the "=" lines.
            e.printStackTrace();
        } finally {
            // The channel's threads would keep the JVM alive.
            System.exit(0);
        }
    }
}
