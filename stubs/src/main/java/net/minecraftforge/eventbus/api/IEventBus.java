package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

/** Stand-in for Forge's event bus (see README). */
public interface IEventBus {
    <T extends Event> void addListener(Consumer<T> listener);

    void register(Object target);

    /** Delivers the event to every listener that takes it; true when it ends cancelled. */
    boolean post(Event event);
}
