package net.minecraft.world.item;

/** Stand-in for the game's item display contexts (see README). */
public enum ItemDisplayContext {
    GUI
}
