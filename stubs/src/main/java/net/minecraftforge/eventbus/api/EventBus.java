package net.minecraftforge.eventbus.api;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import standin.Game;

/**
 * Stand-in for Forge's event bus implementation (see README). A listener added as a function
 * receives each event it can take; a registered object's @SubscribeEvent methods receive each
 * event that fits their parameter type.
 */
public final class EventBus implements IEventBus {
    private final String name;
    private final List<Consumer<Event>> listeners = new ArrayList<>();

    public EventBus(String name) {
        this.name = name;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(Consumer<T> listener) {
        Game.print("hook " + name + " listener");
        // Forge reads the listener's event type; here a failed cast skips it.
        listeners.add(event -> {
            try {
                ((Consumer<Event>) listener).accept(event);
            } catch (ClassCastException notThisType) {
                // The listener takes another event type.
            }
        });
    }

    @Override
    public void register(Object target) {
        for (Method method : target.getClass().getMethods()) {
            if (!method.isAnnotationPresent(SubscribeEvent.class) || method.getParameterCount() != 1) {
                continue;
            }
            Class<?> type = method.getParameterTypes()[0];
            Game.print("hook " + name + " " + type.getName().substring(type.getName().lastIndexOf('.') + 1));
            listeners.add(event -> {
                if (!type.isInstance(event)) {
                    return;
                }
                try {
                    method.invoke(target, event);
                } catch (InvocationTargetException failure) {
                    throw new IllegalStateException(failure.getCause());
                } catch (IllegalAccessException failure) {
                    throw new IllegalStateException(failure);
                }
            });
        }
    }

    @Override
    public boolean post(Event event) {
        // Every listener runs even after one cancels the event, unlike Forge, which skips a
        // cancelled event for listeners not marked receiveCanceled.
        for (Consumer<Event> listener : listeners) {
            listener.accept(event);
        }
        return event.isCanceled();
    }
}
