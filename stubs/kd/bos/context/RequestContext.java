/*
 * Stand-in of the host platform's request context, not this project's code: the current user is
 * the one the start was given, else the first bos_user row.
 */
package kd.bos.context;

import java.util.UUID;

import kd.bos.dataentity.entity.DataStore;

public class RequestContext {
    private static final RequestContext INSTANCE = new RequestContext();
    private static long currUserId;

    public static RequestContext get() {
        return INSTANCE;
    }

    public static void setCurrUserId(long userId) {
        currUserId = userId;
    }

    public long getCurrUserId() {
        if (currUserId != 0L) {
            return currUserId;
        }
        return java.util.Arrays.stream(DataStore.get().query("bos_user", null)).mapToLong(u -> (Long) u.getPkValue()).findFirst().orElse(0L);
    }

    public String getTraceId() {
        return UUID.randomUUID().toString();
    }
}
