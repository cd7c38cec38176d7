package net.minecraft.world.level.saveddata.maps;

/** Stand-in for the game's map id component (see README). */
public record MapId(int id) {
}
