/*
 * Stand-in of the host platform's metadata cache, not this project's code.
 */
package kd.bos.entity;

public final class EntityMetadataCache {
    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entityName) {
        return new BasedataEntityType(entityName);
    }
}
