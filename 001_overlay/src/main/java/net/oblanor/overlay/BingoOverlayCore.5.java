package net.oblanor.overlay;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.DyedItemColor;
import net.minecraft.world.level.saveddata.maps.MapId;

public class BingoOverlayCore {
    private static final String[] DYE_PREFIXES = {
            "white", "orange", "magenta", "light_blue", "yellow", "lime", "pink", "gray",
            "light_gray", "cyan", "purple", "blue", "brown", "green", "red", "black"
    };

    /**
     * This single shared instance holds all card state that the static methods read and write.
     */
    private static final CardState STATE = new CardState();


    /**
     * Puts every field of STATE back to its no-game value, including the search, map-sampling,
     * team and lockout tracking, before a new card is read.
     */
    private static void resetForNewGame() {
        OverlayPresentation.reset();
        STATE.winMode = "";
        STATE.confirmedSoloMode = false;
        OverlayScoreboard.clear();
        STATE.teamColors.clear();
        STATE.pendingCollectors.clear();
        STATE.itemCollectors.clear();
        STATE.currentMapId = null;
        resetCardForNewSearch();
        resetScoreboard();

        STATE.scoreChatBaselineNeeded = true;

        STATE.playerTeams.clear();
        STATE.teamMembers.clear();
        STATE.localTeamName = "";
        STATE.explicitTeamTagsDetected = false;
        STATE.teamDiscoveryTicks = 0;

        STATE.awaitingSearch = false;
        STATE.captureTicksRemaining = 0;
        STATE.requestCooldown = 0;
        STATE.initialSearchDelayTicks = 0;
        STATE.markerSeen = false;
        STATE.queuedSearch = false;
        STATE.searchBuffer.setLength(0);

        STATE.searchChatBaselineCounts.clear();
        STATE.searchChatConsumedCounts.clear();
        STATE.searchParsedItems.clear();
        STATE.searchParsedCompletedSlots.clear();
        STATE.searchParsedCompletedItems.clear();
        STATE.lastSearchCompletedItems.clear();

        STATE.announcedSharedCompletedSlots.clear();
        STATE.announcedBlockedSlots.clear();
        STATE.previousMapCellSamples.clear();
        STATE.pendingBaselineMapCellSamples.clear();
        STATE.lastMapCellSamples.clear();
        STATE.pendingBaselineMapColors = null;
        STATE.lastMapColors = null;

        STATE.opponentBlockScanTicks = 0;
        STATE.pendingOpponentBlocks = 0;
        STATE.pendingOpponentPlayer = "";
        clearPendingTeamCompletion();
        STATE.pendingOpponentBaselineCompletedItems.clear();
        STATE.pendingOpponentBlockWaitCycles = 0;
        STATE.lockoutPollTicks = 0;
        // -1 together with MIN_VALUE is the no-candidate pair for a blocked slot.
        STATE.bestPendingBlockedSlot = -1;
        STATE.bestPendingBlockedScore = Integer.MIN_VALUE;

        STATE.lockoutConfiguredThisGame = false;
        STATE.lockoutMode = false;
        STATE.lockoutSticky = false;
        STATE.lastLockoutSeenTick = -1000L;
        STATE.lastModeCheckTick = -1000L;
        STATE.inLobby = false;
        STATE.wasInLobby = false;
        STATE.pendingGameReset = false;
        STATE.pendingLobbySearchCheck = false;
        STATE.lastServerLine = "";
        STATE.lastSidebarTimeSeconds = -1;
    }
    /**
     * This goes through getMapStack, so the id may come from an inventory slot rather than a hand.
     * It is null when the player has no map.
     */
    private static Integer findHeldMapId(Minecraft mc) {
        ItemStack stack = getMapStack(mc);
        return stack == null ? null : getMapId(stack);
    }

    private static Integer getMapId(ItemStack stack) {
        if (stack == null) return null;
        MapId mapId = stack.get(DataComponents.MAP_ID);
        return mapId == null ? null : mapId.id();
    }

    /**
     * The main hand wins when both hands hold a map.
     */
    private static ItemStack getHeldMapStack(Minecraft mc) {
        if (mc == null || mc.player == null) return null;

        ItemStack main = mc.player.getMainHandItem();
        if (main != null && main.has(DataComponents.MAP_ID)) return main;

        ItemStack off = mc.player.getOffhandItem();
        if (off != null && off.has(DataComponents.MAP_ID)) return off;

        return null;
    }

