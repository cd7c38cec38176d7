package net.fabricmc.fabric.api.client.rendering.v1.hud;

import net.minecraft.resources.Identifier;
import standin.Game;

/** Stand-in for Fabric's HUD layer registry (see README). */
public final class HudElementRegistry {
    private HudElementRegistry() {
    }

    public static void attachElementAfter(Identifier after, Identifier id, HudElement element) {
        Game.addHudLayer(after, id, element);
    }
}
