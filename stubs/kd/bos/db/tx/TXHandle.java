/*
 * Stand-in of the host platform's transaction handle, not this project's code: a handle that joins
 * a running transaction marks that one for rollback; a transaction of its own restores the store
 * on close when it was marked.
 */
package kd.bos.db.tx;

import kd.bos.dataentity.entity.DataStore;

public class TXHandle implements AutoCloseable {
    private final TXHandle joined;
    private final Object snapshot;
    private boolean rollback;

    TXHandle(TXHandle joined, Object snapshot) {
        this.joined = joined;
        this.snapshot = snapshot;
    }

    public void markRollback() {
        if (this.joined != null) {
            this.joined.markRollback();
        } else {
            this.rollback = true;
        }
    }

    public boolean isRollback() {
        return this.joined != null ? this.joined.isRollback() : this.rollback;
    }

    @Override
    public void close() {
        if (this.joined == null) {
            TX.end(this);
            if (this.rollback) {
                DataStore.get().restore(this.snapshot);
            }
        }
    }
}
