package com.atlassian.confluence.webdriver.pageobjects.component.blueprint;

import java.util.Map;
import java.util.stream.Collectors;

import com.atlassian.confluence.webdriver.pageobjects.page.DashboardPage;

/**
 * Replacement of the outside browser framework's dashboard opened with query parameters that make
 * the page open the create dialog by itself.
 */
public class InitCreateDialogPage extends DashboardPage {
    private final Map<String, String> parameters;

    public InitCreateDialogPage(Map<String, String> parameters) {
        this.parameters = parameters;
    }

    @Override
    public String getUrl() {
        return super.getUrl() + "?" + parameters.entrySet().stream()
                .map(entry -> entry.getKey() + "=" + entry.getValue()).collect(Collectors.joining("&"));
    }
}
