/*
 * Checks the editor's hover preview. editorWithCard registers the items, answers the card's
 * /search with the given names and opens the editor; the pointer is then moved over card slots.
 * Each hovered slot draws the item's name and, where a recipe is known, a panel with its type and
 * inputs. Recipes come from a recipe-book entry or from data/minecraft/recipe files in a client
 * jar under the game directory, and an entry that fails to parse is skipped while the rest still
 * load.
 */
package net.oblanor.overlay;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import standin.GameRun;

/** Hovering a card item in the editor shows its name and a recipe panel. */
class RecipePreviewTest {
    /**
     * The second test writes its zip at this path under the game directory, where the client jar
     * is read from.
     */
    private static final String CLIENT_JAR = "libraries/net/minecraft/client/26.3/client-26.3.jar";

    /** Registers the items, gets a card of the given names by /search and opens the editor. */
    private static List<String> editorWithCard(String names, String... items) {
        List<String> script = new ArrayList<>(List.of("join", "name Steve"));
        for (String item : items) {
            script.add("item minecraft:" + item);
        }
        // Uses the same timing as the shared card scripts: the /search answer after 25 ticks, then
        // the edit key after 12 more.
        script.addAll(List.of("hold main minecraft:filled_map 1", "tick 25", "system Bingo: the following items: " + names, "tick 12",
                "key key.bingooverlay.edit", "tick"));
        return script;
    }

    @Test
    void aRecipeFromTheRecipeBookIsShownBesideTheItemsNameAndAnItemWithoutOneGetsItsNameAlone() throws Exception {
        GameRun game = new GameRun("fabric");
        game.write("planks.json", "{\"type\":\"minecraft:crafting_shapeless\",\"ingredients\":[\"minecraft:oak_log\"],"
                + "\"result\":{\"count\":4,\"id\":\"minecraft:oak_planks\"}}");
        List<String> script = editorWithCard("Oak Planks, Stick", "oak_planks", "oak_log", "stick");
        // Pointer 20,25 is on the first slot, Oak Planks, whose recipe comes from the recipe book.
        // Pointer 100,25 is on Stick, which has no recipe, so only its name is drawn.
        script.addAll(List.of("recipe-book planks.json", "mouse 20 25", "render", "mouse 100 25", "render"));

        List<String> out = game.play(script.toArray(String[]::new));

        // The crafting panel puts the oak log input at 41,56 and the planks result at 125,70. The
        // S label at the panel's right appears with the shapeless recipe in both tests.
        assertTrue(out.containsAll(List.of("text 40 22 #FFFFFFFF Oak Planks", "text 38 41 #FFE0E0E0 Crafting",
                "item 41 56 16 minecraft:oak_log", "item 125 70 16 minecraft:oak_planks", "text 139 43 #FFFFFFFF S",
                "text 116 11 #FFFFFFFF Stick")), String.join("\n", out));
    }

    @Test
    void eachRecipeTypeInTheClientJarIsParsedAndAMalformedFileIsSkipped() throws Exception {
        GameRun game = new GameRun("fabric");
        // write with an empty string creates the file and returns its path, and the zip stream
        // then replaces its contents.
        Path jar = game.write(CLIENT_JAR, "");
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(jar))) {
            // This entry is cut off mid-array, so parsing it fails; the test expects the other
            // five entries to load anyway.
            add(zip, "broken", "{\"type\":\"minecraft:crafting_shapeless\",\"ingredients\":[\"minecraft:stick\"");
            add(zip, "stick", "{\"type\":\"minecraft:crafting_shaped\",\"key\":{\"#\":\"minecraft:oak_planks\"},\"pattern\":[\"#\",\"#\"],"
                    + "\"result\":{\"count\":4,\"id\":\"minecraft:stick\"}}");
            add(zip, "oak_planks", "{\"type\":\"minecraft:crafting_shapeless\",\"ingredients\":[\"minecraft:oak_log\"],"
                    + "\"result\":{\"count\":4,\"id\":\"minecraft:oak_planks\"}}");
            add(zip, "charcoal", "{\"type\":\"minecraft:smelting\",\"ingredient\":\"minecraft:oak_log\",\"result\":{\"id\":\"minecraft:charcoal\"}}");
            add(zip, "stone_slab", "{\"type\":\"minecraft:stonecutting\",\"ingredient\":\"minecraft:stone\","
                    + "\"result\":{\"count\":2,\"id\":\"minecraft:stone_slab\"}}");
            add(zip, "golden_carrot", "{\"type\":\"minecraft:smithing_transform\",\"template\":\"minecraft:flower_banner_pattern\","
                    + "\"base\":\"minecraft:carrot\",\"addition\":\"minecraft:gold_ingot\",\"result\":{\"id\":\"minecraft:golden_carrot\"}}");
        }
        // Besides the five card items, the registered items include every input id the recipes
        // name.
        List<String> script = editorWithCard("Stick, Oak Planks, Charcoal, Stone Slab, Golden Carrot", "stick", "oak_planks", "oak_log",
                "charcoal", "stone", "stone_slab", "carrot", "gold_ingot", "golden_carrot", "flower_banner_pattern");
        // Five names make a 3x3 card, so the pointer visits the top row at x 20, 60 and 100, then
        // the first two slots of the second row at y 65.
        script.addAll(List.of("mouse 20 25", "render", "mouse 60 25", "render", "mouse 100 25", "render", "mouse 20 65", "render",
                "mouse 60 65", "render"));

        List<String> out = game.play(script.toArray(String[]::new));

        // Shaped Stick stacks its two planks at y 56 and 74, following its two-row pattern.
        // Smelting puts the input and result at x 123 and 179, and smithing lays its inputs in
        // template, base, addition order.
        assertTrue(out.containsAll(List.of(
                "text 38 41 #FFE0E0E0 Crafting", "item 41 56 16 minecraft:oak_planks", "item 41 74 16 minecraft:oak_planks",
                "text 78 41 #FFE0E0E0 Crafting", "item 81 56 16 minecraft:oak_log", "text 179 43 #FFFFFFFF S",
                "text 118 41 #FFE0E0E0 Smelting", "item 123 62 16 minecraft:oak_log", "item 179 62 16 minecraft:charcoal",
                "text 38 81 #FFE0E0E0 Stonecutting", "item 41 102 16 minecraft:stone", "item 91 102 16 minecraft:stone_slab",
                "text 78 81 #FFE0E0E0 Smithing", "item 81 102 16 minecraft:flower_banner_pattern", "item 99 102 16 minecraft:carrot",
                "item 117 102 16 minecraft:gold_ingot", "item 163 102 16 minecraft:golden_carrot")), String.join("\n", out));
    }

    /**
     * Each entry goes under data/minecraft/recipe/ with the given name. Each putNextEntry closes
     * the entry before it, and closing the stream ends the last one.
     */
    private static void add(ZipOutputStream zip, String name, String json) throws IOException {
        zip.putNextEntry(new ZipEntry("data/minecraft/recipe/" + name + ".json"));
        zip.write(json.getBytes(StandardCharsets.UTF_8));
    }
}
