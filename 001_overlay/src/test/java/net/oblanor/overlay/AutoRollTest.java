/*
 * Drives the auto-roll filter key through GameRun scripts and checks the lines it prints. A press
 * with an empty blacklist is refused, and a second press stops the roll before any reroll is sent.
 * A running roll keeps sending /singleplayer and a new /search until a /search answer holds no
 * blacklisted item, then it rings a bell and reports the clean card.
 */
package net.oblanor.overlay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import standin.GameRun;

/** Auto-roll sends /singleplayer until a card holds no blacklisted item. */
class AutoRollTest {
    @Test
    void anEmptyBlacklistIsRefused() throws Exception {
        // No layout file is written first, and the refusal message confirms that the blacklist the
        // game starts with is empty.
        List<String> out = new GameRun("fabric").play("join", "key key.bingooverlay.auto_roll_filter", "tick");

        assertTrue(out.contains("overlay Card filter blacklist is empty"), String.join("\n", out));
    }

    @Test
    void aSecondPressStopsTheRoll() throws Exception {
        GameRun game = new GameRun("fabric");
        // The blacklist is written into the layout file before the game starts, so the roll has
        // exactly one id to avoid.
        game.write("bingooverlay-hud.properties", "blacklist=minecraft:oak_log\n");
        List<String> script = new ArrayList<>(CardFilterTest.CARD);
        script.addAll(List.of("key key.bingooverlay.auto_roll_filter", "tick", "key key.bingooverlay.auto_roll_filter", "tick",
                "system Bingo: the following items: Oak Log, Stick", "tick 60"));

        List<String> out = game.play(script.toArray(String[]::new));

        // The second press lands before the Oak Log answer arrives, so only the first search is
        // seen before the stop message and no singleplayer command follows. Lines starting with
        // chat-hidden are dropped so that only the roll's own output is compared.
        assertEquals(List.of("overlay Card filter auto-roll started", "command search", "overlay Card filter auto-roll stopped"),
                out.subList(out.indexOf("overlay Card filter auto-roll started"), out.size()).stream()
                        .filter(line -> !line.startsWith("chat-hidden")).toList());
    }

    @Test
    void cardsAreRerolledUntilOneHoldsNoBlacklistedItem() throws Exception {
        GameRun game = new GameRun("fabric");
        game.write("bingooverlay-hud.properties", "blacklist=minecraft:oak_log\n");
        List<String> script = new ArrayList<>(CardFilterTest.CARD);
        script.addAll(List.of("key key.bingooverlay.auto_roll_filter", "tick",
                "system Bingo: the following items: Oak Log, Stick", "tick 12",
                "tick 41", "system Bingo: the following items: Stick, Barrier", "tick 12"));

        List<String> out = game.play(script.toArray(String[]::new));

        List<String> roll = out.subList(out.indexOf("overlay Card filter auto-roll started"), out.size()).stream()
                .filter(line -> !line.startsWith("chat-hidden")).toList();
        // The first answer holds Oak Log, the blacklisted id, so the roll sends /singleplayer and
        // searches again. The second answer, Stick and Barrier, holds no blacklisted id, so the
        // bell plays and the roll ends.
        assertEquals(List.of("overlay Card filter auto-roll started", "command search", "command singleplayer", "command search",
                "sound minecraft:block.note_block.bell 8.0 1.0", "overlay Card filter found a clean card"), roll);
    }
}
