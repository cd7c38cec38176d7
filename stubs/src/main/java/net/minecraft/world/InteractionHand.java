package net.minecraft.world;

/** Stand-in for the game's hands (see README). */
public enum InteractionHand {
    MAIN_HAND, OFF_HAND
}
