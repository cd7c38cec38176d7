package net.oblanor.overlay;

import java.util.ArrayList;
import java.util.List;

import standin.GameRun;

/**
 * Test helper: a Forge game in which Steve holds a new card map and the server answers its /search
 * with Oak Log and Stick, so the card is two items on a 2x2 grid (slot 0 at 14..171 x 14..118,
 * slot 1 at 173..330 x 14..118 in the 427x240 GUI).
 */
final class ForgeCard {
    static final List<String> CARD = List.of("join", "name Steve", "item minecraft:oak_log", "item minecraft:stick",
            "hold main minecraft:filled_map 1", "tick 25", "system Bingo: the following items: Oak Log, Stick", "tick 12");

    private ForgeCard() {
    }

    /** Plays the card capture, then the given actions. */
    static List<String> play(GameRun game, String... more) throws Exception {
        List<String> script = new ArrayList<>(CARD);
        script.addAll(List.of(more));
        return game.play(script.toArray(String[]::new));
    }

    /** The draw calls of the n-th frame (from 0) the game printed. */
    static List<String> frame(List<String> out, int n) {
        int start = -1;
        for (int i = 0; i <= n; i++) {
            start = out.subList(start + 1, out.size()).indexOf("frame") + start + 1;
        }
        List<String> calls = new ArrayList<>();
        for (String line : out.subList(start + 1, out.size())) {
            if (!line.matches("(fill|text|item|blit|tooltip) .*")) {
                break;
            }
            calls.add(line);
        }
        return calls;
    }

    /** The ids of the items the n-th frame draws, in drawing order. */
    static List<String> items(List<String> out, int n) {
        return frame(out, n).stream().filter(line -> line.startsWith("item ")).map(line -> line.substring(line.lastIndexOf(' ') + 1)).toList();
    }
}
