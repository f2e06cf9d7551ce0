/* Small replacement of an outside library class, for this test module. */
package com.atlassian.confluence.event.events;

import java.io.Serializable;

/**
 * Base class of the events the host publishes.
 */
public class ConfluenceEvent implements Serializable {

    private static final long serialVersionUID = 1L;

    private final transient Object source;

    public ConfluenceEvent(Object source) {
        this.source = source;
    }

    /**
     * The object that raised the event; not kept when the event is serialised.
     */
    public Object getSource() {
        return source;
    }
}
