package net.minecraft.util;

import java.util.Random;

/** Stand-in for the game's random source (see README): a seeded java.util.Random. */
public final class RandomSource {
    private final Random random;

    private RandomSource(long seed) {
        random = new Random(seed);
    }

    public static RandomSource create(long seed) {
        return new RandomSource(seed);
    }

    public int nextInt(int bound) {
        return random.nextInt(bound);
    }
}
