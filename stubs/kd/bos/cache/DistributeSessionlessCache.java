/*
 * Stand-in of the host platform's distributed cache region, not this project's code.
 */
package kd.bos.cache;

import java.util.concurrent.TimeUnit;

public interface DistributeSessionlessCache {
    Object get(String key);

    void put(String key, String value);

    void put(String key, String value, int timeout, TimeUnit unit);
}
