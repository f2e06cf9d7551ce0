/* Small replacement of an outside library class, for this test module. */
package com.atlassian.confluence.plugins.dialog.wizard.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The wizard a create dialog shows for a blueprint. Nothing of it is read here, so it carries no
 * data and is written to JSON as {}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DialogWizard {
}
