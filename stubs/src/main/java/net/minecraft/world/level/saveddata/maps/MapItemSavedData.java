package net.minecraft.world.level.saveddata.maps;

/** Stand-in for the game's map data (see README): 128x128 packed colour ids, row by row. */
public final class MapItemSavedData {
    public byte[] colors;

    public MapItemSavedData(byte[] colors) {
        this.colors = colors;
    }
}
