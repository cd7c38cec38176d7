package net.fabricmc.fabric.api.client.screen.v1;

import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;

/** Stand-in for Fabric's per-screen mouse events (see README). */
public final class ScreenMouseEvents {
    private static final Map<Screen, Event<AllowMouseClick>> ALLOW_MOUSE_CLICK = new WeakHashMap<>();

    private ScreenMouseEvents() {
    }

    public static Event<AllowMouseClick> allowMouseClick(Screen screen) {
        return ALLOW_MOUSE_CLICK.computeIfAbsent(screen, ignored -> new Event<>("ScreenMouseEvents.allowMouseClick"));
    }

    public interface AllowMouseClick {
        /** Returning false keeps the click from reaching the screen. */
        boolean allowMouseClick(Screen screen, MouseButtonEvent event);
    }
}
