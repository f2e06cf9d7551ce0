/* Small replacement of an outside library class, for this test module. */
package com.atlassian.confluence.api.service.content;

import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.ContentStatus;
import com.atlassian.confluence.api.model.content.id.ContentId;

/**
 * Finds, creates, updates and deletes content.
 */
public interface ContentService {

    /**
     * Starts a lookup whose results carry the given expansions.
     */
    ContentFinder find(Expansion... expansions);

    Content create(Content content);

    Content update(Content content);

    void delete(Content content);

    /** A content lookup, narrowed step by step. */
    interface ContentFinder {

        ContentFinder withStatus(ContentStatus status);

        ContentFinder withId(ContentId id);

        /**
         * The matching content, or null when there is none.
         */
        Content fetchOrNull();
    }
}
