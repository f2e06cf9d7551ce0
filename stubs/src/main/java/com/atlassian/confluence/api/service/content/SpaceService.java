/* Small replacement of an outside library class, for this test module. */
package com.atlassian.confluence.api.service.content;

import java.util.Optional;

import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.content.Space;

/**
 * Finds spaces.
 */
public interface SpaceService {

    /**
     * Starts a lookup whose results carry the given expansions, e.g. "homepage".
     */
    SpaceFinder find(Expansion... expansions);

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
