/* Small replacement of an outside library class, for this test module. */
package com.atlassian.confluence.api.service.content;

import java.util.Optional;

import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.content.Space;
import com.atlassian.confluence.api.model.longtasks.LongTaskSubmission;

/**
 * Finds, creates and deletes spaces.
 */
public interface SpaceService {

    /**
     * Starts a lookup whose results carry the given expansions, e.g. "homepage".
     */
    SpaceFinder find(Expansion... expansions);

    /** Creates the space, private or public, with a home page; answers it with the home page. */
    Space create(Space space, boolean isPrivate);

    /** Submits the space's deletion, with all its content, as a long task. */
    LongTaskSubmission delete(Space space);

    /** A space lookup, narrowed step by step. */
    interface SpaceFinder {

        SpaceFinder withKeys(String... keys);

        /**
         * The first matching space, or null when there is none.
         */
        Space fetchOrNull();

        Optional<Space> fetch();
    }
}
