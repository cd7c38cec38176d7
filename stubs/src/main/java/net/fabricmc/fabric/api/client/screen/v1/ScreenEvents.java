package net.fabricmc.fabric.api.client.screen.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/** Stand-in for Fabric's screen events (see README): fired after a screen opens. */
public final class ScreenEvents {
    public static final Event<AfterInit> AFTER_INIT = new Event<>("ScreenEvents.AFTER_INIT");

    private ScreenEvents() {
    }

    public interface AfterInit {
        void afterInit(Minecraft client, Screen screen, int scaledWidth, int scaledHeight);
    }
}
