/*
 * Presses the HUD toggle key twice, rendering after each press, and checks that the disabled and
 * enabled messages each come just before a frame and that the card still lists its two items
 * afterwards.
 */
package net.oblanor.overlay;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;
import standin.GameRun;

/** The toggle HUD key turns the card off and on. */
class ToggleHudTest {
    @Test
    void theKeyHidesAndShowsTheCard() throws Exception {
        GameRun game = new GameRun("forge");

        List<String> out = ForgeCard.play(game, "key key.bingooverlay.toggle_hud", "tick", "render",
                "key key.bingooverlay.toggle_hud", "tick", "render");

        // Anchoring on the disabled message keeps the check independent of how many lines the
        // setup printed before it.
        int off = out.indexOf("overlay Bingo HUD disabled");
        assertEquals(List.of("overlay Bingo HUD disabled", "frame", "overlay Bingo HUD enabled", "frame"),
                out.subList(off, off + 4), String.join("\n", out));
        assertEquals(List.of("minecraft:oak_log", "minecraft:stick"), ForgeCard.items(out, 1));
    }
}
