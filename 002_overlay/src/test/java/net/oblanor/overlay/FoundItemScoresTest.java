package net.oblanor.overlay;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;
import standin.GameRun;

/** Found-item lines in chat score +1 for their finder; a same-tick duplicate does not. */
class FoundItemScoresTest {
    private static List<String> scoreRows(List<String> out) {
        return ForgeCard.frame(out, 0).stream().filter(line -> line.startsWith("text 269 ")).map(line -> line.substring(line.indexOf('#') + 10)).toList();
    }

    @Test
    void eachLineInOneTickScoresOnceAndAgainOnTheNextTick() throws Exception {
        GameRun game = new GameRun("forge");

        List<String> out = game.play("join", "chat Bingo » Steve has found Oak Log", "chat Bingo » Dana has found Stick",
                "system Bingo » Steve has found Oak Log", "tick", "chat Bingo » Steve has found Oak Log", "tick", "render");

        assertEquals(List.of("Top Finders", "1. Steve - 2/1", "2. Dana - 1/1"), scoreRows(out), String.join("\n", out));
    }

    /** The finder's name when the line does not start "Bingo »": other separators, and lines that name no finder (a verb inside a word is none). */
    @Test
    void finderNamesAreTakenBetweenTheSeparatorAndTheVerb() throws Exception {
        GameRun game = new GameRun("forge");

        List<String> out = game.play("join", "chat [Bingo] >> Alex has found Stick", "tick", "chat [Bingo]»Sam got Dirt", "tick",
                "chat [Bingo] » nobody at all", "chat Steve found Apple", "system Bingo: the following items: Stick, Gold Ingot", "tick", "render");

        assertEquals(List.of("Top Finders", "1. Alex - 1/1", "2. Sam - 1/1"), scoreRows(out), String.join("\n", out));
    }
}
