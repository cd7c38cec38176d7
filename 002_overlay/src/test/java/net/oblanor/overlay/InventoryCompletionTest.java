package net.oblanor.overlay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;
import standin.GameRun;

/** A card item entering the inventory completes its slot, with a sound. */
class InventoryCompletionTest {
    @Test
    void onlyACardItemGainedAfterTheCardCompletesItsSlot() throws Exception {
        GameRun game = new GameRun("forge");

        List<String> out = game.play("join", "inv 4 minecraft:oak_log 2", "item minecraft:stick", "hold main minecraft:filled_map 1",
                "tick 25", "system Bingo: the following items: Oak Log, Stick", "tick 12",
                "inv 6 minecraft:dirt", "tick", "inv 5 minecraft:stick", "tick", "render");

        assertEquals(List.of("sound bingooverlay:complete_slot 0.9 1.0"), out.stream().filter(line -> line.startsWith("sound")).toList(),
                String.join("\n", out));
        List<String> frame = ForgeCard.frame(out, 0);
        // The oak log carried before the card came is no completion; the stick is.
        assertFalse(frame.contains("fill 14 14 171 118 #55FFD200"));
        assertTrue(frame.contains("fill 173 14 330 118 #55FFD200"));
    }
}
