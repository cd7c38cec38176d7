package net.minecraftforge.client.event;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.eventbus.api.Event;
import standin.Game;

/** Stand-in for Forge's key mapping registration event (see README). */
public class RegisterKeyMappingsEvent extends Event {
    public void register(KeyMapping mapping) {
        Game.registerKeyMapping(mapping);
    }
}
