package net.oblanor.overlay;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import standin.GameRun;

/** Job F16: the card filter key blacklists the hovered card item or opens the blacklist screen. */
class CardFilterTest {
    /** Enters a world holding a new card, and answers the card's /search with Oak Log and Stick. */
    static final List<String> CARD = List.of("join", "name Steve", "item minecraft:oak_log", "item minecraft:stick",
            "hold main minecraft:filled_map 1", "tick 25", "system Bingo: the following items: Oak Log, Stick", "tick 12");

    @Test
    void theHoveredItemIsBlacklistedOnceAndTheScreenListsAndRemovesIt() throws Exception {
        GameRun game = new GameRun("fabric");
        List<String> script = new java.util.ArrayList<>(CARD);
        script.addAll(List.of("mouse 30 30", "render", "key key.bingooverlay.card_filter", "tick",
                "key key.bingooverlay.card_filter", "tick",
                "mouse 300 200", "render", "key key.bingooverlay.card_filter", "tick", "render", "click 100 35 1"));

        List<String> out = game.play(script.toArray(String[]::new));

        assertTrue(out.contains("overlay Blacklisted: minecraft:oak_log"), String.join("\n", out));
        assertTrue(out.contains("overlay Already blacklisted: minecraft:oak_log"));
        assertTrue(out.contains("screen open Card Filter Blacklist"));
        assertTrue(out.contains("text 105 37 #FFEAEAEA Oak Log"));
        assertTrue(Files.readString(game.dir.resolve("bingooverlay-hud.properties")).contains("blacklist=\n"));
    }
}
