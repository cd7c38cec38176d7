/*
 * Checks that an inventory slot gaining a card item completes that card slot. Each completion
 * plays the sound once and marks the slot on the HUD. An oak log already held when the card
 * arrived counts only once its stack grows.
 */
package net.oblanor.overlay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;
import standin.GameRun;

/** A card item entering the inventory completes its slot. */
class InventoryTest {
    private static final String SOUND = "sound bingooverlay:complete_slot 0.9 1.0";

    @Test
    void anItemHeldBeforeTheCardCountsOnlyWhenMoreArrives() throws Exception {
        List<String> out = new GameRun("fabric").play(Cards.with(List.of("inv 5 minecraft:oak_log"), Cards.CARD.toArray(String[]::new)),
                "tick", "render", "inv 6 minecraft:stick", "tick", "render", "inv 5 minecraft:oak_log 2", "tick");

        // There are two sounds: one for the stick, and one when the oak log stack rises from 1 to
        // 2.
        assertEquals(2, out.stream().filter(SOUND::equals).count());
        assertTrue(out.indexOf(SOUND) > out.indexOf("frame"), "the oak log held before the card completed nothing");
        assertTrue(out.subList(out.lastIndexOf("frame"), out.size()).contains("fill 79 18 142 79 #5655FFFF"), "the stick's slot is marked");
    }
}
