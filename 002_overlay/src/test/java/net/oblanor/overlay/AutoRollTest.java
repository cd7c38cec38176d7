/*
 * Plays a Forge card game, tries auto-roll while the blacklist is still empty, and then blacklists
 * the hovered card item. It starts auto-roll and feeds it two replies, then starts and stops it by
 * hand, and checks the exact lines printed from the first start message on.
 */
package net.oblanor.overlay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;
import standin.GameRun;

/** The auto-roll key rolls new cards until one holds no blacklisted item. */
class AutoRollTest {
    @Test
    void aBlacklistedCardIsRolledAgainUntilACleanOneRingsTheBell() throws Exception {
        GameRun game = new GameRun("forge");

        // Dirt is added as a known item so that it can appear in the second reply, and the press
        // at 70,30 falls on slot 0, which holds oak log.
        List<String> out = ForgeCard.play(game, "item minecraft:dirt", "key key.bingooverlay.auto_roll_filter", "tick",
                "mouse 70 30", "render", "key key.bingooverlay.card_filter", "key key.bingooverlay.auto_roll_filter", "tick",
                "system Bingo: the following items: minecraft:stick, minecraft:oak_log", "tick 40",
                "system Bingo: the following items: minecraft:dirt, minecraft:stick", "tick 5",
                "key key.bingooverlay.auto_roll_filter", "tick", "key key.bingooverlay.auto_roll_filter", "tick");

        // The first press, made with nothing blacklisted, must not start auto-roll.
        assertTrue(out.contains("overlay Card filter blacklist is empty"), String.join("\n", out));
        // Slicing from the first start message leaves the refused first press out of the checked
        // list.
        int start = out.indexOf("overlay Card filter auto-roll started");
        // The first reply contains the blacklisted oak log, so singleplayer and /search are sent
        // again. The second reply is clean and rings the bell. The last two presses start
        // auto-roll again, which sends /search, and then stop it.
        assertEquals(List.of("overlay Card filter auto-roll started", "command search", "command singleplayer", "command search",
                "sound minecraft:block.note_block.bell 8.0 1.0", "overlay Card filter found a clean card",
                "overlay Card filter auto-roll started", "command search", "overlay Card filter auto-roll stopped"),
                out.subList(start, out.size()));
    }
}
