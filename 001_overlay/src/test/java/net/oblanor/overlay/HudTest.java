/*
 * Checks the HUD drawn in GameRun frames. The card's grid size follows the item count, and each
 * cell gets its icon, a lower-case label and the finder's head. The scoreboard ranks teams taken
 * from the tab list, and the toggle key, a hidden GUI and the open editor each keep the HUD from
 * drawing.
 */
package net.oblanor.overlay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;
import standin.GameRun;

/** The card and scoreboard drawn on the HUD, and the key that toggles them. */
class HudTest {
    @Test
    void theCardIsASquareGridWithIconsLabelsHeadsAndTeamScores() throws Exception {
        // Max's tab tag [MVP+] is a rank, so his find must not create a team, while Alex of Team
        // Red finds Oak Log.
        List<String> out = new GameRun("fabric").play(Cards.WORLD, "item minecraft:barrier", "tick 25",
                "system Bingo: the following items: Oak Log, Stick, Diamond, Iron Ingot, Barrier", "tick 12",
                "chat Bingo » Alex has found Oak Log", "tab Max Max [MVP+]", "chat Bingo » Max has found an item!", "tick", "render");

        List<String> frame = out.subList(out.lastIndexOf("frame"), out.size());
        // Five items need a 3x3 grid: nine cell backgrounds, the items in rows of three.
        assertEquals(9, frame.stream().filter(line -> line.startsWith("fill ") && line.endsWith("#90292929")).count());
        // Cells step 43 across (22, 65, 108) and 42 down (19, 61), with 27-pixel icons.
        assertEquals(List.of("item 22 19 27 minecraft:oak_log", "item 65 19 27 minecraft:stick", "item 108 19 27 minecraft:diamond",
                "item 22 61 27 minecraft:iron_ingot", "item 65 61 27 minecraft:barrier"), Cards.lastFrameItems(out));
        assertTrue(frame.contains("text 27 48 #FFD0D0D0 *0.37 oak log"), String.join("\n", frame));
        // Alex's head is drawn at 43,20, inside the Oak Log cell whose icon starts at 22,19.
        assertTrue(frame.stream().anyMatch(line -> line.startsWith("blit 43 20 ") && line.endsWith("minecraft:skins/alex")));
        assertTrue(frame.stream().anyMatch(line -> line.endsWith("#1 Team Red")));
        assertTrue(frame.stream().noneMatch(line -> line.endsWith("MVP+")), "a rank tag is no team");
        assertTrue(frame.stream().anyMatch(line -> line.endsWith(" Alex")));
    }

    @Test
    void theToggleKeyHidesAndShowsTheCard() throws Exception {
        List<String> out = new GameRun("fabric").play(Cards.CARD, "key key.bingooverlay.toggle_hud", "tick", "render",
                "key key.bingooverlay.toggle_hud", "tick", "render");

        int disabled = out.indexOf("overlay Bingo HUD disabled");
        int enabled = out.indexOf("overlay Bingo HUD enabled");
        // Between the disabled and enabled messages only the frame marker appears, so the hidden
        // HUD draws nothing at all.
        assertEquals(List.of("frame"), out.subList(disabled + 1, enabled));
        assertEquals(Cards.CARD_ITEMS, Cards.lastFrameItems(out));
    }

    @Test
    void theHudDrawsNothingWhileTheGuiIsHiddenOrTheEditorIsOpen() throws Exception {
        List<String> hidden = new GameRun("fabric").play(Cards.CARD, "hide-gui true", "render");
        List<String> editing = new GameRun("fabric").play(Cards.CARD, "key key.bingooverlay.edit", "tick", "render");

        // With the GUI hidden, the last frame holds only its marker.
        assertEquals(List.of("frame"), hidden.subList(hidden.lastIndexOf("frame"), hidden.size()));
        // Only the editor screen draws the card then, once, with its chrome.
        assertEquals(Cards.CARD_ITEMS, Cards.lastFrameItems(editing));
        assertTrue(editing.contains("text 12 2 #FFFFFFFF M: drag/resize"));
    }
}
