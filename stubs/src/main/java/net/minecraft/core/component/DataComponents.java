package net.minecraft.core.component;

import net.minecraft.world.item.component.DyedItemColor;
import net.minecraft.world.level.saveddata.maps.MapId;

/** Stand-in for the game's item data components that the mod reads (see README). */
public final class DataComponents {
    public static final DataComponentType<MapId> MAP_ID = new DataComponentType<>("map_id");
    public static final DataComponentType<DyedItemColor> DYED_COLOR = new DataComponentType<>("dyed_color");

    private DataComponents() {
    }
}
