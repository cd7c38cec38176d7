package net.oblanor.overlay;

import java.util.ArrayList;
import java.util.List;

/** Script starts shared by the Fabric tests. */
final class Cards {
    /** Steve of Team Red enters a world beside Alex (Team Red) and Bob (Team Blue), holding a new card map. */
    static final List<String> WORLD = List.of("join", "name Steve", "tab Steve Steve [Team Red]", "tab Alex Alex [Team Red]",
            "tab Bob Bob [Team Blue]", "item minecraft:oak_log", "item minecraft:stick", "item minecraft:diamond",
            "item minecraft:iron_ingot", "hold main minecraft:filled_map 1");
    /** WORLD, then the card's /search answered: a 2x2 card of Oak Log, Stick, Diamond and Iron Ingot. */
    static final List<String> CARD = with(WORLD, "tick 25", "system Bingo: the following items: Oak Log, Stick, Diamond, Iron Ingot", "tick 12");
    /** The item lines of a frame that draws the 2x2 card in the default layout. */
    static final List<String> CARD_ITEMS = List.of("item 26 19 42 minecraft:oak_log", "item 91 19 42 minecraft:stick",
            "item 26 82 42 minecraft:diamond", "item 91 82 42 minecraft:iron_ingot");

    private Cards() {
    }

    static List<String> with(List<String> start, String... more) {
        List<String> script = new ArrayList<>(start);
        script.addAll(List.of(more));
        return List.copyOf(script);
    }

    /** The item lines printed after the last "frame". */
    static List<String> lastFrameItems(List<String> out) {
        return out.subList(out.lastIndexOf("frame"), out.size()).stream().filter(line -> line.startsWith("item ")).toList();
    }
}
