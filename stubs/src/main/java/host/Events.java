/*
 * Delivers each event synchronously to matching listener methods; an exception from a listener
 * method stops delivery as an IllegalStateException.
 */
package host;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;

/**
 * Stand-in host: its event publisher. Each event goes to the {@link EventListener} methods of
 * the registered listeners whose parameter type accepts it.
 */
public class Events implements EventPublisher {
    public static final Events INSTANCE = new Events();

    private final List<Object> listeners = new CopyOnWriteArrayList<>();

    @Override
    public void publish(Object event) {
        for (Object listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(EventListener.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
    }

    @Override
    public void register(Object listener) {
        listeners.add(listener);
    }

    @Override
    public void unregister(Object listener) {
        listeners.remove(listener);
    }
}
