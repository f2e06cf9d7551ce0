/* Small replacement of an outside library class, for this test module. */
package com.atlassian.event.api;

/**
 * Delivers published events to the {@link EventListener} methods of registered listeners.
 */
public interface EventPublisher {

    /**
     * Delivers the event to every registered listener method whose parameter type accepts it.
     */
    void publish(Object event);

    void register(Object listener);

    void unregister(Object listener);
}
