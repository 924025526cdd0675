/*
 * Stand-in of the host platform, not this project's code: a stored reference to another row, kept
 * as its id and resolved through the store when it is read.
 */
package kd.bos.dataentity.entity;

import java.io.Serializable;

public final class Ref implements Serializable {
    private static final long serialVersionUID = 1L;
    private final long id;

    public Ref(long id) {
        this.id = id;
    }

    public long getId() {
        return this.id;
    }

    @Override
    public String toString() {
        return String.valueOf(this.id);
    }
}
