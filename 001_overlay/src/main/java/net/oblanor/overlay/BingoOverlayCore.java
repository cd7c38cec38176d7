package net.oblanor.overlay;
import com.mojang.logging.LogUtils;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;

import org.slf4j.Logger;

/**
 * Client-side bingo HUD driver: all state lives in the single shared STATE, and each client tick
 * runs the whole pipeline in a fixed order.
 */
public class BingoOverlayCore {
    public static final String MOD_ID = "bingooverlay";

    private static final KeyMapping.Category KEY_CATEGORY = KeyMapping.Category.register(Identifier.fromNamespaceAndPath(MOD_ID, "keys"));
    private static final KeyMapping TOGGLE_HUD = new KeyMapping("key.bingooverlay.toggle_hud", 17, KEY_CATEGORY);
    private static final KeyMapping TOGGLE_OFFHAND_MAP = new KeyMapping("key.bingooverlay.toggle_offhand_map", 25, KEY_CATEGORY);
    private static final KeyMapping EDIT_HUD = new KeyMapping("key.bingooverlay.edit", 16, KEY_CATEGORY);
    private static final KeyMapping CARD_FILTER = new KeyMapping("key.bingooverlay.card_filter", 19, KEY_CATEGORY);
    private static final KeyMapping AUTO_ROLL_FILTER = new KeyMapping("key.bingooverlay.auto_roll_filter", 18, KEY_CATEGORY);

    /**
     * Matches a lowercase namespaced id such as "minecraft:oak_log"; only the path may contain
     * '/'.
     */
    private static final Pattern ITEM_ID_PATTERN = Pattern.compile("([a-z0-9_.-]+:[a-z0-9_./-]+)");
    /**
     * Needs at least two underscore-joined parts, so "diamond_sword" matches and plain "diamond"
     * does not.
     */
    private static final Pattern PATH_TOKEN_PATTERN = Pattern.compile("\\b[a-z0-9]+(?:_[a-z0-9]+)+\\b");

    private static final int DEFAULT_PANEL_SIZE = 330;
    private static final int MIN_PANEL_SIZE = 40;
    private static final int ICON_SIZE = 16;

    private static final int MAX_LABEL_LINES = 3;
    private static final float BASE_LABEL_SCALE = 0.42F;
    private static final int PADDING = 6;
    private static final int HANDLE_MARGIN = 6;

    private static final int CHAT_CAPTURE_TICKS = 200;
    private static final int PENDING_TEAM_COMPLETION_TICKS = 240;
    private static final int REQUEST_COOLDOWN_TICKS = 10;
    private static final int INITIAL_GAME_SEARCH_DELAY_TICKS = 20;
    private static final int STABLE_PARSE_TICKS = 2;

    private static final int RIGHT_SIDEBAR_GAP = 180;
    private static final int SCOREBOARD_MIN_WIDTH = 48;
    private static final int SCOREBOARD_DEFAULT_WIDTH = 156;
    private static final int SCOREBOARD_MIN_HEIGHT = 18;
    private static final int SCOREBOARD_RIGHT_MARGIN = 8;
    private static final int SCOREBOARD_TOP_MARGIN = 8;
    private static final int SCOREBOARD_MAX_TEAMS = 4;
    private static final int RESCAN_BUTTON_SIZE = 12;
    private static final int DUPLICATE_CHAT_TICK_WINDOW = 0;
    private static final float SCOREBOARD_ANIM_LERP = 0.28F;
    private static final int AUTO_FILTER_RETRY_TICKS = 40;
    private static final String FILTER_SUCCESS_BELL_ID = "minecraft:block.note_block.bell";

    private static final Pattern FOUND_ITEM_CHAT_PATTERN = Pattern.compile(
            "(?i)\\bbingo\\b\\s*(?:>>|\u00c2\u00bb|:)\\s*(.+?)\\s+(?:has\\s+)?(?:found|obtained|got|collected)\\b"
    );
    /**
     * Captures the bracket contents, e.g. "[Team Red]" yields "Team Red".
     */
    private static final Pattern TEAM_TAG_PATTERN = Pattern.compile("\\[(team\\s+[^\\]]+)\\]", Pattern.CASE_INSENSITIVE);
    private static final Pattern UNKNOWN_COMMAND_PATTERN = Pattern.compile(
            "unknown\\s+or\\s+incomplete\\s+command|unknown\\s+command", Pattern.CASE_INSENSITIVE);
    /**
     * Captures two digit groups, e.g. "Time: 12:34" yields "12" and "34"; the colon after "time"
     * is optional.
     */
    private static final Pattern SIDEBAR_TIME_PATTERN = Pattern.compile("(?i)time\\s*:?\\s*(\\d{1,2}):(\\d{2})");

