package net.oblanor.overlay;
import com.mojang.logging.LogUtils;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.recipebook.RecipeCollection;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.util.context.ContextMap;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.display.FurnaceRecipeDisplay;
import net.minecraft.world.item.crafting.display.RecipeDisplay;
import net.minecraft.world.item.crafting.display.ShapedCraftingRecipeDisplay;
import net.minecraft.world.item.crafting.display.ShapelessCraftingRecipeDisplay;
import net.minecraft.world.item.crafting.display.SlotDisplay;
import net.minecraft.world.item.crafting.display.SmithingRecipeDisplay;
import net.minecraft.world.item.crafting.display.StonecutterRecipeDisplay;

import org.slf4j.Logger;

public class BingoOverlayCore {

    private static final Identifier SLOT_TEXTURE =
            Identifier.fromNamespaceAndPath("minecraft", "textures/gui/sprites/container/slot.png");
    private static final Identifier ARROW_TEXTURE =
            Identifier.fromNamespaceAndPath("minecraft", "textures/gui/sprites/container/villager/trade_arrow.png");
    private static final Identifier FURNACE_BURN_TEXTURE =
            Identifier.fromNamespaceAndPath("minecraft", "textures/gui/sprites/container/furnace/burn_progress.png");
    private static final Identifier FURNACE_LIT_TEXTURE =
            Identifier.fromNamespaceAndPath("minecraft", "textures/gui/sprites/container/furnace/lit_progress.png");
    /**
     * When false, map-based lockout inference is skipped entirely.
     */
    private static boolean enableVisualLockoutInference = true;
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final CardState STATE = new CardState();

    /**
     * A board slot index paired with how strongly the map suggests it was blocked.
     */
    private record BlockedCandidate(int slot, int score) {}

    /**
     * The recipe search tree is queried with an empty string. The player's recipe book is used
     * when there is no connection or the search yields nothing.
     */
    private static List<RecipeCollection> getRecipeCollectionsForPreview(Minecraft mc) {
        if (mc.getConnection() == null) {
            return mc.player == null ? List.of() : mc.player.getRecipeBook().getCollections();
        }
        List<RecipeCollection> fromSearchTree = mc.getConnection().searchTrees().recipes().search("");
        if (!fromSearchTree.isEmpty()) {
            return fromSearchTree;
        }
        return mc.player == null ? List.of() : mc.player.getRecipeBook().getCollections();
    }

    private static boolean isCraftingDisplay(RecipeDisplay display) {
        return display instanceof ShapedCraftingRecipeDisplay
                || display instanceof ShapelessCraftingRecipeDisplay;
    }

