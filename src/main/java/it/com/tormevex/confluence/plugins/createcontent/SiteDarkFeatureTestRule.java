package it.com.tormevex.confluence.plugins.createcontent;

import com.atlassian.confluence.it.rpc.delegates.admin.DarkFeatureRpc;

import org.junit.rules.ExternalResource;

/**
 * Rule to enable or disable a site feature during a test and restore it after the test.
 */
public class SiteDarkFeatureTestRule extends ExternalResource {
    /**
     * Rule that changes a site dark feature only when needed and undoes just that change after the
     * test.
     */
    private final String featureKey;
    /**
     * Must be set through setDarkFeaturesRpc before enable, disable or after run; otherwise they
     * fail on null.
     */
    private DarkFeatureRpc features;
    private boolean enabled, disabled;

    public SiteDarkFeatureTestRule(String featureKey) {
        this.featureKey = featureKey;
    }

    /**
     * Remembers the change only if the feature was off, so after() leaves a feature that was
     * already on untouched. Turning back on what disable turned off leaves nothing to undo, and
     * disable likewise.
     */
    public void enable(){
        boolean original = features.isSiteFeatureEnabled(featureKey);
        if (! original) {
            features.enableSiteFeatures(featureKey);
            enabled = !disabled;
            disabled = false;
        }
    }

    public void disable(){
        boolean original = features.isSiteFeatureEnabled(featureKey);
        if (original) {
            features.disableSiteFeature(featureKey);
            disabled = !enabled;
            enabled = false;
        }
    }

    public void setDarkFeaturesRpc(DarkFeatureRpc features) {
        this.features = features;
    }

    /**
     * Restores the state from before the test: it turns off what enable turned on, or else turns
     * on what disable turned off.
     */
    @Override
    protected void after() {
        if (enabled)
            features.disableSiteFeature(featureKey);
        else if (disabled)
            features.enableSiteFeatures(featureKey);
        super.after();
    }
}
