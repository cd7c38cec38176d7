/*
 * Checks the card filter key in two places. Over a card item it adds that item's id to the
 * blacklist and reports a repeat press; away from the card it opens the blacklist screen, whose
 * list scrolls only as far as its length and loses a row on a right click. Each check also reads
 * bingooverlay-hud.properties to confirm the change was saved.
 */
package net.oblanor.overlay;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import standin.GameRun;

/** The card filter key blacklists the hovered card item or opens the blacklist screen. */
class CardFilterTest {
    /** Enters a world holding a new card, and answers the card's /search with Oak Log and Stick. */
    static final List<String> CARD = List.of("join", "name Steve", "item minecraft:oak_log", "item minecraft:stick",
            "hold main minecraft:filled_map 1", "tick 25", "system Bingo: the following items: Oak Log, Stick", "tick 12");

    @Test
    void theHoveredItemIsBlacklistedOnceSavedAndListedOnTheScreen() throws Exception {
        GameRun game = new GameRun("fabric");
        List<String> script = new java.util.ArrayList<>(CARD);
        // The pointer at 30,30 rests on the Oak Log slot of the card, so the second press there
        // gives the already-blacklisted message. The press at 300,200 is off the card, so it opens
        // the screen instead.
        script.addAll(List.of("mouse 30 30", "render", "key key.bingooverlay.card_filter", "tick",
                "key key.bingooverlay.card_filter", "tick",
                "mouse 300 200", "render", "key key.bingooverlay.card_filter", "tick", "render"));

        List<String> out = game.play(script.toArray(String[]::new));

        assertTrue(out.contains("overlay Blacklisted: minecraft:oak_log"), String.join("\n", out));
        assertTrue(out.contains("overlay Already blacklisted: minecraft:oak_log"));
        assertTrue(out.contains("screen open Card Filter Blacklist"));
        assertTrue(out.contains("text 105 37 #FFEAEAEA Oak Log"));
        // The expected value has a backslash before the colon, as properties-file escaping writes
        // it.
        assertTrue(Files.readString(game.dir.resolve("bingooverlay-hud.properties")).contains("blacklist=minecraft\\:oak_log\n"));
    }

    @Test
    void theListScrollsNoFurtherThanItsEndAndARightClickRemovesTheRowUnderThePointer() throws Exception {
        GameRun game = new GameRun("fabric");
        StringBuilder ids = new StringBuilder();
        // Builds minecraft:a1;minecraft:a2;…;minecraft:a11, with the separator put before every id
        // but the first.
        for (int i = 1; i <= 11; i++) {
            ids.append(i == 1 ? "" : ";").append("minecraft:a").append(i);
        }
        game.write("bingooverlay-hud.properties", "blacklist=" + ids + "\n");

        List<String> out = game.play("join", "key key.bingooverlay.card_filter", "tick",
                "scroll 200 100 -1", "scroll 200 100 -1", "scroll 200 100 -1", "render", "click 200 35 1", "scroll 200 100 1", "render");

        // Nine rows show at once, so three scroll-downs over eleven ids stop at 3-11/11 and can't
        // pass the end. The right click at y 35 hits the top row, a3, leaving ten ids, and one
        // scroll back up then shows 2-10/10 with a2 on top.
        assertTrue(out.containsAll(List.of("text 267 13 #FFCCCCCC 3-11/11", "text 83 37 #FFEAEAEA minecraft:a3",
                "text 267 13 #FFCCCCCC 2-10/10", "text 83 37 #FFEAEAEA minecraft:a2")), String.join("\n", out));
        // a2 now sits directly before a4, which shows that a3 was removed from the saved list.
        assertTrue(Files.readString(game.dir.resolve("bingooverlay-hud.properties")).contains("a2;minecraft\\:a4;"));
    }
}
