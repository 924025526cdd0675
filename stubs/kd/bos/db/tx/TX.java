/*
 * Stand-in of the host platform's transactions, not this project's code: required() joins the
 * running operation's transaction, requiresNew() begins one that can restore the store.
 */
package kd.bos.db.tx;

import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.dataentity.entity.DataStore;

public final class TX {
    private static final ThreadLocal<Deque<TXHandle>> RUNNING = ThreadLocal.withInitial(ArrayDeque::new);

    private TX() {
    }

    public static TXHandle required() {
        TXHandle running = RUNNING.get().peek();
        return running != null ? new TXHandle(running, null) : requiresNew();
    }

    public static TXHandle requiresNew() {
        TXHandle handle = new TXHandle(null, DataStore.get().snapshot());
        RUNNING.get().push(handle);
        return handle;
    }

    static void end(TXHandle handle) {
        RUNNING.get().remove(handle);
    }
}
