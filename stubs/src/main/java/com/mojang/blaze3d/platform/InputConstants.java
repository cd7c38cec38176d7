package com.mojang.blaze3d.platform;

/** Stand-in for the game's raw keyboard state (see README); the stand-in game holds no key down. */
public final class InputConstants {
    private InputConstants() {
    }

    public static boolean isKeyDown(Window window, int key) {
        return false;
    }
}