    /**
     * Search order: a held map when no id is expected or its id matches; then the off hand, then
     * the main hand, by expected id; then any inventory slot with that id; then any held map; then
     * the first map in the inventory. Returns null only when the player has no map at all.
     */
    private static ItemStack getMapStack(Minecraft mc) {
        if (mc == null || mc.player == null) return null;

        Integer expectedMapId = STATE.currentMapId;
        ItemStack held = getHeldMapStack(mc);
        if (held != null) {
            Integer heldMapId = getMapId(held);
            if (expectedMapId == null || (heldMapId != null && heldMapId.equals(expectedMapId))) {
                return held;
            }
        }

        // The off hand is checked first here because getHeldMapStack prefers the main hand. A
        // non-matching map in the main hand must not hide the expected one in the off hand.
        if (expectedMapId != null) {
            ItemStack off = mc.player.getOffhandItem();
            if (off != null && expectedMapId.equals(getMapId(off))) return off;

            ItemStack main = mc.player.getMainHandItem();
            if (main != null && expectedMapId.equals(getMapId(main))) return main;
        }

        Inventory inv = mc.player.getInventory();
        int size = inv.getContainerSize();
        for (int i = 0; i < size; i++) {
            ItemStack stack = inv.getItem(i);
            if (stack == null || !stack.has(DataComponents.MAP_ID)) continue;
            Integer mapId = getMapId(stack);
            if (expectedMapId != null && expectedMapId.equals(mapId)) return stack;
        }

        // With an expected id that nothing matched, a held map still wins over an arbitrary
        // inventory map.
        if (held != null) return held;

        for (int i = 0; i < size; i++) {
            ItemStack stack = inv.getItem(i);
            if (stack != null && stack.has(DataComponents.MAP_ID)) return stack;
        }

        return null;
    }

    /**
     * Returns an empty, mutable list for blank text or when no search header is found; only the
     * lower-cased text after the header is parsed.
     */
    private static List<Item> parseItemsFromText(String rawText) {
        List<Item> out = new ArrayList<>();
        if (rawText == null || rawText.isBlank()) return out;

        String line = rawText.toLowerCase(Locale.ROOT);

        int markerEnd = findSearchHeaderEnd(line);
        if (markerEnd < 0) {
            return out;
        }

        line = line.substring(markerEnd);

        return resolveItemsFromTextFragment(line);
    }

    /**
     * Both chain ids and a plain "chain" name are shown as "iron chain", so either registry naming
     * gives one label.
     */
    private static String shortLabel(Item item) {
        Identifier key = BuiltInRegistries.ITEM.getKey(item);
        if (key != null && ("minecraft:chain".equals(key.toString()) || "minecraft:iron_chain".equals(key.toString()))) {
            return "iron chain";
        }

        String label = item.getDefaultInstance().getHoverName().getString().toLowerCase(Locale.ROOT);
        if ("chain".equals(label)) return "iron chain";
        return label;
    }

    /**
     * The AIR checks matter because the item registry returns air for an unknown id. iron_chain is
     * preferred, chain is the fallback, and null means neither exists.
     */
    private static Item resolveChainAliasItem() {
        Item ironChain = BuiltInRegistries.ITEM.getValue(Identifier.tryParse("minecraft:iron_chain"));
        if (ironChain != null && ironChain != Items.AIR) return ironChain;

        Item chain = BuiltInRegistries.ITEM.getValue(Identifier.tryParse("minecraft:chain"));
        return (chain != null && chain != Items.AIR) ? chain : null;
    }

    /**
     * Tooltip lines are cached per item on first use; compactTooltip runs on each call over the
     * cached list.
     */
    private static List<Component> buildEditorTooltip(Minecraft mc, Item item) {
        return BingoOverlayFullscreenSupport.compactTooltip(STATE.recipeTooltipCache.computeIfAbsent(item, it -> {
            ItemStack stack = it.getDefaultInstance();
            return new ArrayList<>(Screen.getTooltipFromItem(mc, stack));
        }));
    }

