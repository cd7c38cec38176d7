/*
 * Checks the offhand map toggle. A filled map in the off hand is hidden in first person until the
 * key is pressed, after which both hands draw their maps and the choice is saved as
 * hide_offhand_map=false.
 */
package net.oblanor.overlay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import standin.GameRun;

/** The offhand map key, and first-person hand rendering through the mixin. */
class OffhandMapTest {
    @Test
    void anOffhandMapIsHiddenUntilTheKeyShowsItAndTheChoiceIsSaved() throws Exception {
        GameRun game = new GameRun("fabric");

        List<String> out = game.play("join", "hold main minecraft:filled_map 3", "hold off minecraft:filled_map 3", "hands",
                "key key.bingooverlay.toggle_offhand_map", "tick", "hands");

        // The main-hand map is drawn in both passes, so the toggle affects only the off hand.
        assertEquals(List.of("hand main_hand drawn minecraft:filled_map", "hand off_hand hidden",
                "overlay Offhand map shown",
                "hand main_hand drawn minecraft:filled_map", "hand off_hand drawn minecraft:filled_map"),
                out.subList(out.indexOf("hand main_hand drawn minecraft:filled_map"), out.size()));
        assertTrue(Files.readString(game.dir.resolve("bingooverlay-hud.properties")).contains("hide_offhand_map=false"));
    }
}
