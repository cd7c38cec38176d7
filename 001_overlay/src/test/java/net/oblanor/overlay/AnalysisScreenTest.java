package net.oblanor.overlay;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;
import standin.GameRun;
import standin.MapArt;

/** Job F19: the analyze key opens the card analysis screen for the held map. */
class AnalysisScreenTest {
    @Test
    void theScreenShowsEachCellWithTheBestMatchingItem() throws Exception {
        GameRun game = new GameRun("fabric");
        byte[] map = MapArt.filled(MapArt.GREY);
        for (int cell = 0; cell < 25; cell++) {
            MapArt.cardCell(map, cell / 5, cell % 5, cell == 0 ? MapArt.RED : MapArt.BLUE);
        }
        game.write("card.map", map);
        game.write("red.png", MapArt.spritePng(MapArt.RED));
        game.write("blue.png", MapArt.spritePng(MapArt.BLUE));

        List<String> out = game.play("join", "sprite minecraft:red_wool red.png", "sprite minecraft:blue_wool blue.png",
                "hold main minecraft:filled_map 5 card.map", "key key.bingooverlay.analyze", "tick", "mouse 110 20", "render");

        assertTrue(out.contains("screen open Bingo Card Overlay"), String.join("\n", out));
        assertTrue(out.contains("item 125 34 16 minecraft:red_wool"));
        assertTrue(out.contains("item 169 34 16 minecraft:blue_wool"));
        assertTrue(out.stream().anyMatch(line -> line.matches("tooltip 110 20 Red Wool \\| match \\d+%")));
    }
}
