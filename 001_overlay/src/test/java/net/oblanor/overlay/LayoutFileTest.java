/*
 * Plays two games on the same GameRun directory, so the second reads the properties file the first
 * wrote. It also checks that values read before a malformed number in the file still take effect.
 */
package net.oblanor.overlay;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import standin.GameRun;

/** The file bingooverlay-hud.properties in the game dir keeps the layout, offhand flag and blacklist over a restart. */
class LayoutFileTest {
    private static String[] withCard(String... actions) {
        List<String> script = new ArrayList<>(CardFilterTest.CARD);
        script.addAll(List.of(actions));
        return script.toArray(String[]::new);
    }

    @Test
    void aRestartOnTheSameGameDirKeepsWhatTheFirstGameChanged() throws Exception {
        GameRun game = new GameRun("fabric");
        // The first game moves the card by 20,10, toggles the offhand map to shown, and blacklists
        // the Oak Log under the pointer.
        game.play(withCard("key key.bingooverlay.edit", "tick", "render", "click 40 100 1", "drag 60 110 1", "release 60 110 1",
                "key escape", "key key.bingooverlay.toggle_offhand_map", "tick", "mouse 50 40", "render", "key key.bingooverlay.card_filter", "tick"));

        List<String> out = game.play(withCard("mouse 50 40", "render", "key key.bingooverlay.card_filter", "tick",
                "hold off minecraft:filled_map 1", "hands"));

        // Oak Log is drawn at 46,29, which is 20,10 from its default 26,19. The blacklist already
        // holds it, and the offhand map is drawn.
        assertTrue(out.containsAll(List.of("item 46 29 42 minecraft:oak_log", "overlay Already blacklisted: minecraft:oak_log",
                "hand off_hand drawn minecraft:filled_map")), String.join("\n", out));
    }

    @Test
    void aBadNumberKeepsTheValuesReadBeforeIt() throws Exception {
        GameRun game = new GameRun("fabric");
        game.write("bingooverlay-hud.properties", "x=30\ny=40\nw=100\nh=90\nicon_scale=abc\n");

        List<String> out = game.play(withCard("render"));

        // The two fills span 30,40 to 130,130, matching the saved x, y, w and h, so these were
        // kept despite icon_scale=abc.
        assertTrue(out.containsAll(List.of("fill 30 40 79 84 #B0101010", "fill 79 84 130 130 #B0101010")), String.join("\n", out));
    }
}