    private static final Identifier SLOT_TEXTURE = Identifier.fromNamespaceAndPath("minecraft",
            "textures/gui/sprites/container/slot.png");
    private static final Identifier ARROW_TEXTURE = Identifier.fromNamespaceAndPath("minecraft",
            "textures/gui/sprites/container/villager/trade_arrow.png");
    private static final Identifier FURNACE_BURN_TEXTURE = Identifier.fromNamespaceAndPath("minecraft",
            "textures/gui/sprites/container/furnace/burn_progress.png");
    private static final Identifier FURNACE_LIT_TEXTURE = Identifier.fromNamespaceAndPath("minecraft",
            "textures/gui/sprites/container/furnace/lit_progress.png");
    private static final String[] DYE_PREFIXES = {"white", "orange", "magenta", "light_blue", "yellow", "lime", "pink",
            "gray", "light_gray", "cyan", "purple", "blue", "brown", "green", "red", "black"};

    /**
     * Relative path, so the file is resolved against the process working directory.
     */
    private static final Path LAYOUT_PATH = Paths.get("bingooverlay-hud.properties");

    private static final int SLIDER_NONE = 0;
    private static final int SLIDER_TEXT = 1;
    private static final int SLIDER_ICON = 2;
    private static final int SLIDER_SCORE_TEXT = 3;
    private static final int SLIDER_SCORE_COUNT = 4;
    private static final float SLIDER_UI_SCALE = 0.5F;

    /**
     * BOTH equals CARD | SCOREBOARD (1 | 2), so the modes can be tested as bits.
     */
    private static final int PLAYER_HEADS_NONE = 0;
    private static final int PLAYER_HEADS_CARD = 1;
    private static final int PLAYER_HEADS_SCOREBOARD = 2;
    private static final int PLAYER_HEADS_BOTH = 3;

    private static final String COMPLETE_SLOT_SOUND_ID = "bingooverlay:complete_slot";
    private static final boolean DEBUG_LOCKOUT = false;
    private static boolean enableVisualLockoutInference = true;

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final CardState STATE = new CardState();
    private static final KeyMapping SEARCH_CHAT_TOGGLE = new KeyMapping("key.bingooverlay.toggle_search_chat", 6, KEY_CATEGORY);

    public static void init() {
        loadLayout();
    }

    public static KeyMapping[] keyMappings() {
        return new KeyMapping[] {TOGGLE_HUD, TOGGLE_OFFHAND_MAP, EDIT_HUD, SEARCH_CHAT_TOGGLE};
    }

