/*
 * Plays a Forge card game whose layout file already lists nine blacklisted items. The test
 * blacklists the hovered card item twice, then presses the key in the editor over an empty cell.
 * It then opens the blacklist screen, scrolls it and removes an entry, and checks the messages,
 * two frames of the screen and the saved layout file.
 */
package net.oblanor.overlay;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import standin.GameRun;

/** The card filter key blacklists the hovered card item or opens the blacklist screen. */
class CardFilterTest {
    @Test
    void theHoveredItemIsBlacklistedOnceAndTheScreenScrollsAndRemoves() throws Exception {
        GameRun game = new GameRun("forge");
        // Nine stored entries plus oak log make ten, so a page of nine shows 1-9/10 and one scroll
        // step shows 2-10/10.
        game.write("bingooverlay-hud.properties", "blacklist=minecraft:b1;minecraft:b2;minecraft:b3;minecraft:b4;minecraft:b5;"
                + "minecraft:b6;minecraft:b7;minecraft:b8;minecraft:b9\n");

        List<String> out = ForgeCard.play(game, "mouse 70 30", "render", "key key.bingooverlay.card_filter", "tick",
                "key key.bingooverlay.card_filter", "tick",
                "key key.bingooverlay.edit", "tick", "mouse 70 130", "render", "key key.bingooverlay.card_filter", "key escape",
                "mouse 420 230", "render", "key key.bingooverlay.card_filter", "tick", "render", "scroll 200 100 -1", "render",
                "click 100 40 1");

        assertTrue(out.contains("overlay Blacklisted: minecraft:oak_log"), String.join("\n", out));
        assertTrue(out.contains("overlay Already blacklisted: minecraft:oak_log"));
        // In the editor the key goes to the screen; over an empty cell it only tells what to do.
        assertTrue(out.contains("overlay Hover a card item in M mode, then press P"));
        assertTrue(out.contains("screen open Card Filter Blacklist"));
        // Frame 3 is the first render of the blacklist screen; frames 0 to 2 are the HUD render,
        // the editor render and the render after escape.
        assertTrue(ForgeCard.frame(out, 3).contains("text 267 13 #FFCCCCCC 1-9/10"));
        assertTrue(ForgeCard.frame(out, 4).containsAll(List.of("text 267 13 #FFCCCCCC 2-10/10", "text 105 197 #FFEAEAEA Oak Log")));
        String layout = Files.readString(game.dir.resolve("bingooverlay-hud.properties"));
        // After scrolling, the right click at 100,40 removes b2, while b3 and the added oak log
        // stay; the file stores colons escaped as "\:".
        assertFalse(layout.contains("minecraft\\:b2"), layout);
        assertTrue(layout.contains("minecraft\\:b3") && layout.contains("minecraft\\:oak_log"));
    }
}
