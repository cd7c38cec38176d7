/*
 * Checks the crafting preview that the editor draws when a card item is hovered. Recipes come
 * either from a recipe-book file handed to the game or from JSON entries in a client jar, which
 * clientJar builds in memory and writes under libraries. preview keeps only the tooltip and the
 * 16-pixel icons of one frame, so card icons and other draw calls drop out. The second test feeds
 * jar recipes that break in different ways and checks which ones still draw a grid.
 */
package net.oblanor.overlay;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import standin.GameRun;

/** Hovering a card item in the editor shows its tooltip and crafting grid. */
class RecipePreviewTest {
    /** Puts a client jar holding these recipe files (name to JSON) under the game directory. */
    private static void clientJar(GameRun game, Map<String, String> recipes) throws Exception {
        // The archive is built in memory, and toByteArray runs only after the try has closed the
        // zip, so the bytes include the finished archive.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, String> recipe : recipes.entrySet()) {
                // Each recipe name becomes an entry name, e.g. "torch" gives
                // data/minecraft/recipe/torch.json.
                zip.putNextEntry(new ZipEntry("data/minecraft/recipe/" + recipe.getKey() + ".json"));
                zip.write(recipe.getValue().getBytes(StandardCharsets.UTF_8));
            }
        }
        game.write("libraries/net/minecraft/client/1.21.4/client-1.21.4.jar", bytes.toByteArray());
    }

    /** The tooltip and the preview's items (16 wide) of the n-th frame. */
    private static List<String> preview(List<String> out, int n) {
        // The 16 in the pattern keeps only preview-sized icons; card icons are drawn at other
        // sizes, such as 57 in a 2x2 grid.
        return ForgeCard.frame(out, n).stream().filter(line -> line.startsWith("tooltip") || line.matches("item \\d+ \\d+ 16 .*")).toList();
    }

    @Test
    void aRecipeFromTheRecipeBookAndOneFromTheClientJarAreShown() throws Exception {
        GameRun game = new GameRun("forge");
        // stick.json reaches the game as a recipe-book entry, not through the jar: two planks
        // stacked in one column.
        game.write("stick.json", "{\"type\": \"minecraft:crafting_shaped\", \"pattern\": [\"#\", \"#\"], "
                + "\"key\": {\"#\": \"minecraft:oak_planks\"}, \"result\": {\"id\": \"minecraft:stick\", \"count\": 4}}");
        // The crafting table recipe exists only in the jar, as a 2x2 of oak planks.
        clientJar(game, Map.of("crafting_table", "{\"type\": \"minecraft:crafting_shaped\", \"pattern\": [\"##\", \"##\"], "
                + "\"key\": {\"#\": \"minecraft:oak_planks\"}, \"result\": {\"id\": \"minecraft:crafting_table\"}}"));

        // Hovering 70,30 covers slot 0 (stick) and hovering 230,30 covers slot 1 (crafting table),
        // with one render each.
        List<String> out = game.play("join", "item minecraft:stick", "item minecraft:crafting_table", "recipe-book stick.json",
                "hold main minecraft:filled_map 1", "tick 25", "system Bingo: the following items: minecraft:stick, minecraft:crafting_table",
                "tick 12", "key key.bingooverlay.edit", "tick", "mouse 70 30", "render", "mouse 230 30", "render");

        // The grid starts 23 right of and 23 below the mouse (70,30 to 93,53), its rows are 18
        // apart, and the result sits 78 to the right at 171,71. The stick's one-column pattern
        // fills only the left cell of the first two rows.
        assertEquals(List.of("tooltip 70 30 Stick", "item 93 53 16 minecraft:oak_planks", "item 93 71 16 minecraft:oak_planks",
                "item 171 71 16 minecraft:stick"), preview(out, 0), String.join("\n", out));
        // Moving the mouse 160 to the right moves the whole preview by 160 (93 to 253, 171 to
        // 331), and the 2x2 pattern fills both columns of the first two rows.
        assertEquals(List.of("tooltip 230 30 Crafting Table", "item 253 53 16 minecraft:oak_planks", "item 271 53 16 minecraft:oak_planks",
                "item 253 71 16 minecraft:oak_planks", "item 271 71 16 minecraft:oak_planks", "item 331 71 16 minecraft:crafting_table"),
                preview(out, 1));
    }

    /** Client jar recipes: a symbol missing from the key, ingredient choices, a bad count, a furnace recipe. */
    @Test
    void clientJarRecipesAreReadOrSkippedByTheirRules() throws Exception {
        GameRun game = new GameRun("forge");
        // There are four jar recipes. The crafting table's pattern uses X, which its key lacks,
        // and gives its ingredient as an object. The planks list two choices in one ingredient,
        // one of them unknown. The torch's count is text, and charcoal is a smelting recipe.
        clientJar(game, Map.of(
                "crafting_table", "{\"type\": \"minecraft:crafting_shaped\", \"pattern\": [\"#X\", \"##\"], "
                        + "\"key\": {\"#\": {\"item\": \"minecraft:oak_planks\"}}, \"result\": {\"id\": \"minecraft:crafting_table\"}}",
                "oak_planks", "{\"type\": \"minecraft:crafting_shapeless\", \"ingredients\": [[\"minecraft:nope\", \"minecraft:oak_log\"]], "
                        + "\"result\": {\"id\": \"minecraft:oak_planks\", \"count\": 4}}",
                "torch", "{\"type\": \"minecraft:crafting_shaped\", \"pattern\": [\"#\"], \"key\": {\"#\": \"minecraft:stick\"}, "
                        + "\"result\": {\"id\": \"minecraft:torch\", \"count\": \"many\"}}",
                "charcoal", "{\"type\": \"minecraft:smelting\", \"ingredient\": \"minecraft:oak_log\", \"result\": {\"id\": \"minecraft:charcoal\"}}"));

        // On the 2x2 card the points 70,30, 230,30, 70,130 and 230,130 hover the crafting table,
        // planks, torch and charcoal, in that order.
        List<String> out = game.play("join", "item minecraft:oak_log", "item minecraft:stick", "item minecraft:crafting_table",
                "item minecraft:oak_planks", "item minecraft:torch", "item minecraft:charcoal", "hold main minecraft:filled_map 1", "tick 25",
                "system Bingo: the following items: Crafting Table, Oak Planks, Torch, Charcoal", "tick 12", "key key.bingooverlay.edit", "tick",
                "mouse 70 30", "render", "mouse 230 30", "render", "mouse 70 130", "render", "mouse 230 130", "render");

        // The X cell is left empty, so three planks are drawn (93,53, 93,71 and 111,71), and the
        // key's object form is still read.
        assertEquals(List.of("tooltip 70 30 Crafting Table", "item 93 53 16 minecraft:oak_planks", "item 93 71 16 minecraft:oak_planks",
                "item 111 71 16 minecraft:oak_planks", "item 171 71 16 minecraft:crafting_table"), preview(out, 0), String.join("\n", out));
        // The unknown minecraft:nope is passed over, and oak log fills the first cell.
        assertEquals(List.of("tooltip 230 30 Oak Planks", "item 253 53 16 minecraft:oak_log", "item 331 71 16 minecraft:oak_planks"),
                preview(out, 1));
        // The text count drops the torch recipe, so only its tooltip is drawn.
        assertEquals(List.of("tooltip 70 130 Torch"), preview(out, 2));
        // The smelting recipe gets no crafting grid; only the tooltip remains.
        assertEquals(List.of("tooltip 230 130 Charcoal"), preview(out, 3));
    }
}
