package net.minecraft.world.item;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

/** Stand-in for the game's filled map item (see README): its map data lives in the level. */
public class MapItem extends Item {
    public static MapItemSavedData getSavedData(ItemStack stack, Level level) {
        MapId id = stack == null ? null : stack.get(DataComponents.MAP_ID);
        return id == null || level == null ? null : level.getMapData(id);
    }
}
