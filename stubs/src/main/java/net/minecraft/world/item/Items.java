package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/**
 * Stand-in for the game's item list (see README): the items the mod names. The stand-in game
 * registers any other item a script asks for through {@link #register}.
 */
public final class Items {
    public static final Item AIR = register("minecraft:air");
    public static final Item BARRIER = register("minecraft:barrier");
    public static final Item WATER_BUCKET = register("minecraft:water_bucket");

    private Items() {
    }

    /** Registers the item for an id once; filled maps are map items and "*_dye" ids are dyes. */
    public static Item register(String id) {
        Identifier key = Identifier.parse(id);
        if (BuiltInRegistries.ITEM.containsKey(key)) {
            return BuiltInRegistries.ITEM.getValue(key);
        }
        Item item = key.getPath().equals("filled_map") ? new MapItem() : key.getPath().endsWith("_dye") ? new DyeItem() : new Item();
        return BuiltInRegistries.ITEM.register(key, item);
    }
}
