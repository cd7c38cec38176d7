package net.minecraft.util.context;

/** Stand-in for the game's context map (see README); recipe slots in the stand-in need no context. */
public final class ContextMap {
}