    /**
     * Concrete is handled first as powder plus water. Other items resolve the base recipe, add a
     * dye step for dyed variants, then possibly a stonecut step.
     */
    private static Optional<RecipePreview> buildRecipePreview(Minecraft mc, Item item) {
        if (item == null || item == Items.AIR) return Optional.empty();
        ItemStack stack = item.getDefaultInstance();
        RecipePreview concrete = concreteRecipePreview(mc, stack);
        if (concrete != null) return Optional.of(concrete);
        ItemStack recipeStack = baseRecipeStackForDyedTarget(stack);
        boolean dyedVariant = shouldShowDyedRecipeStep(stack, recipeStack);

        RecipePreview preview = getPrimaryRecipePreview(mc, recipeStack);
        if (preview != null && dyedVariant) {
            if (shouldStripDyesFromBasePanel(stack)) {
                preview = preview.withoutDyeInputs();
            }
            RecipePreview dyeStep = getDyeRecipePreview(mc, stack);
            // Skips the dye step when it would repeat the base panel exactly.
            if (dyeStep != null && !sameRecipeShape(preview, dyeStep)) {
                preview = preview.withExtraStep(dyeStep, "Dye");
            }
        }
        preview = withUsefulStonecutStep(mc, recipeStack, preview);
        return preview == null ? Optional.empty() : Optional.of(preview);
    }

    /**
     * Explicit overrides win outright. Otherwise the indexed recipe replaces the recipe-book one
     * only when its grid has strictly more filled slots; a tie keeps the recipe-book preview.
     */
    private static RecipePreview getPrimaryRecipePreview(Minecraft mc, ItemStack stack) {
        if (stack == null || stack.isEmpty()) return null;

        RecipePreview explicit = explicitRecipePreview(stack);
        if (explicit != null) return explicit;

        RecipePreview displayPreview = pickPrimaryRecipePreview(stack, buildRecipePreviewsFromClientRecipeBook(mc, stack));
        ensureRecipePreviewIndexLoaded(mc);
        RecipePreview indexed = STATE.allCraftingRecipePreviews.get(stack.getItem());
        if (displayPreview != null && indexed != null) {
            return countFilledSlots(indexed.grid) > nonEmptyInputCount(displayPreview.inputs) ? indexed : displayPreview;
        }
        return displayPreview != null ? displayPreview : indexed;
    }

    /**
     * Only previews that contain a dye are scored, so each one gets the 1000. On top of that, a
     * craft gets 100 and each filled input gets 10. For example, a 3-input craft scores 1130 and
     * beats an 8-input non-craft at 1080. On equal scores the first one found stays, and
     * recipe-book entries come before indexed ones.
     */
    private static RecipePreview getDyeRecipePreview(Minecraft mc, ItemStack stack) {
        RecipePreview best = null;
        int bestScore = Integer.MIN_VALUE;
        List<RecipePreview> previews = new ArrayList<>(buildRecipePreviewsFromClientRecipeBook(mc, stack));
        ensureRecipePreviewIndexLoaded(mc);
        previews.addAll(STATE.allRecipePreviewOptions.getOrDefault(stack.getItem(), List.of()));
        for (RecipePreview preview : previews) {
            if (!recipeContainsDye(preview)) continue;
            int score = recipeContainsDye(preview) ? 1000 : 0;
            score += "craft".equals(preview.mode) ? 100 : 0;
            score += nonEmptyInputCount(preview.inputs) * 10;
            if (score > bestScore) {
                best = preview;
                bestScore = score;
            }
        }
        return best != null ? best : explicitDyeRecipePreview(stack);
    }

    private static int countFilledSlots(ItemStack[] grid) {
        if (grid == null) return 0;
        int count = 0;
        for (ItemStack stack : grid) {
            if (stack != null && !stack.isEmpty()) count++;
        }
        return count;
    }

