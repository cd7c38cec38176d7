package net.oblanor.overlay;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.recipebook.RecipeCollection;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.util.context.ContextMap;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.display.RecipeDisplay;
import net.minecraft.world.item.crafting.display.RecipeDisplayEntry;
import net.minecraft.world.item.crafting.display.SlotDisplayContext;

import org.slf4j.Logger;

/**
 * Client-side helpers that build recipe previews and track pending opponent and team completion
 * state; everything reads and writes the single shared STATE.
 */
public class BingoOverlayCore {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final CardState STATE = new CardState();

    /**
     * Returns only the first crafting-type display that yields the item, in collection order, or
     * empty when no level or player is loaded.
     */
    private static Optional<RecipePreview> buildRecipePreviewFromDisplay(Minecraft mc, Item item) {
        if (mc.level == null || mc.player == null) return Optional.empty();

        List<RecipeCollection> collections = getRecipeCollectionsForPreview(mc);
        if (collections.isEmpty()) return Optional.empty();

        ContextMap slotContext = SlotDisplayContext.fromLevel(mc.level);

        for (RecipeCollection collection : collections) {
            for (RecipeDisplayEntry entry : collection.getRecipes()) {
                RecipeDisplay display = entry.display();
                if (!isCraftingDisplay(display)) continue;

                if (!recipeProducesItem(entry, item, slotContext)) continue;

                RecipePreview preview = createRecipePreview(display, entry.resultItems(slotContext), slotContext);
                if (preview != null) return Optional.of(preview);
            }
        }

        return Optional.empty();
    }

    /**
     * Recipe book entries are tried first; the collection pass runs only when that pass produced
     * nothing, and unlike the single-preview lookup it does not restrict itself to crafting
     * displays.
     */
    private static List<RecipePreview> buildRecipePreviewsFromClientRecipeBook(Minecraft mc, ItemStack target) {
        if (mc == null || mc.level == null || mc.player == null || target == null || target.isEmpty()) return List.of();

        ContextMap slotContext = SlotDisplayContext.fromLevel(mc.level);
        List<RecipePreview> previews = new ArrayList<>();

        Object recipeBook = findClientRecipeBook(mc.player);
        for (Object objectEntry : findRecipeDisplayEntries(recipeBook)) {
            if (!(objectEntry instanceof RecipeDisplayEntry entry)) continue;
            if (!recipeProducesItem(entry, target.getItem(), slotContext)) continue;
            RecipePreview preview = createRecipePreview(entry.display(), entry.resultItems(slotContext), slotContext);
            if (preview != null) previews.add(preview);
        }

        if (!previews.isEmpty()) return previews;

        for (RecipeCollection collection : getRecipeCollectionsForPreview(mc)) {
            for (RecipeDisplayEntry entry : collection.getRecipes()) {
                if (recipeProducesItem(entry, target.getItem(), slotContext)) {
                    RecipePreview preview = createRecipePreview(entry.display(), entry.resultItems(slotContext), slotContext);
                    if (preview != null) previews.add(preview);
                }
            }
        }
        return previews;
    }

