package net.oblanor.overlay;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;
import standin.GameRun;
import standin.MapArt;

/** The analyze key opens the card analysis screen for the held map. */
class AnalysisScreenTest {
    @Test
    void theScreenShowsEachCellWithTheBestMatchingItem() throws Exception {
        GameRun game = new GameRun("forge");

        List<String> out = game.play(MapArt.analysisCard(game), "key key.bingooverlay.analyze", "tick", "mouse 110 20", "render");

        assertTrue(out.contains("screen open Bingo Card Overlay"), String.join("\n", out));
        assertTrue(out.contains("item 125 34 16 minecraft:red_wool"));
        assertTrue(out.contains("item 169 34 16 minecraft:blue_wool"));
        assertTrue(out.stream().anyMatch(line -> line.matches("tooltip 110 20 Red Wool \\| match \\d+%")));
        // The screen's dimmed background lies under its panel, not over it.
        assertTrue(String.join("\n", out).contains("fill 0 0 427 240 #C0101010\nfill 93 -10 333 250 #CC101010"));
    }
}
