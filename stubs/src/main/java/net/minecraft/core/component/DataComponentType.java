package net.minecraft.core.component;

/** Stand-in for the game's item data component type (see README). */
public record DataComponentType<T>(String name) {
}
