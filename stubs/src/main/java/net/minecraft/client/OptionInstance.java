package net.minecraft.client;

import standin.Game;

/** Stand-in for one game option (see README); the stand-in game prints each change of value. */
public final class OptionInstance<T> {
    private final String name;
    private T value;

    public OptionInstance(String name, T value) {
        this.name = name;
        this.value = value;
    }

    public T get() {
        return value;
    }

    public void set(T newValue) {
        if (!newValue.equals(value)) {
            Game.print("option " + name + " " + newValue);
        }
        value = newValue;
    }
}
