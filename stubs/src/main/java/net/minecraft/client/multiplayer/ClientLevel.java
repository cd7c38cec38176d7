package net.minecraft.client.multiplayer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import net.minecraft.world.scores.Scoreboard;

/** Stand-in for the client's level (see README): dimension, scoreboard and map data by id. */
public class ClientLevel extends Level {
    private final ResourceKey<Level> dimension;
    private final Scoreboard scoreboard;
    private final Map<Integer, MapItemSavedData> maps = new HashMap<>();

    public ClientLevel(ResourceKey<Level> dimension, Scoreboard scoreboard) {
        this.dimension = dimension;
        this.scoreboard = scoreboard;
    }

    @Override
    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public Scoreboard getScoreboard() {
        return scoreboard;
    }

    @Override
    public MapItemSavedData getMapData(MapId id) {
        return maps.get(id.id());
    }

    /**
     * Map data here comes only from this call, while the real client level fills it from the
     * server's map packets.
     */
    public void setMapData(int id, MapItemSavedData data) {
        maps.put(id, data);
    }
}
