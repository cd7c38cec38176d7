/*
 * Checks that bingooverlay-hud.properties carries the layout into the next play. One test edits
 * the layout and reads it back in a second play that uses the same game directory. The other
 * starts from a file that holds a bad number and checks which keys took effect.
 */
package net.oblanor.overlay;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;
import standin.GameRun;

/** The file bingooverlay-hud.properties keeps the layout for the next start. */
class LayoutFileTest {
    @Test
    void aRestartDrawsTheCardAndScoreboardWhereTheEditorLeftThem() throws Exception {
        GameRun game = new GameRun("forge");
        ForgeCard.play(game, "key key.bingooverlay.edit", "tick", "render", "click 338 232 0", "drag 238 132 0", "release 238 132 0",
                "click 100 50 0", "drag 150 80 0", "release 150 80 0", "click 340 28 0", "drag 300 150 0", "release 300 150 0",
                "click 50 202 0", "release 50 202 0", "key escape");

        // This second play uses the same GameRun, so it starts from the file that the escape in
        // the first play saved.
        List<String> out = ForgeCard.play(game, "render");

        assertTrue(ForgeCard.frame(out, 0).containsAll(List.of("fill 58 38 288 162 #B0101010", "text 114 85 #00D0D0D0 *0.16 oak log",
                "fill 223 130 379 170 #D0101010")), String.join("\n", out));
    }

    /** A malformed number stops the loading at its key: the keys before it apply, the later ones keep their defaults. */
    @Test
    void aBadNumberKeepsTheKeysReadBeforeIt() throws Exception {
        GameRun game = new GameRun("forge");
        // text_scale=big is not a number, so x, y, w and h apply while text_scale and
        // hide_offhand_map keep their defaults.
        game.write("bingooverlay-hud.properties", "x=20\ny=30\nw=200\nh=150\ntext_scale=big\nhide_offhand_map=true\n");

        List<String> out = ForgeCard.play(game, "render", "key key.bingooverlay.toggle_offhand_map", "tick");

        // With w=200 and h=150 the card frame runs from 20,30 to 220,180.
        assertTrue(ForgeCard.frame(out, 0).containsAll(List.of("fill 20 30 220 180 #B0101010", "text 63 86 #00D0D0D0 *0.42 oak log")),
                String.join("\n", out));
        // hide_offhand_map=true was never read, so the map starts out shown and the first press
        // hides it.
        assertTrue(out.contains("overlay Offhand map hidden"));
    }
}
