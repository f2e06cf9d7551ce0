package com.atlassian.confluence.test.rest.api.scheduler;

/**
 * Replacement of the outside test framework's scheduled job handle: a job name in a group.
 */
public interface QuartzJob {
    String getName();

    String getGroup();
}
