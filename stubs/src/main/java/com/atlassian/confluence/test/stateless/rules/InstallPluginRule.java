package com.atlassian.confluence.test.stateless.rules;

import com.atlassian.confluence.it.User;
import com.atlassian.confluence.it.plugin.PluginHelper;
import com.atlassian.confluence.it.rpc.ConfluenceRpc;
import com.atlassian.confluence.test.plugin.UploadablePlugin;

import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;

/**
 * Replacement of the outside test framework's rule that installs a plugin on the host, as the
 * admin, before the tests (unless it is installed already) and, when asked, uninstalls it after
 * them.
 */
public class InstallPluginRule implements TestRule {
    private final UploadablePlugin plugin;
    private final boolean uninstallAtEnd;

    private InstallPluginRule(UploadablePlugin plugin, boolean uninstallAtEnd) {
        this.plugin = plugin;
        this.uninstallAtEnd = uninstallAtEnd;
    }

    public static Builder installPlugin() {
        return new Builder();
    }

    @Override
    public Statement apply(Statement base, Description description) {
        return new Statement() {
            @Override
            public void evaluate() throws Throwable {
                ConfluenceRpc rpc = ConfluenceRpc.newInstance(ConfluenceRpc.BASE_URL);
                rpc.logIn(User.ADMIN);
                PluginHelper plugins = rpc.getPluginHelper();
                plugins.installPluginIfNotInstalled(plugin);
                try {
                    base.evaluate();
                } finally {
                    if (uninstallAtEnd) {
                        plugins.uninstallPluginIfInstalled(plugin);
                    }
                }
            }
        };
    }

    public static class Builder {
        private UploadablePlugin plugin;
        private boolean uninstallAtEnd;

        public Builder fromUploadable(UploadablePlugin plugin) {
            this.plugin = plugin;
            return this;
        }

        public Builder uninstallAtEnd(boolean uninstallAtEnd) {
            this.uninstallAtEnd = uninstallAtEnd;
            return this;
        }

        public InstallPluginRule build() {
            return new InstallPluginRule(plugin, uninstallAtEnd);
        }
    }
}
