/*
 * Puts filled maps in both hands and reports which hands are drawn before and after the toggle key
 * is pressed. It then checks that only the off-hand map is hidden and that the new state is
 * written to the layout file.
 */
package net.oblanor.overlay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import standin.GameRun;

/** The offhand map key cancels the off-hand map's RenderHandEvent, and the choice is saved. */
class OffhandMapTest {
    @Test
    void onlyTheOffhandMapIsHiddenOnceTheKeyIsPressed() throws Exception {
        GameRun game = new GameRun("forge");

        List<String> out = game.play("join", "hold main minecraft:filled_map 3", "hold off minecraft:filled_map 3", "tick", "hands",
                "key key.bingooverlay.toggle_offhand_map", "tick", "hands");

        // The slice starts at the first hand report, so these five lines must follow in exactly
        // this order: both hands drawn, the toggle message, the main hand still drawn and the off
        // hand hidden.
        assertEquals(List.of("hand main_hand drawn minecraft:filled_map", "hand off_hand drawn minecraft:filled_map",
                "overlay Offhand map hidden",
                "hand main_hand drawn minecraft:filled_map", "hand off_hand hidden"),
                out.subList(out.indexOf("hand main_hand drawn minecraft:filled_map"), out.size()), String.join("\n", out));
        // The hidden state must be stored as hide_offhand_map=true.
        assertTrue(Files.readString(game.dir.resolve("bingooverlay-hud.properties")).contains("hide_offhand_map=true"));
    }
}
