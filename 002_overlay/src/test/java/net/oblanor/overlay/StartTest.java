package net.oblanor.overlay;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;
import standin.GameRun;

/** Forge constructs the @Mod("bingooverlay") class. */
class StartTest {
    @Test
    void startRegistersKeysAndHandlersAndLoadsTheLayout() throws Exception {
        GameRun game = new GameRun("forge");
        game.write("bingooverlay-hud.properties", "hide_offhand_map=true\n");

        List<String> out = game.play("join", "key key.bingooverlay.toggle_offhand_map", "tick");

        // The whole output is the failure message, so a missing line can be read against what did
        // print.
        assertTrue(out.contains("forge constructs net.oblanor.overlay.BingoOverlayMod for bingooverlay"), String.join("\n", out));
        // Each name is checked with its own assertion, so a failure reports which key mapping was
        // not registered.
        for (String key : List.of("toggle_hud", "refresh", "toggle_offhand_map", "edit", "card_filter", "auto_roll_filter", "analyze")) {
            assertTrue(out.contains("keymapping key.bingooverlay." + key), key);
        }
        for (String event : List.of("TickEvent$ClientTickEvent", "ClientChatReceivedEvent", "SystemMessageReceivedEvent",
                "CustomizeGuiOverlayEvent$Chat", "RenderHandEvent", "ScreenEvent$Render$Post")) {
            assertTrue(out.contains("hook forge " + event), event);
        }
        // The layout file said the off-hand map is hidden, so the first press shows it.
        assertTrue(out.contains("overlay Offhand map shown"));
    }
}
