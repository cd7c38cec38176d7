/*
 * Checks lockout and the win modes through GameRun. With lockout on, an opponent's find puts a
 * barrier over that slot and plays the blocked sound, and the barrier goes when lockout is turned
 * off. The sidebar's mode line selects line or full-card play, where the slots that would win
 * pulse and the win sound follows the last item. A held map whose board cell changes shows which
 * slot an opponent took.
 */
package net.oblanor.overlay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;
import standin.GameRun;
import standin.MapArt;

/** Lockout blocks opponents' items; line and full-card modes mark the win. */
class LockoutTest {
    /**
     * Diamond's slot in the default 2x2 layout is at 26,82, so a barrier drawn there marks it as
     * blocked.
     */
    private static final String BARRIER_ON_DIAMOND = "item 26 82 42 minecraft:barrier";
    private static final String BLOCKED_SOUND = "sound minecraft:block.note_block.didgeridoo 1.0 0.8";
    private static final String WIN_SOUND = "sound minecraft:ui.toast.challenge_complete 0.55 1.15";
    private static final String PULSE = "#FFFFD36A";

    @Test
    void inLockoutAnOpponentsItemIsBlockedUntilLockoutIsOff() throws Exception {
        // Bob is in Team Blue, an opponent of Steve's Team Red. His Stick find comes before
        // lockout is on, and his Diamond find comes after it.
        List<String> out = new GameRun("fabric").play(Cards.CARD, "chat Bingo » Bob has found Stick", "tick", "render",
                "chat Lockout: Yes", "chat Bingo » Bob has found Diamond", "tick", "render",
                "chat Lockout: No", "tick", "render");

        int lockout = out.indexOf(BLOCKED_SOUND);
        // Nothing before the blocked sound puts a barrier on the Stick slot at 91,19, since
        // lockout was off for that find.
        assertFalse(out.subList(0, lockout).contains("item 91 19 42 minecraft:barrier"), "no lockout, no block");
        assertTrue(out.subList(lockout, out.lastIndexOf("frame")).contains(BARRIER_ON_DIAMOND));
        assertEquals(Cards.CARD_ITEMS, Cards.lastFrameItems(out));
    }

    @Test
    void inLineModeTheLastOpenSlotOfALinePulsesAndAFullLineIsCelebrated() throws Exception {
        List<String> out = new GameRun("fabric").play(Cards.CARD, "sidebar-title BINGO", "sidebar Mode: Line", "tick 21",
                "inv 5 minecraft:oak_log", "tick", "render", "inv 6 minecraft:stick", "tick");

        List<String> firstFrame = out.subList(out.lastIndexOf("frame"), out.size());
        // With Oak Log held, Stick alone is missing from the top row and Diamond alone from the
        // left column, so both pulse. Each pulse is a one-pixel line along the top edge of its
        // slot.
        assertTrue(firstFrame.contains("fill 79 18 142 19 " + PULSE), "the stick completes the top row");
        assertTrue(firstFrame.contains("fill 14 81 77 82 " + PULSE), "the diamond completes the left column");
        assertTrue(out.indexOf(WIN_SOUND) > out.lastIndexOf("frame"));
    }

    @Test
    void inFullCardModeOnlyTheLastOpenSlotPulsesAndTheFullCardIsCelebrated() throws Exception {
        List<String> out = new GameRun("fabric").play(Cards.CARD, "sidebar-title BINGO", "sidebar Mode: Full Card", "tick 21",
                "inv 5 minecraft:oak_log", "inv 6 minecraft:stick", "inv 7 minecraft:diamond", "tick", "render",
                "inv 8 minecraft:iron_ingot", "tick");

        List<String> frame = out.subList(out.lastIndexOf("frame"), out.size());
        // Only the Iron Ingot slot is open, so exactly one pulse line sits on it. The Diamond
        // slot, which line mode would mark, gets none.
        assertEquals(1, frame.stream().filter(line -> line.startsWith("fill 79 81 142 82 " + PULSE)).count(), String.join("\n", frame));
        assertFalse(frame.contains("fill 14 81 77 82 " + PULSE));
        assertTrue(out.indexOf(WIN_SOUND) > out.lastIndexOf("frame"));
    }

    @Test
    void inLockoutTheMapShowsWhichSlotAnOpponentTook() throws Exception {
        GameRun game = new GameRun("fabric");
        // board.map is written before boardCell changes the array, so it holds the unmarked board
        // and taken.map holds the board with two cells set. Switching the held map from one to the
        // other lets the mod see the difference.
        byte[] board = MapArt.board();
        game.write("board.map", board);
        MapArt.boardCell(board, 1, 1, MapArt.RED);
        MapArt.boardCell(board, 0, 1, MapArt.GREEN);
        game.write("taken.map", board);
        List<String> start = Cards.with(Cards.CARD, "hold main minecraft:filled_map 1 board.map", "chat Lockout: Yes", "tick 10");

        List<String> out = game.play(start, "chat Bingo » Bob has found an item!", "tick 2",
                "hold main minecraft:filled_map 1 taken.map", "tick 2", "render");

        assertTrue(out.contains(BLOCKED_SOUND), String.join("\n", out));
        // After Bob's unnamed find, the barrier is drawn over the Iron Ingot slot at 91,82, which
        // is column 1, row 1, the cell set to RED.
        assertEquals(List.of("item 26 19 42 minecraft:oak_log", "item 91 19 42 minecraft:stick", "item 26 82 42 minecraft:diamond",
                "item 91 82 42 minecraft:iron_ingot", "item 91 82 42 minecraft:barrier"), Cards.lastFrameItems(out));
    }
}
