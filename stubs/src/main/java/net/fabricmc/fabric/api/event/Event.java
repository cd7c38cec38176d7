package net.fabricmc.fabric.api.event;

import java.util.ArrayList;
import java.util.List;

import standin.Game;

/** Stand-in for Fabric's event (see README): listeners in registration order, fired by the game. */
public final class Event<T> {
    private final String name;
    private final List<T> listeners = new ArrayList<>();

    public Event(String name) {
        this.name = name;
    }

    public void register(T listener) {
        Game.print("hook " + name);
        listeners.add(listener);
    }

    public List<T> listeners() {
        return List.copyOf(listeners);
    }
}
