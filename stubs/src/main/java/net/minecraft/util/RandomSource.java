package net.minecraft.util;

/**
 * Stand-in for the game's random source (see README). Each stand-in sprite is an item's only
 * particle material, so nothing is ever drawn from it.
 */
public final class RandomSource {
    private RandomSource() {
    }

    public static RandomSource create(long seed) {
        return new RandomSource();
    }
}
