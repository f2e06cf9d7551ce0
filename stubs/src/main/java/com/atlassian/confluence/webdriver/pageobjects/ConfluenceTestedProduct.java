package com.atlassian.confluence.webdriver.pageobjects;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.openqa.selenium.By;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.StaleElementReferenceException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeOptions;

import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.it.rpc.ConfluenceRpc;
import com.atlassian.confluence.test.api.model.person.UserWithDetails;
import com.atlassian.confluence.webdriver.pageobjects.page.DashboardPage;
import com.atlassian.confluence.webdriver.pageobjects.page.content.ViewPage;
import com.atlassian.pageobjects.Page;
import com.atlassian.pageobjects.PageBinder;
import com.atlassian.pageobjects.ProductInstance;
import com.atlassian.pageobjects.binder.WaitUntil;
import com.atlassian.pageobjects.elements.GlobalElementFinder;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.WebDriverElement;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.webdriver.pageobjects.WebDriverTester;

/**
 * Replacement of the outside browser framework's handle of the host under test: one headless
 * Chromium for the whole JVM (quit when the JVM ends), opened on the host at the base URL (system
 * property {@code baseurl}), logging in through the host's login form, and the page binder.
 */
public class ConfluenceTestedProduct implements PageBinder, WebDriverTester, ProductInstance {
    private static WebDriver driver;

    private static synchronized WebDriver driver() {
        if (driver == null) {
            if (System.getProperty("webdriver.chrome.driver") == null && new java.io.File("/usr/bin/chromedriver").exists()) {
                System.setProperty("webdriver.chrome.driver", "/usr/bin/chromedriver");
            }
            ChromeOptions options = new ChromeOptions().addArguments("--headless", "--no-sandbox", "--disable-gpu",
                    "--disable-dev-shm-usage", "--disable-quic", "--no-first-run", "--disable-background-networking",
                    "--disable-component-update", "--disable-sync");
            if (new java.io.File("/usr/bin/chromium").exists()) {
                options.setBinary("/usr/bin/chromium");
            }
            driver = new ChromeDriver(options);
            driver.manage().window().setSize(new Dimension(1280, 1024));
            // the host's origin, so that pages' storage can be used before a test opens a page
            driver.get(ConfluenceRpc.BASE_URL + "/");
            WebDriver started = driver;
            Runtime.getRuntime().addShutdownHook(new Thread(started::quit));
        }
        return driver;
    }

    public PageBinder getPageBinder() {
        return this;
    }

    public WebDriverTester getTester() {
        return this;
    }

    public ProductInstance getProductInstance() {
        return this;
    }

    public GlobalElementFinder getElementFinder() {
        return new WebDriverElement(getDriver());
    }

    @Override
    public String getBaseUrl() {
        return ConfluenceRpc.BASE_URL;
    }

    @Override
    public WebDriver getDriver() {
        return driver();
    }

    @Override
    public void gotoUrl(String url) {
        getDriver().get(url);
    }

    /** Clicks the element and waits until the browser has left the page it showed. */
    public void clickAndLeavePage(PageElement element) {
        leavePage(element::click);
    }

    /** Runs the action and binds what follows: a page once the browser has left the page it showed. */
    public <T> T bindAfter(Runnable action, Class<T> next) {
        if (Page.class.isAssignableFrom(next)) {
            leavePage(action);
        } else {
            action.run();
        }
        return bind(next);
    }

    private void leavePage(Runnable action) {
        WebElement html = getDriver().findElement(By.tagName("html"));
        action.run();
        Poller.waitUntilTrue(() -> {
            try {
                html.isEnabled();
                return false;
            } catch (StaleElementReferenceException e) {
                return true;
            }
        });
    }

    /** Logs in through the login form, which then opens the page; binds it. */
    public <P> P login(UserWithDetails user, Class<P> pageClass, Object... args) {
        P page = construct(pageClass, args);
        gotoUrl(getBaseUrl() + "/login.action?os_destination="
                + URLEncoder.encode(((Page) page).getUrl(), StandardCharsets.UTF_8));
        WebDriver browser = getDriver();
        browser.findElement(By.id("os_username")).sendKeys(user.getUsername());
        browser.findElement(By.id("os_password")).sendKeys(user.getPassword());
        browser.findElement(By.id("loginButton")).click();
        return ready(page);
    }

    public <P> P visit(Class<P> pageClass, Object... args) {
        P page = construct(pageClass, args);
        gotoUrl(getBaseUrl() + ((Page) page).getUrl());
        return ready(page);
    }

    public ViewPage loginAndView(UserWithDetails user, Content content) {
        return login(user, ViewPage.class, content);
    }

    public ViewPage viewPage(Content content) {
        return visit(ViewPage.class, content);
    }

    public DashboardPage gotoHomePage() {
        return visit(DashboardPage.class);
    }

    public void logOut() {
        gotoUrl(getBaseUrl() + "/logout.action");
    }

    @Override
    public <P> P bind(Class<P> pageClass, Object... args) {
        return ready(construct(pageClass, args));
    }

    @Override
    public <P extends Page> P navigateToAndBind(Class<P> pageClass, Object... args) {
        return visit(pageClass, args);
    }

    /** Makes the page object with the constructor that takes the arguments, and fills its fields. */
    private <P> P construct(Class<P> pageClass, Object... args) {
        try {
            for (Constructor<?> constructor : pageClass.getDeclaredConstructors()) {
                if (accepts(constructor.getParameterTypes(), args)) {
                    constructor.setAccessible(true);
                    P page = pageClass.cast(constructor.newInstance(args));
                    for (Class<?> type = pageClass; type != Object.class; type = type.getSuperclass()) {
                        for (Field field : type.getDeclaredFields()) {
                            if (field.isAnnotationPresent(Inject.class)) {
                                field.setAccessible(true);
                                field.set(page, injectable(field.getType()));
                            }
                        }
                    }
                    return page;
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot make " + pageClass.getName(), e);
        }
        throw new IllegalArgumentException(pageClass.getName() + " takes no such arguments");
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            if (args[i] != null && !types[i].isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private Object injectable(Class<?> type) {
        if (type == WebDriver.class) {
            return getDriver();
        }
        if (type == GlobalElementFinder.class) {
            return getElementFinder();
        }
        if (type.isInstance(this)) {
            return this;
        }
        throw new IllegalArgumentException("Nothing to inject as " + type.getName());
    }

    /** Runs the page object's {@link WaitUntil} methods, those of its superclasses first. */
    private static <P> P ready(P page) {
        // Only @WaitUntil methods run here. The library's page binder also runs a page's @Init
        // methods before them and its @ValidateState methods after them.
        List<Method> waits = new ArrayList<>();
        for (Class<?> type = page.getClass(); type != Object.class; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                if (method.isAnnotationPresent(WaitUntil.class)) {
                    waits.add(0, method);
                }
            }
        }
        try {
            for (Method method : waits) {
                method.setAccessible(true);
                method.invoke(page);
            }
        } catch (java.lang.reflect.InvocationTargetException e) {
            if (e.getCause() instanceof Error) {
                throw (Error) e.getCause();
            }
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return page;
    }
}