    public static void onClientTick(Minecraft mc) {
        BingoOverlaySearchOrderSupport.tickSearchChatToggle(mc);
        BingoOverlayFullscreenSupport.tick(mc);
        if (mc.player == null || mc.level == null) {
            // Out of a world: drop any pending search and per-world caches.
            if (STATE.lastLevelIdentity != 0) STATE.pendingGameReset = true;
            STATE.awaitingSearch = false;
            STATE.captureTicksRemaining = 0;
            STATE.markerSeen = false;
            STATE.queuedSearch = false;
            // A command-triggered reset owns this delay, so it survives leaving the world.
            if (!STATE.commandTriggeredSearchPending) STATE.initialSearchDelayTicks = 0;
            STATE.requestCooldown = 0;
            STATE.searchBuffer.setLength(0);
            STATE.searchParsedItems.clear();
            STATE.searchParsedCompletedSlots.clear();
            STATE.searchParsedCompletedItems.clear();
            STATE.lastSearchCompletedItems.clear();
            STATE.searchChatBaselineCounts.clear();
            STATE.searchChatConsumedCounts.clear();
            STATE.inventorySnapshotReady = false;
            STATE.lastTrackedCounts.clear();
            clearPendingTeamCompletion();
            STATE.recipeTooltipCache.clear();
            STATE.recipePreviewCache.clear();
            STATE.allCraftingRecipePreviews.clear();
            STATE.allRecipePreviewOptions.clear();
            STATE.allCraftingRecipePreviewsLoaded = false;
            STATE.autoCompletedSlots.clear();
            STATE.lastHoveredCardItem = null;
            return;
        }

        // A new level instance in the overworld means we may be back in the lobby.
        int levelIdentity = System.identityHashCode(mc.level);
        // A different level object while in the overworld means a world switch; the first level
        // seen (identity 0) never triggers this.
        if (STATE.lastLevelIdentity != 0 && STATE.lastLevelIdentity != levelIdentity && isOverworld(mc)) {
            STATE.pendingLobbySearchCheck = true;
        }
        STATE.lastLevelIdentity = levelIdentity;

        // Drain every queued press; two presses in one tick toggle twice and cancel out.
        while (TOGGLE_HUD.consumeClick()) {
            STATE.visible = !STATE.visible;
            mc.player.sendOverlayMessage(Component.literal("Bingo HUD " + (STATE.visible ? "enabled" : "disabled")));
        }
        while (EDIT_HUD.consumeClick()) {
            if (mc.gui.screen() instanceof HudEditorScreen) mc.gui.setScreen(null);
            else mc.gui.setScreen(new HudEditorScreen());
        }
        while (TOGGLE_OFFHAND_MAP.consumeClick()) {
            STATE.hideOffhandMap = !STATE.hideOffhandMap;
            mc.player.sendOverlayMessage(Component.literal("Offhand map " + (STATE.hideOffhandMap ? "hidden" : "shown")));
            saveLayout();
        }

        refreshLobbyState(mc);
        refreshGameTimerResetState(mc);
        if (STATE.pendingLobbySearchCheck && !STATE.awaitingSearch && STATE.requestCooldown <= 0) {
            STATE.pendingLobbySearchCheck = false;
            requestSearch(mc, true);
        }

        Integer heldMapId = findHeldMapId(mc);
        // The reset waits until a map is held, so the old card stays visible between worlds.
        if (STATE.pendingGameReset && heldMapId != null) {
            resetForNewGame();
            STATE.pendingGameReset = false;
        }

        // Stops the delay being decremented twice this tick by the general countdown below.
        boolean consumedInitialDelayTick = false;
        if (STATE.commandTriggeredSearchPending) {
            if (heldMapId != null) STATE.currentMapId = heldMapId;
            STATE.teamDiscoveryTicks = 400;
            refreshTeamSnapshot(mc);
            if (STATE.initialSearchDelayTicks > 0) {
                STATE.initialSearchDelayTicks--;
                consumedInitialDelayTick = true;
            } else if (!STATE.awaitingSearch && STATE.requestCooldown <= 0) {
                STATE.commandTriggeredSearchPending = false;
                STATE.queuedSearch = false;
                requestSearch(mc, true);
            }
        }

        if (heldMapId != null) {
            // A different map id means a new card: drop all per-card state and queue a search
            // after 20 ticks (REQUEST_COOLDOWN_TICKS * 2).
            if (STATE.currentMapId == null || !STATE.currentMapId.equals(heldMapId)) {
                STATE.currentMapId = heldMapId;
                STATE.items.clear();
                STATE.highlightedSlots.clear();
                STATE.autoCompletedSlots.clear();
                STATE.sharedCompletedSlots.clear();
                STATE.blockedSlots.clear();
                STATE.completedSlotPlayers.clear();
                STATE.blockedSlotPlayers.clear();
                STATE.recipeTooltipCache.clear();
                STATE.recipePreviewCache.clear();
                STATE.allCraftingRecipePreviews.clear();
                STATE.allRecipePreviewOptions.clear();
                STATE.allCraftingRecipePreviewsLoaded = false;
                STATE.inventorySnapshotReady = false;
                STATE.lastTrackedCounts.clear();
                STATE.queuedSearch = true;
                STATE.initialSearchDelayTicks = REQUEST_COOLDOWN_TICKS * 2;
                STATE.teamDiscoveryTicks = 400;
                refreshTeamSnapshot(mc);
            }
        }

        // Re-queue a search whenever a card map is known but no items are parsed, except in the
        // lobby.
        if (STATE.currentMapId != null && STATE.items.isEmpty() && !STATE.awaitingSearch && !STATE.queuedSearch && !STATE.inLobby) {
            STATE.queuedSearch = true;
            if (STATE.initialSearchDelayTicks <= 0) STATE.initialSearchDelayTicks = REQUEST_COOLDOWN_TICKS * 2;
        }
        if (STATE.requestCooldown > 0) STATE.requestCooldown--;
        if (STATE.searchChatSuppressTicks > 0) STATE.searchChatSuppressTicks--;
        if (STATE.pendingTeamCompletionTicks > 0) {
            STATE.pendingTeamCompletionTicks--;
            if (STATE.pendingTeamCompletionTicks == 0) clearPendingTeamCompletion();
        }
        if (!consumedInitialDelayTick && STATE.initialSearchDelayTicks > 0) STATE.initialSearchDelayTicks--;
        if (STATE.queuedSearch && STATE.requestCooldown <= 0 && !STATE.awaitingSearch && STATE.initialSearchDelayTicks <= 0) {
            STATE.queuedSearch = false;
            requestSearch(mc, false);
        }

        // After the end marker, ten further ticks finalize as success; if the window expires
        // first, it fails only when no items were parsed.
        if (STATE.awaitingSearch && STATE.captureTicksRemaining > 0) {
            STATE.captureTicksRemaining--;
            pollRecentChat(mc);
            if (STATE.markerSeen) {
                STATE.stableTicks++;
                if (STATE.stableTicks >= 10) finalizeSearchCapture(true);
            }
            if (STATE.captureTicksRemaining == 0 && STATE.items.isEmpty()) finalizeSearchCapture(false);
            else if (STATE.captureTicksRemaining == 0) finalizeSearchCapture(true);
        }

        // Refresh every tick while discovering or while the local team name is unknown, otherwise
        // once per 20 ticks.
        if (STATE.teamDiscoveryTicks > 0 || STATE.localTeamName.isEmpty() || (STATE.clientTick % 20L) == 0L) {
            refreshTeamSnapshot(mc);
            if (STATE.teamDiscoveryTicks > 0) STATE.teamDiscoveryTicks--;
        }

        refreshGameMode(mc);
        if (STATE.lockoutMode && !STATE.items.isEmpty()) {
            // Counter resets to 60 and the trigger fires when it is already 0, so a scan of at
            // least 2 ticks is forced every 61 ticks.
            if (STATE.lockoutPollTicks <= 0) {
                STATE.opponentBlockScanTicks = Math.max(STATE.opponentBlockScanTicks, 2);
                STATE.lockoutPollTicks = 60;
            } else {
                STATE.lockoutPollTicks--;
            }
        } else {
            STATE.lockoutPollTicks = 0;
        }
        // The map snapshot must precede blocked-slot inference, which reads it.
        captureLatestMapCellSnapshot(mc);
        updateBlockedSlotsFromMap(mc);
        updateHighlightsFromInventory(mc);
        if (STATE.scoreChatBaselineNeeded) {
            seedScoreChatBaseline(mc);
            STATE.scoreChatBaselineNeeded = false;
        }
        reconcileFullCardTotal(mc);
        reconcileCompletedHeads(mc);

        OverlayPresentation.sync(STATE.items, STATE.autoCompletedSlots, STATE.blockedSlots, STATE.winMode);
        // Incremented last, so every check above sees this tick's value.
        STATE.clientTick++;
    }

