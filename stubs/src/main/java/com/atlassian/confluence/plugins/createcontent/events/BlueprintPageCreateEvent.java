/* Small replacement of an outside library class, for this test module. */
package com.atlassian.confluence.plugins.createcontent.events;

import com.atlassian.confluence.event.events.ConfluenceEvent;

/**
 * Published by the page-creation plugin when a page made from a blueprint is saved.
 */
public class BlueprintPageCreateEvent extends ConfluenceEvent {
    private static final long serialVersionUID = 1L;

    public BlueprintPageCreateEvent(Object source) {
        super(source);
    }
}
