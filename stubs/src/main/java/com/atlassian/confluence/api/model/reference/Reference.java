/* Small replacement of an outside library class, for this test module. */
package com.atlassian.confluence.api.model.reference;

/**
 * A reference to a model object that the REST answer may or may not have expanded.
 *
 * @param <T> the kind of object referred to
 */
public final class Reference<T> {

    private final T value;

    private Reference(T value) {
        this.value = value;
    }

    /**
     * A reference to the object, or to nothing expanded when it is null.
     */
    public static <T> Reference<T> to(T value) {
        return new Reference<>(value);
    }

    /**
     * The object referred to; fails when it was not expanded.
     */
    public T get() {
        if (value == null) {
            throw new IllegalStateException("The reference was not expanded");
        }
        return value;
    }
}
