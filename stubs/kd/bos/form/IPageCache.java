/*
 * Stand-in of the host platform's entry import/export framework, not this project's code.
 */
package kd.bos.form;

/** The page cache of an open form: strings by key. */
public interface IPageCache {
    String get(String key);

    void put(String key, String value);
}
