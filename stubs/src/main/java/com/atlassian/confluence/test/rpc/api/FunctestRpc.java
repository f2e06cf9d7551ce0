package com.atlassian.confluence.test.rpc.api;

import com.atlassian.confluence.it.rpc.ConfluenceRpc;
import com.fasterxml.jackson.databind.JsonNode;

/**
 * Replacement of the outside test framework's test-support calls: content properties and the
 * host's system properties.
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

    public void setSystemProperty(String key, String value) {
        rpc.call("setSystemProperty", key, value);
    }

    public void clearSystemProperty(String key) {
        rpc.call("setSystemProperty", key, null);
    }

    private static String text(JsonNode value) {
        return value == null || value.isNull() ? null : value.asText();
    }
}