    /**
     * Only "minecraft" items are covered: netherite gear as smithing, and sugar as one cane in
     * slot 0 of a 3x3 grid. Anything else returns null.
     */
    private static RecipePreview explicitRecipePreview(ItemStack stack) {
        Identifier key = stack == null || stack.isEmpty() ? null : BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (key == null || !"minecraft".equals(key.getNamespace())) return null;
        if (key.getPath().startsWith("netherite_")) {
            RecipePreview netherite = explicitNetheriteSmithingRecipePreview(stack, key.getPath());
            if (netherite != null) return netherite;
        }
        if (!"sugar".equals(key.getPath())) return null;

        Item cane = BuiltInRegistries.ITEM.getValue(Identifier.fromNamespaceAndPath("minecraft", "sugar_cane"));
        if (cane == null || cane == Items.AIR) return null;
        List<ItemStack> inputs = emptyInputs(9);
        inputs.set(0, new ItemStack(cane));
        return new RecipePreview("craft", inputs, new ItemStack(stack.getItem()), true, null, null);
    }

    /**
     * Other "netherite_" items, such as the ingot or block, map to null and fall through to the
     * normal lookup.
     */
    private static RecipePreview explicitNetheriteSmithingRecipePreview(ItemStack output, String netheritePath) {
        String basePath = switch (netheritePath) {
            case "netherite_sword" -> "diamond_sword";
            case "netherite_pickaxe" -> "diamond_pickaxe";
            case "netherite_axe" -> "diamond_axe";
            case "netherite_shovel" -> "diamond_shovel";
            case "netherite_hoe" -> "diamond_hoe";
            case "netherite_helmet" -> "diamond_helmet";
            case "netherite_chestplate" -> "diamond_chestplate";
            case "netherite_leggings" -> "diamond_leggings";
            case "netherite_boots" -> "diamond_boots";
            default -> null;
        };
        if (basePath == null) return null;

        ItemStack template = stackForRecipeId("minecraft:netherite_upgrade_smithing_template");
        ItemStack base = stackForRecipeId("minecraft:" + basePath);
        ItemStack ingot = stackForRecipeId("minecraft:netherite_ingot");
        if (template.isEmpty() || base.isEmpty() || ingot.isEmpty()) return null;
        // Smithing inputs are kept in template, base, ingot order.
        return new RecipePreview("smith", List.of(template, base, ingot), output.copy(), false, null, null);
    }

    private static ItemStack stackForRecipeId(String id) {
        Identifier key = Identifier.tryParse(id);
        if (key == null) return ItemStack.EMPTY;
        Item item = BuiltInRegistries.ITEM.getValue(key);
        return item == null || item == Items.AIR ? ItemStack.EMPTY : new ItemStack(item);
    }

    /**
     * A stack with a dyed-colour component takes the nearest dye colour, and its base is the same
     * stack without that component. Otherwise the colour comes from the name, e.g.
     * "light_blue_stained_glass" (24 chars) minus "stained_glass" (13) and the underscore leaves
     * 10 chars: "light_blue".
     */
    private static RecipePreview explicitDyeRecipePreview(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return null;

        DyeColor dye = null;
        ItemStack base = ItemStack.EMPTY;

        if (stack.has(DataComponents.DYED_COLOR)) {
            dye = nearestDyeColor(DyedItemColor.getOrDefault(stack, 0xFFA06540));
            base = stack.copy();
            base.remove(DataComponents.DYED_COLOR);
        } else {
            Identifier key = BuiltInRegistries.ITEM.getKey(stack.getItem());
            String path = key == null ? null : key.getPath();
            String suffix = dyedSuffix(path);
            if (suffix != null && shouldShowDyedRecipeStep(stack, baseRecipeStackForDyedTarget(stack))) {
                String colorName = path.substring(0, path.length() - suffix.length() - 1);
                dye = DyeColor.byName(colorName, null);
                base = baseRecipeStackForDyedTarget(stack);
            }
        }

        // A base of the same item means there is no separate undyed form to show.
        if (dye == null || base == null || base.isEmpty() || base.getItem() == stack.getItem()) return null;
        Item dyeItem = dye == null
                ? null
                : BuiltInRegistries.ITEM.getValue(Identifier.fromNamespaceAndPath("minecraft", dye.getName() + "_dye"));
        if (dyeItem == null || dyeItem == Items.AIR) return null;

        List<ItemStack> inputs = emptyInputs(9);
        inputs.set(0, base);
        inputs.set(1, new ItemStack(dyeItem));
        return new RecipePreview("craft", inputs, stack.copy(), true, null, null);
    }

