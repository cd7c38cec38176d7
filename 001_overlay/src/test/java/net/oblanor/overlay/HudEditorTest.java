/*
 * Runs the HUD editor through GameRun. inEditor builds each script from the shared card, the edit
 * key and one frame. The tests then press, drag and release button 1 on the card, its edges and
 * the slider panel, close with escape or the inventory key, and check both the drawn lines and the
 * saved layout file.
 */
package net.oblanor.overlay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import standin.GameRun;

/** The edit key opens the HUD editor, where button 1 drags and resizes and the sliders set the look. */
class HudEditorTest {
    /** The card of CardFilterTest, then the editor opened and drawn once (the card at 8,12 143x138). */
    private static String[] inEditor(String... actions) {
        List<String> script = new ArrayList<>(CardFilterTest.CARD);
        script.addAll(List.of("key key.bingooverlay.edit", "tick", "render"));
        script.addAll(List.of(actions));
        return script.toArray(String[]::new);
    }

    @Test
    void theEditorRescansHighlightsAndMovesTheCardThenEscClosesItAndSavesTheLayout() throws Exception {
        GameRun game = new GameRun("fabric");

        // The first two clicks produce the single search and the highlight fill asserted below.
        // The drag from 40,100 to 60,110 moves the card 20 right and 10 down, from 8,12 to 28,22.
        List<String> out = game.play(inEditor("click 141 22 1", "click 30 30 3",
                "click 40 100 1", "drag 60 110 1", "release 60 110 1", "mouse 300 230", "render", "key escape"));

        // Everything from the blur set to 0 onward is the editor's output. So index 1 is its
        // screen opening, and the last two lines are the blur restored to 5 and the close.
        List<String> editor = out.subList(out.indexOf("option menuBackgroundBlurriness 0"), out.size());
        assertEquals("screen open Bingo HUD Editor", editor.get(1), String.join("\n", out));
        assertEquals(1, editor.stream().filter("command search"::equals).count());
        assertTrue(editor.contains("fill 34 28 97 89 #5655FFFF"));
        assertEquals(List.of("option menuBackgroundBlurriness 5", "screen close Bingo HUD Editor"), editor.subList(editor.size() - 2, editor.size()));
        String layout = Files.readString(game.dir.resolve("bingooverlay-hud.properties"));
        assertTrue(layout.contains("x=28\n") && layout.contains("y=22\n"), layout);
    }

    @Test
    void edgesAndBodiesDragWithinTheScreenAndAClickOutsideEveryPanelMovesNothing() throws Exception {
        GameRun game = new GameRun("fabric");

        // Dragging the top-left corner by 10,20 keeps the bottom-right fixed, so the 143x138 card
        // shrinks to 133x118. The scoreboard body and the slider's right edge are pulled past the
        // screen, and the press at 420,10 lies outside every panel.
        game.play(inEditor("click 8 12 1", "drag 18 32 1", "release 18 32 1",
                "click 80 170 1", "drag 80 400 1", "release 80 400 1",
                "click 319 50 1", "drag 400 50 1", "release 400 50 1",
                "click 420 10 1", "drag 300 100 1", "release 300 100 1", "key escape"));

        String layout = Files.readString(game.dir.resolve("bingooverlay-hud.properties"));
        // scoreboard_y and slider_w are the values left once the drags are held within the screen.
        for (String value : List.of("x=18", "y=32", "w=133", "h=118", "scoreboard_y=211", "slider_w=241", "slider_y=8")) {
            assertTrue(layout.contains(value + "\n"), value + " in\n" + layout);
        }
    }

    @Test
    void slidersTakeTheirValueFromThePointerAndTheInventoryKeyCloses() throws Exception {
        GameRun game = new GameRun("fabric");

        // The first drag ends past the slider's end at 330, and the later clicks each set one
        // value. The assertions read back the labels these produce: scores hidden, card text 150%,
        // icon 110%, team colour Pink and the heads card switch.
        List<String> out = game.play(inEditor("click 163 26 1", "drag 330 26 1", "release 330 26 1",
                "click 239 34 1", "release 239 34 1", "click 163 18 1", "release 163 18 1",
                "click 315 58 1", "release 315 58 1", "click 172 81 1", "render", "key key.inventory"));

        assertTrue(out.containsAll(List.of("text 163 13 #FFFFFFFF *0.50 Scores hidden", "text 163 21 #FFFFFFFF *0.50 Card text 150%",
                "text 163 29 #FFFFFFFF *0.50 Icon 110%", "text 163 53 #FFFF91C8 *0.50 Team colour: Pink",
                "text 170 81 #FFFFFFFF *0.50 Heads card", "screen close Bingo HUD Editor")), String.join("\n", out));
    }
}
