package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;

/** Stand-in for the game's built-in registries (see README): the item registry, air by default. */
public final class BuiltInRegistries {
    public static final Registry<Item> ITEM = new Registry<>(Identifier.parse("minecraft:air"));

    private BuiltInRegistries() {
    }
}
