package com.atlassian.confluence.test.rpc.api;

import com.atlassian.confluence.api.model.content.Space;
import com.atlassian.confluence.it.rpc.ConfluenceRpc;
import com.atlassian.confluence.test.api.model.person.UserWithDetails;
import com.fasterxml.jackson.databind.JsonNode;

/**
 * Replacement of the outside test framework's test-support calls: content properties, the
 * host's system properties, space watches and the host's mail.
 */
public class FunctestRpc {
    private final ConfluenceRpc rpc;

    FunctestRpc(ConfluenceRpc rpc) {
        this.rpc = rpc;
    }

    public void setOSContentTextProperty(long contentId, String key, String value) {
        rpc.call("setContentProperty", contentId, "text", key, value);
    }

    public String getOSContentTextProperty(long contentId, String key) {
        return text(rpc.call("getContentProperty", contentId, "text", key));
    }

    public void setOSContentStringProperty(long contentId, String key, String value) {
        rpc.call("setContentProperty", contentId, "string", key, value);
    }

    public String getOSContentStringProperty(long contentId, String key) {
        return text(rpc.call("getContentProperty", contentId, "string", key));
    }

    /** Turns off the re-login that admin pages may ask for (the host's "disableWebSudo" call). */
    public void disableWebSudo() {
        rpc.call("disableWebSudo");
    }

    public void setSystemProperty(String key, String value) {
        rpc.call("setSystemProperty", key, value);
    }

    public void clearSystemProperty(String key) {
        rpc.call("setSystemProperty", key, null);
    }

    /** Makes the user watch the space, or stop watching it. */
    public void setWatchSpace(UserWithDetails user, Space space, Object unused, boolean watch) {
        rpc.call("setWatchSpace", user.getUsername(), space.getKey(), watch);
    }

    /** Points the host's mail at that SMTP server; a null host leaves it without one. */
    public void setMailServer(String host, int port) {
        rpc.call("setMailServer", host, port);
    }

    /** Makes the host send its queued mail. */
    public void flushMailQueue() {
        rpc.call("flushMailQueue");
    }

    private static String text(JsonNode value) {
        return value == null || value.isNull() ? null : value.asText();
    }
}
