package com.atlassian.confluence.test.stateless;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import com.atlassian.confluence.it.User;
import com.atlassian.confluence.it.rpc.ConfluenceRpc;
import com.atlassian.confluence.test.rest.api.ConfluenceRestClient;
import com.atlassian.confluence.test.rpc.api.ConfluenceRpcClient;
import com.atlassian.confluence.test.stateless.fixtures.AbstractFixture;
import com.atlassian.confluence.test.stateless.fixtures.Fixture;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;

/**
 * Replacement of the outside test framework's runner of REST tests against the host at the base
 * URL: it injects the {@link Inject} clients (static ones before {@code @BeforeClass}), makes the
 * static {@link Fixture} fields on the host in their order, and makes those named by
 * {@link ResetFixtures} anew before such a test.
 */
public class ConfluenceStatelessRestTestRunner extends BlockJUnit4ClassRunner {
    public ConfluenceStatelessRestTestRunner(Class<?> klass) throws InitializationError {
        super(klass);
    }

    @Override
    protected Statement withBeforeClasses(Statement statement) {
        Statement beforeClasses = super.withBeforeClasses(statement);
        return new Statement() {
            @Override
            public void evaluate() throws Throwable {
                inject(null);
                for (AbstractFixture<?> fixture : fixtures()) {
                    fixture.create(adminRpc());
                }
                beforeClasses.evaluate();
            }
        };
    }

    @Override
    protected Object createTest() throws Exception {
        Object test = super.createTest();
        inject(test);
        return test;
    }

    @Override
    protected Statement withBefores(FrameworkMethod method, Object target, Statement statement) {
        Statement befores = super.withBefores(method, target, statement);
        ResetFixtures reset = method.getAnnotation(ResetFixtures.class);
        if (reset == null) {
            return befores;
        }
        return new Statement() {
            @Override
            public void evaluate() throws Throwable {
                for (String name : reset.value()) {
                    Field field = getTestClass().getJavaClass().getDeclaredField(name);
                    field.setAccessible(true);
                    ((AbstractFixture<?>) field.get(null)).create(adminRpc());
                }
                befores.evaluate();
            }
        };
    }

    private static ConfluenceRpc adminRpc() {
        ConfluenceRpc rpc = ConfluenceRpc.newInstance(ConfluenceRpc.BASE_URL);
        rpc.logIn(User.ADMIN);
        return rpc;
    }

    /** Sets the {@link Inject} fields: static ones for a null test, else the test's own. */
    private void inject(Object test) throws IllegalAccessException {
        for (Field field : getTestClass().getJavaClass().getDeclaredFields()) {
            if (!field.isAnnotationPresent(Inject.class) || Modifier.isStatic(field.getModifiers()) != (test == null)) {
                continue;
            }
            field.setAccessible(true);
            if (field.getType() == ConfluenceRestClient.class) {
                field.set(test, new ConfluenceRestClient());
            } else if (field.getType() == ConfluenceRpcClient.class) {
                field.set(test, new ConfluenceRpcClient());
            }
        }
    }

    private List<AbstractFixture<?>> fixtures() throws IllegalAccessException {
        List<AbstractFixture<?>> fixtures = new ArrayList<>();
        for (Field field : getTestClass().getJavaClass().getDeclaredFields()) {
            if (field.isAnnotationPresent(Fixture.class) && Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                fixtures.add((AbstractFixture<?>) field.get(null));
            }
        }
        return fixtures;
    }
}
