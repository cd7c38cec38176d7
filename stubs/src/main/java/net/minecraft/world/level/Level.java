package net.minecraft.world.level;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

/** Stand-in for the game's level (see README): its dimension and its maps. */
public abstract class Level {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Identifier.parse("dimension"), Identifier.parse("overworld"));

    public abstract ResourceKey<Level> dimension();

    public abstract MapItemSavedData getMapData(MapId id);
}
