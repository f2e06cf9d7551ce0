package com.atlassian.pageobjects.components.aui;

import javax.inject.Inject;

import org.openqa.selenium.By;

import com.atlassian.pageobjects.elements.GlobalElementFinder;
import com.atlassian.pageobjects.elements.PageElement;

/**
 * Replacement of the outside page-object framework's inline dialog: the popup with the given id
 * that opens from a trigger.
 */
public class AuiInlineDialog {
    @Inject
    private GlobalElementFinder finder;

    private final String id;

    /** The dialog of that id; the trigger is the element it opens from. */
    public AuiInlineDialog(By trigger, String id) {
        this.id = id;
    }

    public PageElement getView() {
        return finder.find(By.id(id));
    }

    public boolean isOpen() {
        return getView().isVisible();
    }
}