    /**
     * Picks the first public no-argument method whose return type name contains "clientrecipebook"
     * in any case and returns its first non-null result; any reflection failure yields null.
     */
    private static Object findClientRecipeBook(Object player) {
        if (player == null) return null;
        try {
            for (Method m : player.getClass().getMethods()) {
                if (m.getParameterCount() != 0) continue;
                String rt = m.getReturnType().getName().toLowerCase(Locale.ROOT);
                if (rt.contains("clientrecipebook")) {
                    Object out = m.invoke(player);
                    if (out != null) return out;
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * The element type of each map or list is judged from one sample value only, so a mixed
     * collection is accepted or rejected whole.
     */
    private static List<Object> findRecipeDisplayEntries(Object recipeBook) {
        List<Object> out = new ArrayList<>();
        if (recipeBook == null) return out;

        // Prefer an internal map of recipe display entries if present.
        try {
            for (Field f : recipeBook.getClass().getDeclaredFields()) {
                if (!Map.class.isAssignableFrom(f.getType())) continue;
                f.setAccessible(true);
                Object value = f.get(recipeBook);
                if (!(value instanceof Map<?, ?> map) || map.isEmpty()) continue;
                // Only the first value is inspected; the map is known to be non-empty here.
                Object sample = map.values().iterator().next();
                if (sample != null && sample.getClass().getName().toLowerCase(Locale.ROOT).contains("recipedisplayentry")) {
                    out.addAll(map.values());
                    if (!out.isEmpty()) {
                        return out;
                    }
                }
            }
        } catch (Throwable ignored) {
        }

        // Fallback: list-of-collections -> list-of-entries with reflection.
        try {
            for (Method m : recipeBook.getClass().getMethods()) {
                if (m.getParameterCount() != 0 || !List.class.isAssignableFrom(m.getReturnType())) continue;
                Object listObj = m.invoke(recipeBook);
                if (!(listObj instanceof List<?> collections) || collections.isEmpty()) continue;
                // Only the first collection of each list is opened, and the same entries can be
                // added again if several methods return them.
                Object firstCollection = collections.get(0);
                if (firstCollection == null) continue;

                for (Method cm : firstCollection.getClass().getMethods()) {
                    if (cm.getParameterCount() != 0 || !List.class.isAssignableFrom(cm.getReturnType())) continue;
                    Object entriesObj = cm.invoke(firstCollection);
                    if (!(entriesObj instanceof List<?> entries) || entries.isEmpty()) continue;
                    Object firstEntry = entries.get(0);
                    if (firstEntry == null || !firstEntry.getClass().getName().toLowerCase(Locale.ROOT).contains("recipedisplayentry")) continue;
                    out.addAll(entries);
                }
            }
        } catch (Throwable ignored) {
        }

        return out;
    }

    /**
     * Strict comparison keeps the earliest preview on ties; if every score is Integer.MIN_VALUE
     * the result stays null.
     */
    private static RecipePreview pickPrimaryRecipePreview(ItemStack target, List<RecipePreview> previews) {
        if (target == null || target.isEmpty() || previews == null || previews.isEmpty()) return null;
        RecipePreview best = null;
        int bestScore = Integer.MIN_VALUE;
        for (RecipePreview preview : previews) {
            int score = primaryRecipeScore(target, preview);
            if (score > bestScore) {
                best = preview;
                bestScore = score;
            }
        }
        return best;
    }

    /**
     * Worked example: a sword crafted from 3 inputs scores 700 + 1000 + 30 = 1730, while a
     * smithing recipe for it scores 50 - 1000 + 30 = -920, so crafting always wins for armor and
     * tools.
     */
    private static int primaryRecipeScore(ItemStack target, RecipePreview preview) {
        if (preview == null) return Integer.MIN_VALUE;
        int score = 0;
        if ("craft".equals(preview.mode)) score += 700;
        // Stonecutting (900) outranks plain crafting (700) unless the target is armor or a tool.
        if ("stonecut".equals(preview.mode)) score += 900;
        if ("furnace".equals(preview.mode)) score += 300;
        if ("smith".equals(preview.mode)) score += 50;

        if (isArmorOrTool(target) && "craft".equals(preview.mode)) score += 1000;
        if (isArmorOrTool(target) && "smith".equals(preview.mode)) score -= 1000;

        // A dyed variant crafted with dye scores 700 - 600 = 100 before inputs, against 700 + 250
        // = 950 for a recipe without dye.
        if (recipeContainsDye(preview)) score -= 600;
        if (isKnownDyedVariant(target) && !recipeContainsDye(preview)) score += 250;

        // Input bonus is 10 per filled slot, capped at 120.
        score += Math.min(120, nonEmptyInputCount(preview.inputs) * 10);
        return score;
    }

    /**
     * Matches by registry path suffix only, so any namespace's item ending in one of these
     * suffixes counts.
     */
    private static boolean isArmorOrTool(ItemStack stack) {
        Identifier key = stack == null || stack.isEmpty() ? null : BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (key == null) return false;
        String path = key.getPath();
        return path.endsWith("_sword")
                || path.endsWith("_pickaxe")
                || path.endsWith("_axe")
                || path.endsWith("_shovel")
                || path.endsWith("_hoe")
                || path.endsWith("_helmet")
                || path.endsWith("_chestplate")
                || path.endsWith("_leggings")
                || path.endsWith("_boots");
    }

    /**
     * True either for a stack carrying a dyed colour component or for an item whose path has a
     * known dye suffix.
     */
    private static boolean isKnownDyedVariant(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return false;
        if (stack.has(DataComponents.DYED_COLOR)) return true;
        Identifier key = BuiltInRegistries.ITEM.getKey(stack.getItem());
        return key != null && dyedSuffix(key.getPath()) != null;
    }

    /**
     * The loaded flag is set before scanning, so a missing jar or a failed read is never retried
     * and leaves both indexes empty or partial.
     */
    private static void ensureRecipePreviewIndexLoaded(Minecraft mc) {
        if (STATE.allCraftingRecipePreviewsLoaded) return;
        STATE.allCraftingRecipePreviewsLoaded = true;
        STATE.allCraftingRecipePreviews.clear();
        STATE.allRecipePreviewOptions.clear();

        Optional<Path> clientJarPath = findClientJarPath();
        if (clientJarPath.isPresent()) {
            indexCraftingRecipesFromZip(clientJarPath.get());
        }
    }

    private static Optional<Path> findClientJarPath() {
        // Look for the client jar under the working directory and up to five of its parents.
        Path cwd = Paths.get("").toAbsolutePath().normalize();
        List<Path> roots = new ArrayList<>();
        Path scan = cwd;
        // Six roots in total: the working directory plus up to five parents, stopping early at the
        // filesystem root.
        for (int i = 0; i < 6 && scan != null; i++, scan = scan.getParent()) {
            roots.add(scan);
        }
        for (Path root : roots) {
            Path clientDir = root.resolve("libraries").resolve("net").resolve("minecraft").resolve("client");
            if (!Files.isDirectory(clientDir)) continue;
            try (Stream<Path> versions = Files.list(clientDir)) {
                // Version folders are tried in descending string order, not numeric order.
                List<Path> versionDirs = versions.filter(Files::isDirectory)
                        .sorted((a, b) -> b.getFileName().toString().compareTo(a.getFileName().toString()))
                        .toList();
                for (Path versionDir : versionDirs) {
                    try (Stream<Path> files = Files.list(versionDir)) {
                        // Within one version folder a "-official.jar" is preferred; only if none
                        // exists is any other "client-*.jar" accepted. Among several matches the
                        // pick follows directory listing order.
                        Optional<Path> official = files.filter(Files::isRegularFile)
                                .filter(p -> p.getFileName().toString().startsWith("client-")
                                        && p.getFileName().toString().endsWith("-official.jar"))
                                .findFirst();
                        if (official.isPresent()) return official;
                    }
                    try (Stream<Path> files = Files.list(versionDir)) {
                        Optional<Path> anyClient = files.filter(Files::isRegularFile)
                                .filter(p -> p.getFileName().toString().startsWith("client-")
                                        && p.getFileName().toString().endsWith(".jar"))
                                .findFirst();
                        if (anyClient.isPresent()) return anyClient;
                    }
                }
            } catch (Exception ignored) {
            }
        }
        return Optional.empty();
    }

    /**
     * Each recipe file failing to parse is skipped on its own; a failure opening the jar leaves
     * whatever was indexed so far.
     */
    private static void indexCraftingRecipesFromZip(Path clientJarPath) {
        try (ZipFile zip = new ZipFile(clientJarPath.toFile())) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (entry.isDirectory()) continue;
                String name = entry.getName();
                // Only files under a "data/" root with a "/recipe/" path segment and a ".json"
                // name are read.
                if (!name.startsWith("data/") || !name.contains("/recipe/") || !name.endsWith(".json")) continue;
                try (InputStreamReader reader = new InputStreamReader(zip.getInputStream(entry), StandardCharsets.UTF_8)) {
                    JsonElement root = JsonParser.parseReader(reader);
                    if (!root.isJsonObject()) continue;
                    JsonObject json = root.getAsJsonObject();
                    String type = jsonString(json, "type");
                    ItemStack result = parseResultStack(json.get("result"));
                    if (result.isEmpty()) continue;
                    RecipePreview preview = parseRecipePreviewByType(type, json, result);
                    if (preview == null) continue;
                    // Every parsed preview is kept as an option, while the primary map holds only
                    // the best-scoring one per result item; ties keep the first seen in jar order.
                    STATE.allRecipePreviewOptions.computeIfAbsent(result.getItem(), key -> new ArrayList<>()).add(preview);
                    RecipePreview existing = STATE.allCraftingRecipePreviews.get(result.getItem());
                    if (existing == null || primaryRecipeScore(result, preview) > primaryRecipeScore(result, existing)) {
                        STATE.allCraftingRecipePreviews.put(result.getItem(), preview);
                    }
                } catch (Exception ignored) {
                }
            }
        } catch (Exception ignored) {
        }
    }

    private static void clearPendingOpponentBlockInference() {
        // Returns without logging when nothing is pending.
        if (STATE.pendingOpponentBlocks <= 0 && STATE.opponentBlockScanTicks <= 0) return;
        LOGGER.info("BingoOverlay clearing pending opponent block inference after local/team progress pendingBefore={}", STATE.pendingOpponentBlocks);
        STATE.pendingOpponentBlocks = 0;
        STATE.pendingOpponentPlayer = "";
        STATE.opponentBlockScanTicks = 0;
        // -1 and Integer.MIN_VALUE mark "no candidate slot yet" for the next inference.
        STATE.bestPendingBlockedSlot = -1;
        STATE.bestPendingBlockedScore = Integer.MIN_VALUE;
        STATE.pendingOpponentBaselineCompletedItems.clear();
        STATE.pendingOpponentBlockWaitCycles = 0;
        STATE.pendingBaselineMapCellSamples.clear();
        STATE.pendingBaselineMapColors = null;
    }

    /**
     * Opens a 240-tick attribution window and snapshots every item already known completed, so
     * that only items completed after this point are compared against the baseline.
     */
    private static void beginPendingTeamCompletion(String player) {
        String display = displayNameForScorePlayer(player);
        STATE.pendingTeamCompletionPlayer = display == null ? "" : display;
        // Collectors older than 240 ticks are dropped before the new one is queued, keeping the
        // deque within one window.
        STATE.pendingCollectors.removeIf(c -> STATE.clientTick - c.tick() > 240L);
        if (display != null && !display.isBlank()) {
            STATE.pendingCollectors.addLast(new PendingCollector(display, STATE.clientTick));
        }
        // 240 ticks is 12 seconds at the standard 20 ticks per second.
        STATE.pendingTeamCompletionTicks = 240;
        STATE.pendingTeamCompletionBaselineItems.clear();
        STATE.pendingTeamCompletionBaselineItems.addAll(STATE.completedItems);
        STATE.pendingTeamCompletionBaselineItems.addAll(STATE.lastSearchCompletedItems);
        STATE.pendingTeamCompletionBaselineItems.addAll(STATE.searchParsedCompletedItems);
        LOGGER.info("BingoOverlay pending team completion player='{}' baselineItems={}", STATE.pendingTeamCompletionPlayer, STATE.pendingTeamCompletionBaselineItems.size());
    }

    private static void clearPendingTeamCompletion() {
        STATE.pendingTeamCompletionPlayer = "";
        STATE.pendingTeamCompletionTicks = 0;
        STATE.pendingTeamCompletionBaselineItems.clear();
    }

    /**
     * Unknown recipe types return null and are left out of the index.
     */
    private static RecipePreview parseRecipePreviewByType(String type, JsonObject json, ItemStack result) {
        if ("minecraft:crafting_shaped".equals(type)) {
            return parseShapedRecipePreview(json, result);
        }
        if ("minecraft:crafting_shapeless".equals(type)) {
            return parseShapelessRecipePreview(json, result);
        }
        // All four cooking types share the "furnace" mode and thus its score.
        if ("minecraft:smelting".equals(type)
                || "minecraft:blasting".equals(type)
                || "minecraft:smoking".equals(type)
                || "minecraft:campfire_cooking".equals(type)) {
            ItemStack input = parseIngredientStack(json.get("ingredient"));
            return input.isEmpty() ? null : new RecipePreview("furnace", List.of(input), result, false, null, null);
        }
        if ("minecraft:stonecutting".equals(type)) {
            ItemStack input = parseIngredientStack(json.get("ingredient"));
            return input.isEmpty() ? null : new RecipePreview("stonecut", List.of(input), result, false, null, null);
        }
        // Slots stay in template, base, addition order and may be empty; the recipe is rejected
        // only when all three are empty.
        if ("minecraft:smithing_transform".equals(type) || "minecraft:smithing_trim".equals(type)) {
            List<ItemStack> inputs = new ArrayList<>();
            inputs.add(parseIngredientStack(json.get("template")));
            inputs.add(parseIngredientStack(json.get("base")));
            inputs.add(parseIngredientStack(json.get("addition")));
            if (nonEmptyInputCount(inputs) == 0) return null;
            return new RecipePreview("smith", inputs, result, false, null, null);
        }
        return null;
    }

    /**
     * Rows and columns past the third are ignored; a symbol missing from the key leaves its slot
     * empty.
     */
    private static RecipePreview parseShapedRecipePreview(JsonObject json, ItemStack result) {
        JsonArray pattern = jsonArray(json, "pattern");
        JsonObject key = jsonObject(json, "key");
        if (pattern == null || key == null) return null;

        ItemStack[] grid = emptyGrid();
        for (int row = 0, lastRow = Math.min(3, pattern.size()); row < lastRow; row++) {
            JsonElement rowElement = pattern.get(row);
            if (!rowElement.isJsonPrimitive()) continue;

            String rowText = rowElement.getAsString();
            for (int col = 0, lastCol = Math.min(3, rowText.length()); col < lastCol; col++) {
                char symbol = rowText.charAt(col);
                if (symbol == ' ') continue;
                JsonElement ingredient = key.get(String.valueOf(symbol));
                ItemStack stack = parseIngredientStack(ingredient);
                if (!stack.isEmpty()) {
                    // Row-major index: row 1, column 2 lands in slot 5.
                    grid[row * 3 + col] = stack;
                }
            }
        }
        return new RecipePreview(grid, result);
    }

    /**
     * Resolvable ingredients are packed into consecutive slots from 0; unresolvable ones take no
     * slot, and at most 9 are placed.
     */
    private static RecipePreview parseShapelessRecipePreview(JsonObject json, ItemStack result) {
        JsonArray ingredients = jsonArray(json, "ingredients");
        if (ingredients == null) return null;

        ItemStack[] grid = emptyGrid();
        int idx = 0;
        for (JsonElement ingredient : ingredients) {
            if (idx >= 9) break;
            ItemStack stack = parseIngredientStack(ingredient);
            if (!stack.isEmpty()) {
                grid[idx++] = stack;
            }
        }
        return new RecipePreview(grid, result);
    }

    /**
     * Always returns a single item or ItemStack.EMPTY, never null.
     */
    private static ItemStack parseIngredientStack(JsonElement ingredient) {
        if (ingredient == null || ingredient.isJsonNull()) return ItemStack.EMPTY;
        if (ingredient.isJsonPrimitive()) {
            String token = ingredient.getAsString();
            if (token == null || token.isBlank()) return ItemStack.EMPTY;
            // A tag resolves to its first non-air member in iteration order from the running
            // registry; an unbound tag yields empty.
            if (token.startsWith("#")) {
                String tagId = token.substring(1);
                Identifier tagLoc = Identifier.tryParse(tagId);
                if (tagLoc == null) return ItemStack.EMPTY;

                TagKey<Item> tagKey = TagKey.create(Registries.ITEM, tagLoc);
                for (Holder<Item> holder : BuiltInRegistries.ITEM.getTagOrEmpty(tagKey)) {
                    Item tagItem = holder.value();
                    if (tagItem != null && tagItem != Items.AIR) {
                        return new ItemStack(tagItem, 1);
                    }
                }
                return ItemStack.EMPTY;
            }
            return createStackFromIdAndCount(token, 1);
        }
        // An array of alternatives yields the first option that resolves.
        if (ingredient.isJsonArray()) {
            for (JsonElement option : ingredient.getAsJsonArray()) {
                ItemStack stack = parseIngredientStack(option);
                if (!stack.isEmpty()) return stack;
            }
            return ItemStack.EMPTY;
        }
        if (!ingredient.isJsonObject()) return ItemStack.EMPTY;

        JsonObject obj = ingredient.getAsJsonObject();
        // When "item" is present it wins outright: an unparseable id returns empty without trying
        // "tag".
        String itemId = jsonString(obj, "item");
        if (itemId != null && !itemId.isBlank()) {
            Identifier id = Identifier.tryParse(itemId);
            if (id == null) return ItemStack.EMPTY;
            Item item = BuiltInRegistries.ITEM.getValue(id);
            return item == null || item == Items.AIR ? ItemStack.EMPTY : new ItemStack(item, 1);
        }

        String tagId = jsonString(obj, "tag");
        if (tagId != null && !tagId.isBlank()) {
            Identifier tagLoc = Identifier.tryParse(tagId);
            if (tagLoc == null) return ItemStack.EMPTY;
            TagKey<Item> tagKey = TagKey.create(Registries.ITEM, tagLoc);
            for (Holder<Item> holder : BuiltInRegistries.ITEM.getTagOrEmpty(tagKey)) {
                Item tagItem = holder.value();
                if (tagItem != null && tagItem != Items.AIR) {
                    return new ItemStack(tagItem, 1);
                }
            }
        }

        return ItemStack.EMPTY;
    }

    /**
     * Reads "id" first and falls back to "item".
     */
    private static ItemStack parseResultStack(JsonElement resultElement) {
        if (resultElement == null || resultElement.isJsonNull()) return ItemStack.EMPTY;
        if (resultElement.isJsonPrimitive()) {
            String idText = resultElement.getAsString();
            return createStackFromIdAndCount(idText, 1);
        }
        if (!resultElement.isJsonObject()) return ItemStack.EMPTY;

        JsonObject obj = resultElement.getAsJsonObject();
        String idText = jsonString(obj, "id");
        if (idText == null) {
            idText = jsonString(obj, "item");
        }
        // Count is clamped to at least 1; a non-numeric count throws, and the indexer skips that
        // recipe.
        int count = obj.has("count") ? Math.max(1, obj.get("count").getAsInt()) : 1;
        return createStackFromIdAndCount(idText, count);
    }

    /**
     * Returns empty for blank, unparseable or air ids.
     */
    private static ItemStack createStackFromIdAndCount(String idText, int count) {
        if (idText == null || idText.isBlank()) return ItemStack.EMPTY;
        Identifier id = Identifier.tryParse(idText);
        if (id == null) return ItemStack.EMPTY;
        Item item = BuiltInRegistries.ITEM.getValue(id);
        if (item == null || item == Items.AIR) return ItemStack.EMPTY;
        return new ItemStack(item, Math.max(1, count));
    }

    /**
     * Returns null for a missing or JSON-null key; a non-primitive value may throw.
     */
    private static String jsonString(JsonObject obj, String key) {
        return obj == null || !obj.has(key) || obj.get(key).isJsonNull() ? null : obj.get(key).getAsString();
    }

    private static JsonArray jsonArray(JsonObject obj, String key) {
        return obj == null || !obj.has(key) || !obj.get(key).isJsonArray() ? null : obj.getAsJsonArray(key);
    }

    private static JsonObject jsonObject(JsonObject obj, String key) {
        return obj == null || !obj.has(key) || !obj.get(key).isJsonObject() ? null : obj.getAsJsonObject(key);
    }

    /**
     * Slots start as ItemStack.EMPTY rather than null, so callers can test with isEmpty().
     */
    private static ItemStack[] emptyGrid() {
        ItemStack[] grid = new ItemStack[9];
        for (int i = 0; i < 9; i++) {
            grid[i] = ItemStack.EMPTY;
        }
        return grid;
    }

    /**
     * Compares by Item only, so components such as dye colour are ignored when matching.
     */
    private static boolean recipeProducesItem(RecipeDisplayEntry recipeEntry, Item item, ContextMap slotContext) {
        RecipeDisplay display = recipeEntry.display();
        ItemStack result = display.result().resolveForFirstStack(slotContext);
        if (!result.isEmpty() && result.getItem() == item) return true;

        for (ItemStack alt : recipeEntry.resultItems(slotContext)) {
            if (!alt.isEmpty() && alt.getItem() == item) return true;
        }
        return false;
    }

    /**
     * tick is the clientTick at which the collector was queued; entries expire 240 ticks later.
     */
    private record PendingCollector(String player, long tick) {}
}