    /**
     * The first non-empty result stack becomes the output. Display types not listed here give
     * null.
     */
    private static RecipePreview createRecipePreview(RecipeDisplay display, List<ItemStack> resultItems, ContextMap slotContext) {
        ItemStack result = ItemStack.EMPTY;
        for (ItemStack stack : resultItems) {
            if (!stack.isEmpty()) {
                result = stack;
                break;
            }
        }

        if (display instanceof ShapedCraftingRecipeDisplay shaped) {
            List<ItemStack> grid = emptyInputs(9);
            int width = Mth.clamp(shaped.width(), 1, 3);
            int height = Mth.clamp(shaped.height(), 1, 3);
            // This centres small shapes in the 3x3 grid. A 1x2 shape gives offX 1 and offY 0, so
            // it fills grid cells 1 and 4.
            int offX = (3 - width) / 2;
            int offY = (3 - height) / 2;
            List<SlotDisplay> ingredients = shaped.ingredients();
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    // The row stride uses the unclamped width so indexes stay aligned with the
                    // ingredient list; columns past the third are dropped, and a short list leaves
                    // those cells empty.
                    int sourceIndex = row * shaped.width() + col;
                    if (sourceIndex < 0 || sourceIndex >= ingredients.size()) {
                        continue;
                    }
                    ItemStack first = ingredients.get(sourceIndex).resolveForFirstStack(slotContext);
                    if (!first.isEmpty()) {
                        grid.set((row + offY) * 3 + col + offX, first);
                    }
                }
            }
            return new RecipePreview("craft", grid, result, false, null, null);
        }

        if (display instanceof ShapelessCraftingRecipeDisplay shapeless) {
            List<ItemStack> grid = emptyInputs(9);
            List<SlotDisplay> ingredients = shapeless.ingredients();
            // Shapeless ingredients fill the grid in list order. Anything past nine is ignored.
            for (int i = 0; i < ingredients.size() && i < 9; i++) {
                ItemStack first = ingredients.get(i).resolveForFirstStack(slotContext);
                if (!first.isEmpty()) {
                    grid.set(i, first);
                }
            }
            return new RecipePreview("craft", grid, result, true, null, null);
        }

        if (display instanceof FurnaceRecipeDisplay furnace) {
            ItemStack input = furnace.ingredient().resolveForFirstStack(slotContext);
            return new RecipePreview("furnace", List.of(input), result, false, null, null);
        }

        if (display instanceof SmithingRecipeDisplay smith) {
            return new RecipePreview("smith", List.of(
                    smith.template().resolveForFirstStack(slotContext),
                    smith.base().resolveForFirstStack(slotContext),
                    smith.addition().resolveForFirstStack(slotContext)
            ), result, false, null, null);
        }

        if (display instanceof StonecutterRecipeDisplay stonecutter) {
            ItemStack input = stonecutter.input().resolveForFirstStack(slotContext);
            return new RecipePreview("stonecut", List.of(input), result, false, null, null);
        }

        return null;
    }

    private static void renderRecipePreviewTooltip(GuiGraphicsExtractor g, Minecraft mc, Item item, int mouseX, int mouseY) {
        // Misses are cached as Optional.empty(), so the recipe lookup runs once per item, whether
        // or not it finds a recipe.
        Optional<RecipePreview> maybePreview = STATE.recipePreviewCache.computeIfAbsent(item, key -> buildRecipePreview(mc, key));
        if (maybePreview.isEmpty()) {
            BingoOverlayFullscreenSupport.drawTooltipNearMouse(g, mc, item, mouseX, mouseY);
            return;
        }

        RecipePreview preview = maybePreview.get();
        int panelW = recipePanelWidth(preview);
        int panelH = recipePanelHeight(preview);
        RecipePreview extraStep = preview.extraStep;
        int miniW = extraStep == null ? 0 : miniRecipePanelWidth(extraStep);
        int miniH = extraStep == null ? 0 : miniRecipePanelHeight(extraStep);
        int chainGap = extraStep == null ? 0 : 24;
        int totalW = panelW + chainGap + miniW;
        int totalH = Math.max(panelH, miniH);

        int guiW = mc.getWindow().getGuiScaledWidth();
        int guiH = mc.getWindow().getGuiScaledHeight();
        // The panel opens 12px right of and below the cursor. It flips to the cursor's left if it
        // would pass the 6px right margin. With guiW 320, mouseX 250 and totalW 126: 262 + 126 >
        // 314, so x = 250 - 126 - 8 = 116.
        int x = mouseX + 12;
        int y = mouseY + 12;
        if (x + totalW > guiW - 6) {
            x = mouseX - totalW - 8;
        }
        if (x < 6) {
            x = 6;
        }
        if (y + totalH > guiH - 6) {
            y = guiH - totalH - 6;
        }
        // The top clamp runs last, so a panel taller than the screen keeps its top edge visible
        // and overflows at the bottom.
        if (y < 6) {
            y = 6;
        }

        g.pose().pushMatrix();
        drawRecipePreviewPanelAt(g, mc, preview, x, y, panelW, panelH);
        if (extraStep != null) {
            int arrowX = x + panelW + 4;
            // The arrow sits at least 22px below the top, clear of the title text.
            int arrowY = y + Math.max(22, (panelH / 2) - 4);
            g.text(mc.font, ">", arrowX, arrowY, 0xFFFFFFFF, true);
            // The mini panel is centred against the main panel. If it is taller, it is top-aligned
            // instead of rising above it.
            int miniY = y + Math.max(0, (panelH - miniH) / 2);
            drawMiniRecipePreviewPanelAt(g, mc, extraStep, preview.extraLabel, x + panelW + chainGap, miniY, miniW, miniH);
        }
        g.pose().popMatrix();
        BingoOverlayFullscreenSupport.drawTooltipAboveRecipe(g, mc, item, x, y, totalW);
    }

    /**
     * The mode strings here must match those set in createRecipePreview and tested in the draw
     * methods. An unknown mode gets the crafting size.
     */
    private static int recipePanelWidth(RecipePreview preview) {
        if (preview == null) {
            return 126;
        }
        return switch (preview.mode) {
            case "craft" -> 126;
            case "furnace" -> 100;
            case "smith" -> 120;
            case "stonecut" -> 92;
            default -> 126;
        };
    }

    /**
     * Smithing and stonecutting share the 56px height.
     */
    private static int recipePanelHeight(RecipePreview preview) {
        if (preview == null) {
            return 78;
        }
        return switch (preview.mode) {
            case "craft" -> 78;
            case "furnace" -> 62;
            default -> 56;
        };
    }

    private static void drawRecipePreviewPanelAt(GuiGraphicsExtractor g, Minecraft mc, RecipePreview preview, int x, int y, int panelW, int panelH) {
        // A light top and left edge with a dark bottom and right edge give the panel a raised
        // border.
        g.fill(x, y, x + panelW, y + panelH, 0xE0101010);
        g.fill(x, y, x + panelW, y + 1, 0x90FFFFFF);
        g.fill(x, y + panelH - 1, x + panelW, y + panelH, 0x90000000);
        g.fill(x, y, x + 1, y + panelH, 0x90FFFFFF);
        g.fill(x + panelW - 1, y, x + panelW, y + panelH, 0x90000000);

        Font font = mc.font;
        String s = switch (preview.mode) {
            case "craft" -> "Crafting";
            case "furnace" -> "Smelting";
            case "smith" -> "Smithing";
            case "stonecut" -> "Stonecutting";
            default -> "Crafting";
        };
        g.text(font, s, x + 6, y + 4, 0xFFE0E0E0, false);

        if ("craft".equals(preview.mode)) {
            int gridX = x + 8;
            int gridY = y + 18;
            for (int i = 0; i < 9; i++) {
                int sx = gridX + (i % 3) * 18;
                int sy = gridY + (i / 3) * 18;
                // Missing inputs draw as empty slots, so a list shorter than nine is safe.
                drawRecipeSlot(g, sx, sy, i < preview.inputs.size() ? preview.inputs.get(i) : ItemStack.EMPTY);
            }
            drawGuiSprite(g, ARROW_TEXTURE, x + 66, y + 34, 22, 15);
            drawRecipeSlot(g, x + 92, y + 32, preview.result);
            // The "S" badge marks a shapeless recipe.
            if (preview.shapeless) {
                g.fill(x + panelW - 24, y + 4, x + panelW - 6, y + 14, 0xAA303030);
                g.text(mc.font, "S", x + panelW - 19, y + 6, 0xFFFFFFFF, false);
            }
        } else if ("furnace".equals(preview.mode)) {
            ItemStack input = preview.inputs.isEmpty() ? ItemStack.EMPTY : preview.inputs.get(0);
            drawRecipeSlot(g, x + 10, y + 24, input);
            drawGuiSprite(g, FURNACE_LIT_TEXTURE, x + 14, y + 43, 14, 14);
            drawGuiSprite(g, FURNACE_BURN_TEXTURE, x + 33, y + 28, 24, 16);
            drawRecipeSlot(g, x + 66, y + 24, preview.result);
        } else if ("smith".equals(preview.mode)) {
            for (int i = 0; i < 3; i++) {
                drawRecipeSlot(g, x + 8 + i * 18, y + 24, i < preview.inputs.size() ? preview.inputs.get(i) : ItemStack.EMPTY);
            }
            drawGuiSprite(g, ARROW_TEXTURE, x + 63, y + 27, 22, 15);
            drawRecipeSlot(g, x + 90, y + 24, preview.result);
        } else {
            ItemStack input = preview.inputs.isEmpty() ? ItemStack.EMPTY : preview.inputs.get(0);
            drawRecipeSlot(g, x + 8, y + 24, input);
            drawGuiSprite(g, ARROW_TEXTURE, x + 31, y + 27, 22, 15);
            drawRecipeSlot(g, x + 58, y + 24, preview.result);
        }
    }

    private static void drawRecipeSlot(GuiGraphicsExtractor g, int x, int y, ItemStack stack) {
        drawGuiSprite(g, SLOT_TEXTURE, x, y, 18, 18);
        if (stack != null && !stack.isEmpty()) {
            g.item(stack, x + 1, y + 1);
        }
    }

    /**
     * createRecipePreview never yields "water"; that mode is drawn only by the mini panel.
     */
    private static int miniRecipePanelWidth(RecipePreview preview) {
        if (preview == null) {
            return 78;
        }
        return switch (preview.mode) {
            case "water" -> 86;
            case "craft" -> 82;
            case "furnace", "stonecut" -> 72;
            case "smith" -> 78;
            default -> 82;
        };
    }

    private static int miniRecipePanelHeight(RecipePreview preview) {
        if (preview == null) {
            return 54;
        }
        return switch (preview.mode) {
            case "craft" -> 56;
            case "furnace" -> 50;
            default -> 46;
        };
    }

    private static void drawMiniRecipePreviewPanelAt(GuiGraphicsExtractor g, Minecraft mc, RecipePreview preview, String labelOverride, int x, int y, int panelW, int panelH) {
        g.fill(x, y, x + panelW, y + panelH, 0xF0100010);
        g.fill(x, y, x + panelW, y + 1, 0x90FFFFFF);
        g.fill(x, y + panelH - 1, x + panelW, y + panelH, 0x90000000);
        g.fill(x, y, x + 1, y + panelH, 0x90FFFFFF);
        g.fill(x + panelW - 1, y, x + panelW, y + panelH, 0x90000000);

        // A null or blank label falls back to a label derived from the mode.
        String label = (labelOverride == null || labelOverride.isBlank()) ? defaultMiniRecipeLabel(preview) : labelOverride;
        g.text(mc.font, label, x + 5, y + 4, 0xFFE0E0E0, false);

        if ("water".equals(preview.mode)) {
            ItemStack powder = preview.inputs.isEmpty() ? ItemStack.EMPTY : preview.inputs.get(0);
            // With no second input, a water bucket is shown in its place.
            ItemStack water = preview.inputs.size() > 1 ? preview.inputs.get(1) : new ItemStack(Items.WATER_BUCKET);
            drawMiniRecipeSlot(g, x + 8, y + 23, powder);
            g.text(mc.font, "+", x + 23, y + 26, 0xFFFFFFFF, true);
            drawMiniRecipeSlot(g, x + 34, y + 23, water);
            g.text(mc.font, ">", x + 51, y + 27, 0xFFFFFFFF, true);
            drawMiniRecipeSlot(g, x + 66, y + 23, preview.result);
            return;
        }

        if ("craft".equals(preview.mode)) {
            int gridX = x + 6;
            int gridY = y + 17;
            for (int i = 0; i < 9; i++) {
                drawMiniRecipeSlot(g, gridX + (i % 3) * 12, gridY + (i / 3) * 12,
                        i < preview.inputs.size() ? preview.inputs.get(i) : ItemStack.EMPTY);
            }
            g.text(mc.font, ">", x + 43, y + 30, 0xFFFFFFFF, true);
            drawMiniRecipeSlot(g, x + 58, y + 29, preview.result);
            return;
        }

        // Furnace, smithing and stonecutting share this single-input layout, so smithing shows
        // only its first input here.
        ItemStack input = preview.inputs.isEmpty() ? ItemStack.EMPTY : preview.inputs.get(0);
        drawMiniRecipeSlot(g, x + 8, y + 23, input);
        g.text(mc.font, ">", x + 29, y + 27, 0xFFFFFFFF, true);
        drawMiniRecipeSlot(g, x + 48, y + 23, preview.result);
    }

    private static String defaultMiniRecipeLabel(RecipePreview preview) {
        if (preview == null) {
            return "Recipe";
        }
        return switch (preview.mode) {
            case "water" -> "Water";
            case "furnace" -> "Smelt";
            case "smith" -> "Smith";
            case "stonecut" -> "Stonecut";
            // "craft" and any unknown mode land here; a recipe containing dye is labelled "Dye".
            default -> recipeContainsDye(preview) ? "Dye" : "Craft";
        };
    }

    private static void drawMiniRecipeSlot(GuiGraphicsExtractor g, int x, int y, ItemStack stack) {
        g.fill(x, y, x + 12, y + 12, 0xCC8A8A8A);
        g.fill(x, y, x + 12, y + 1, 0x88FFFFFF);
        g.fill(x, y + 11, x + 12, y + 12, 0x88000000);
        if (stack == null || stack.isEmpty()) {
            return;
        }
        // Items are drawn at 3/4 size, so the position is scaled back up to land on the slot.
        g.pose().pushMatrix();
        g.pose().scale(0.75f, 0.75f);
        // Rounding can shift the item by under a pixel: x 100 becomes 133, which lands at 99.75.
        g.item(stack, Math.round(x / 0.75f), Math.round(y / 0.75f));
        g.pose().popMatrix();
    }

    private static void drawGuiSprite(GuiGraphicsExtractor g, Identifier spriteId, int x, int y, int w, int h) {
        try {
            // The whole texture is stretched to w by h. If drawing throws, a dark box takes its
            // place so the rest of the tooltip still draws.
            g.blit(RenderPipelines.GUI_TEXTURED, spriteId, x, y, 0f, 0f, w, h, w, h);
        } catch (Throwable ignored) {
            g.fill(x, y, x + w, y + h, 0xAA000000);
        }
    }

    private static void updateHighlightsFromInventory(Minecraft mc) {
        if (mc.player == null || STATE.items.isEmpty()) {
            return;
        }

        Map<Item, Integer> countsNow = new HashMap<>();
        for (Item item : STATE.items) {
            countsNow.put(item, countHeldItem(mc, item));
        }

        // The first pass after the card loads only records counts. Items already held then never
        // complete a slot; only a later increase does.
        if (!STATE.inventorySnapshotReady) {
            STATE.lastTrackedCounts.clear();
            STATE.lastTrackedCounts.putAll(countsNow);
            STATE.inventorySnapshotReady = true;
            return;
        }

        boolean foundNewItem = false;
        Set<Item> locallyCompletedItems = new HashSet<>();
        // Counts are keyed by item, so two slots holding the same item complete together on one
        // increase.
        for (int i = 0; i < STATE.items.size(); i++) {
            if (STATE.blockedSlots.contains(i)) {
                continue;
            }
            Item item = STATE.items.get(i);
            int previous = STATE.lastTrackedCounts.getOrDefault(item, 0);
            int current = countsNow.getOrDefault(item, 0);
            // A drop in count is never treated as an event. Because the snapshot below is replaced
            // every call, dropping an item and picking it up again counts as an increase.
            if (current <= previous) {
                continue;
            }

            // add() is false for a slot that already auto-completed, so each slot completes,
            // records its collector and plays a sound at most once.
            if (STATE.autoCompletedSlots.add(i)) {
                STATE.completedItems.add(item);
                STATE.highlightedSlots.add(i);
                if (mc.player != null) {
                    STATE.completedSlotPlayers.put(i, mc.player.getGameProfile().name());
                    STATE.itemCollectors.put(item, mc.player.getGameProfile().name());
                }
                locallyCompletedItems.add(item);
                foundNewItem = true;
            }
        }

        if (foundNewItem) {
            if (STATE.pendingOpponentBlocks > 0) {
                // Items completed locally are recorded only while an opponent block is pending.
                STATE.pendingOpponentBaselineCompletedItems.addAll(locallyCompletedItems);
            }
            playCompleteSlotSound(mc);
        }

        STATE.lastTrackedCounts.clear();
        STATE.lastTrackedCounts.putAll(countsNow);
    }

    // In lockout mode, infers which slot an opponent claimed by comparing the current map samples with the baseline.
    private static void updateBlockedSlotsFromMap(Minecraft mc) {
        if (mc.player == null || mc.level == null || STATE.items.isEmpty()
                || !STATE.lockoutMode || !enableVisualLockoutInference) {
            return;
        }

        // The map is sampled before the pending check, so this runs on every lockout tick, even
        // with nothing pending.
        List<int[]> currentCells = sampleCurrentMapCells(mc);
        if (STATE.opponentBlockScanTicks <= 0 || STATE.pendingOpponentBlocks <= 0) {
            return;
        }
        // The checks run from most to least certain: a visible barrier, then the strongest change
        // with score 20 or more, then, only after the scan window runs out, the best remembered
        // candidate. Each success ends this tick, so at most one slot is applied per tick.
        BlockedCandidate visibleBarrierCandidate = currentCells.isEmpty() ? null :
                pickVisibleBlockedCandidate(currentCells, STATE.pendingBaselineMapCellSamples);
        if (visibleBarrierCandidate != null && applyBlockedSlot(visibleBarrierCandidate.slot())) {
            LOGGER.info("BingoOverlay applied visible barrier lockout slot={} score={}",
                    visibleBarrierCandidate.slot(), visibleBarrierCandidate.score());
            finishPendingBlockInference(currentCells);
            playBlockedSlotSound(mc);
            return;
        }
        List<BlockedCandidate> candidates = currentCells.isEmpty() ? List.of() :
                detectBlockedCandidates(currentCells, STATE.pendingBaselineMapCellSamples);
        // The first entry of the list is taken as the strongest change.
        BlockedCandidate strongestDelta = candidates.isEmpty() ? null : candidates.getFirst();
        LOGGER.info("BingoOverlay lockoutScan pending={} ticks={} strongestSlot={} strongestScore={} baselineCells={} currentCells={}",
                STATE.pendingOpponentBlocks, STATE.opponentBlockScanTicks,
                strongestDelta == null ? -1 : strongestDelta.slot(),
                strongestDelta == null ? Integer.MIN_VALUE : strongestDelta.score(),
                STATE.pendingBaselineMapCellSamples.size(), currentCells.size());
        for (BlockedCandidate candidate : candidates) {
            rememberBestBlockedCandidate(candidate);
        }
        if (strongestDelta != null) {
            rememberBestBlockedCandidate(strongestDelta);
        }
        if (strongestDelta != null
                && strongestDelta.score() >= 20
                && isVisiblyBlockedCandidate(currentCells, strongestDelta.slot())
                && applyBlockedSlot(strongestDelta.slot())) {
            LOGGER.info("BingoOverlay applied strongest lockout slot={} score={}", strongestDelta.slot(), strongestDelta.score());
            finishPendingBlockInference(currentCells);
            playBlockedSlotSound(mc);
            return;
        }
        // The window only shrinks on ticks where no slot was applied.
        STATE.opponentBlockScanTicks--;
        if (STATE.opponentBlockScanTicks > 0) {
            return;
        }

        BlockedCandidate guaranteedCandidate = pickGuaranteedLockoutCandidate(currentCells, STATE.pendingBaselineMapCellSamples);
        int fallbackSlot = guaranteedCandidate == null ? -1 : guaranteedCandidate.slot();
        // Scores at or below Integer.MIN_VALUE / 8 (-268435456) are rejected even when a candidate
        // exists. The slot must also still look blocked on the map.
        if (fallbackSlot >= 0
                && guaranteedCandidate.score() > Integer.MIN_VALUE / 8
                && isVisiblyBlockedCandidate(currentCells, fallbackSlot)
                && applyBlockedSlot(fallbackSlot)) {
            LOGGER.info("BingoOverlay applied fallback lockout slot={} score={}", fallbackSlot,
                    guaranteedCandidate == null ? Integer.MIN_VALUE : guaranteedCandidate.score());
            finishPendingBlockInference(currentCells);
            playBlockedSlotSound(mc);
            return;
        }
        LOGGER.info("BingoOverlay lockout inference expired; applying non-blind fallback if possible pending={}", STATE.pendingOpponentBlocks);
        applyFallbackPendingLockoutBlocks(mc);
        if (STATE.pendingOpponentBlocks > 0) {
            STATE.pendingOpponentBlockWaitCycles++;
            // Scanning restarts for as long as blocks are pending. The first two extensions get
            // 120 ticks, and once the wait counter reaches 3 each one gets 40.
            STATE.opponentBlockScanTicks = STATE.pendingOpponentBlockWaitCycles >= 3 ? 40 : 120;
            LOGGER.info("BingoOverlay lockout inference still pending; extending scan cycles={} ticks={}",
                    STATE.pendingOpponentBlockWaitCycles, STATE.opponentBlockScanTicks);
        }
    }

}
