// Stand-in for Forge's net.minecraftforge.eventbus.EventBus (plain host replacement, not the game's code).
package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.GenericEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class EventBus implements IEventBus {
    private interface Listener {
        /** Delivers the event when the listener takes events of its type. */
        void offer(Event event) throws Throwable;
    }

    private final List<Listener> listeners = new ArrayList<>();

    @Override
    public synchronized void register(Object target) {
        boolean statics = target instanceof Class<?>;
        Class<?> type = statics ? (Class<?>) target : target.getClass();
        List<Listener> found = new ArrayList<>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (!m.isAnnotationPresent(SubscribeEvent.class)) continue;
                if (Modifier.isStatic(m.getModifiers()) != statics) continue;
                if (m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                    throw new IllegalArgumentException("@SubscribeEvent method " + m + " must take exactly one Event");
                }
                m.setAccessible(true);
                Class<?> eventType = m.getParameterTypes()[0];
                Type filter = null;
                Type generic = m.getGenericParameterTypes()[0];
                if (GenericEvent.class.isAssignableFrom(eventType) && generic instanceof ParameterizedType pt) {
                    Type arg = pt.getActualTypeArguments()[0];
                    filter = arg instanceof ParameterizedType p ? p.getRawType() : arg;
                }
                Object receiver = statics ? null : target;
                Type genericFilter = filter;
                found.add(event -> {
                    if (!eventType.isInstance(event)) return;
                    if (genericFilter != null && !genericFilter.equals(((GenericEvent<?>) event).getGenericType())) return;
                    try {
                        m.invoke(receiver, event);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
            }
        }
        listeners.addAll(found);
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T extends Event> void addListener(Consumer<T> consumer) {
        // The event type of a method reference is not visible at run time: the listener is offered every
        // event and a cast failure inside the lambda's own frame means "not this type".
        Consumer<Object> raw = (Consumer<Object>) (Consumer<?>) consumer;
        listeners.add(event -> {
            try {
                raw.accept(event);
            } catch (ClassCastException e) {
                StackTraceElement[] st = e.getStackTrace();
                boolean castAtEntry = st.length == 0 || st[0].getClassName().startsWith(EventBus.class.getName())
                        || st[0].getClassName().contains("$$Lambda");
                if (!castAtEntry) throw e;
            }
        });
    }

    @Override
    public boolean post(Event event) {
        List<Listener> snapshot;
        synchronized (this) {
            snapshot = new ArrayList<>(listeners);
        }
        // Listeners run in registration order, while Forge's bus orders them by EventPriority, and
        // nothing here stops delivery for a cancelled event.
        for (Listener l : snapshot) {
            try {
                l.offer(event);
            } catch (RuntimeException | Error e) {
                throw e;
            } catch (Throwable t) {
                throw new RuntimeException(t);
            }
        }
        // Always false, while Forge returns whether the event was cancelled.
        return false;
    }

    /** Host helper: drops every listener (a fresh start in the same JVM). */
    public synchronized void clearListeners() {
        listeners.clear();
    }
}
