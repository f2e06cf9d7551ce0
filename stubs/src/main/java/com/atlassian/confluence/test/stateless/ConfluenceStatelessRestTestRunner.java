package com.atlassian.confluence.test.stateless;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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
 * URL: it injects the {@link Inject} clients of the test class and its superclasses (static ones
 * before {@code @BeforeClass}), makes their static {@link Fixture} fields on the host in their
 * order (superclasses first), and makes those named by {@link ResetFixtures} anew before or after
 * such a test. The base of the browser tests' runner.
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
                ConfluenceRpc rpc = adminRpc();
                for (AbstractFixture<?> fixture : fixtures().values()) {
                    fixture.create(rpc);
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
        return reset == null || reset.when() == ResetFixtures.When.AFTER ? befores : resetting(reset, befores, true);
    }

    @Override
    protected Statement withAfters(FrameworkMethod method, Object target, Statement statement) {
        Statement afters = super.withAfters(method, target, statement);
        ResetFixtures reset = method.getAnnotation(ResetFixtures.class);
        return reset == null || reset.when() == ResetFixtures.When.BEFORE ? afters : resetting(reset, afters, false);
    }

    /** The object to set into an {@link Inject} field of that type, or null to leave it alone. */
    protected Object injected(Class<?> type) {
        if (type == ConfluenceRestClient.class) {
            return new ConfluenceRestClient();
        }
        return type == ConfluenceRpcClient.class ? new ConfluenceRpcClient() : null;
    }

    /** Runs the statement with the fixtures named by the reset made anew before it, or after it even when it fails. */
    private Statement resetting(ResetFixtures reset, Statement statement, boolean before) {
        return new Statement() {
            @Override
            public void evaluate() throws Throwable {
                if (before) {
                    remake(reset);
                    statement.evaluate();
                } else {
                    try {
                        statement.evaluate();
                    } finally {
                        remake(reset);
                    }
                }
            }
        };
    }

    private void remake(ResetFixtures reset) throws IllegalAccessException {
        Map<String, AbstractFixture<?>> fixtures = fixtures();
        ConfluenceRpc rpc = adminRpc();
        for (String name : reset.value()) {
            if (!fixtures.containsKey(name)) {
                throw new IllegalArgumentException("No static @Fixture field " + name);
            }
            fixtures.get(name).create(rpc);
        }
    }

    private static ConfluenceRpc adminRpc() {
        ConfluenceRpc rpc = ConfluenceRpc.newInstance(ConfluenceRpc.BASE_URL);
        rpc.logIn(User.ADMIN);
        return rpc;
    }

    /** Sets the {@link Inject} fields: static ones for a null test, else the test's own. */
    private void inject(Object test) throws IllegalAccessException {
        for (Field field : fields()) {
            Object value = field.isAnnotationPresent(Inject.class)
                    && Modifier.isStatic(field.getModifiers()) == (test == null) ? injected(field.getType()) : null;
            if (value != null) {
                field.setAccessible(true);
                field.set(test, value);
            }
        }
    }

    /** The static {@link Fixture} fields by name, in their order. */
    private Map<String, AbstractFixture<?>> fixtures() throws IllegalAccessException {
        Map<String, AbstractFixture<?>> fixtures = new LinkedHashMap<>();
        for (Field field : fields()) {
            if (field.isAnnotationPresent(Fixture.class) && Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                fixtures.put(field.getName(), (AbstractFixture<?>) field.get(null));
            }
        }
        return fixtures;
    }

    /** The fields of the test class and its superclasses, superclasses first. */
    private List<Field> fields() {
        List<Field> fields = new ArrayList<>();
        for (Class<?> type = getTestClass().getJavaClass(); type != null; type = type.getSuperclass()) {
            fields.addAll(0, List.of(type.getDeclaredFields()));
        }
        return fields;
    }
}
