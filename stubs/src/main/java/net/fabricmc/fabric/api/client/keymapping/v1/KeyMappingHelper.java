package net.fabricmc.fabric.api.client.keymapping.v1;

import net.minecraft.client.KeyMapping;
import standin.Game;

/** Stand-in for Fabric's key mapping registration (see README). */
public final class KeyMappingHelper {
    private KeyMappingHelper() {
    }

    public static KeyMapping registerKeyMapping(KeyMapping mapping) {
        Game.registerKeyMapping(mapping);
        return mapping;
    }
}
