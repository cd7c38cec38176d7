package net.oblanor.overlay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import standin.GameRun;

/** The full-screen key shows the card as a centred square, where a right click on a slot opens its wiki page. */
class FullscreenTest {
    @Test
    void aRightClickOnASlotOpensItsPageAndTheSecondPressRestoresTheLayout() throws Exception {
        GameRun game = new GameRun("fabric");
        // The saved card already is the full-screen square (so no transition moves it) with both scales at 0, which hides it.
        game.write("bingooverlay-hud.properties", "x=105\ny=12\nw=216\nh=216\ntext_scale=0\nicon_scale=0\nscore_count_limit=5\n");
        List<String> script = new ArrayList<>(CardFilterTest.CARD);
        // Slots 100 wide, 102 apart from 111,18: clicks on Oak Log, on the gap after it, on the empty third slot and on the card's
        // margin over the hidden background transparency slider.
        script.addAll(List.of("key key.bingooverlay.fullscreen", "tick", "render",
                "click 200 100 1", "click 212 100 1", "click 150 150 1", "click 108 191 1", "key key.bingooverlay.fullscreen", "render"));

        List<String> out = game.play(script.toArray(String[]::new));

        List<String> shown = out.subList(out.indexOf("screen open Bingo HUD Editor"), out.size()).stream()
                .filter(line -> !line.startsWith("fill") && !line.startsWith("text")).toList();
        assertEquals(List.of("screen open Bingo HUD Editor", "hook ScreenMouseEvents.allowMouseClick", "frame",
                "sound minecraft:item.book.page_turn 0.55 1.15", "item 135 19 55 minecraft:oak_log", "item 237 19 55 minecraft:stick",
                "uri https://minecraft.wiki/w/Oak_Log", "sound minecraft:item.book.page_turn 0.55 0.8",
                "option menuBackgroundBlurriness 5", "screen close Bingo HUD Editor", "frame"), shown, String.join("\n", out));
        String layout = Files.readString(game.dir.resolve("bingooverlay-hud.properties"));
        assertTrue(layout.contains("icon_scale=0\n") && layout.contains("text_scale=0\n") && layout.contains("score_count_limit=5\n")
                && layout.contains("card_transparency=0\n"), layout);
    }
}
