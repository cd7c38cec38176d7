package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;

/** Stand-in for the game's registry keys (see README). */
public final class Registries {
    public static final ResourceKey<Registry<Item>> ITEM =
            ResourceKey.create(Identifier.parse("root"), Identifier.parse("item"));

    private Registries() {
    }
}
