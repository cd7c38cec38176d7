/*
 * Unlike Fabric, this offers no start-tick events.
 */
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;

/** Stand-in for Fabric's client tick events (see README). */
public final class ClientTickEvents {
    public static final Event<EndTick> END_CLIENT_TICK = new Event<>("ClientTickEvents.END_CLIENT_TICK");

    private ClientTickEvents() {
    }

    public interface EndTick {
        void onEndTick(Minecraft client);
    }
}
