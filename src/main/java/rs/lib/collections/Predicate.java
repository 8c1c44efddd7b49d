/*
 * A single-method test that answers true or false for one item.
 */
package rs.lib.collections;

public interface Predicate<T> {
    boolean test(T item);
}
