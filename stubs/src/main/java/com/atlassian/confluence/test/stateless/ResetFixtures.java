package com.atlassian.confluence.test.stateless;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Replacement of the outside test framework's request to make the named fixtures (by field name)
 * anew on the host before the test, after it, or both.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ResetFixtures {
    String[] value();

    When when() default When.BEFORE;

    /** When the fixtures are made anew: after means after the test's {@code @After} methods. */
    enum When {
        BEFORE, AFTER, BOTH
    }
}
