/* Small replacement of an outside library class, for this test module. */
package com.atlassian.confluence.rest.api.model;

import com.atlassian.confluence.api.model.Expansion;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads the value of an "expand" query parameter.
 */
public final class ExpansionsParser {

    private ExpansionsParser() {
    }

    /**
     * Parses a comma separated list of dotted paths, such as "space,body.storage,body.view".
     * Paths with the same first names are merged, so that example gives "space" and "body" with
     * the sub-expansions "storage" and "view". Order of first appearance is kept; blank entries
     * are skipped, and null or blank input gives an empty array.
     */
    public static Expansion[] parse(String expand) {
        Node root = new Node();
        if (expand != null) {
            for (String path : expand.split(",")) {
                Node node = root;
                for (String name : path.split("\\.")) {
                    if (name.trim().isEmpty()) {
                        break;
                    }
                    node = node.children.computeIfAbsent(name.trim(), key -> new Node());
                }
            }
        }
        return root.toExpansions();
    }

    /** A name in the tree of parsed paths. */
    private static final class Node {

        private final Map<String, Node> children = new LinkedHashMap<>();

        private Expansion[] toExpansions() {
            Expansion[] expansions = new Expansion[children.size()];
            int i = 0;
            for (Map.Entry<String, Node> child : children.entrySet()) {
                expansions[i++] = new Expansion(child.getKey(), child.getValue().toExpansions());
            }
            return expansions;
        }
    }
}