    public static void onChat(Component message) {
        String plain = message.getString();

        handleFoundItemLine(plain);
        handleIncomingSearchText(message, plain);
    }

    public static void onSystemChat(Component message) {
        String plain = message.getString();

        handleFoundItemLine(plain);
        handleIncomingSearchText(message, plain);
    }

    public static void onOutgoingChatCommand(Minecraft mc, String message) {
        if (mc == null || message == null) return;
        String plain = message.trim().toLowerCase(Locale.ROOT);
        // Exact command or command plus arguments only, so "/resetall" does not match; matching is
        // case-insensitive after trimming.
        if (plain.startsWith("/")
                && (plain.equals("/singleplayer") || plain.startsWith("/singleplayer ")
                || plain.equals("/reset") || plain.startsWith("/reset "))) {
            scheduleCommandTriggeredReset(mc);
        }
    }

    /**
     * State is reset before the command is sent, so replies to it land on a clean card.
     */
    private static void triggerSingleplayerReset(Minecraft mc) {
        if (mc != null && mc.player != null && mc.player.connection != null) {
            scheduleCommandTriggeredReset(mc);
            mc.player.connection.sendCommand("singleplayer");
        }
    }

    private static void scheduleCommandTriggeredReset(Minecraft mc) {
        resetForNewGame();
        // Already reset here, so a later held map must not reset again.
        STATE.pendingGameReset = false;
        STATE.inLobby = false;
        STATE.wasInLobby = false;
        STATE.commandTriggeredSearchPending = true;
        STATE.initialSearchDelayTicks = REQUEST_COOLDOWN_TICKS * 2;
        if (mc != null && mc.player != null && mc.level != null) {
            Integer heldMapId = findHeldMapId(mc);
            if (heldMapId != null) {
                STATE.currentMapId = heldMapId;
            }
            STATE.teamDiscoveryTicks = 400;
        }
    }

