/* Small replacement of an outside library class, for this test module. */
package com.atlassian.confluence.api.service.content;

import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.template.ContentBlueprintInstance;

/**
 * Creates and publishes content made from blueprints.
 */
public interface ContentBlueprintService {

    /**
     * Publishes a draft, which may have been made from a blueprint, and returns the published
     * content with the given expansions.
     */
    Content publishInstance(Content content, Expansion... expansions);

    /**
     * Creates content from the instance's blueprint spec and returns the created instance.
     */
    ContentBlueprintInstance createInstance(ContentBlueprintInstance instance, Expansion... expansions);
}
