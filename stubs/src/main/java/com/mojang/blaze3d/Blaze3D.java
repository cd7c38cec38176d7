package com.mojang.blaze3d;

import java.net.URI;

import standin.Game;

/** Stand-in for the game's platform helpers (see README): opening a web page is printed. */
public final class Blaze3D {
    private Blaze3D() {
    }

    public static void openUri(URI uri) {
        Game.print("uri " + uri);
    }
}