    public static boolean shouldSuppressSearchChat(Component message, boolean overlay) {
        if (BingoOverlaySearchOrderSupport.shouldShowSearchChatResponses()) return false;
        if (message == null) return false;
        return isLikelySearchResponseLine(message.getString());
    }

    private static void handleFoundItemLine(String plain) {
        // Lockout settings are checked on every non-blank line, including ones that are not
        // found-item messages.
        if (plain == null || plain.isBlank()) return;
        handleLockoutSettingLine(plain);
        if (!isLikelyFoundItemChatLine(plain)) return;
        String player = extractFinderNameRobust(plain);
        // A found-item line without a parsable finder still refreshes the card through a search.
        if (player.isEmpty()) {
            Minecraft mc = Minecraft.getInstance();
            if (mc.player != null) {
                if (STATE.awaitingSearch) STATE.queuedSearch = true;
                else requestSearch(mc, true);
            }
        }
        if (player.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null && mc.player.connection != null) refreshTeamSnapshot(mc);

        boolean opponent = mc.player != null && isOpponentProgress(player, mc);
        LOGGER.info("BingoOverlay finder parsed='{}' opponent={} local='{}' lockout={} raw='{}'",
                player,
                opponent,
                mc.player != null ? mc.player.getGameProfile().name() : "",
                STATE.lockoutMode,
                plain);
        STATE.lastScoreLine = plain;
        STATE.lastScoreLineTick = STATE.clientTick;
        // Counted for opponents too, before the own-team and opponent branches split.
        recordContribution(player, 1);
        if (mc.player != null && !opponent) {
            beginPendingTeamCompletion(player);
            Set<Item> explicit = extractExplicitFoundItems(plain);
            for (Item item : explicit) {
                // Only items on the current card count; every slot holding that item is credited,
                // compared by reference.
                if (!STATE.items.contains(item)) continue;
                STATE.itemCollectors.put(item, player);
                for (int i = 0; i < STATE.items.size(); i++) {
                    if (STATE.items.get(i) == item) STATE.completedSlotPlayers.put(i, player);
                }
            }
            if (!explicit.isEmpty()) {
                // An explicit item settles attribution, so this player's pending collector entries
                // are dropped.
                STATE.pendingCollectors.removeIf(c -> c.player().equalsIgnoreCase(player));
            }
        }
        if (mc.player != null && opponent) {
            if (detectLockoutFromSidebar(mc)) {
                STATE.lockoutMode = true;
                STATE.lockoutSticky = true;
                STATE.lastLockoutSeenTick = STATE.clientTick;
            }
            if (STATE.lockoutMode) {
                // Lockout with named items blocks them directly; otherwise the blocked slot must
                // be inferred from later map changes.
                Set<Item> explicitBlockedItems = extractExplicitFoundItems(plain);
                if (!explicitBlockedItems.isEmpty()) {
                    LOGGER.info("BingoOverlay applying explicit blocked items count={}", explicitBlockedItems.size());
                    applyBlockedItems(explicitBlockedItems, mc, player);
                } else {
                    LOGGER.info("BingoOverlay queueing opponent block inference player='{}' pendingBefore={}", player, STATE.pendingOpponentBlocks);
                    queueOpponentBlockInference(player);
                }
            }
        }
        if (mc.player != null) {
            // Never runs two searches at once; a request during a search is queued instead.
            if (STATE.awaitingSearch) STATE.queuedSearch = true;
            else if (!STATE.awaitingSearch) requestSearch(mc, true);
        }
    }

