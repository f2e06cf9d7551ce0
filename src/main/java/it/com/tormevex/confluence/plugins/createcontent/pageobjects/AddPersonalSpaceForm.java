/*
 * A page object for the personal-space form of the create-space dialog; binding it blocks until
 * the form is visible.
 */
package it.com.tormevex.confluence.plugins.createcontent.pageobjects;

import javax.inject.Inject;

import com.atlassian.pageobjects.binder.WaitUntil;
import com.atlassian.pageobjects.elements.GlobalElementFinder;
import com.atlassian.pageobjects.elements.query.Poller;

import org.openqa.selenium.By;

/**
 * The personal-space form of the create-space dialog.
 */
public class AddPersonalSpaceForm {
    @Inject
    private GlobalElementFinder finder;

    /**
     * Runs when the page binder binds the object. If the form never becomes visible, the poll
     * times out and the bind fails.
     */
    @WaitUntil
    public void waitForForm() {
        Poller.waitUntilTrue(finder.find(By.id("create-space-personal-form")).timed().isVisible());
    }
}
