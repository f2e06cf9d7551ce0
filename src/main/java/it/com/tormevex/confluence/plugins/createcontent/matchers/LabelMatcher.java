/*
 * Gives tests a Hamcrest matcher that accepts a label only when its name equals the given text
 * exactly, case included.
 */
package it.com.tormevex.confluence.plugins.createcontent.matchers;

import com.atlassian.confluence.it.Label;

import org.hamcrest.Description;
import org.hamcrest.Matcher;
import org.hamcrest.TypeSafeMatcher;

/**
 * Matches a label by its name.
 */
public final class LabelMatcher {
    private LabelMatcher() {
    }

    public static Matcher<Label> hasName(final String name) {
        return new TypeSafeMatcher<Label>() {
            @Override
            protected boolean matchesSafely(Label label) {
                // The expected name is the receiver, so a null label name just fails to match,
                // while a null expected name throws NullPointerException.
                return name.equals(label.getName());
            }

            @Override
            public void describeTo(Description description) {
                // Reads as: a label named "draft".
                description.appendText("a label named ").appendValue(name);
            }
        };
    }
}