    private static void handleLockoutSettingLine(String plain) {
        // Normalizes separators, e.g. "Lockout » Yes" and "lockout:yes" both become "lockout:
        // yes".
        String lower = plain.toLowerCase(Locale.ROOT).replace("\u00bb", ":").replaceAll("\\s*:\\s*", ": ");
        if (!lower.contains("lockout:")) return;
        Minecraft mc = Minecraft.getInstance();
        // A lockout setting line marks a new game, so a deferred reset is applied now rather than
        // when a map is held.
        if (STATE.pendingGameReset) {
            resetForNewGame();
            STATE.pendingGameReset = false;
            if (mc != null && mc.player != null) {
                STATE.teamDiscoveryTicks = 400;
                refreshTeamSnapshot(mc);
            }
        }
        if (lower.contains("lockout: yes")) {
            // Computed before the writes, so only a real change is announced.
            boolean changed = !STATE.lockoutMode || !STATE.lockoutSticky;
            STATE.lockoutConfiguredThisGame = true;
            STATE.lockoutMode = true;
            STATE.lockoutSticky = true;
            STATE.lastLockoutSeenTick = STATE.clientTick;
            LOGGER.info("BingoOverlay lockout enabled from chat raw='{}'", plain);
            if (changed) announceLockoutDebug("ON (chat)");
        } else if (lower.contains("lockout: no")) {
            // Turning lockout off clears every piece of opponent-blocking state, including slots
            // already blocked.
            boolean changed = STATE.lockoutMode || STATE.lockoutSticky;
            STATE.lockoutConfiguredThisGame = true;
            STATE.lockoutMode = false;
            STATE.lockoutSticky = false;
            STATE.pendingOpponentBlocks = 0;
            STATE.pendingOpponentPlayer = "";
            clearPendingTeamCompletion();
            STATE.lockoutPollTicks = 0;
            STATE.opponentBlockScanTicks = 0;
            STATE.bestPendingBlockedSlot = -1;
            STATE.bestPendingBlockedScore = Integer.MIN_VALUE;
            STATE.pendingOpponentBaselineCompletedItems.clear();
            STATE.pendingOpponentBlockWaitCycles = 0;
            STATE.pendingBaselineMapCellSamples.clear();
            STATE.pendingBaselineMapColors = null;
            STATE.blockedSlots.clear();
            STATE.blockedItems.clear();
            STATE.blockedSlotPlayers.clear();
            STATE.announcedBlockedSlots.clear();
            LOGGER.info("BingoOverlay lockout disabled from chat raw='{}'", plain);
            if (changed) announceLockoutDebug("OFF (chat)");
        }
    }

    private static void announceLockoutDebug(String state) {
        // Intentionally silent.
    }

    /**
     * Records how often each recent chat line appears (duplicates counted), so lines already on
     * screen are not later read as new.
     */
    private static void seedScoreChatBaseline(Minecraft mc) {
        if (mc == null) return;
        Map<String, Integer> currentCounts = new HashMap<>();
        for (String line : mc.gui.hud.getChat().getRecentChat()) {
            if (line == null || line.isBlank()) continue;
            currentCounts.merge(line, 1, Integer::sum);
        }
        STATE.scoreChatLineCounts.clear();
        STATE.scoreChatLineCounts.putAll(currentCounts);
    }

    /**
     * Power-of-two flags, so edges combine, e.g. DRAG_LEFT | DRAG_TOP = 10 for a corner drag.
     */
    private static final int DRAG_NONE = 0;
    private static final int DRAG_MOVE = 1;
    private static final int DRAG_LEFT = 2;
    private static final int DRAG_RIGHT = 4;
    private static final int DRAG_TOP = 8;
    private static final int DRAG_BOTTOM = 16;

    /**
     * Plain ids, not flags; exactly one target is dragged at a time.
     */
    private static final int DRAG_TARGET_CARD = 1;
    private static final int DRAG_TARGET_SCOREBOARD = 2;
    private static final int DRAG_TARGET_SLIDERS = 3;
}
