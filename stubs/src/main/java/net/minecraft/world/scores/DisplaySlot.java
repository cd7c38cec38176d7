package net.minecraft.world.scores;

/** Stand-in for the scoreboard display slots (see README). */
public enum DisplaySlot {
    SIDEBAR
}
