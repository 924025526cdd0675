/*
 * Stand-in of the host platform's base-data entity metadata, not this project's code.
 */
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {
    private static final long serialVersionUID = 1L;

    public BasedataEntityType(String name) {
        super(name);
    }
}
