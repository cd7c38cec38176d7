package net.oblanor.overlay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;
import standin.GameRun;

/** The force refresh key clears the card and its scores and sends /search at once. */
class ForceRefreshTest {
    @Test
    void theKeyClearsTheCardAndTheNextReplyFillsIt() throws Exception {
        GameRun game = new GameRun("forge");

        List<String> out = ForgeCard.play(game, "item minecraft:dirt", "chat Bingo » Steve has found Oak Log", "tick",
                "key key.bingooverlay.refresh", "tick", "render",
                "system Bingo: the following items: minecraft:dirt, minecraft:stick", "tick 3", "render");

        assertEquals("command search", out.get(out.indexOf("frame") - 1), String.join("\n", out));
        List<String> cleared = ForgeCard.frame(out, 0);
        assertEquals(List.of(), ForgeCard.items(out, 0));
        // The found line still in the chat history does not score for the new card.
        assertTrue(cleared.contains("text 269 27 #FFB0B0B0 No points yet"));
        assertEquals(List.of("minecraft:dirt", "minecraft:stick"), ForgeCard.items(out, 1));
    }
}
