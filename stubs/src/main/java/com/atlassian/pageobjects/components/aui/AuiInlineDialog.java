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

    private final By trigger;
    private final String id;

    public AuiInlineDialog(By trigger, String id) {
        this.trigger = trigger;
        this.id = id;
    }

    public PageElement getView() {
        return finder.find(By.id(id));
    }

    public boolean isOpen() {
        return getView().isVisible();
    }
}
