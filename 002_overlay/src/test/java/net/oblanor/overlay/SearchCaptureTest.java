package net.oblanor.overlay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;

import org.junit.jupiter.api.Test;
import standin.GameRun;

/** A new held map id sends /search, the reply fills the card, no reply times out. */
class SearchCaptureTest {
    private static final String TIMEOUT = "overlay Bingo /search parse timed out. Press B to retry.";

    @Test
    void theReplyFillsTheCardOnceAndANewMapWithNoReplyTimesOut() throws Exception {
        GameRun game = new GameRun("forge");

        List<String> out = game.play("join", "item minecraft:oak_log", "item minecraft:stick", "hold main minecraft:filled_map 1",
                "tick 25", "system Bingo: the following items: minecraft:oak_log, minecraft:stick", "tick 12", "render",
                "hold main minecraft:filled_map 2", "tick 199", "render", "tick");

        assertEquals(2, out.stream().filter("command search"::equals).count(), String.join("\n", out));
        assertEquals(List.of("minecraft:oak_log", "minecraft:stick"), ForgeCard.items(out, 0));
        // The second map clears the card; the earlier reply still in the chat history is not read
        // as its answer, so after 200 ticks without one the timeout shows.
        assertEquals(List.of(), ForgeCard.items(out, 1));
        assertFalse(out.subList(0, out.size() - 1).contains(TIMEOUT));
        assertEquals(TIMEOUT, out.get(out.size() - 1));
    }

    /** The reply's rules: counts and unknown names, a list split over messages, bare item paths. */
    @Test
    void namesPathsAndSplitRepliesAreParsedInOrder() throws Exception {
        GameRun game = new GameRun("forge");

        List<String> out = game.play("join", "item minecraft:oak_log", "item minecraft:stick", "item minecraft:dirt",
                "hold main minecraft:filled_map 1", "tick 25",
                "system Bingo: the following items: 2 Oak Log, Mystery Thing, dirt", "tick 3", "render",
                "hold main minecraft:filled_map 2", "tick 12",
                "system Bingo: the following items: Stick,", "system Dirt", "tick 3", "render",
                "hold main minecraft:filled_map 3", "tick 12",
                "system Bingo: the following items: oak_log and a stick", "tick 3", "render");

        assertEquals(List.of("minecraft:oak_log", "minecraft:dirt"), ForgeCard.items(out, 0), String.join("\n", out));
        assertEquals(List.of("minecraft:stick", "minecraft:dirt"), ForgeCard.items(out, 1));
        assertEquals(List.of("minecraft:oak_log"), ForgeCard.items(out, 2));
    }
}
