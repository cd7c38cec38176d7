package net.oblanor.overlay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;
import standin.GameRun;

/** Each frame draws the card grid with icons and labels, and the player score list. */
class HudTest {
    @Test
    void theFrameDrawsTheGridItemsLabelsAndScoresButNothingWithTheGuiHidden() throws Exception {
        GameRun game = new GameRun("forge");

        List<String> out = ForgeCard.play(game, "chat Bingo » Steve has found Oak Log", "tick",
                "chat Bingo » Alex has found Stick", "tick", "chat Bingo » Alex has found Stick", "tick",
                "render", "hide-gui true", "render");

        List<String> frame = ForgeCard.frame(out, 0);
        // Two items make a 2x2 grid: four cells, the first two with icon and label.
        assertEquals(4, frame.stream().filter(line -> line.endsWith("#90292929")).count(), String.join("\n", out));
        assertTrue(frame.containsAll(List.of("item 65 15 57 minecraft:oak_log", "text 84 93 #00D0D0D0 *0.42 oak log",
                "item 224 15 57 minecraft:stick", "text 245 93 #00D0D0D0 *0.42 stick")));
        assertEquals(List.of("text 269 14 #00FFFFFF Top Finders", "text 269 27 #FFE5E5E5 1. Alex - 2/2",
                "text 269 38 #FFE5E5E5 2. Steve - 1/2"), frame.subList(frame.size() - 3, frame.size()));
        assertEquals(List.of(), ForgeCard.frame(out, 1));
    }
}
