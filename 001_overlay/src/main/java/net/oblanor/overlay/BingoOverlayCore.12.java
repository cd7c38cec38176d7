package net.oblanor.overlay;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.item.DyeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class BingoOverlayCore {
    /**
     * One shared instance: every HUD element and the editor read and write this state.
     */
    private static final CardState STATE = new CardState();

    private static class CardState {
        boolean visible = true;
        boolean awaitingSearch = false;
        int captureTicksRemaining = 0;
        int requestCooldown = 0;
        int initialSearchDelayTicks = 0;
        int stableTicks = 0;
        int searchBestParsedCount = 0;
        int searchChatSuppressTicks = 0;
        boolean markerSeen = false;
        boolean queuedSearch = false;
        Integer currentMapId = null;
        final List<Item> items = new ArrayList<>();
        final StringBuilder searchBuffer = new StringBuilder();
        final Map<String, Integer> searchChatBaselineCounts = new HashMap<>();
        final Map<String, Integer> searchChatConsumedCounts = new HashMap<>();

        int panelX = 8;
        int panelY = 12;
        // Default card size.
        int panelW = 143;
        int panelH = 138;

        int scoreboardX = 8;
        int scoreboardY = 150;
        int scoreboardW = 143;
        int scoreboardH = 21;

        int scoreboardLastW = 0;
        int scoreboardLastH = 21;

        int sliderPanelX = 159;
        int sliderPanelY = 8;
        int sliderPanelW = 84;
        int sliderPanelH = 68;
        int scoreFramePercent = 100;
        int scoreTransparencyPercent = 0;
        boolean confirmedSoloMode = false;
        String winMode = "";
        int manualTeamColor = 11;
        final Map<String, Integer> teamColors = new HashMap<>();
        final Deque<PendingCollector> pendingCollectors = new ArrayDeque<>();
        final Map<Item, String> itemCollectors = new HashMap<>();
        int cardFramePercent = 100;
        int cardTransparencyPercent = 0;
        int textScalePercent = 88;
        int iconScalePercent = 127;
        int scoreCountLimit = 20;
        int playerHeadsMode = 3;
        boolean hideOffhandMap = true;

        int activeSlider = 0;

        boolean dragging = false;
        int dragMode = 0;
        int dragStartMouseX = 0;
        int dragStartMouseY = 0;
        int dragStartX = 0;
        int dragStartY = 0;
        int dragStartW = 0;
        int dragStartH = 0;
        int dragTarget = 1;
        int dragStartScoreboardX = 0;
        int dragStartScoreboardY = 0;
        int dragStartScoreboardW = 156;
        int dragStartScoreboardH = 18;

        int dragStartSliderX = 0;
        int dragStartSliderY = 0;
        int dragStartSliderW = 128;
        int dragStartSliderH = 42;

        int lastGridX = 0;
        int lastGridY = 0;
        int lastCellW = 0;
        int lastCellH = 0;
        int lastSide = 1;
        int lastCellCount = 0;

        int rescanButtonX0 = -1;
        int rescanButtonY0 = -1;
        int rescanButtonX1 = -1;
        int rescanButtonY1 = -1;

        int lastLevelIdentity = 0;
        final Set<Integer> highlightedSlots = new HashSet<>();
        final Set<Integer> autoCompletedSlots = new HashSet<>();
        final Set<Integer> sharedCompletedSlots = new HashSet<>();
        final Set<Item> completedItems = new HashSet<>();
        final Set<Integer> blockedSlots = new HashSet<>();
        final Set<Item> blockedItems = new HashSet<>();
        final Map<Integer, String> completedSlotPlayers = new HashMap<>();
        final Map<Integer, String> blockedSlotPlayers = new HashMap<>();
        final Set<Integer> announcedSharedCompletedSlots = new HashSet<>();
        final Set<Integer> announcedBlockedSlots = new HashSet<>();
        final List<int[]> previousMapCellSamples = new ArrayList<>();
        final List<int[]> pendingBaselineMapCellSamples = new ArrayList<>();
        final List<int[]> lastMapCellSamples = new ArrayList<>();
        final Deque<MapSnapshot> mapHistory = new ArrayDeque<>();
        byte[] previousMapColors = null;
        byte[] pendingBaselineMapColors = null;
        byte[] lastMapColors = null;
        final Map<Item, Integer> lastTrackedCounts = new HashMap<>();
        final Map<Item, List<Component>> recipeTooltipCache = new HashMap<>();
        /**
         * Optional lets an item be cached as having no preview, which differs from an item with no
         * key, meaning not computed yet.
         */
        final Map<Item, Optional<RecipePreview>> recipePreviewCache = new HashMap<>();
        final Map<Item, RecipePreview> allCraftingRecipePreviews = new HashMap<>();
        final Map<Item, List<RecipePreview>> allRecipePreviewOptions = new HashMap<>();
        boolean allCraftingRecipePreviewsLoaded = false;
        boolean inventorySnapshotReady = false;
        final Map<String, Integer> playerScores = new HashMap<>();
        final Map<String, String> playerTeams = new HashMap<>();
        final Map<String, Float> scoreboardAnimRows = new HashMap<>();
        final Map<String, Integer> scoreChatLineCounts = new HashMap<>();
        boolean scoreChatBaselineNeeded = false;
        final List<Item> searchParsedItems = new ArrayList<>();
        final Set<Integer> searchParsedCompletedSlots = new HashSet<>();
        final Set<Item> searchParsedCompletedItems = new HashSet<>();
        final Set<Item> lastSearchCompletedItems = new HashSet<>();
        /**
         * Linked sets keep blacklisted ids and team members in insertion order.
         */
        final Set<String> blacklistedItemIds = new LinkedHashSet<>();
        final Set<String> teamMembers = new LinkedHashSet<>();
        Item lastHoveredCardItem = null;
        boolean autoRollFilterActive = false;
        boolean autoRollFilterNeedsSearch = false;
        boolean autoRollFilterWaitingForCard = false;
        int autoRollFilterRetryTicks = 0;
        int teamDiscoveryTicks = 0;
        int opponentBlockScanTicks = 0;
        int pendingOpponentBlocks = 0;
        int pendingOpponentBlockWaitCycles = 0;
        String pendingOpponentPlayer = "";
        String pendingTeamCompletionPlayer = "";
        int pendingTeamCompletionTicks = 0;
        final Set<Item> pendingTeamCompletionBaselineItems = new HashSet<>();
        final Set<Item> pendingOpponentBaselineCompletedItems = new HashSet<>();
        int lockoutPollTicks = 0;
        /**
         * -1 means no blocked slot has been picked yet. The score starts at Integer.MIN_VALUE so
         * any real score compares at or above it.
         */
        int bestPendingBlockedSlot = -1;
        int bestPendingBlockedScore = Integer.MIN_VALUE;
        boolean cardContentsLocked = false;
        boolean allowCardRescanReplace = false;
        boolean inLobby = false;
        boolean wasInLobby = false;
        boolean pendingGameReset = false;
        boolean pendingLobbySearchCheck = false;
        boolean commandTriggeredSearchPending = false;
        /**
         * These tick markers start 1000 ticks before clientTick's initial value of 0.
         */
        long lastLobbyResetTick = -1000L;
        int lastSidebarTimeSeconds = -1;
        String lastServerLine = "";
        // Local team tag.
        String localTeamName = "";
        boolean explicitTeamTagsDetected = false;
        boolean lockoutConfiguredThisGame = false;
        boolean lockoutMode = false;
        boolean lockoutSticky = false;
        String lastScoreLine = "";
        long lastScoreLineTick = -1000L;
        long lastLockoutSeenTick = -1000L;
        long lastModeCheckTick = -1000L;
        long lastLobbyCheckTick = -1000L;
        long clientTick = 0;
    }

    private static class NameIndex {
        /**
         * Both maps are built once, when NameIndex is first used rather than when BingoOverlayCore
         * loads, and each scans the whole item registry.
         */
        static final Map<String, Item> ITEMS_BY_NAME = build();
        static final Map<String, Item> ITEMS_BY_PATH = buildByPath();

        private static Map<String, Item> build() {
            Map<String, Item> map = new HashMap<>();
            for (Item item : BuiltInRegistries.ITEM) {
                String k = normalizeName(item.getDefaultInstance().getHoverName().getString());
                // putIfAbsent keeps the first item in registry order when two items share a
                // normalized name.
                map.putIfAbsent(k, item);
            }
            Item chain = resolveChainAliasItem();
            if (chain != null && chain != Items.AIR) {
                // This uses put, not putIfAbsent, so the aliases override any item whose name
                // normalizes to "chain" or "iron chain".
                map.put("chain", chain);
                map.put("iron chain", chain);
            }
            return map;
        }

        private static Map<String, Item> buildByPath() {
            Map<String, Item> map = new HashMap<>();
            for (Item item : BuiltInRegistries.ITEM) {
                Identifier key = BuiltInRegistries.ITEM.getKey(item);
                if (key != null) {
                    // Keys are the lowercased path without the namespace. Items from two
                    // namespaces with the same path collide, and the first one wins.
                    map.putIfAbsent(key.getPath().toLowerCase(Locale.ROOT), item);
                }
            }
            Item chain = resolveChainAliasItem();
            if (chain != null && chain != Items.AIR) {
                map.put("chain", chain);
                map.put("iron_chain", chain);
            }
            return map;
        }
    }

    // Editor screen for moving and resizing the HUD panels.
    private static class HudEditorScreen extends Screen {
        /**
         * -1 marks that no blur value has been saved.
         */
        private int previousBlur = -1;

        protected HudEditorScreen() {
            super(Component.literal("Bingo HUD Editor"));
        }

        @Override
        public boolean isPauseScreen() {
            // Returning false keeps the game running while the editor is open.
            return false;
        }

        @Override
        public boolean shouldCloseOnEsc() {
            return true;
        }

        // Disables menu blur while the editor is open.
        @Override
        public void added() {
            super.added();
            if (minecraft != null) {
                previousBlur = minecraft.options.getMenuBackgroundBlurriness();
                minecraft.options.menuBackgroundBlurriness().set(0);
            }
        }

        // Restores blur and saves the layout after leaving the editor.
        @Override
        public void removed() {
            // Fullscreen support is restored before the layout is saved.
            BingoOverlayFullscreenSupport.restore();
            if (minecraft != null && previousBlur >= 0) {
                minecraft.options.menuBackgroundBlurriness().set(previousBlur);
                // Resetting to -1 means a later removed() call will not reapply an old value.
                previousBlur = -1;
            }
            saveLayout();
            super.removed();
        }

        // Keeps menu blur disabled on every frame of the editor.
        @Override
        public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
            Minecraft mc = Minecraft.getInstance();
            mc.options.menuBackgroundBlurriness().set(0);
            BingoOverlayFullscreenSupport.prepare(mc);
            renderCard(g, mc, mouseX, mouseY, true);
            // Sliders are not drawn while fullscreen mode is active.
            if (!BingoOverlayFullscreenSupport.isActive()) {
                renderSliders(g, mc, mouseX, mouseY);
            }
        }

        public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
            // Draws no background.
        }

        @Override
        public boolean keyPressed(KeyEvent event) {
            if (BingoOverlayFullscreenSupport.closeKeyPressed(event)) {
                onClose();
                return true;
            }
            // The inventory key closes the editor just as Esc does.
            if (minecraft != null && minecraft.options.keyInventory.matches(event)) {
                onClose();
                return true;
            }
            return super.keyPressed(event);
        }

        @Override
        public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
            if (minecraft == null) {
                return super.mouseClicked(event, doubleClick);
            }
            int button = event.button();
            double mouseX = event.x();
            double mouseY = event.y();
            int mx = (int) mouseX;
            int my = (int) mouseY;
            if (button == 3) {
                int slot = slotIndexAt(mx, my);
                if (slot >= 0) {
                    // add returns false when the slot is already highlighted, so this toggles it.
                    // A button 3 click outside any slot falls through to the button check below
                    // and on to super.
                    if (!STATE.highlightedSlots.add(slot)) {
                        STATE.highlightedSlots.remove(slot);
                    }
                    return true;
                }
            }
            if (button != 1) {
                return super.mouseClicked(event, doubleClick);
            }

            // Hit tests run in priority order: rescan button, player-heads toggle, sliders, slider
            // panel, scoreboard, then card. Where regions overlap, the earlier one takes the
            // click.
            if (isRescanButtonHit(mx, my)) {
                // Replacement is allowed and any queued search is cleared before the forced
                // request.
                STATE.allowCardRescanReplace = true;
                STATE.queuedSearch = false;
                requestSearch(minecraft, true);
                return true;
            }

            if (playerHeadsToggleHit(mx, my, minecraft)) {
                cyclePlayerHeadsMode();
                saveLayout();
                return true;
            }

            int slider = sliderHit(mx, my, minecraft);
            if (slider != 0) {
                STATE.activeSlider = slider;
                setSliderFromMouse(slider, mx, minecraft);
                saveLayout();
                return true;
            }

            int sliderMode = hitTestSliderPanel(mx, my, minecraft);
            if (sliderMode != 0) {
                // dragTarget picks which panel is moved: 3 is the slider panel, 2 the scoreboard,
                // 1 the card. The start mouse position and bounds are captured so the drag is
                // measured from where it began.
                STATE.dragMode = sliderMode;
                STATE.dragTarget = 3;
                STATE.dragStartMouseX = mx;
                STATE.dragStartMouseY = my;
                STATE.dragStartSliderX = STATE.sliderPanelX;
                STATE.dragStartSliderY = STATE.sliderPanelY;
                STATE.dragStartSliderW = STATE.sliderPanelW;
                STATE.dragStartSliderH = STATE.sliderPanelH;
                STATE.dragging = true;
                return true;
            }

            int scoreboardMode = hitTestScoreboard(mx, my);
            if (scoreboardMode != 0) {
                STATE.dragMode = scoreboardMode;
                STATE.dragTarget = 2;
                STATE.dragStartMouseX = mx;
                STATE.dragStartMouseY = my;
                STATE.dragStartScoreboardX = STATE.scoreboardX;
                STATE.dragStartScoreboardY = STATE.scoreboardY;
                STATE.dragStartScoreboardW = STATE.scoreboardW;
                STATE.dragStartScoreboardH = STATE.scoreboardH;
                STATE.dragging = true;
                return true;
            }

            int mode = hitTest(mx, my);
            if (mode == 0) {
                return super.mouseClicked(event, doubleClick);
            }

            STATE.dragMode = mode;
            STATE.dragTarget = 1;
            STATE.dragStartMouseX = mx;
            STATE.dragStartMouseY = my;
            STATE.dragStartX = STATE.panelX;
            STATE.dragStartY = STATE.panelY;
            STATE.dragStartW = STATE.panelW;
            STATE.dragStartH = STATE.panelH;
            STATE.dragging = true;
            return true;
        }

        @Override
        public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
            double mouseX = event.x();
            double mouseY = event.y();
            int button = event.button();
            if (minecraft != null && button == 1) {
                // A slider grabbed in mouseClicked takes the drag before any panel drag does.
                if (STATE.activeSlider != 0) {
                    setSliderFromMouse(STATE.activeSlider, (int) mouseX, minecraft);
                    return true;
                }
                if (!STATE.dragging) {
                    return super.mouseDragged(event, dragX, dragY);
                }
                applyDrag(minecraft, (int) mouseX, (int) mouseY);
                return true;
            }
            return super.mouseDragged(event, dragX, dragY);
        }

        @Override
        public boolean mouseReleased(MouseButtonEvent event) {
            int button = event.button();
            // Releasing a slider returns early and leaves drag state as it is. Either path saves
            // the layout on release.
            if (button == 1 && STATE.activeSlider != 0) {
                STATE.activeSlider = 0;
                saveLayout();
                return true;
            }
            if (button == 1 && STATE.dragging) {
                STATE.dragging = false;
                STATE.dragMode = 0;
                // dragTarget goes back to 1, the card, which is also its starting value.
                STATE.dragTarget = 1;
                saveLayout();
                return true;
            }
            return super.mouseReleased(event);
        }
    }

    /**
     * The record keeps the list and array it is given, and both stay mutable.
     */
    private record MapSnapshot(long tick, List<int[]> cells, byte[] colors) {
    }

    private record PendingCollector(String player, long tick) {
    }

    private static class RecipePreview {
        final ItemStack[] grid;
        final ItemStack result;
        final String mode;
        final List<ItemStack> inputs;
        final boolean shapeless;
        final RecipePreview extraStep;
        final String extraLabel;

        private RecipePreview(ItemStack[] grid, ItemStack result) {
            this.grid = grid;
            this.result = result;
            this.mode = "craft";
            // The caller's array becomes grid without a copy, so later writes to it show through.
            // inputs is a separate list holding the same stacks.
            this.inputs = new ArrayList<>(Arrays.asList(grid));
            this.shapeless = false;
            this.extraStep = null;
            this.extraLabel = null;
        }

        private RecipePreview(String mode, List<ItemStack> inputs, ItemStack result, boolean shapeless, RecipePreview extraStep, String extraLabel) {
            this.mode = mode == null ? "craft" : mode;
            // List.copyOf throws on null elements, so blank slots in inputs must be
            // ItemStack.EMPTY rather than null.
            this.inputs = inputs == null ? List.of() : List.copyOf(inputs);
            this.result = result == null ? ItemStack.EMPTY : result;
            this.shapeless = shapeless;
            this.extraStep = extraStep;
            this.extraLabel = extraLabel;
            // grid always has 9 slots: the first nine inputs, padded with EMPTY. With 4 inputs,
            // slots 4 to 8 are empty, and inputs past the ninth appear only in inputs.
            this.grid = new ItemStack[9];
            for (int i = 0; i < 9; i++) {
                this.grid[i] = i < this.inputs.size() && this.inputs.get(i) != null ? this.inputs.get(i) : ItemStack.EMPTY;
            }
        }

        private RecipePreview withExtraStep(RecipePreview step, String label) {
            // Replaces any existing extra step and label rather than chaining onto them.
            return new RecipePreview(mode, inputs, result, shapeless, step, label);
        }

        // Returns a copy with dye inputs replaced by empty stacks, or this preview if it has none.
        private RecipePreview withoutDyeInputs() {
            if (inputs.isEmpty()) {
                return this;
            }
            // Dyes become EMPTY instead of being dropped, so the other inputs keep their grid
            // positions.
            List<ItemStack> cleaned = new ArrayList<>(inputs.size());
            boolean changed = false;
            for (ItemStack stack : inputs) {
                if (isDyeStack(stack)) {
                    cleaned.add(ItemStack.EMPTY);
                    changed = true;
                    continue;
                }
                cleaned.add(stack);
            }
            return changed ? new RecipePreview(mode, cleaned, result, shapeless, extraStep, extraLabel) : this;
        }

        private static boolean isDyeStack(ItemStack stack) {
            if (stack == null || stack.isEmpty()) {
                return false;
            }
            Item item = stack.getItem();
            if (item instanceof DyeItem) {
                return true;
            }
            Identifier key = BuiltInRegistries.ITEM.getKey(item);
            // Items that are not a DyeItem but whose registry path ends in "_dye" also count as
            // dyes.
            return key != null && key.getPath().endsWith("_dye");
        }
    }

    private static class TeamProgress {
        final String teamName;
        int totalScore = 0;
        /**
         * The linked map keeps players in the order they were added.
         */
        final Map<String, Integer> playerScores = new LinkedHashMap<>();

        private TeamProgress(String teamName) {
            this.teamName = teamName;
        }
    }

    private record GridBounds(int minX, int maxX, int minY, int maxY) {
    }

    // An inclusive pixel band.
    private record Band(int start, int end) {
        int length() {
            return end - start + 1;
        }
    }

    // Column and row bands of the card grid, with a foreground mask.
    private record GridLayout(Band[] columns, Band[] rows, boolean[] foregroundMask) {
        // Evenly spaced bands for a grid of the given side.
        static GridLayout fallback(int side, boolean[] foregroundMask) {
            Band[] cols = new Band[side];
            Band[] rows = new Band[side];
            // Grid origin and spacing in pixels. Rows reuse the column bands, so the fallback grid
            // is square. For side 5: start 12, step 108/5 = 21 and width 17, giving bands from
            // 12..28 up to 96..112.
            int start = side <= 3 ? 18 : side == 4 ? 14 : 12;
            int totalWidth = 108;
            // Math.max(1, side) keeps side 0 from dividing by zero, and that side yields empty
            // band arrays. The 14-pixel floor on step takes over from side 8 on, because 108/8 =
            // 13.
            int step = Math.max(14, totalWidth / Math.max(1, side));
            int width = Math.max(12, step - 4);
            for (int i = 0; i < side; i++) {
                // Clamping to 6..121 keeps bands inside that range but can squeeze the last ones.
                // For side 9 the last band starts at 12 + 8*14 = 124, which clamps to 121, and its
                // end clamps to 121 too, giving a length of 1.
                int bandStart = Mth.clamp(start + i * step, 6, 121);
                int bandEnd = Mth.clamp(bandStart + width - 1, 6, 121);
                cols[i] = new Band(bandStart, bandEnd);
                rows[i] = new Band(bandStart, bandEnd);
            }
            return new GridLayout(cols, rows, foregroundMask);
        }
    }
}
