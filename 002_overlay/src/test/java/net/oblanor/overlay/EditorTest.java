/*
 * Opens the HUD editor in a Forge card game and drags the card and the scoreboard, marks a slot
 * and sets the sliders. The first test checks the draw calls of a render, the blur option set
 * around each open and close, and the numbers saved to the layout file. The second drags
 * everything past the screen edges and the sliders past their ends, and checks where the values
 * stop.
 */
package net.oblanor.overlay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import standin.GameRun;

/** The edit key opens the HUD editor: drag, slot highlight, sliders, close, layout saved. */
class EditorTest {
    @Test
    void theEditorMovesTheCardHighlightsASlotSetsTextScaleAndSavesOnClose() throws Exception {
        GameRun game = new GameRun("forge");

        // The card is dragged 50 to the right, the right click at 70,30 marks slot 0, and the
        // click at 90,202 sets the text slider. The inventory key then closes the editor, the edit
        // key opens it again, and escape closes it.
        List<String> out = ForgeCard.play(game, "key key.bingooverlay.edit", "tick", "render",
                "click 100 100 0", "drag 150 100 0", "release 150 100 0", "click 70 30 1", "click 90 202 0", "release 90 202 0",
                "render", "key key.inventory", "key key.bingooverlay.edit", "tick", "key escape");

        // Blur is set to 0 just before the editor opens, and its first render comes right after.
        assertEquals(List.of("option menuBackgroundBlurriness 0", "screen open Bingo HUD Editor", "frame"),
                out.subList(out.indexOf("screen open Bingo HUD Editor") - 1, out.indexOf("screen open Bingo HUD Editor") + 2), String.join("\n", out));
        List<String> frame = ForgeCard.frame(out, 1);
        // The card frame moves from x 8 to 58, so slot 0 is highlighted at 64..221 (14..171
        // shifted by 50), and the text slider reads 75%.
        assertTrue(frame.containsAll(List.of("fill 58 8 388 232 #B0101010", "fill 64 14 221 118 #55FFD200", "text 10 192 #00FFFFFF Text 75%")));
        // Each close is preceded by setting blur to 5, whether the editor closes through the
        // inventory key or through escape.
        assertEquals(List.of("option menuBackgroundBlurriness 5", "screen close Bingo HUD Editor",
                "option menuBackgroundBlurriness 0", "screen open Bingo HUD Editor",
                "option menuBackgroundBlurriness 5", "screen close Bingo HUD Editor"), out.subList(out.size() - 6, out.size()));
        String layout = Files.readString(game.dir.resolve("bingooverlay-hud.properties"));
        // The drag's x=58 and the slider's text_scale=75 must be in the file after the editor
        // closes.
        assertTrue(layout.contains("x=58\n") && layout.contains("text_scale=75\n"), layout);
    }

    /**
     * A press on the card level with the scoreboard's bottom edge (but far from it) grabs the card;
     * resizes and moves past the screen edges, and sliders dragged past their ends.
     */
    @Test
    void dragsStayOnScreenAboveTheMinimumSizeAndSlidersStopAtTheirEnds() throws Exception {
        GameRun game = new GameRun("forge");

        // A press at 338,232 dragged to 0,0 shrinks the card, and the press at 28,28 then drags it
        // far past the bottom-right. The scoreboard, pressed at 340,28, goes far past the
        // top-left, and the two sliders are dragged beyond both ends.
        List<String> out = ForgeCard.play(game, "key key.bingooverlay.edit", "tick", "render",
                "click 200 50 0", "drag 200 80 0", "release 200 80 0", "click 338 232 0", "drag 0 0 0", "release 0 0 0", "click 28 28 0", "drag 1000 1000 0", "release 1000 1000 0",
                "click 340 28 0", "drag -500 -500 0", "release -500 -500 0",
                "click 90 202 0", "drag -50 202 0", "release -50 202 0", "click 90 218 0", "drag 500 218 0", "release 500 218 0",
                "render");

        List<String> frame = ForgeCard.frame(out, 1);
        // The card stops at its 40x40 minimum, 8 pixels from the 427x240 edges (379..419 by
        // 192..232), and the scoreboard stops at 8,8. The text slider stops at 0% and the icon
        // slider at 220%.
        assertTrue(frame.containsAll(List.of("fill 379 192 419 232 #B0101010", "fill 8 8 164 48 #D0101010",
                "text 10 192 #00FFFFFF Text 0%", "text 10 208 #00FFFFFF Icon 220%")), String.join("\n", frame));
    }
}
