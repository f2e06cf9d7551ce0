package com.atlassian.confluence.test.batching;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.TreeSet;
import java.util.jar.JarFile;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.Runner;
import org.junit.runners.Suite;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.RunnerBuilder;

/**
 * Replacement of the outside test framework's batch runner: runs, as one suite, each concrete
 * class with tests under the {@link BatchedTests} base packages whose simple name matches the
 * include pattern, each through its own runner.
 */
public class TestBatchRunner extends Suite {
    public TestBatchRunner(Class<?> klass, RunnerBuilder builder) throws InitializationError {
        super(builder, klass, batch(klass));
    }

    private static Class<?>[] batch(Class<?> klass) throws InitializationError {
        BatchedTests batch = klass.getAnnotation(BatchedTests.class);
        if (batch == null) {
            throw new InitializationError(klass.getName() + " has no @BatchedTests");
        }
        Pattern pattern = Pattern.compile(glob(batch.includeTestPattern()));
        List<Class<?>> classes = new ArrayList<>();
        try {
            for (String basePackage : batch.basePackages()) {
                for (String name : classNames(basePackage)) {
                    String simpleName = name.substring(name.lastIndexOf('.') + 1);
                    if (name.contains("$") || !pattern.matcher(simpleName).matches()) {
                        continue;
                    }
                    Class<?> test = Class.forName(name);
                    if (!Modifier.isAbstract(test.getModifiers()) && hasTests(test)) {
                        classes.add(test);
                    }
                }
            }
        } catch (IOException | ClassNotFoundException | URISyntaxException e) {
            throw new InitializationError(e);
        }
        return classes.toArray(new Class<?>[0]);
    }

    private static String glob(String glob) {
        StringBuilder regex = new StringBuilder();
        for (char c : glob.toCharArray()) {
            regex.append(c == '*' ? ".*" : c == '?' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return regex.toString();
    }

    private static boolean hasTests(Class<?> test) {
        for (Class<?> type = test; type != null; type = type.getSuperclass()) {
            for (java.lang.reflect.Method method : type.getDeclaredMethods()) {
                if (method.isAnnotationPresent(Test.class)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The classes of a package (not its sub-packages) on the class path, in name order. */
    private static TreeSet<String> classNames(String basePackage) throws IOException, URISyntaxException {
        TreeSet<String> names = new TreeSet<>();
        String path = basePackage.replace('.', '/');
        Enumeration<URL> roots = Thread.currentThread().getContextClassLoader().getResources(path);
        while (roots.hasMoreElements()) {
            URL root = roots.nextElement();
            if (root.getProtocol().equals("jar")) {
                try (JarFile jar = ((JarURLConnection) root.openConnection()).getJarFile()) {
                    jar.stream().map(entry -> entry.getName())
                            .filter(entry -> entry.startsWith(path + "/") && entry.endsWith(".class")
                                    && entry.indexOf('/', path.length() + 1) < 0)
                            .forEach(entry -> names.add(entry.substring(0, entry.length() - 6).replace('/', '.')));
                }
            } else {
                File[] files = new File(root.toURI()).listFiles((dir, file) -> file.endsWith(".class"));
                for (File file : files == null ? new File[0] : files) {
                    names.add(basePackage + "." + file.getName().substring(0, file.getName().length() - 6));
                }
            }
        }
        return names;
    }
}
