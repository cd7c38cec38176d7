package net.minecraft.core;

/** Stand-in for the game's registry entry holder (see README). */
public interface Holder<T> {
    T value();
}
