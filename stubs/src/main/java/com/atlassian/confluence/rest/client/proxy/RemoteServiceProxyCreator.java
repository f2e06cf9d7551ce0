package com.atlassian.confluence.rest.client.proxy;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;

import com.atlassian.confluence.rest.client.AbstractRemoteService;

/**
 * Replacement of the outside REST client's proxy maker: hands back the service interface of a
 * remote service. A call {@code m(args)} runs the remote object's {@code mCompletionStage(args)}
 * and waits for it; where there is none, {@code m(args)} itself runs, and an answer that is not
 * of the declared interface is proxied the same way.
 */
public final class RemoteServiceProxyCreator {
    private RemoteServiceProxyCreator() {
    }

    @SuppressWarnings("unchecked")
    public static <S> S createProxy(AbstractRemoteService<S> remoteService) {
        Class<?> type = remoteService.getClass();
        while (type.getSuperclass() != AbstractRemoteService.class) {
            type = type.getSuperclass();
        }
        Class<S> serviceInterface = (Class<S>) ((ParameterizedType) type.getGenericSuperclass()).getActualTypeArguments()[0];
        return proxy(serviceInterface, remoteService);
    }

    private static <T> T proxy(Class<T> serviceInterface, Object target) {
        return serviceInterface.cast(Proxy.newProxyInstance(serviceInterface.getClassLoader(),
                new Class<?>[]{serviceInterface}, (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return method.invoke(target, args);
                    }
                    Method stage = find(target, method.getName() + "CompletionStage", method.getParameterTypes());
                    if (stage != null) {
                        try {
                            return ((CompletionStage<?>) invoke(stage, target, args)).toCompletableFuture().join();
                        } catch (CompletionException e) {
                            throw e.getCause() instanceof RuntimeException ? e.getCause() : e;
                        }
                    }
                    Method direct = find(target, method.getName(), method.getParameterTypes());
                    if (direct == null) {
                        throw new UnsupportedOperationException(method.getName() + " is not supported remotely");
                    }
                    Object result = invoke(direct, target, args);
                    return result == null || method.getReturnType().isInstance(result) ? result
                            : proxy(method.getReturnType(), result);
                }));
    }

    private static Method find(Object target, String name, Class<?>[] parameterTypes) {
        try {
            return target.getClass().getMethod(name, parameterTypes);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    private static Object invoke(Method method, Object target, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
