package com.atlassian.confluence.test.batching;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Replacement of the outside test framework's batch declaration: which packages to scan and which
 * simple class names (a glob) to run, for {@link TestBatchRunner}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface BatchedTests {
    String[] basePackages();

    String includeTestPattern();
}