    /**
     * Uses squared RGB distance and ignores alpha. For example, 0xFFA06540 compares r=160, g=101,
     * b=64. On equal distance the earlier DyeColor constant wins.
     */
    private static DyeColor nearestDyeColor(int packedRgb) {
        DyeColor best = null;
        int bestDistance = Integer.MAX_VALUE;
        int r = (packedRgb >> 16) & 0xFF;
        int g = (packedRgb >> 8) & 0xFF;
        int b = packedRgb & 0xFF;
        for (DyeColor dye : DyeColor.values()) {
            int rgb = dye.getTextureDiffuseColor();
            int dr = r - ((rgb >> 16) & 0xFF);
            int dg = g - ((rgb >> 8) & 0xFF);
            int db = b - (rgb & 0xFF);
            int distance = dr * dr + dg * dg + db * db;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = dye;
            }
        }
        return best;
    }

    /**
     * Returns null unless the stack is concrete and its powder has a recipe.
     */
    private static RecipePreview concreteRecipePreview(Minecraft mc, ItemStack concreteStack) {
        ItemStack powder = concretePowderFor(concreteStack);
        if (powder.isEmpty()) return null;
        RecipePreview powderRecipe = getPrimaryRecipePreview(mc, powder);
        if (powderRecipe == null) return null;
        RecipePreview waterStep = new RecipePreview(
                "water",
                List.of(powder.copy(), new ItemStack(Items.WATER_BUCKET)),
                concreteStack.copy(),
                false,
                null,
                null
        );
        return powderRecipe.withExtraStep(waterStep, "Water");
    }

    private static ItemStack concretePowderFor(ItemStack concreteStack) {
        Identifier key = concreteStack == null || concreteStack.isEmpty()
                ? null
                : BuiltInRegistries.ITEM.getKey(concreteStack.getItem());
        if (key == null || !"minecraft".equals(key.getNamespace())) return ItemStack.EMPTY;
        String path = key.getPath();
        // Excluding "_concrete_powder" keeps the powder itself from mapping to a
        // "..._powder_powder" id. For example, "white_concrete" gives "white_concrete_powder".
        if (!path.endsWith("_concrete") || path.endsWith("_concrete_powder")) return ItemStack.EMPTY;
        Item powder = BuiltInRegistries.ITEM.getValue(Identifier.fromNamespaceAndPath(
                "minecraft",
                path + "_powder"
        ));
        return powder == null || powder == Items.AIR ? ItemStack.EMPTY : new ItemStack(powder);
    }

    /**
     * Returns the target itself when there is no distinct base. Wool, carpet, banner and bed map
     * to their own path and so also return the target.
     */
    private static ItemStack baseRecipeStackForDyedTarget(ItemStack target) {
        if (target == null || target.isEmpty()) return target;

        if (target.has(DataComponents.DYED_COLOR)) {
            ItemStack base = target.copy();
            base.remove(DataComponents.DYED_COLOR);
            return base;
        }

        Identifier key = BuiltInRegistries.ITEM.getKey(target.getItem());
        if (key == null || !"minecraft".equals(key.getNamespace())) return target;

        String path = key.getPath();
        String suffix = dyedSuffix(path);
        if (suffix == null) return target;

        String basePath = switch (suffix) {
            case "candle" -> "candle";
            case "bundle" -> "bundle";
            case "harness" -> "white_harness";
            case "shulker_box" -> "shulker_box";
            case "stained_glass" -> "glass";
            case "stained_glass_pane" -> "glass_pane";
            case "terracotta" -> "terracotta";
            case "wool", "carpet", "banner", "bed" -> path;
            default -> null;
        };

        if (basePath == null || basePath.equals(path)) return target;
        Item baseItem = BuiltInRegistries.ITEM.getValue(Identifier.fromNamespaceAndPath("minecraft", basePath));
        return baseItem == null || baseItem == Items.AIR ? target : new ItemStack(baseItem);
    }

    /**
     * Wool, carpet and banner never get a dye step. Otherwise the step is shown when the base is a
     * different item, or when only the target carries a dyed-colour component.
     */
    private static boolean shouldShowDyedRecipeStep(ItemStack target, ItemStack recipeStack) {
        if (target == null || target.isEmpty() || recipeStack == null || recipeStack.isEmpty()) return false;
        Identifier key = BuiltInRegistries.ITEM.getKey(target.getItem());
        String suffix = key == null ? null : dyedSuffix(key.getPath());
        if ("wool".equals(suffix) || "carpet".equals(suffix) || "banner".equals(suffix)) return false;
        return target.getItem() != recipeStack.getItem()
                ? true
                : (target.has(DataComponents.DYED_COLOR) && !recipeStack.has(DataComponents.DYED_COLOR));
    }

    /**
     * Harness and component-dyed targets have dye inputs removed from the base panel, so the dye
     * only appears in the dye step.
     */
    private static boolean shouldStripDyesFromBasePanel(ItemStack target) {
        Identifier key = target == null || target.isEmpty() ? null : BuiltInRegistries.ITEM.getKey(target.getItem());
        String suffix = key == null ? null : dyedSuffix(key.getPath());
        return "harness".equals(suffix) || (target != null && target.has(DataComponents.DYED_COLOR));
    }

    /**
     * Returns the rest of the path after the first matching colour prefix, with at least one
     * character required after the underscore. Non-dyed items can match too, e.g. "red_sandstone"
     * gives "sandstone", so callers must check the suffix.
     */
    private static String dyedSuffix(String path) {
        if (path == null || path.isBlank()) return null;
        for (String prefix : DYE_PREFIXES) {
            String token = prefix + "_";
            if (path.startsWith(token) && path.length() > token.length()) {
                return path.substring(token.length());
            }
        }
        return null;
    }

    /**
     * Adds a stonecutter step only to a plain craft with no extra step, and only when the stonecut
     * needs fewer inputs. For example, a 6-input craft against a 1-input stonecut gets the step.
     * An empty stonecut counts as one input.
     */
    private static RecipePreview withUsefulStonecutStep(Minecraft mc, ItemStack target, RecipePreview primary) {
        if (target == null || target.isEmpty() || primary == null) return primary;
        if (!"craft".equals(primary.mode) || primary.extraStep != null) return primary;

        RecipePreview bestStonecut = null;
        int bestInputCount = Integer.MAX_VALUE;
        for (RecipePreview preview : buildRecipePreviewsFromClientRecipeBook(mc, target)) {
            if (!"stonecut".equals(preview.mode)) continue;
            int count = Math.max(1, nonEmptyInputCount(preview.inputs));
            if (count < bestInputCount) {
                bestStonecut = preview;
                bestInputCount = count;
            }
        }

        return bestStonecut != null && nonEmptyInputCount(primary.inputs) > bestInputCount
                ? primary.withExtraStep(bestStonecut, "Stonecut")
                : primary;
    }

    /**
     * Compares mode, slot count and item per slot. Stack counts and components are ignored, and
     * null and empty slots count as equal.
     */
    private static boolean sameRecipeShape(RecipePreview a, RecipePreview b) {
        if (a == null || b == null || !Objects.equals(a.mode, b.mode) || a.inputs.size() != b.inputs.size()) return false;
        for (int i = 0; i < a.inputs.size(); i++) {
            Item left = a.inputs.get(i) == null || a.inputs.get(i).isEmpty() ? null : a.inputs.get(i).getItem();
            Item right = b.inputs.get(i) == null || b.inputs.get(i).isEmpty() ? null : b.inputs.get(i).getItem();
            if (left != right) return false;
        }
        return true;
    }

    private static boolean recipeContainsDye(RecipePreview preview) {
        if (preview == null || preview.inputs == null) return false;
        for (ItemStack stack : preview.inputs) {
            if (RecipePreview.isDyeStack(stack)) return true;
        }
        return false;
    }

    private static int nonEmptyInputCount(List<ItemStack> inputs) {
        if (inputs == null) return 0;
        int count = 0;
        for (ItemStack stack : inputs) {
            if (stack != null && !stack.isEmpty()) count++;
        }
        return count;
    }

    /**
     * Pre-filled with EMPTY so callers can set fixed slots; a size of 9 is a 3x3 crafting grid.
     */
    private static List<ItemStack> emptyInputs(int size) {
        List<ItemStack> inputs = new ArrayList<>(size);
        for (int i = 0; i < size; i++) inputs.add(ItemStack.EMPTY);
        return inputs;
    }
}
