package it.harness.createcontent;

import com.atlassian.confluence.test.batching.BatchedTests;
import com.atlassian.confluence.test.batching.TestBatchRunner;

import org.junit.runner.RunWith;

/**
 * Runs the REST and WebDriver create-content tests as one batched test suite (@BatchedTests).
 */
@RunWith (TestBatchRunner.class)
@BatchedTests (
        basePackages = {"it.rest.createcontent", "it.webdriver.selenium3.createcontent"},
        includeTestPattern = "*Test"
)
public class CreateContentBatchedTests {
}
