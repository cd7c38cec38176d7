/*
 * Checks what clears the card and schedules a new /search. A typed /reset clears it at once and
 * searches some ticks later, and joining a world searches on the next tick. A sidebar timer that
 * starts again also clears it, while near-miss commands and a timer that was still early leave the
 * card as it was.
 */
package net.oblanor.overlay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;
import standin.GameRun;

/** A new game or the lobby resets the card and schedules a new search. */
class NewGameTest {
    @Test
    void aTypedResetClearsTheCardAndSearchesAfterADelay() throws Exception {
        List<String> out = new GameRun("fabric").play(Cards.CARD, "command /reset", "render", "tick 18", "render", "tick 3");

        assertEquals(List.of(), Cards.lastFrameItems(out));
        // The search appears only after both frames, so it takes more than the 18 ticks between
        // the reset and the second render.
        assertEquals(List.of("frame", "frame", "command search"), out.subList(out.indexOf("frame"), out.size()).stream()
                .filter(line -> line.equals("frame") || line.startsWith("command")).toList());
    }

    @Test
    void aWorldChangeSearchesAtOnce() throws Exception {
        List<String> out = new GameRun("fabric").play(Cards.CARD, "render", "join", "tick");

        assertTrue(out.subList(out.lastIndexOf("frame"), out.size()).contains("command search"));
    }

    @Test
    void aSidebarTimerThatStartsAgainResetsTheCard() throws Exception {
        List<String> out = new GameRun("fabric").play(Cards.CARD, "sidebar-title BINGO", "sidebar Time: 12:34", "tick 21",
                "sidebar-clear", "sidebar Time: 00:02", "tick 2", "render", "tick 21");

        assertEquals(List.of(), Cards.lastFrameItems(out));
        assertTrue(out.subList(out.lastIndexOf("frame"), out.size()).contains("command search"));
    }

    @Test
    void otherCommandsAndAnEarlyTimerLeaveTheCard() throws Exception {
        // /resetall and /singleplayerx only begin like the reset commands, so they must not match.
        // A timer going from 00:05 to 00:02 must not count as a new game either.
        List<String> out = new GameRun("fabric").play(Cards.CARD, "command /resetall", "command /singleplayerx",
                "sidebar-title BINGO", "sidebar Time: 00:05", "tick 21", "sidebar-clear", "sidebar Time: 00:02", "tick 21", "render");

        assertEquals(Cards.CARD_ITEMS, Cards.lastFrameItems(out));
    }
}
