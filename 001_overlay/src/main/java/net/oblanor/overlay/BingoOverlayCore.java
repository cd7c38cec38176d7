/*
 * Client-side overlay for a bingo minigame. It learns the card by sending a search command and
 * parsing the chat reply, and marks slots done from inventory gains, found-item chat lines and
 * struck-through reply parts. In lockout games it infers opponent claims from pixel changes on the
 * carried map. It draws the card, a team scoreboard, recipe tooltips and a layout editor.
 * onClientTick runs key handling, lobby and reset checks, search scheduling, chat polling, team,
 * lockout and inventory updates in a fixed order each tick; onChat and onSystemChat feed text in;
 * onRenderHud draws. Every method reads and writes the one CardState in STATE, and init must run
 * first so the saved layout is loaded.
 */
package net.oblanor.overlay;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import com.mojang.logging.LogUtils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.recipebook.RecipeCollection;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.util.context.ContextMap;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.DyeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.MapItem;
import net.minecraft.world.item.component.DyedItemColor;
import net.minecraft.world.item.crafting.display.FurnaceRecipeDisplay;
import net.minecraft.world.item.crafting.display.RecipeDisplay;
import net.minecraft.world.item.crafting.display.RecipeDisplayEntry;
import net.minecraft.world.item.crafting.display.ShapedCraftingRecipeDisplay;
import net.minecraft.world.item.crafting.display.ShapelessCraftingRecipeDisplay;
import net.minecraft.world.item.crafting.display.SlotDisplay;
import net.minecraft.world.item.crafting.display.SlotDisplayContext;
import net.minecraft.world.item.crafting.display.SmithingRecipeDisplay;
import net.minecraft.world.item.crafting.display.StonecutterRecipeDisplay;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import net.minecraft.world.scores.DisplaySlot;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.PlayerScoreEntry;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;

import org.slf4j.Logger;

/**
 * All members are static, so there is one overlay per client process; the nested screens read and
 * write STATE rather than fields of their own, apart from a scroll offset and a saved blur value.
 */
public class BingoOverlayCore {
    /**
     * Namespace used for the key category identifier below.
     */
    public static final String MOD_ID = "bingooverlay";

    /**
     * Registered during class initialisation, and static initialisers run in textual order, so the
     * category exists before any KeyMapping below refers to it.
     */
    private static final KeyMapping.Category KEY_CATEGORY = KeyMapping.Category.register(Identifier.fromNamespaceAndPath(MOD_ID, "keys"));
    /**
     * Each binding is only read through consumeClick in onClientTick, and keyMappings() hands them
     * out for registration. The string is the translation key of the action and the integer the
     * default key.
     */
    private static final KeyMapping TOGGLE_HUD = new KeyMapping("key.bingooverlay.toggle_hud", 17, KEY_CATEGORY);
    private static final KeyMapping TOGGLE_OFFHAND_MAP = new KeyMapping("key.bingooverlay.toggle_offhand_map", 25, KEY_CATEGORY);
    private static final KeyMapping EDIT_HUD = new KeyMapping("key.bingooverlay.edit", 16, KEY_CATEGORY);
    private static final KeyMapping CARD_FILTER = new KeyMapping("key.bingooverlay.card_filter", 19, KEY_CATEGORY);
    private static final KeyMapping AUTO_ROLL_FILTER = new KeyMapping("key.bingooverlay.auto_roll_filter", 18, KEY_CATEGORY);
    private static final KeyMapping ANALYZE = new KeyMapping("key.bingooverlay.analyze", 20, KEY_CATEGORY);

    /**
     * Finds namespaced ids such as "minecraft:oak_log"; group 1 is the whole id. Only lower-case
     * text matches, so callers lower-case their input first.
     */
    private static final Pattern ITEM_ID_PATTERN = Pattern.compile("([a-z0-9_.-]+:[a-z0-9_./-]+)");
    /**
     * Whole-word tokens that contain at least one underscore, e.g. "oak_log" in "get oak_log now";
     * a single word such as "stone" never matches.
     */
    private static final Pattern PATH_TOKEN_PATTERN = Pattern.compile("\\b[a-z0-9]+(?:_[a-z0-9]+)+\\b");

    /**
     * Starting card size when none is stored: ensurePanelBounds takes the larger of this and side
     * * 52, then caps it at the screen size minus 16.
     */
    private static final int DEFAULT_PANEL_SIZE = 330;
    /**
     * Smallest width or height the card may be dragged or clamped to.
     */
    private static final int MIN_PANEL_SIZE = 40;
    /**
     * Item icons are drawn 16 pixels square at scale 1; every icon scale is computed relative to
     * this size.
     */
    private static final int ICON_SIZE = 16;

    /**
     * drawTinyWrappedLabel stops after this many lines and ends the last one with "..." when text
     * remains.
     */
    private static final int MAX_LABEL_LINES = 3;
    /**
     * Label scale at 100% text scale; the slider percentage multiplies it, so 150% draws at 0.63.
     */
    private static final float BASE_LABEL_SCALE = 0.42F;
    /**
     * Gap between the card border and the grid on each side; the cells share the panel size minus
     * twice this.
     */
    private static final int PADDING = 6;
    /**
     * How far inside or outside an edge, in GUI pixels, a press still grabs that edge in the
     * editor.
     */
    private static final int HANDLE_MARGIN = 6;

    /**
     * Length of a search capture and of the matching chat-suppression window; at the client's 20
     * ticks per second this is about ten seconds.
     */
    private static final int CHAT_CAPTURE_TICKS = 200;
    /**
     * Lifetime of a pending collector entry or team-completion window opened by a found-item chat
     * line.
     */
    private static final int PENDING_TEAM_COMPLETION_TICKS = 240;
    /**
     * Minimum gap between non-forced searches; doubled, it is also the usual 20-tick delay before
     * the first search for a new card.
     */
    private static final int REQUEST_COOLDOWN_TICKS = 10;
    /**
     * Delay before the search that follows a detected sidebar timer reset.
     */
    private static final int INITIAL_GAME_SEARCH_DELAY_TICKS = 20;
    private static final int STABLE_PARSE_TICKS = 2;

    /**
     * Space left free to the right of the card when its default position is computed.
     */
    private static final int RIGHT_SIDEBAR_GAP = 180;
    /**
     * Scoreboard width limits and default; the board content is scaled to fit whatever width is
     * set.
     */
    private static final int SCOREBOARD_MIN_WIDTH = 48;
    private static final int SCOREBOARD_DEFAULT_WIDTH = 156;
    /**
     * Lower bound for scoreboard height; the drawn height grows past it to fit the rows.
     */
    private static final int SCOREBOARD_MIN_HEIGHT = 18;
    /**
     * Margins of the scoreboard's default top-right position.
     */
    private static final int SCOREBOARD_RIGHT_MARGIN = 8;
    private static final int SCOREBOARD_TOP_MARGIN = 8;
    private static final int SCOREBOARD_MAX_TEAMS = 4;
    /**
     * Side length of the square rescan button drawn at the card's top-right corner in the editor.
     */
    private static final int RESCAN_BUTTON_SIZE = 12;
    private static final int DUPLICATE_CHAT_TICK_WINDOW = 0;
    private static final float SCOREBOARD_ANIM_LERP = 0.28F;
    /**
     * Ticks to wait after sending the reroll command before the auto-roll filter starts its next
     * search.
     */
    private static final int AUTO_FILTER_RETRY_TICKS = 40;
    /**
     * Sound played once when the auto-roll filter accepts a card.
     */
    private static final String FILTER_SUCCESS_BELL_ID = "minecraft:block.note_block.bell";

    /**
     * Case-insensitive: the word "bingo", one of four separators, then the shortest text before
     * an optional "has" and a found-verb. For example, "Bingo >> Steve has found an item" captures
     * "Steve".
     */
    private static final Pattern FOUND_ITEM_CHAT_PATTERN = Pattern.compile(
            "(?i)\\bbingo\\b\\s*(?:>>|»|Â»|:)\\s*(.+?)\\s+(?:has\\s+)?(?:found|obtained|got|collected)\\b");
    /**
     * Captures the "team ..." text inside a bracket tag, e.g. "Team Red" from "[Team Red]",
     * ignoring case.
     */
    private static final Pattern TEAM_TAG_PATTERN = Pattern.compile("\\[(team\\s+[^\\]]+)\\]", Pattern.CASE_INSENSITIVE);
    /**
     * Used together with a "search" substring test, so an unknown-command reply only counts when
     * it mentions search.
     */
    private static final Pattern UNKNOWN_COMMAND_PATTERN = Pattern.compile(
            "unknown\\s+or\\s+incomplete\\s+command|unknown\\s+command",
            Pattern.CASE_INSENSITIVE);
    /**
     * Sidebar clock such as "Time: 12:05": group 1 holds minutes and group 2 seconds, giving 725
     * seconds.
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

    /**
     * Colour prefixes of dyed item paths; dyedSuffix returns what follows the first prefix that
     * matches with its underscore, e.g. "light_gray_carpet" gives "carpet".
     */
    private static final String[] DYE_PREFIXES = {
            "white", "orange", "magenta", "light_blue", "yellow", "lime", "pink", "gray",
            "light_gray", "cyan", "purple", "blue", "brown", "green", "red", "black"
    };

    /**
     * Relative path, resolved against the process working directory on each load and save.
     */
    private static final Path LAYOUT_PATH = Paths.get("bingooverlay-hud.properties");

    /**
     * Slider ids returned by sliderHit; ids 5 to 9 are used as bare literals for card frame, card
     * transparency, team colour, score frame and score transparency.
     */
    private static final int SLIDER_NONE = 0;
    private static final int SLIDER_TEXT = 1;
    private static final int SLIDER_ICON = 2;
    private static final int SLIDER_SCORE_TEXT = 3;
    private static final int SLIDER_SCORE_COUNT = 4;
    /**
     * The slider panel is drawn at half scale, so mouse coordinates are divided by this to reach
     * the panel's local coordinates.
     */
    private static final float SLIDER_UI_SCALE = 0.5F;

    /**
     * Player head display modes; cyclePlayerHeadsMode steps both, card, scoreboard, none and back
     * to both.
     */
    private static final int PLAYER_HEADS_NONE = 0;
    private static final int PLAYER_HEADS_CARD = 1;
    private static final int PLAYER_HEADS_SCOREBOARD = 2;
    private static final int PLAYER_HEADS_BOTH = 3;

    /**
     * Sound id under this mod's namespace, played when a slot becomes complete.
     */
    private static final String COMPLETE_SLOT_SOUND_ID = "bingooverlay:complete_slot";
    private static final boolean DEBUG_LOCKOUT = false;
    /**
     * Switch for map-pixel lockout inference; updateBlockedSlotsFromMap returns at once while it
     * is false.
     */
    private static boolean enableVisualLockoutInference = true;

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * The one mutable state object shared by every method, the nested screens and the tick, chat
     * and render entry points.
     */
    private static final CardState STATE = new CardState();
    private static final KeyMapping SEARCH_CHAT_TOGGLE = new KeyMapping("key.bingooverlay.toggle_search_chat", 6, KEY_CATEGORY);

    /**
     * Loads the saved layout and blacklist; until it runs, the field defaults in CardState apply.
     */
    public static void init() {
        loadLayout();
    }

    /**
     * Returns a fresh array each call holding every key binding this class declares, for
     * registration.
     */
    public static KeyMapping[] keyMappings() {
        return new KeyMapping[] {TOGGLE_HUD, TOGGLE_OFFHAND_MAP, EDIT_HUD, SEARCH_CHAT_TOGGLE, CARD_FILTER, AUTO_ROLL_FILTER, ANALYZE};
    }

    /**
     * Runs once per client tick. Order matters: key presses, lobby and timer checks, reset and
     * search scheduling, capture polling, team refresh, lockout polling, map sampling,
     * blocked-slot inference, inventory highlights, then score reconciliation and presentation
     * sync.
     */
    public static void onClientTick(Minecraft mc) {
        // These helpers run before the world check, so they also tick while no world is loaded.
        BingoOverlaySearchOrderSupport.tickSearchChatToggle(mc);
        BingoOverlayFullscreenSupport.tick(mc);
        if (mc.player == null || mc.level == null) {
            // Out of a world: drop any pending search and per-world caches.
            if (STATE.lastLevelIdentity != 0) STATE.pendingGameReset = true;
            STATE.awaitingSearch = false;
            STATE.captureTicksRemaining = 0;
            STATE.markerSeen = false;
            STATE.queuedSearch = false;
            // A command-triggered search keeps its countdown across the disconnect, so it still
            // waits the full delay once the world is back.
            if (!STATE.commandTriggeredSearchPending) STATE.initialSearchDelayTicks = 0;
            STATE.requestCooldown = 0;
            STATE.searchBuffer.setLength(0);
            // Partial search results are dropped so a capture started in the next world begins
            // from nothing.
            STATE.searchParsedItems.clear();
            STATE.searchParsedCompletedSlots.clear();
            STATE.searchParsedCompletedItems.clear();
            STATE.lastSearchCompletedItems.clear();
            STATE.searchChatBaselineCounts.clear();
            STATE.searchChatConsumedCounts.clear();
            // The inventory is re-snapshotted on return, so items already owned are not read as
            // new finds.
            STATE.inventorySnapshotReady = false;
            STATE.lastTrackedCounts.clear();
            clearPendingTeamCompletion();
            STATE.editorTooltipCache.clear();
            STATE.recipePreviewCache.clear();
            // Recipe caches are emptied so the jar index and previews are rebuilt for the next
            // card.
            STATE.allCraftingRecipePreviews.clear();
            STATE.allRecipePreviewOptions.clear();
            STATE.allCraftingRecipePreviewsLoaded = false;
            STATE.autoCompletedSlots.clear();
            // Cleared so the card filter key cannot act on an item hovered before leaving.
            STATE.lastHoveredCardItem = null;
            return;
        }

        // A new level instance in the overworld means we may be back in the lobby.
        int levelIdentity = System.identityHashCode(mc.level);
        if (STATE.lastLevelIdentity != 0 && STATE.lastLevelIdentity != levelIdentity && isOverworld(mc)) {
            STATE.pendingLobbySearchCheck = true;
        }
        STATE.lastLevelIdentity = levelIdentity;

        // consumeClick returns true once per queued press, so each loop handles every press made
        // since the last tick.
        while (TOGGLE_HUD.consumeClick()) {
            STATE.visible = !STATE.visible;
            mc.player.sendOverlayMessage(Component.literal("Bingo HUD " + (STATE.visible ? "enabled" : "disabled")));
        }
        while (EDIT_HUD.consumeClick()) {
            // The edit key toggles: it closes the editor when open and opens it otherwise.
            if (mc.gui.screen() instanceof HudEditorScreen) mc.gui.setScreen(null);
            else mc.gui.setScreen(new HudEditorScreen());
        }
        while (TOGGLE_OFFHAND_MAP.consumeClick()) {
            STATE.hideOffhandMap = !STATE.hideOffhandMap;
            mc.player.sendOverlayMessage(Component.literal("Offhand map " + (STATE.hideOffhandMap ? "hidden" : "shown")));
            // Saved at once because hideOffhandMap is part of the stored layout.
            saveLayout();
        }
        while (CARD_FILTER.consumeClick()) {
            handleCardFilterKey(mc);
        }
        while (AUTO_ROLL_FILTER.consumeClick()) {
            toggleAutoRollFilter(mc);
        }
        while (ANALYZE.consumeClick()) {
            // The analysis screen only opens when the held map could be analysed.
            BingoOverlayAnalyzer.Analysis analysis = BingoOverlayAnalyzer.analyzeHeldMap(mc);
            if (analysis != null) mc.gui.setScreen(new BingoOverlayScreen(analysis));
        }

        // Run before the scheduling below so the flags they set, pendingGameReset,
        // commandTriggeredSearchPending and inLobby, take effect in this same tick.
        refreshLobbyState(mc);
        refreshGameTimerResetState(mc);
        // A lobby check waits for any running capture and the cooldown, then forces a search; an
        // unknown-command reply to it marks the lobby through handleSearchUnknownCommand.
        if (STATE.pendingLobbySearchCheck && !STATE.awaitingSearch && STATE.requestCooldown <= 0) {
            STATE.pendingLobbySearchCheck = false;
            requestSearch(mc, true);
        }

        // Despite the name this comes from getMapStack, which also searches the inventory, so any
        // carried map counts.
        Integer heldMapId = findHeldMapId(mc);
        // The deferred reset from leaving a world or lobby happens only once a map is present, so
        // the old card stays visible until a new one can be read.
        if (STATE.pendingGameReset && heldMapId != null) {
            resetForNewGame();
            STATE.pendingGameReset = false;
        }

        // Set when the command countdown below is stepped, so the general decrement later in this
        // tick skips it and the delay is not consumed twice.
        boolean consumedInitialDelayTick = false;
        if (STATE.commandTriggeredSearchPending) {
            // During the countdown the team window is held at 400 ticks and the snapshot refreshed
            // every tick, so teams are known when the search reply arrives.
            if (heldMapId != null) STATE.currentMapId = heldMapId;
            STATE.teamDiscoveryTicks = 400;
            refreshTeamSnapshot(mc);
            if (STATE.initialSearchDelayTicks > 0) {
                STATE.initialSearchDelayTicks--;
                consumedInitialDelayTick = true;
            } else if (!STATE.awaitingSearch && STATE.requestCooldown <= 0) {
                // Clearing queuedSearch too keeps the general scheduler from sending a second
                // search right after this forced one.
                STATE.commandTriggeredSearchPending = false;
                STATE.queuedSearch = false;
                requestSearch(mc, true);
            }
        }

        if (heldMapId != null) {
            // A different map id means a different card: everything indexed by slot is cleared
            // because those indexes refer to the old item list, and a search is queued behind a
            // 20-tick delay.
            if (STATE.currentMapId == null || !STATE.currentMapId.equals(heldMapId)) {
                STATE.currentMapId = heldMapId;
                STATE.items.clear();
                STATE.highlightedSlots.clear();
                STATE.autoCompletedSlots.clear();
                STATE.sharedCompletedSlots.clear();
                STATE.blockedSlots.clear();
                STATE.completedSlotPlayers.clear();
                STATE.blockedSlotPlayers.clear();
                STATE.editorTooltipCache.clear();
                STATE.recipePreviewCache.clear();
                STATE.allCraftingRecipePreviews.clear();
                STATE.allRecipePreviewOptions.clear();
                STATE.allCraftingRecipePreviewsLoaded = false;
                STATE.inventorySnapshotReady = false;
                STATE.lastTrackedCounts.clear();
                // Queued rather than sent, so the cooldown and delay gate of the scheduler below
                // applies.
                STATE.queuedSearch = true;
                STATE.initialSearchDelayTicks = REQUEST_COOLDOWN_TICKS * 2;
                STATE.teamDiscoveryTicks = 400;
                refreshTeamSnapshot(mc);
            }
        }

        // Safety net: a known map with an empty card and nothing pending queues a search, except
        // while the sidebar says lobby.
        if (STATE.currentMapId != null && STATE.items.isEmpty() && !STATE.awaitingSearch && !STATE.queuedSearch && !STATE.inLobby) {
            STATE.queuedSearch = true;
            // A delay is only set when none is running, so a longer countdown already in progress
            // is not shortened.
            if (STATE.initialSearchDelayTicks <= 0) STATE.initialSearchDelayTicks = REQUEST_COOLDOWN_TICKS * 2;
        }
        if (STATE.requestCooldown > 0) STATE.requestCooldown--;
        if (STATE.searchChatSuppressTicks > 0) STATE.searchChatSuppressTicks--;
        if (STATE.pendingTeamCompletionTicks > 0) {
            STATE.pendingTeamCompletionTicks--;
            // When the team completion window runs out its baseline is dropped, so later
            // completions are no longer credited to that player.
            if (STATE.pendingTeamCompletionTicks == 0) clearPendingTeamCompletion();
        }
        if (!consumedInitialDelayTick && STATE.initialSearchDelayTicks > 0) STATE.initialSearchDelayTicks--;
        // Non-forced request; requestSearch checks the cooldown again itself.
        if (STATE.queuedSearch && STATE.requestCooldown <= 0 && !STATE.awaitingSearch && STATE.initialSearchDelayTicks <= 0) {
            STATE.queuedSearch = false;
            requestSearch(mc, false);
        }

        // While capturing, chat history is polled each tick. After the header is seen, 10 ticks
        // without a new reply line or card change end the capture and lock the card, since both
        // reset stableTicks. Reaching the time limit also ends it, locking only when items were
        // parsed.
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

        // Team tags are refreshed every tick during the discovery window or while the local team
        // is unknown, and otherwise once every 20 ticks.
        if (STATE.teamDiscoveryTicks > 0 || STATE.localTeamName.isEmpty() || (STATE.clientTick % 20L) == 0L) {
            refreshTeamSnapshot(mc);
            if (STATE.teamDiscoveryTicks > 0) STATE.teamDiscoveryTicks--;
        }

        refreshGameMode(mc);
        // In lockout with a card, every 61st tick the opponent scan gets at least 2 ticks;
        // updateBlockedSlotsFromMap only spends them while an opponent claim is pending.
        if (STATE.lockoutMode && !STATE.items.isEmpty()) {
            if (STATE.lockoutPollTicks <= 0) {
                STATE.opponentBlockScanTicks = Math.max(STATE.opponentBlockScanTicks, 2);
                STATE.lockoutPollTicks = 60;
            } else {
                STATE.lockoutPollTicks--;
            }
        } else {
            STATE.lockoutPollTicks = 0;
        }
        // Map sampling runs before blocked-slot inference so lastMapCellSamples, read by
        // isCurrentMapSlotCompleted, belongs to this tick; blocked slots are settled before
        // inventory highlights, which skip blocked slots.
        captureLatestMapCellSnapshot(mc);
        updateBlockedSlotsFromMap(mc);
        updateHighlightsFromInventory(mc);
        // Seeded once after a game reset, from the chat history at that moment.
        if (STATE.scoreChatBaselineNeeded) {
            seedScoreChatBaseline(mc);
            STATE.scoreChatBaselineNeeded = false;
        }
        // Score reconciliation runs after all slot updates of this tick, so it sees their final
        // sets.
        reconcileFullCardTotal(mc);
        reconcileCompletedHeads(mc);
        tickAutoRollFilter(mc);

        // OverlayPresentation.sync receives the final item, completion and blocked sets of the
        // tick.
        OverlayPresentation.sync(STATE.items, STATE.autoCompletedSlots, STATE.blockedSlots, STATE.winMode);
        // Incremented at the very end, so every timestamp taken during this tick shares one value.
        STATE.clientTick++;
    }

    /**
     * Each player chat line goes through found-item handling first, then, while a search capture
     * is active, into the search buffer.
     */
    public static void onChat(Component message) {
        String plain = message.getString();

        handleFoundItemLine(plain);
        handleIncomingSearchText(message, plain);
    }

    /**
     * System messages get the same two steps as player chat, so the handling does not depend on
     * which channel carries a line.
     */
    public static void onSystemChat(Component message) {
        String plain = message.getString();

        handleFoundItemLine(plain);
        handleIncomingSearchText(message, plain);
    }

    /**
     * Watches commands the player sends. "/reset" or "/singleplayer", alone or followed by a space
     * and arguments, start a command-triggered reset; "/resetall" does not match because a space
     * must follow the command word.
     */
    public static void onOutgoingChatCommand(Minecraft mc, String message) {
        if (mc == null || message == null) return;
        String plain = message.trim().toLowerCase(Locale.ROOT);
        if (plain.startsWith("/")
                && (plain.equals("/singleplayer") || plain.startsWith("/singleplayer ")
                || plain.equals("/reset") || plain.startsWith("/reset "))) {
            scheduleCommandTriggeredReset(mc);
        }
    }

    /**
     * State is reset before the command is sent, so replies arriving afterwards meet the new
     * game's empty state. sendCommand takes the command without its slash.
     */
    private static void triggerSingleplayerReset(Minecraft mc) {
        if (mc != null && mc.player != null && mc.player.connection != null) {
            scheduleCommandTriggeredReset(mc);
            mc.player.connection.sendCommand("singleplayer");
        }
    }

    /**
     * Full reset plus a forced search scheduled 20 ticks later. Lobby flags are cleared because
     * inLobby would block the automatic search for an empty card, and pendingGameReset is cleared
     * so the same reset is not repeated when a map appears.
     */
    private static void scheduleCommandTriggeredReset(Minecraft mc) {
        resetForNewGame();
        STATE.pendingGameReset = false;
        STATE.inLobby = false;
        STATE.wasInLobby = false;
        STATE.commandTriggeredSearchPending = true;
        STATE.initialSearchDelayTicks = REQUEST_COOLDOWN_TICKS * 2;
        // The map id is recorded now when in a world, so the id-change branch in onClientTick does
        // not clear the card again when it next sees this map.
        if (mc != null && mc.player != null && mc.level != null) {
            Integer heldMapId = findHeldMapId(mc);
            if (heldMapId != null) {
                STATE.currentMapId = heldMapId;
            }
            STATE.teamDiscoveryTicks = 400;
        }
    }

    /**
     * Returns true for lines to hide from chat: unknown search commands, card headers and
     * capture-time item lines. The overlay flag is not consulted, and nothing is hidden while
     * showing search replies is switched on.
     */
    public static boolean shouldSuppressSearchChat(Component message, boolean overlay) {
        if (BingoOverlaySearchOrderSupport.shouldShowSearchChatResponses()) return false;
        if (message == null) return false;
        return isLikelySearchResponseLine(message.getString());
    }

    /**
     * Called for every chat line. Lockout setting lines are checked first. A found-item line then
     * yields the finder's name, a score point, collector credit for local and teammate finds or
     * lockout blocking for opponent finds, and in every case a search to refresh the
     * struck-through state.
     */
    private static void handleFoundItemLine(String plain) {
        if (plain == null || plain.isBlank()) return;
        handleLockoutSettingLine(plain);
        if (!isLikelyFoundItemChatLine(plain)) return;
        String player = extractFinderNameRobust(plain);
        // With no finder name no score can be credited, but the card may still have changed, so a
        // search is queued or forced.
        if (player.isEmpty()) {
            Minecraft mc = Minecraft.getInstance();
            if (mc.player != null) {
                if (STATE.awaitingSearch) STATE.queuedSearch = true;
                else requestSearch(mc, true);
            }
        }
        if (player.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        // Team tags are refreshed before the opponent decision so a player who just appeared in
        // the tab list is placed correctly.
        if (mc.player != null && mc.player.connection != null) refreshTeamSnapshot(mc);

        boolean opponent = mc.player != null && isOpponentProgress(player, mc);
        LOGGER.info("BingoOverlay finder parsed='{}' opponent={} local='{}' lockout={} raw='{}'",
                player,
                opponent,
                mc.player != null ? mc.player.getGameProfile().name() : "",
                STATE.lockoutMode,
                plain);
        // Remembered together with the tick it arrived on.
        STATE.lastScoreLine = plain;
        STATE.lastScoreLineTick = STATE.clientTick;
        // Every parsed find is worth one point, whichever side found it.
        recordContribution(player, 1);
        if (mc.player != null && !opponent) {
            // Opens a window in which the next newly completed shared slot can be credited to this
            // player.
            beginPendingTeamCompletion(player);
            Set<Item> explicit = extractExplicitFoundItems(plain);
            for (Item item : explicit) {
                if (!STATE.items.contains(item)) continue;
                STATE.itemCollectors.put(item, player);
                // Every slot holding the item is credited, not only the first.
                for (int i = 0; i < STATE.items.size(); i++) {
                    if (STATE.items.get(i) == item) STATE.completedSlotPlayers.put(i, player);
                }
            }
            if (!explicit.isEmpty()) {
                // The named items are already credited, so this player's pending entry is removed
                // and cannot be guessed onto some other slot.
                STATE.pendingCollectors.removeIf(c -> c.player().equalsIgnoreCase(player));
            }
        }
        if (mc.player != null && opponent) {
            // A sidebar that mentions lockout switches lockout on even when no settings line was
            // seen.
            if (detectLockoutFromSidebar(mc)) {
                STATE.lockoutMode = true;
                STATE.lockoutSticky = true;
                STATE.lastLockoutSeenTick = STATE.clientTick;
            }
            if (STATE.lockoutMode) {
                // Named items are blocked at once; otherwise the claimed slot is inferred later
                // from map changes.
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
        // Queued while a capture runs, so the running capture is not restarted and the new search
        // follows it.
        if (mc.player != null) {
            if (STATE.awaitingSearch) STATE.queuedSearch = true;
            else if (!STATE.awaitingSearch) requestSearch(mc, true);
        }
    }

    /**
     * Normalises the line so "Lockout » Yes", "Lockout: YES" and "lockout :yes" all become
     * "lockout: yes" before the substring checks; lines without "lockout:" are ignored.
     */
    private static void handleLockoutSettingLine(String plain) {
        String lower = plain.toLowerCase(Locale.ROOT).replace("\u00bb", ":").replaceAll("\\s*:\\s*", ": ");
        if (!lower.contains("lockout:")) return;
        Minecraft mc = Minecraft.getInstance();
        // A deferred reset is applied here, before the setting is stored, so no reset done later
        // when the map appears can erase this game's lockout flag.
        if (STATE.pendingGameReset) {
            resetForNewGame();
            STATE.pendingGameReset = false;
            if (mc != null && mc.player != null) {
                STATE.teamDiscoveryTicks = 400;
                refreshTeamSnapshot(mc);
            }
        }
        if (lower.contains("lockout: yes")) {
            boolean changed = !STATE.lockoutMode || !STATE.lockoutSticky;
            // Marks the setting as coming from chat; refreshGameMode then leaves lockout alone for
            // the rest of the game.
            STATE.lockoutConfiguredThisGame = true;
            STATE.lockoutMode = true;
            STATE.lockoutSticky = true;
            STATE.lastLockoutSeenTick = STATE.clientTick;
            LOGGER.info("BingoOverlay lockout enabled from chat raw='{}'", plain);
            if (changed) announceLockoutDebug("ON (chat)");
        } else if (lower.contains("lockout: no")) {
            // Switching lockout off also drops pending inference and every blocked slot, so no
            // barrier stays on the card.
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
     * Replaces scoreChatLineCounts with how many times each non-blank line now sits in recent
     * chat, a baseline of lines already present.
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
     * Drag modes: the edge values are bits, so a corner is two of them combined, e.g. DRAG_LEFT |
     * DRAG_TOP is 10. DRAG_MOVE is used only when no edge bit is set.
     */
    private static final int DRAG_NONE = 0;
    private static final int DRAG_MOVE = 1;
    private static final int DRAG_LEFT = 2;
    private static final int DRAG_RIGHT = 4;
    private static final int DRAG_TOP = 8;
    private static final int DRAG_BOTTOM = 16;

    /**
     * Which panel an editor drag moves; applyDrag treats any value other than scoreboard or
     * sliders as the card.
     */
    private static final int DRAG_TARGET_CARD = 1;
    private static final int DRAG_TARGET_SCOREBOARD = 2;
    private static final int DRAG_TARGET_SLIDERS = 3;

    /**
     * A map sample at one tick: per-slot 24x24 colour samples and a copy of the raw 128x128 colour
     * bytes. History entries serve as the before picture of an opponent claim.
     */
    private record MapSnapshot(long tick, List<int[]> cells, byte[] colors) {}

    /**
     * Card filter key: closes the blacklist screen when it is open, blacklists the hovered card
     * item when there is one, and otherwise opens the blacklist screen unless the editor is
     * showing.
     */
    private static void handleCardFilterKey(Minecraft mc) {
        if (mc.player == null) {
            return;
        }
        if (mc.gui.screen() instanceof BlacklistScreen) {
            mc.gui.setScreen(null);
            return;
        }
        // lastHoveredCardItem is refreshed by every card render, so it is the cell under the mouse
        // in the last frame.
        Item hovered = STATE.lastHoveredCardItem;
        if (hovered != null && hovered != Items.AIR) {
            tryAddBlacklistItem(mc, hovered);
        } else if (!(mc.gui.screen() instanceof HudEditorScreen)) {
            mc.gui.setScreen(new BlacklistScreen());
        }
    }

    /**
     * Adds the item's registry id to the blacklist and saves the layout file, which also stores
     * the blacklist; an id already present only produces a message.
     */
    private static void tryAddBlacklistItem(Minecraft mc, Item item) {
        if (mc.player == null || item == null || item == Items.AIR) {
            return;
        }
        String id = itemIdString(item);
        if (id.isEmpty()) {
            return;
        }
        if (STATE.blacklistedItemIds.add(id)) {
            mc.player.sendOverlayMessage(Component.literal("Blacklisted: " + id));
            saveLayout();
        } else {
            mc.player.sendOverlayMessage(Component.literal("Already blacklisted: " + id));
        }
    }

    /**
     * Toggles auto-roll. Starting needs a non-empty blacklist and primes a search for the next
     * tick; stopping clears all of its flags.
     */
    private static void toggleAutoRollFilter(Minecraft mc) {
        if (mc.player == null || mc.player.connection == null) {
            return;
        }
        if (STATE.autoRollFilterActive) {
            STATE.autoRollFilterActive = false;
            STATE.autoRollFilterNeedsSearch = false;
            STATE.autoRollFilterWaitingForCard = false;
            STATE.autoRollFilterRetryTicks = 0;
            mc.player.sendOverlayMessage(Component.literal("Card filter auto-roll stopped"));
        } else if (STATE.blacklistedItemIds.isEmpty()) {
            mc.player.sendOverlayMessage(Component.literal("Card filter blacklist is empty"));
        } else {
            STATE.autoRollFilterActive = true;
            STATE.autoRollFilterNeedsSearch = true;
            STATE.autoRollFilterWaitingForCard = false;
            STATE.autoRollFilterRetryTicks = 0;
            mc.player.sendOverlayMessage(Component.literal("Card filter auto-roll started"));
        }
    }

    /**
     * Auto-roll state machine, one step per tick: wait out the retry delay, clear the card and
     * force a search, wait until that capture ends with items, then either reroll with the
     * singleplayer command or stop with a bell when no blacklisted item is on the card.
     */
    private static void tickAutoRollFilter(Minecraft mc) {
        if (!STATE.autoRollFilterActive || mc.player == null || mc.player.connection == null) {
            return;
        }
        if (STATE.autoRollFilterRetryTicks > 0) {
            STATE.autoRollFilterRetryTicks--;
            return;
        }
        if (STATE.autoRollFilterNeedsSearch && !STATE.awaitingSearch) {
            // The card is cleared first so the check below waits for a freshly parsed card instead
            // of judging the previous one.
            resetCardForNewSearch();
            STATE.queuedSearch = false;
            requestSearch(mc, true);
            STATE.autoRollFilterNeedsSearch = false;
            STATE.autoRollFilterWaitingForCard = true;
            return;
        }
        if (!STATE.autoRollFilterWaitingForCard || STATE.awaitingSearch || STATE.items.isEmpty()) {
            return;
        }
        if (cardContainsBlacklistedItem()) {
            // A blacklisted item is on the card: reroll, then wait 40 ticks before searching
            // again.
            mc.player.connection.sendCommand("singleplayer");
            STATE.autoRollFilterWaitingForCard = false;
            STATE.autoRollFilterNeedsSearch = true;
            STATE.autoRollFilterRetryTicks = AUTO_FILTER_RETRY_TICKS;
        } else {
            playFilterSuccessBell(mc);
            STATE.autoRollFilterActive = false;
            STATE.autoRollFilterWaitingForCard = false;
            STATE.autoRollFilterNeedsSearch = false;
            STATE.autoRollFilterRetryTicks = 0;
            mc.player.sendOverlayMessage(Component.literal("Card filter found a clean card"));
        }
    }

    /**
     * Compares registry id strings, the form stored in the blacklist, for every card item.
     */
    private static boolean cardContainsBlacklistedItem() {
        if (STATE.blacklistedItemIds.isEmpty()) {
            return false;
        }
        for (Item item : STATE.items) {
            String id = itemIdString(item);
            if (!id.isEmpty() && STATE.blacklistedItemIds.contains(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Registry id such as "minecraft:oak_log", or an empty string when the item or its key is
     * missing.
     */
    private static String itemIdString(Item item) {
        if (item == null) {
            return "";
        }
        Identifier key = BuiltInRegistries.ITEM.getKey(item);
        return key == null ? "" : key.toString();
    }

    /**
     * Reverse of itemIdString for stored blacklist ids; null for unparsable ids or air, so the
     * blacklist screen then shows the raw id.
     */
    private static Item itemById(String id) {
        Identifier rl = Identifier.tryParse(id);
        if (rl == null) {
            return null;
        }
        Item item = BuiltInRegistries.ITEM.getValue(rl);
        return item == null || item == Items.AIR ? null : item;
    }

    /**
     * Finder name from a found-item line. The regex handles "Bingo >> name found"; otherwise the
     * first separator after "bingo" is used, tried as ">>", "»", ":", and the name is the text
     * between it and the earliest verb after it. Example: "[Bingo]: PlayerA has found an item"
     * fails the regex because "]" follows the word; ":" sits at 7 and "has found" at 17, so
     * characters 8 to 16 trimmed give "PlayerA".
     */
    private static String extractFinderName(String plain) {
        Matcher m = FOUND_ITEM_CHAT_PATTERN.matcher(plain);
        if (m.find()) {
            return m.group(1) == null ? "" : m.group(1).trim();
        }
        String lower = plain.toLowerCase(Locale.ROOT);
        int bingoIdx = lower.indexOf("bingo");
        if (bingoIdx < 0) {
            return "";
        }
        int sepIdx = lower.indexOf(">>", bingoIdx);
        if (sepIdx < 0) {
            sepIdx = lower.indexOf("»", bingoIdx);
        }
        if (sepIdx < 0) {
            sepIdx = lower.indexOf(":", bingoIdx);
        }
        if (sepIdx < 0) {
            return "";
        }
        int actionIdx = -1;
        for (String verb : new String[]{"has found", "has obtained", "has got", "has collected", "found", "obtained", "got", "collected"}) {
            int idx = lower.indexOf(verb, sepIdx);
            if (idx >= 0 && (actionIdx < 0 || idx < actionIdx)) {
                actionIdx = idx;
            }
        }
        // Separator length: 2 for ">>", otherwise 1.
        int sepEnd = sepIdx + (lower.startsWith(">>", sepIdx) ? 2 : 1);
        // An empty string means no usable name was found.
        return actionIdx >= 0 && actionIdx > sepIdx ? plain.substring(sepEnd, actionIdx).trim() : "";
    }

    /**
     * Broader fallback: the earliest verb anywhere in the line, then the separator occurrence
     * closest before it; with no separator the name starts right after "bingo". A leading "]" left
     * from a "[Bingo]" tag is stripped.
     */
    private static String extractFinderNameHeuristic(String plain) {
        String parsed = extractFinderName(plain);
        if (!parsed.isEmpty()) {
            return parsed;
        }
        String lower = plain.toLowerCase(Locale.ROOT);
        int actionIdx = -1;
        for (String verb : new String[]{"has found", "has obtained", "has got", "has collected", "found", "obtained", "got", "collected"}) {
            int idx = lower.indexOf(verb);
            if (idx >= 0 && (actionIdx < 0 || idx < actionIdx)) {
                actionIdx = idx;
            }
        }
        if (actionIdx < 0) {
            return "";
        }
        int sepIdx = -1;
        int sepLen = 0;
        for (String separator : new String[]{" >> ", ">>", " » ", "»", " Â» ", "Â»", "Ã‚Â»", ":"}) {
            int idx = lower.lastIndexOf(separator, actionIdx);
            if (idx >= 0 && idx > sepIdx) {
                sepIdx = idx;
                sepLen = separator.length();
            }
        }
        int startIdx;
        if (sepIdx >= 0) {
            startIdx = sepIdx + sepLen;
        } else {
            int bingoIdx = lower.indexOf("bingo");
            if (bingoIdx < 0) {
                return "";
            }
            startIdx = bingoIdx + "bingo".length();
        }
        // A verb at or before the start position leaves no room for a name.
        if (actionIdx <= startIdx) {
            return "";
        }
        String name = plain.substring(startIdx, actionIdx).trim();
        if (name.startsWith("]")) {
            name = name.substring(1).trim();
        }
        return name;
    }

    /**
     * Most reliable first: an online player's name found as a whole word before the verb wins, in
     * tab list order; then the two text heuristics; finally the last word after the last
     * separator. Example for the last step: a prefix "Team Red PlayerA" gives "PlayerA".
     */
    private static String extractFinderNameRobust(String plain) {
        Matcher action = Pattern.compile("(?i)\\b(?:has\\s+)?(?:found|obtained|got|collected)\\b").matcher(plain);
        if (action.find()) {
            String prefix = plain.substring(0, action.start());
            Minecraft mc = Minecraft.getInstance();
            if (mc.getConnection() != null) {
                for (PlayerInfo info : mc.getConnection().getOnlinePlayers()) {
                    String name = info.getProfile().name();
                    // The lookarounds forbid a letter, digit or underscore on either side, so a
                    // short name is not found inside a longer word; (?i) makes them accept upper
                    // case as well.
                    if (Pattern.compile("(?i)(?<![a-z0-9_])" + Pattern.quote(name) + "(?![a-z0-9_])").matcher(prefix).find()) {
                        return name;
                    }
                }
            }
        }

        String parsed = extractFinderNameHeuristic(plain);
        if (!parsed.isEmpty()) {
            return parsed;
        }
        String lower = plain.toLowerCase(Locale.ROOT);
        String[] verbs = new String[]{"has found", "has obtained", "has got", "has collected", "found", "obtained", "got", "collected"};
        int actionIdx = -1;
        for (String verb : verbs) {
            int idx = lower.indexOf(verb);
            if (idx >= 0 && (actionIdx < 0 || idx < actionIdx)) {
                actionIdx = idx;
            }
        }
        if (actionIdx < 0) {
            return "";
        }
        String prefix = plain.substring(0, actionIdx).trim();
        String[] separators = new String[]{" >> ", ">>", " » ", "»", " Â» ", "Â»", ":", "] "};
        int start = -1;
        int sepLen = 0;
        String lowerPrefix = prefix.toLowerCase(Locale.ROOT);
        for (String separator : separators) {
            // Separators are trimmed before searching, so " >> " and ">>" find the same spot; the
            // separator occurring latest in the prefix wins.
            int idx = lowerPrefix.lastIndexOf(separator.trim().toLowerCase(Locale.ROOT));
            if (idx >= 0 && idx > start) {
                start = idx;
                sepLen = separator.trim().length();
            }
        }
        String name = start >= 0 ? prefix.substring(start + sepLen).trim() : prefix;
        // When several words remain only the last is kept as the name.
        if (name.contains(" ")) {
            String[] tokens = name.split("\\s+");
            name = tokens[tokens.length - 1];
        }
        if (name.startsWith("]")) {
            name = name.substring(1).trim();
        }
        return name;
    }

    /**
     * Requires "bingo" and rejects lines taken as search replies. Accepts the "... an item"
     * phrasings, or any line naming a card item next to found, obtained or collected. While a
     * capture is running, lines claimed as search replies are not treated as finds.
     */
    private static boolean isLikelyFoundItemChatLine(String plain) {
        if (plain == null || plain.isBlank()) {
            return false;
        }
        String lower = plain.toLowerCase(Locale.ROOT);
        if (!lower.contains("bingo")) {
            return false;
        }
        if (isSearchHeaderLine(plain) || isLikelySearchResponseLine(plain)) {
            return false;
        }
        return lower.contains("has found an item") || lower.contains("found an item")
                || lower.contains("has obtained an item") || lower.contains("obtained an item")
                || lower.contains("has got an item") || lower.contains("got an item")
                || lower.contains("has collected an item") || lower.contains("collected an item")
                || (!extractExplicitFoundItems(plain).isEmpty() && Pattern.compile("\\b(found|obtained|collected)\\b").matcher(lower).find());
    }

    /**
     * True when the line contains one of the card header markers.
     */
    private static boolean isSearchHeaderLine(String plain) {
        if (plain == null || plain.isBlank()) {
            return false;
        }
        String lower = plain.toLowerCase(Locale.ROOT);
        return findSearchHeaderEnd(lower) >= 0;
    }

    /**
     * Rule order: an unknown search command or a card header always counts, and the echoed command
     * counts during the suppression window. Outside both a capture and that window nothing else
     * counts. Inside, once the header is seen or while suppression lasts, any line resolving to an
     * item or containing "|" counts.
     */
    private static boolean isLikelySearchResponseLine(String plain) {
        if (plain == null || plain.isBlank()) {
            return false;
        }
        if (isSearchUnknownCommand(plain) || isSearchHeaderLine(plain)) {
            return true;
        }
        String lower = plain.toLowerCase(Locale.ROOT);
        if (STATE.searchChatSuppressTicks > 0 && (lower.contains("/bingo search")
                || lower.contains("bingo search?")
                || lower.contains("/search"))) {
            return true;
        }
        if (!STATE.awaitingSearch && STATE.searchChatSuppressTicks <= 0) {
            return false;
        }
        if (STATE.markerSeen || STATE.searchChatSuppressTicks > 0) {
            List<Item> inlineParsed = resolveItemsFromTextFragment(plain);
            if (!inlineParsed.isEmpty()) {
                return true;
            }
            if (plain.contains("|")) {
                return true;
            }
        }
        List<Item> parsed = parseItemsFromText(plain);
        if (parsed.size() >= 2) {
            return true;
        }
        if (plain.contains("|") && !parsed.isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * Items named in a found-item line, from two places: the last parenthesised group with a
     * leading time such as "3.2s " removed, and the text after each verb marker with a leading "an
     * item" or "an item!" removed. Example: "PlayerA found an item! (3.2s Oak Log)" yields oak
     * log. The linked set drops repeats and keeps first-seen order.
     */
    private static Set<Item> extractExplicitFoundItems(String plain) {
        Set<Item> items = new LinkedHashSet<>();
        if (plain == null || plain.isBlank()) {
            return items;
        }
        int open = plain.lastIndexOf('(');
        int close = plain.lastIndexOf(')');
        if (open >= 0 && close > open) {
            String candidate = plain.substring(open + 1, close).trim();
            candidate = candidate.replaceFirst("^[0-9]+(?:\\.[0-9]+)?s\\s+", "").trim();
            items.addAll(resolveItemsFromTextFragment(candidate));
        }
        String lower = plain.toLowerCase(Locale.ROOT);
        // Markers carry spaces on both sides, so a verb at the very start or end of the line is
        // not used here.
        String[] markers = new String[]{" has found ", " found ", " obtained ", " got ", " collected "};
        for (String marker : markers) {
            int idx = lower.indexOf(marker);
            if (idx < 0) {
                continue;
            }
            String fragment = plain.substring(idx + marker.length()).trim();
            fragment = fragment.replaceFirst("^an item!?\\s*", "").trim();
            if (!fragment.isEmpty()) {
                items.addAll(resolveItemsFromTextFragment(fragment));
            }
        }
        return items;
    }

    /**
     * True for lines using the "has found an item" or "found an item!" wording.
     */
    private static boolean isAnonymousFoundLine(String plain) {
        if (plain == null || plain.isBlank()) {
            return false;
        }
        String lower = plain.toLowerCase(Locale.ROOT);
        return lower.contains("has found an item") || lower.contains("found an item!");
    }

    /**
     * Starts or extends an opponent claim to be located on the map. A first claim records a
     * baseline: items already done by search, locally, as blocked or as struck through, plus map
     * samples and colours from before the event, so only later changes are blamed on the opponent.
     * Further claims only raise the count and keep the first baseline.
     */
    private static void queueOpponentBlockInference(String player) {
        LOGGER.info("BingoOverlay queueOpponentBlockInference pendingBefore={} lockout={}", STATE.pendingOpponentBlocks, STATE.lockoutMode);
        if (STATE.pendingOpponentBlocks > 0) {
            STATE.pendingOpponentBlocks++;
            // Claims from different players leave the blocked slots unattributed.
            if (player == null || !STATE.pendingOpponentPlayer.equalsIgnoreCase(player)) {
                STATE.pendingOpponentPlayer = "";
            }
            // Each claim re-arms a 220-tick scan, 11 seconds at 20 ticks per second.
            STATE.opponentBlockScanTicks = 20 * 11;
            return;
        }
        STATE.pendingOpponentBlocks = 1;
        STATE.pendingOpponentPlayer = player == null ? "" : player;
        STATE.pendingOpponentBaselineCompletedItems.clear();
        STATE.pendingOpponentBaselineCompletedItems.addAll(STATE.lastSearchCompletedItems);
        STATE.pendingOpponentBaselineCompletedItems.addAll(STATE.completedItems);
        STATE.pendingOpponentBaselineCompletedItems.addAll(STATE.blockedItems);
        STATE.pendingOpponentBaselineCompletedItems.addAll(STATE.searchParsedCompletedItems);
        STATE.opponentBlockScanTicks = 20 * 11;
        STATE.pendingOpponentBlockWaitCycles = 0;
        STATE.bestPendingBlockedSlot = -1;
        STATE.bestPendingBlockedScore = Integer.MIN_VALUE;
        STATE.pendingBaselineMapCellSamples.clear();
        STATE.pendingBaselineMapColors = null;
        // A history snapshot from a few ticks before this line is preferred, so a map already
        // redrawn for the claim is not used as the baseline; then the previous sample, then the
        // latest, then a fresh one.
        MapSnapshot snapshot = findPreEventSnapshot();
        List<int[]> baseline = snapshot != null && !snapshot.cells().isEmpty()
                ? snapshot.cells()
                : (!STATE.previousMapCellSamples.isEmpty() ? STATE.previousMapCellSamples : STATE.lastMapCellSamples);
        if (baseline.isEmpty()) {
            baseline = sampleCurrentMapCells(Minecraft.getInstance());
        }
        for (int[] cell : baseline) {
            // Cells are cloned so later samples cannot alter the baseline.
            STATE.pendingBaselineMapCellSamples.add(cell.clone());
        }
        // Colours follow the same order of preference and are copied for the same reason.
        if (snapshot != null && snapshot.colors() != null && snapshot.colors().length > 0) {
            STATE.pendingBaselineMapColors = snapshot.colors().clone();
            LOGGER.info("BingoOverlay using history baseline age={} ticks", STATE.clientTick - snapshot.tick());
        } else if (STATE.previousMapColors != null && STATE.previousMapColors.length > 0) {
            STATE.pendingBaselineMapColors = STATE.previousMapColors.clone();
        } else if (STATE.lastMapColors != null && STATE.lastMapColors.length > 0) {
            STATE.pendingBaselineMapColors = STATE.lastMapColors.clone();
        } else {
            byte[] currentColors = getCurrentMapColors(Minecraft.getInstance());
            if (currentColors != null && currentColors.length > 0) {
                STATE.pendingBaselineMapColors = currentColors;
            }
        }
    }

    /**
     * History is appended oldest first, so the loop ends holding the newest snapshot at least 12
     * ticks old, or failing that the newest at least 4 ticks old. Example: at tick 100 with
     * snapshots for ticks 61 to 99 it returns the one from tick 88. Null when the history is empty
     * or every snapshot is under 4 ticks old.
     */
    private static MapSnapshot findPreEventSnapshot() {
        if (STATE.mapHistory.isEmpty()) {
            return null;
        }
        final long minAge = 4L;
        final long preferredAge = 12L;
        MapSnapshot preferred = null;
        MapSnapshot newestValid = null;
        for (MapSnapshot snapshot : STATE.mapHistory) {
            long age = STATE.clientTick - snapshot.tick();
            if (age >= minAge) {
                newestValid = snapshot;
                if (age >= preferredAge) {
                    preferred = snapshot;
                }
            }
        }
        return preferred != null ? preferred : newestValid;
    }

    /**
     * Names the pending opponent on the blocked slots.
     */
    private static void applyBlockedItems(Set<Item> blockedItems, Minecraft mc) {
        applyBlockedItems(blockedItems, mc, STATE.pendingOpponentPlayer);
    }

    /**
     * Blocks every slot holding one of the items unless the item or slot is already complete
     * locally. announcedBlockedSlots lets each slot block only once; one sound plays for the whole
     * batch, and the remembered map candidate is dropped because the claim is now resolved.
     */
    private static void applyBlockedItems(Set<Item> blockedItems, Minecraft mc, String player) {
        if (blockedItems.isEmpty()) {
            return;
        }
        boolean foundNewBlocked = false;
        for (int i = 0; i < STATE.items.size(); i++) {
            Item item = STATE.items.get(i);
            if (!blockedItems.contains(item) || STATE.completedItems.contains(item) || STATE.autoCompletedSlots.contains(i)) {
                continue;
            }
            if (STATE.announcedBlockedSlots.add(i)) {
                STATE.highlightedSlots.remove(i);
                STATE.autoCompletedSlots.remove(i);
                STATE.sharedCompletedSlots.remove(i);
                STATE.blockedSlots.add(i);
                STATE.blockedItems.add(item);
                if (player != null && !player.isBlank()) {
                    STATE.blockedSlotPlayers.put(i, player);
                }
                foundNewBlocked = true;
            }
        }
        if (foundNewBlocked && mc != null) {
            STATE.bestPendingBlockedSlot = -1;
            STATE.bestPendingBlockedScore = Integer.MIN_VALUE;
            playBlockedSlotSound(mc);
        }
    }

    /**
     * Live path for a search reply while a capture is active: lines that are not replies are
     * ignored, a header marks the start, and the line joins the buffer and has its styled parts
     * read for items and strikethrough.
     */
    private static void handleIncomingSearchText(Component message, String plain) {
        if (!STATE.awaitingSearch || plain == null || plain.isBlank()) {
            return;
        }
        if (isSearchUnknownCommand(plain)) {
            handleSearchUnknownCommand();
            return;
        }
        if (!isLikelySearchResponseLine(plain)) {
            return;
        }
        if (isSearchHeaderLine(plain)) {
            STATE.markerSeen = true;
        }
        STATE.searchBuffer.append('\n').append(plain);
        // This copy is now buffered, so the chat-history poll must not buffer it again.
        STATE.searchChatConsumedCounts.merge(plain, 1, Integer::sum);
        parseItemsFromText(STATE.searchBuffer.toString());
        // The styled Component is passed on because strikethrough exists only there, not in the
        // plain string.
        appendStyledSearchState(message, plain);
        // A new reply line restarts the settle count that ends the capture.
        STATE.stableTicks = 0;
    }

    /**
     * Both must hold: an unknown-command phrase and the word search, e.g. "Unknown command:
     * /search".
     */
    private static boolean isSearchUnknownCommand(String plain) {
        if (plain == null || plain.isBlank() || !UNKNOWN_COMMAND_PATTERN.matcher(plain).find()) {
            return false;
        }
        return plain.toLowerCase(Locale.ROOT).contains("search");
    }

    /**
     * An unknown search command is taken as being in a lobby: the capture is dropped and the lobby
     * is marked, at most once per 40 ticks.
     */
    private static void handleSearchUnknownCommand() {
        STATE.awaitingSearch = false;
        STATE.captureTicksRemaining = 0;
        STATE.markerSeen = false;
        STATE.queuedSearch = false;
        STATE.initialSearchDelayTicks = 0;
        STATE.requestCooldown = 0;
        STATE.searchBuffer.setLength(0);
        STATE.searchParsedItems.clear();
        STATE.searchParsedCompletedSlots.clear();
        STATE.searchParsedCompletedItems.clear();
        STATE.searchChatBaselineCounts.clear();
        STATE.searchChatConsumedCounts.clear();
        Minecraft mc = Minecraft.getInstance();
        if (mc != null) {
            markLobbyFromSearchError(mc);
        }
    }

    /**
     * Draws the card through the HUD hook. Skipped when toggled off, when the HUD is hidden, and
     * while the editor screen is open, because the editor draws the card itself.
     */
    public static void onRenderHud(GuiGraphicsExtractor graphics) {
        if (!STATE.visible) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.gui.hud.isHidden() || mc.gui.screen() instanceof HudEditorScreen) {
            return;
        }
        // The HUD callback carries no mouse position, so it is derived from the raw cursor.
        int mouseX = scaledMouseX(mc);
        int mouseY = scaledMouseY(mc);
        renderCard(graphics, mc, mouseX, mouseY, false);
    }

    /**
     * True only for a map stack in the off hand while hiding is on; every other hand or item is
     * drawn normally.
     */
    public static boolean shouldHideOffhandMapInHand(InteractionHand hand, ItemStack itemStack) {
        return STATE.hideOffhandMap && hand == InteractionHand.OFF_HAND && itemStack != null && itemStack.has(DataComponents.MAP_ID);
    }
    /**
     * Card accent colours as RGB; entry i goes with COLOR_NAMES[i] and manualTeamColor indexes
     * both, so the two arrays must keep the same length and order.
     */
    private static final int[] TEAM_COLORS = {
            0x222222, 0x0000AA, 0x00AA00, 0x00AAAA, 0xAA0000, 0xAA00AA,
            0xFFAA00, 0xAAAAAA, 0x555555, 0x5555FF, 0x55FF55, 0x55FFFF,
            0xFF5555, 0xFF55FF, 0xFFFF55, 0xFFFFFF, 0xFF91C8
    };

    private static final String[] COLOR_NAMES = {
        "Black", "Blue", "Green", "Cyan",
        "Red", "Purple", "Gold", "Grey",
        "Dark grey", "Light blue", "Lime", "Aqua",
        "Bright red", "Magenta", "Yellow", "White",
        "Pink"
    };

    /**
     * A player whose find still awaits a slot, with the tick the chat line arrived; entries older
     * than 240 ticks are dropped before use.
     */
    private record PendingCollector(String player, long tick) {}

    /**
     * The local team's detected colour when known, looked up by lower-cased team name; otherwise
     * the colour chosen with the team colour slider.
     */
    private static int cardAccent() {
        return STATE.teamColors.getOrDefault(STATE.localTeamName.toLowerCase(Locale.ROOT),
                TEAM_COLORS[STATE.manualTeamColor]);
    }

    /** Opaque color for a team's score, light grey when the team has no known color. */
    private static int teamScoreColor(String team) {
        return 0xFF000000 | STATE.teamColors.getOrDefault(team.toLowerCase(Locale.ROOT), 0xE5E5E5);
    }

    /**
     * Scoreboard row for one team: the total plus per-player scores in insertion order.
     */
    private static class TeamProgress {
        final String teamName;
        int totalScore = 0;
        final Map<String, Integer> playerScores = new LinkedHashMap<>();

        private TeamProgress(String teamName) {
            this.teamName = teamName;
        }
    }

    /**
     * Fills in who completed each auto-completed slot. On a solo card, confirmed by the sidebar
     * with no team tags or by a detected team whose only members are the local player, every such
     * slot is credited to the local player; otherwise the item's known collector is reused.
     * Blocked or out-of-range slots are skipped.
     */
    private static void reconcileCompletedHeads(Minecraft mc) {
        if (mc.player == null) return;
        boolean soloCard = STATE.confirmedSoloMode && !hasDetectedTeams();
        String localName = canonicalPlayerName(mc.player.getGameProfile().name());
        boolean knownSolo = hasDetectedTeams()
                && !STATE.localTeamName.isBlank()
                && !STATE.teamMembers.isEmpty()
                && STATE.teamMembers.stream().allMatch(p -> canonicalPlayerName(p).equals(localName));
        soloCard = soloCard || knownSolo;
        for (int slot : STATE.autoCompletedSlots) {
            if (slot < 0 || slot >= STATE.items.size() || STATE.blockedSlots.contains(slot)) continue;
            Item item = STATE.items.get(slot);
            String currentCollector = STATE.itemCollectors.get(item);
            if (soloCard) {
                currentCollector = mc.player.getGameProfile().name();
            }
            if (currentCollector != null && !currentCollector.isBlank()) {
                STATE.completedSlotPlayers.put(slot, currentCollector);
                STATE.itemCollectors.put(item, currentCollector);
            }
        }
    }

    private static void attributeSharedSlot(int slot, Set<Integer> newlyCompletedSlots) {
        if (slot < 0 || slot >= STATE.items.size()) return;
        Item item = STATE.items.get(slot);
        String collector = STATE.itemCollectors.get(item);
        // Candidates older than 240 ticks are dropped before the unambiguous-case check below.
        STATE.pendingCollectors.removeIf(entry -> STATE.clientTick - entry.tick() > PENDING_TEAM_COMPLETION_TICKS);
        // A collector is guessed only in the unambiguous case: the item has no known collector,
        // exactly one slot is newly completed and exactly one candidate is pending. Otherwise the
        // slot stays unattributed.
        if (collector == null && newlyCompletedSlots.size() == 1 && STATE.pendingCollectors.size() == 1) {
            collector = STATE.pendingCollectors.removeFirst().player();
            STATE.itemCollectors.put(item, collector);
        }
        // putIfAbsent keeps any attribution already made for this slot.
        if (collector != null) STATE.completedSlotPlayers.putIfAbsent(slot, collector);
    }

    /**
     * Scales the alpha byte by the remaining opacity and leaves RGB untouched. Example: 0xB0 (176)
     * at 25% transparency gives round(176 * 75 / 100) = 132, alpha 0x84.
     */
    private static int cardBackgroundColor(int argb) {
        int alpha = Math.round((argb >>> 24) * (100 - STATE.cardTransparencyPercent) / 100.0f);
        return (argb & 0x00FFFFFF) | (alpha << 24);
    }

    /**
     * The frame percent stretches the two outer fills from the cell edge toward the given box: 0
     * covers only the cell, 100 reaches the box edges. At 100% transparency nothing is drawn. The
     * fills stack darkest first, the cell itself last.
     */
    private static void drawSlotBackground(GuiGraphicsExtractor g, int x, int y, int x2, int y2, int boxX0, int boxY0, int boxX1, int boxY1) {
        if (STATE.cardTransparencyPercent >= 100) return;
        float frame = STATE.cardFramePercent / 100.0f;
        // ceil makes any non-zero frame at least one pixel wide.
        int fx0 = x - (int) Math.ceil((x - boxX0) * frame);
        int fy0 = y - (int) Math.ceil((y - boxY0) * frame);
        int fx1 = x2 + (int) Math.ceil((boxX1 - x2) * frame);
        int fy1 = y2 + (int) Math.ceil((boxY1 - y2) * frame);
        g.fill(fx0, fy0, fx1, fy1, cardBackgroundColor(0xB0101010));
        g.fill(fx0, fy0, fx1, fy1, cardBackgroundColor(0x80202020));
        g.fill(x, y, x2, y2, cardBackgroundColor(0x90292929));
    }

    /**
     * Draws the card as a square grid with side ceil(sqrt(n)): 25 items give 5, 10 items give 4
     * with 6 empty cells. Grid geometry is cached in STATE for slotIndexAt. Editor mode adds the
     * rescan button, border, handles and tooltips. The scoreboard follows, and is drawn alone when
     * the full-screen helper hides the card.
     */
    private static void renderCard(GuiGraphicsExtractor g, Minecraft mc, int mouseX, int mouseY, boolean editorOpen) {
        if (BingoOverlayFullscreenSupport.shouldHideCard()) {
            renderScoreboard(g, mc, editorOpen);
            return;
        }
        int total = STATE.items.size();
        int side = Math.max(1, (int) Math.ceil(Math.sqrt(Math.max(1, total))));
        int cellCount = side * side;
        ensurePanelBounds(mc, side);
        int drawX = STATE.panelX;
        int drawY = STATE.panelY;
        int drawW = STATE.panelW;
        int drawH = STATE.panelH;
        // drawBounds returns the rectangle actually drawn; the stored panel fields are not changed
        // by it.
        int[] drawBounds = BingoOverlayFullscreenSupport.drawBounds(drawX, drawY, drawW, drawH);
        drawX = drawBounds[0];
        drawY = drawBounds[1];
        drawW = drawBounds[2];
        drawH = drawBounds[3];

        if (BingoOverlayFullscreenSupport.editorChrome(editorOpen)) {
            int rx1 = drawX + drawW - 4;
            int ry0 = drawY + 4;
            int rx0 = rx1 - RESCAN_BUTTON_SIZE;
            int ry1 = ry0 + RESCAN_BUTTON_SIZE;
            STATE.rescanButtonX0 = rx0;
            STATE.rescanButtonY0 = ry0;
            STATE.rescanButtonX1 = rx1;
            STATE.rescanButtonY1 = ry1;
            boolean hover = mouseX >= rx0 && mouseX <= rx1 && mouseY >= ry0 && mouseY <= ry1;
            g.fill(rx0, ry0, rx1, ry1, hover ? 0xFF3A5A3A : 0xFF2A3A2A);
            g.fill(rx0 + 1, ry0 + 1, rx1 - 1, ry1 - 1, hover ? 0xFF4E7A4E : 0xFF355335);
            g.text(mc.font, "R", rx0 + 3, ry0 + 2, 0xFFFFFFFF, false);
        }

        // Cells are at least 4 pixels; each leaves a 2-pixel gap on its right and bottom.
        int cellW = Math.max(4, (drawW - PADDING * 2) / side);
        int cellH = Math.max(4, (drawH - PADDING * 2) / side);
        int gx = drawX + PADDING;
        int gy = drawY + PADDING;
        // Cached so editor clicks map to the same cells drawn in this frame.
        STATE.lastSide = side;
        STATE.lastGridX = gx;
        STATE.lastGridY = gy;
        STATE.lastCellW = cellW;
        STATE.lastCellH = cellH;
        STATE.lastCellCount = cellCount;

        int hoveredIndex = -1;
        for (int i = 0; i < cellCount; i++) {
            int row = i / side;
            int col = i % side;
            int x = gx + col * cellW;
            int y = gy + row * cellH;
            int x2 = x + cellW - 2;
            int y2 = y + cellH - 2;
            // Each cell's outer box reaches the panel edge on border rows and columns and one
            // pixel into the gap elsewhere, so neighbouring frames meet.
            drawSlotBackground(g, x, y, x2, y2, col == 0 ? drawX : x - 1, row == 0 ? drawY : y - 1, col == side - 1 ? drawX + drawW : x2 + 1, row == side - 1 ? drawY + drawH : y2 + 1);
            if (STATE.highlightedSlots.contains(i)) {
                g.fill(x, y, x2, y2, 0x56000000 | cardAccent());
                g.fill(x, y, x2, y + 1, 0xFF000000 | cardAccent());
                g.fill(x, y2 - 1, x2, y2, 0xFF000000 | cardAccent());
                g.fill(x, y, x + 1, y2, 0xFF000000 | cardAccent());
                g.fill(x2 - 1, y, x2, y2, 0xFF000000 | cardAccent());
            }
            if (STATE.blockedSlots.contains(i)) g.fill(x, y, x2, y2, cardBackgroundColor(0x55AA0000));
            if (i < STATE.items.size()) {
                Item item = STATE.items.get(i);
                // The icon gets the top 56% of the cell height and the label the rest. Example:
                // cell height 26 gives iconCap 14, full scale 12 / 16 = 0.75 and at 127% icon
                // scale 0.95, which OverlayPresentation.pop(i) then multiplies.
                int iconCap = Math.max(4, (int) (cellH * 0.56f));
                float maxScaleByHeight = (iconCap - 2) / (float) ICON_SIZE;
                float desiredScale = maxScaleByHeight * (STATE.iconScalePercent / 100.0f);
                float effectiveScale = OverlayPresentation.pop(i) * Mth.clamp(desiredScale, 0.0f, 8.0f);
                float drawnIconSize = ICON_SIZE * effectiveScale;
                float itemX = x + (cellW - drawnIconSize) / 2.0f;
                float itemY = y + Math.max(1.0f, (iconCap - drawnIconSize) / 2.0f);
                g.pose().pushMatrix();
                g.pose().translate(itemX, itemY);
                g.pose().scale(effectiveScale, effectiveScale);
                g.item(item.getDefaultInstance(), 0, 0);
                g.pose().popMatrix();
                if (STATE.blockedSlots.contains(i)) {
                    // The barrier is drawn at no less than half size so a blocked slot stays
                    // visible even with a tiny icon scale.
                    float barrierScale = Math.max(0.5f, effectiveScale);
                    float barrierX = x + (cellW - ICON_SIZE * barrierScale) / 2.0f;
                    float barrierY = y + Math.max(1.0f, (iconCap - ICON_SIZE * barrierScale) / 2.0f);
                    g.pose().pushMatrix();
                    g.pose().translate(barrierX, barrierY);
                    g.pose().scale(barrierScale, barrierScale);
                    g.item(Items.BARRIER.getDefaultInstance(), 0, 0);
                    g.pose().popMatrix();
                }
                // A text scale of 0 hides labels.
                if (STATE.textScalePercent > 0) {
                    float textScale = BASE_LABEL_SCALE * (STATE.textScalePercent / 100.0f);
                    drawTinyWrappedLabel(g, mc, shortLabel(item), x + 1, y + iconCap, cellW - 4, cellH - iconCap - 2, textScale);
                }
                // A blocked slot shows the opponent who claimed it; other slots show who completed
                // them.
                String completer = STATE.blockedSlots.contains(i) ? STATE.blockedSlotPlayers.get(i) : STATE.completedSlotPlayers.get(i);
                if (showCardPlayerHeads() && completer != null && !completer.isBlank()) {
                    // Head size is 45% of the drawn icon, capped at a quarter of the smaller cell
                    // side and never under 4 pixels.
                    int headSize = Math.max(4, Math.min(Math.max(4, Math.round(drawnIconSize * 0.45f)), Math.max(4, Math.min(cellW, cellH) / 4)));
                    int hx = x2 - headSize - 2;
                    int hy = y + 2;
                    drawPlayerHead(g, mc, completer, hx, hy, headSize);
                }
            }
            OverlayPresentation.slot(g, i, x, y, x2 - x, y2 - y, cardAccent());
            // Right and bottom edges are exclusive, as in slotIndexAt, so hover and click agree.
            if (mouseX >= x && mouseX < x2 && mouseY >= y && mouseY < y2) hoveredIndex = i;
            if (editorOpen && mouseX >= x && mouseX < x2 && mouseY >= y && mouseY < y2) g.fill(x, y, x2, y2, cardBackgroundColor(0x30FFFFFF));
        }
        OverlayPresentation.lines(g, gx, gy, cellW, cellH, side, cardAccent());

        // Refreshed every frame, outside the editor too, for the card filter key.
        STATE.lastHoveredCardItem = hoveredIndex >= 0 && hoveredIndex < STATE.items.size() ? STATE.items.get(hoveredIndex) : null;
        if (editorOpen && hoveredIndex >= 0 && hoveredIndex < STATE.items.size()) {
            Item hoveredItem = STATE.items.get(hoveredIndex);
            g.setComponentTooltipForNextFrame(
                    mc.font,
                    buildEditorTooltip(mc, hoveredItem),
                    BingoOverlayFullscreenSupport.adjustedTooltipX(mouseX, mouseY, mc),
                    BingoOverlayFullscreenSupport.adjustedTooltipY(mouseX, mouseY, mc));
            // The recipe preview is drawn near the cursor together with the item tooltip.
            renderRecipePreviewTooltip(g, mc, hoveredItem, mouseX, mouseY);
        }

        if (BingoOverlayFullscreenSupport.editorChrome(editorOpen)) {
            int border = 0xFFE0E0E0;
            g.fill(drawX, drawY, drawX + drawW, drawY + 1, border);
            g.fill(drawX, drawY + drawH - 1, drawX + drawW, drawY + drawH, border);
            g.fill(drawX, drawY, drawX + 1, drawY + drawH, border);
            g.fill(drawX + drawW - 1, drawY, drawX + drawW, drawY + drawH, border);
            int handleSize = 3;
            g.fill(drawX - 2, drawY - 2, drawX + handleSize + 1, drawY + handleSize + 1, 0xFFF0F0F0);
            g.fill(drawX + drawW - handleSize - 1, drawY - 2, drawX + drawW + 2, drawY + handleSize + 1, 0xFFF0F0F0);
            g.fill(drawX - 2, drawY + drawH - handleSize - 1, drawX + handleSize + 1, drawY + drawH + 2, 0xFFF0F0F0);
            g.fill(drawX + drawW - handleSize - 1, drawY + drawH - handleSize - 1, drawX + drawW + 2, drawY + drawH + 2, 0xFFF0F0F0);
            g.text(mc.font, "M: drag/resize", drawX + 4, drawY - 10, 0xFFFFFFFF, true);
        } else {
            // Negative bounds disable the button; isRescanButtonHit checks the first bound before
            // anything else.
            STATE.rescanButtonX0 = -1;
            STATE.rescanButtonY0 = -1;
            STATE.rescanButtonX1 = -1;
            STATE.rescanButtonY1 = -1;
        }

        // Drawn after the card so it appears on top of it where the two overlap.
        renderScoreboard(g, mc, editorOpen);
    }

    /**
     * Builds rows from detected teams, or one row per player when no team tags were seen, then
     * scales the board to the configured width. Example: width 156 and content 200 give scale
     * 0.76, drawn at a logical width of 205. Height grows to fit, and the drawn height is kept for
     * the editor's hit test.
     */
    private static void renderScoreboard(GuiGraphicsExtractor g, Minecraft mc, boolean editorOpen) {
        ensureScoreboardBounds(mc);
        // A limit of 0 hides the board; the minimum height is stored so hit testing still has a
        // value.
        if (STATE.scoreCountLimit <= 0) {
            STATE.scoreboardLastH = SCOREBOARD_MIN_HEIGHT;
            return;
        }
        int drawX = STATE.scoreboardX;
        int drawY = STATE.scoreboardY;
        int drawW = STATE.scoreboardW;
        List<OverlayScoreboard.Team> teams = new ArrayList<>();
        if (hasDetectedTeams()) {
            for (TeamProgress entry : topTeamEntries()) {
                teams.add(new OverlayScoreboard.Team(entry.teamName, entry.totalScore, teamScoreColor(entry.teamName), new LinkedHashMap<>(entry.playerScores)));
            }
        } else {
            // Without teams each player row uses the card accent colour.
            for (Map.Entry<String, Integer> entry : topPlayerEntries()) teams.add(new OverlayScoreboard.Team(entry.getKey(), entry.getValue(), 0xFF000000 | cardAccent(), Map.of(entry.getKey(), entry.getValue())));
        }
        int contentW = OverlayScoreboard.width(mc.font, teams);
        float scale = Math.max(0.1f, (drawW - 4f) / contentW);
        STATE.scoreboardLastW = drawW;
        // The clamped x is written back, so the stored position follows a narrower screen.
        drawX = Math.max(0, Math.min(drawX, mc.getWindow().getGuiScaledWidth() - drawW));
        STATE.scoreboardX = drawX;
        // The content height times the scale, never under 18; a taller configured height is kept.
        int requiredH = Math.max(SCOREBOARD_MIN_HEIGHT, (int) Math.ceil(OverlayScoreboard.height(teams) * scale));
        int drawH = Math.max(STATE.scoreboardH, requiredH);
        STATE.scoreboardLastH = drawH;
        g.pose().pushMatrix();
        g.pose().translate(drawX, drawY);
        g.pose().scale(scale, scale);
        // Drawn in scaled space, so the logical width is the panel width divided by the scale;
        // heads inside rows are 8 units at that scale.
        OverlayScoreboard.draw(g, mc.font, teams, Math.round(drawW / scale), STATE.scoreFramePercent, STATE.scoreTransparencyPercent, (head, headX, headY) -> {
            if (showScoreboardPlayerHeads()) drawPlayerHead(g, mc, head, headX, headY, 8);
        });
        g.pose().popMatrix();
        g.pose().pushMatrix();
        if (editorOpen) {
            int border = 0xFFE0E0E0;
            g.fill(drawX, drawY, drawX + drawW, drawY + 1, border);
            g.fill(drawX, drawY + drawH - 1, drawX + drawW, drawY + drawH, border);
            g.fill(drawX, drawY, drawX + 1, drawY + drawH, border);
            g.fill(drawX + drawW - 1, drawY, drawX + drawW, drawY + drawH, border);
            int handleSize = 3;
            g.fill(drawX - 2, drawY - 2, drawX + handleSize + 1, drawY + handleSize + 1, 0xFFF0F0F0);
            g.fill(drawX + drawW - handleSize - 1, drawY - 2, drawX + drawW + 2, drawY + handleSize + 1, 0xFFF0F0F0);
            g.fill(drawX - 2, drawY + drawH - handleSize - 1, drawX + handleSize + 1, drawY + drawH + 2, 0xFFF0F0F0);
            g.fill(drawX + drawW - handleSize - 1, drawY + drawH - handleSize - 1, drawX + drawW + 2, drawY + drawH + 2, 0xFFF0F0F0);
            g.text(mc.font, "Drag/resize scoreboard", drawX + 4, drawY - 10, 0xFFFFFFFF, true);
        }
        g.pose().popMatrix();
    }

    /**
     * Sums merged player scores per team, pads the local team with zero rows for its members and
     * the local player, then raises the local total to at least the count of non-blocked
     * auto-completed slots. Sorted by score, ties by name. When cut to the limit the local team is
     * appended if it fell off, so the list may hold limit + 1 entries.
     */
    private static List<TeamProgress> topTeamEntries() {
        Map<String, TeamProgress> merged = new LinkedHashMap<>();
        for (Map.Entry<String, Integer> entry : mergedPlayerScores().entrySet()) {
            String player = entry.getKey();
            int score = entry.getValue();
            String team = teamNameForScorePlayer(player);
            TeamProgress progress = merged.computeIfAbsent(team, TeamProgress::new);
            progress.totalScore += score;
            progress.playerScores.put(player, score);
        }
        includeLocalTeamZeroScores(merged);
        String localTeam = currentLocalTeamName(Minecraft.getInstance());
        if (!localTeam.isBlank()) {
            TeamProgress progress = merged.computeIfAbsent(localTeam, TeamProgress::new);
            int confirmed = 0;
            for (int slot : STATE.autoCompletedSlots) {
                if (slot >= 0 && slot < STATE.items.size() && !STATE.blockedSlots.contains(slot)) confirmed++;
            }
            // Raised, never lowered, so local progress shows even before chat lines credit it.
            progress.totalScore = Math.max(progress.totalScore, confirmed);
        }
        List<TeamProgress> list = new ArrayList<>(merged.values());
        list.sort((a, b) -> {
            int scoreCmp = Integer.compare(b.totalScore, a.totalScore);
            return scoreCmp != 0 ? scoreCmp : a.teamName.compareToIgnoreCase(b.teamName);
        });
        // A limit of 0 would mean no cut; renderScoreboard returns before calling with it.
        int limit = Mth.clamp(STATE.scoreCountLimit, 0, 20);
        if (limit > 0 && list.size() > limit) {
            List<TeamProgress> limited = new ArrayList<>(list.subList(0, limit));
            String keepTeam = STATE.localTeamName;
            if (!keepTeam.isBlank() && limited.stream().noneMatch(team -> team.teamName.equalsIgnoreCase(keepTeam))) {
                list.stream().filter(team -> team.teamName.equalsIgnoreCase(keepTeam)).findFirst().ifPresent(limited::add);
            }
            return limited;
        }
        return list;
    }

    /**
     * Teams count as detected once any tab-list entry carried a team tag in this game;
     * refreshTeamSnapshot sets it and only a game reset clears it.
     */
    private static boolean hasDetectedTeams() {
        return STATE.explicitTeamTagsDetected;
    }

    /**
     * True when any scoring player maps to a team, or, with no scores yet, when any team mapping
     * exists.
     */
    private static boolean scorePlayersHaveTeamMatches() {
        if (STATE.playerScores.isEmpty()) return !STATE.playerTeams.isEmpty();
        for (String player : STATE.playerScores.keySet()) {
            if (!teamNameForScorePlayer(player).equals("Unknown Team")) return true;
        }
        return false;
    }

    /**
     * Exact key first, then a case-insensitive or canonical match over all mappings. The literal
     * "Unknown Team" is a sentinel that callers compare against.
     */
    private static String teamNameForScorePlayer(String scorePlayer) {
        String canonical = canonicalPlayerName(scorePlayer);
        String direct = STATE.playerTeams.get(scorePlayer);
        if (direct != null && !direct.isBlank()) return direct;
        for (Map.Entry<String, String> entry : STATE.playerTeams.entrySet()) {
            String key = entry.getKey();
            String keyCanonical = canonicalPlayerName(key);
            if (key.equalsIgnoreCase(scorePlayer) || keyCanonical.equals(canonical)) return entry.getValue();
        }
        return "Unknown Team";
    }

    /**
     * Cached once found; stays empty until the local player maps to a team.
     */
    private static String currentLocalTeamName(Minecraft mc) {
        if (!STATE.localTeamName.isBlank()) return STATE.localTeamName;
        if (mc == null || mc.player == null) return "";
        String local = mc.player.getGameProfile().name();
        String team = teamNameForScorePlayer(local);
        if (team.isBlank() || "Unknown Team".equals(team)) return "";
        STATE.localTeamName = team;
        return team;
    }

    /**
     * Player-mode rows: merged scores plus the local player at 0 when absent, sorted by score then
     * name; when cut to the limit the local player is appended if it fell off.
     */
    private static List<Map.Entry<String, Integer>> topPlayerEntries() {
        Map<String, Integer> merged = mergedPlayerScores();
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) merged.putIfAbsent(displayNameForScorePlayer(mc.player.getGameProfile().name()), 0);
        List<Map.Entry<String, Integer>> list = new ArrayList<>(merged.entrySet());
        list.sort((a, b) -> {
            int scoreCmp = Integer.compare(b.getValue(), a.getValue());
            return scoreCmp != 0 ? scoreCmp : a.getKey().compareToIgnoreCase(b.getKey());
        });
        int limit = Mth.clamp(STATE.scoreCountLimit, 0, 20);
        if (limit > 0 && list.size() > limit) {
            List<Map.Entry<String, Integer>> limited = new ArrayList<>(list.subList(0, limit));
            if (mc.player != null) {
                String keepPlayer = mc.player.getGameProfile().name();
                boolean hasKeep = limited.stream().anyMatch(entry -> entry.getKey().equalsIgnoreCase(keepPlayer));
                if (!hasKeep) {
                    list.stream().filter(entry -> entry.getKey().equalsIgnoreCase(keepPlayer)).findFirst().ifPresent(limited::add);
                }
            }
            return limited;
        }
        return list;
    }

    /**
     * Merged, sorted copy of one team's player scores.
     */
    private static List<Map.Entry<String, Integer>> sortedPlayerEntries(TeamProgress progress) {
        List<Map.Entry<String, Integer>> players = new ArrayList<>(mergeScoreMap(progress.playerScores).entrySet());
        players.sort((a, b) -> {
            int scoreCmp = Integer.compare(b.getValue(), a.getValue());
            return scoreCmp != 0 ? scoreCmp : a.getKey().compareToIgnoreCase(b.getKey());
        });
        return players;
    }

    /**
     * Makes sure the local team and its known members appear with at least 0, then recomputes the
     * total from merged player scores so two spellings of one name do not count twice.
     */
    private static void includeLocalTeamZeroScores(Map<String, TeamProgress> merged) {
        String localTeam = currentLocalTeamName(Minecraft.getInstance());
        if (localTeam.isBlank()) return;
        TeamProgress progress = merged.computeIfAbsent(localTeam, TeamProgress::new);
        for (String member : STATE.teamMembers) progress.playerScores.putIfAbsent(displayNameForScorePlayer(member), 0);
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) progress.playerScores.putIfAbsent(displayNameForScorePlayer(mc.player.getGameProfile().name()), 0);
        progress.totalScore = 0;
        for (int score : mergeScoreMap(progress.playerScores).values()) progress.totalScore += score;
    }

    /**
     * Chat-recorded scores merged by canonical name, combined with per-player counts of
     * auto-completed slots; with no teams all completions go to the local player. Each player
     * keeps the larger number, not the sum, so a find seen both in chat and on the card counts
     * once. Example: chat 3 and completions 2 give 3.
     */
    private static Map<String, Integer> mergedPlayerScores() {
        Map<String, Integer> merged = mergeScoreMap(STATE.playerScores);
        Map<String, Integer> completionScores = new HashMap<>();
        Minecraft mc = Minecraft.getInstance();
        for (int slot : STATE.autoCompletedSlots) {
            if (slot < 0 || slot >= STATE.items.size() || STATE.blockedSlots.contains(slot)) continue;
            String player = STATE.completedSlotPlayers.get(slot);
            if (!hasDetectedTeams() && mc.player != null) player = mc.player.getGameProfile().name();
            if (player != null && !player.isBlank()) completionScores.merge(displayNameForScorePlayer(player), 1, Integer::sum);
        }
        for (Map.Entry<String, Integer> entry : completionScores.entrySet()) {
            // A completion name joins an existing row with the same canonical name and keeps that
            // row's spelling.
            String key = merged.keySet().stream()
                    .filter(existing -> canonicalPlayerName(existing).equals(canonicalPlayerName(entry.getKey())))
                    .findFirst()
                    .orElse(entry.getKey());
            merged.merge(key, entry.getValue(), Math::max);
        }
        return merged;
    }

    /**
     * Player skin textures are 64 pixels square.
     */
    private static final int HEAD_TEXTURE_SIZE = 64;

    /**
     * In full-card mode with no blocked slots: when the chat-recorded score of the local player,
     * or of the local team when teams exist, equals the card size, every slot is marked complete
     * through the shared path. Example: 25 items and a score of 25 mark all 25 slots, unless all
     * are already auto-completed.
     */
    private static void reconcileFullCardTotal(Minecraft mc) {
        if (mc.player == null) return;
        if (!"full".equals(STATE.winMode) || STATE.items.isEmpty()) return;
        if (!STATE.blockedSlots.isEmpty()) return;

        Map<String, Integer> scores = mergeScoreMap(STATE.playerScores);
        int ourScore = 0;
        for (Map.Entry<String, Integer> e : scores.entrySet()) {
            boolean local = hasDetectedTeams()
                ? isLocalTeammate(e.getKey())
                : canonicalPlayerName(e.getKey()).equals(canonicalPlayerName(mc.player.getGameProfile().name()));
            if (local) {
                ourScore += e.getValue();
            }
        }
        int total = STATE.items.size();
        if (ourScore != total) return;

        Set<Integer> allSlots = new HashSet<>();
        if (STATE.autoCompletedSlots.size() >= total) return;
        for (int i = 0; i < total; i++) {
            allSlots.add(i);
        }
        applySharedCompletionSlots(allSlots, mc);
    }

    /**
     * Groups entries by the canonical form of their tab-list display name and sums them; the first
     * spelling met becomes the key. Example: "PlayerA" 2 and "[Red] PlayerA" 1 become "PlayerA" 3.
     */
    private static Map<String, Integer> mergeScoreMap(Map<String, Integer> input) {
        Map<String, Integer> out = new LinkedHashMap<>();
        Map<String, String> canonicalToDisplay = new HashMap<>();
        for (Map.Entry<String, Integer> entry : input.entrySet()) {
            String display = displayNameForScorePlayer(entry.getKey());
            String canonical = canonicalPlayerName(display);
            if (canonical.isBlank()) canonical = canonicalPlayerName(entry.getKey());
            String key = canonicalToDisplay.computeIfAbsent(canonical, ignored -> display);
            out.merge(key, entry.getValue(), Integer::sum);
        }
        return out;
    }

    /**
     * The tab-list spelling of a matching online player, or the name unchanged.
     */
    private static String displayNameForScorePlayer(String player) {
        PlayerInfo info = playerInfoForName(Minecraft.getInstance(), player);
        return info == null ? player : info.getProfile().name();
    }

    private static void drawScaledText(GuiGraphicsExtractor g, Minecraft mc, String text, int x, int y, int color, boolean shadow, float scale) {
        // Skips the matrix push when the scale is within 0.01 of 1.
        if (Math.abs(scale - 1.0F) < 0.01F) {
            g.text(mc.font, text, x, y, color, shadow);
            return;
        }
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.pose().scale(scale, scale);
        g.text(mc.font, text, 0, 0, color, shadow);
        g.pose().popMatrix();
    }

    /**
     * Draws the 8x8 face at (8,8) of the 64x64 skin, then the hat layer at (40,8) over it; a grey
     * square stands in when no skin is found.
     */
    private static void drawPlayerHead(GuiGraphicsExtractor g, Minecraft mc, String player, int x, int y, int size) {
        Identifier texture = playerSkinTexture(mc, player);
        if (texture == null) {
            g.fill(x, y, x + size, y + size, 0xFF303030);
            return;
        }
        g.blit(RenderPipelines.GUI_TEXTURED, texture, x, y, 8.0F, 8.0F, size, size, 8, 8, HEAD_TEXTURE_SIZE, HEAD_TEXTURE_SIZE);
        g.blit(RenderPipelines.GUI_TEXTURED, texture, x, y, 40.0F, 8.0F, size, size, 8, 8, HEAD_TEXTURE_SIZE, HEAD_TEXTURE_SIZE);
    }

    private static boolean showCardPlayerHeads() {
        return STATE.playerHeadsMode == PLAYER_HEADS_CARD || STATE.playerHeadsMode == PLAYER_HEADS_BOTH;
    }

    private static boolean showScoreboardPlayerHeads() {
        return STATE.playerHeadsMode == PLAYER_HEADS_SCOREBOARD || STATE.playerHeadsMode == PLAYER_HEADS_BOTH;
    }

    private static String playerHeadsModeLabel() {
        return switch (STATE.playerHeadsMode) {
            case PLAYER_HEADS_NONE -> "none";
            case PLAYER_HEADS_CARD -> "card";
            case PLAYER_HEADS_SCOREBOARD -> "scoreboard";
            default -> "both";
        };
    }

    private static void cyclePlayerHeadsMode() {
        STATE.playerHeadsMode = switch (STATE.playerHeadsMode) {
            case PLAYER_HEADS_BOTH -> PLAYER_HEADS_CARD;
            case PLAYER_HEADS_CARD -> PLAYER_HEADS_SCOREBOARD;
            case PLAYER_HEADS_SCOREBOARD -> PLAYER_HEADS_NONE;
            default -> PLAYER_HEADS_BOTH;
        };
    }

    /**
     * Null when the player is not in the tab list or the skin has no body texture.
     */
    private static Identifier playerSkinTexture(Minecraft mc, String player) {
        PlayerInfo info = playerInfoForName(mc, player);
        if (info == null) return null;
        PlayerSkin skin = info.getSkin();
        return skin == null || skin.body() == null ? null : skin.body().texturePath();
    }

    /**
     * First tab-list entry matching the name case-insensitively or by canonical form; null without
     * a connection or for a blank name.
     */
    private static PlayerInfo playerInfoForName(Minecraft mc, String player) {
        if (mc.player == null || mc.player.connection == null || player == null || player.isBlank()) return null;
        String wanted = canonicalPlayerName(player);
        for (PlayerInfo info : mc.player.connection.getOnlinePlayers()) {
            String profileName = info.getProfile().name();
            String profileKey = canonicalPlayerName(profileName);
            if (profileName.equalsIgnoreCase(player) || profileKey.equals(wanted)) return info;
        }
        return null;
    }

    /**
     * Gives an unset card a default: max(330, side * 52) capped at the screen minus 16, placed 180
     * pixels from the right. Then clamps size and position to the screen with an 8-pixel margin,
     * and clamps the scale sliders. Example: 480 wide with side 5 gives width 330 and x = max(8,
     * -30) = 8.
     */
    private static void ensurePanelBounds(Minecraft mc, int side) {
        int guiW = mc.getWindow().getGuiScaledWidth();
        int guiH = mc.getWindow().getGuiScaledHeight();

        if (STATE.panelW <= 0 || STATE.panelH <= 0) {
            int desired = Math.max(DEFAULT_PANEL_SIZE, side * 52);
            STATE.panelW = Math.min(guiW - 16, desired);
            STATE.panelH = Math.min(guiH - 16, desired);
            STATE.panelX = Math.max(8, guiW - STATE.panelW - RIGHT_SIDEBAR_GAP);
            STATE.panelY = 8;
        }

        // The inner max keeps each upper bound at least the lower one on tiny screens.
        STATE.panelW = Mth.clamp(STATE.panelW, MIN_PANEL_SIZE, Math.max(MIN_PANEL_SIZE, guiW - 16));
        STATE.panelH = Mth.clamp(STATE.panelH, MIN_PANEL_SIZE, Math.max(MIN_PANEL_SIZE, guiH - 16));
        STATE.panelX = Mth.clamp(STATE.panelX, 8, Math.max(8, guiW - STATE.panelW - 8));
        STATE.panelY = Mth.clamp(STATE.panelY, 8, Math.max(8, guiH - STATE.panelH - 8));
        STATE.textScalePercent = Mth.clamp(STATE.textScalePercent, 0, 150);
        STATE.iconScalePercent = Mth.clamp(STATE.iconScalePercent, 0, 220);
        STATE.scoreCountLimit = Mth.clamp(STATE.scoreCountLimit, 0, 20);
    }

    /**
     * Gives an unplaced scoreboard the default width and a top-right spot, then clamps it; the
     * vertical clamp uses the taller of the drawn and configured heights so the drawn board stays
     * on screen.
     */
    private static void ensureScoreboardBounds(Minecraft mc) {
        int guiW = mc.getWindow().getGuiScaledWidth();
        int guiH = mc.getWindow().getGuiScaledHeight();
        if (STATE.scoreboardW <= 0) {
            STATE.scoreboardW = SCOREBOARD_DEFAULT_WIDTH;
        }
        STATE.scoreboardW = Mth.clamp(STATE.scoreboardW, SCOREBOARD_MIN_WIDTH, Math.max(SCOREBOARD_MIN_WIDTH, guiW - 16));
        STATE.scoreboardH = Mth.clamp(STATE.scoreboardH, SCOREBOARD_MIN_HEIGHT, Math.max(SCOREBOARD_MIN_HEIGHT, guiH - 16));
        if (STATE.scoreboardX < 0 || STATE.scoreboardY < 0) {
            STATE.scoreboardX = Math.max(8, guiW - STATE.scoreboardW - SCOREBOARD_RIGHT_MARGIN);
            STATE.scoreboardY = SCOREBOARD_TOP_MARGIN;
        }
        int panelH = Math.max(SCOREBOARD_MIN_HEIGHT, Math.max(STATE.scoreboardLastH, STATE.scoreboardH));
        STATE.scoreboardX = Mth.clamp(STATE.scoreboardX, 8, Math.max(8, guiW - STATE.scoreboardW - 8));
        STATE.scoreboardY = Mth.clamp(STATE.scoreboardY, 8, Math.max(8, guiH - panelH - 8));
    }

    /**
     * Reads the layout file when it exists. Any error stops reading; fields set before it keep
     * their new values and the rest stay as they were. Missing keys take the defaults given here.
     * Percentages are clamped now; text scale, icon scale and score count are clamped by
     * ensurePanelBounds.
     */
    private static void loadLayout() {
        try {
            if (!Files.exists(LAYOUT_PATH)) return;
            Properties p = new Properties();
            try (InputStream in = Files.newInputStream(LAYOUT_PATH)) {
                p.load(in);
            }
            STATE.panelX = Integer.parseInt(p.getProperty("x", "-1"));
            STATE.panelY = Integer.parseInt(p.getProperty("y", "-1"));
            STATE.panelW = Integer.parseInt(p.getProperty("w", "-1"));
            STATE.panelH = Integer.parseInt(p.getProperty("h", "-1"));
            STATE.scoreFramePercent = Mth.clamp(Integer.parseInt(p.getProperty("score_frame", "100")), 0, 100);
            STATE.scoreTransparencyPercent = Mth.clamp(Integer.parseInt(p.getProperty("score_transparency", "0")), 0, 100);
            STATE.manualTeamColor = Mth.clamp(Integer.parseInt(p.getProperty("team_color", "11")), 0, TEAM_COLORS.length - 1);
            STATE.cardFramePercent = Mth.clamp(Integer.parseInt(p.getProperty("card_frame", "100")), 0, 100);
            STATE.cardTransparencyPercent = Mth.clamp(Integer.parseInt(p.getProperty("card_transparency", "0")), 0, 100);
            STATE.textScalePercent = Integer.parseInt(p.getProperty("text_scale", "100"));
            STATE.iconScalePercent = Integer.parseInt(p.getProperty("icon_scale", "100"));
            STATE.scoreCountLimit = Integer.parseInt(p.getProperty("score_count_limit", "8"));
            // Older files hold only the player_heads boolean, mapped to both or none.
            String playerHeadMode = p.getProperty("player_heads_mode", "");
            if (!playerHeadMode.isBlank()) {
                STATE.playerHeadsMode = Mth.clamp(Integer.parseInt(playerHeadMode), PLAYER_HEADS_NONE, PLAYER_HEADS_BOTH);
            } else {
                boolean legacyPlayerHeads = Boolean.parseBoolean(p.getProperty("player_heads", "true"));
                STATE.playerHeadsMode = legacyPlayerHeads ? PLAYER_HEADS_BOTH : PLAYER_HEADS_NONE;
            }
            STATE.hideOffhandMap = Boolean.parseBoolean(p.getProperty("hide_offhand_map", "false"));
            STATE.scoreboardX = Integer.parseInt(p.getProperty("scoreboard_x", "-1"));
            STATE.scoreboardY = Integer.parseInt(p.getProperty("scoreboard_y", "-1"));
            STATE.scoreboardW = Integer.parseInt(p.getProperty("scoreboard_w", Integer.toString(SCOREBOARD_DEFAULT_WIDTH)));
            STATE.scoreboardH = Integer.parseInt(p.getProperty("scoreboard_h", Integer.toString(SCOREBOARD_MIN_HEIGHT)));
            STATE.sliderPanelX = Integer.parseInt(p.getProperty("slider_x", "10"));
            STATE.sliderPanelY = Integer.parseInt(p.getProperty("slider_y", "-1"));
            STATE.sliderPanelW = Integer.parseInt(p.getProperty("slider_w", "128"));
            STATE.sliderPanelH = Integer.parseInt(p.getProperty("slider_h", "42"));
            // The blacklist is stored as ids joined by ";"; blank tokens are skipped.
            String blacklist = p.getProperty("blacklist", "");
            STATE.blacklistedItemIds.clear();
            if (!blacklist.isBlank()) {
                for (String token : blacklist.split(";")) {
                    String id = token == null ? "" : token.trim();
                    if (!id.isEmpty()) {
                        STATE.blacklistedItemIds.add(id);
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Writes the whole layout and blacklist into one file, ignoring errors. player_heads is
     * written as well so a reader of the older key still gets a boolean.
     */
    private static void saveLayout() {
        try {
            Properties p = new Properties();
            p.setProperty("x", Integer.toString(STATE.panelX));
            p.setProperty("y", Integer.toString(STATE.panelY));
            p.setProperty("w", Integer.toString(STATE.panelW));
            p.setProperty("h", Integer.toString(STATE.panelH));
            p.setProperty("score_frame", Integer.toString(STATE.scoreFramePercent));
            p.setProperty("score_transparency", Integer.toString(STATE.scoreTransparencyPercent));
            p.setProperty("team_color", Integer.toString(STATE.manualTeamColor));
            p.setProperty("card_frame", Integer.toString(STATE.cardFramePercent));
            p.setProperty("card_transparency", Integer.toString(STATE.cardTransparencyPercent));
            p.setProperty("text_scale", Integer.toString(STATE.textScalePercent));
            p.setProperty("icon_scale", Integer.toString(STATE.iconScalePercent));
            p.setProperty("score_count_limit", Integer.toString(STATE.scoreCountLimit));
            p.setProperty("player_heads_mode", Integer.toString(STATE.playerHeadsMode));
            p.setProperty("player_heads", Boolean.toString(STATE.playerHeadsMode != 0));
            p.setProperty("hide_offhand_map", Boolean.toString(STATE.hideOffhandMap));
            p.setProperty("scoreboard_x", Integer.toString(STATE.scoreboardX));
            p.setProperty("scoreboard_y", Integer.toString(STATE.scoreboardY));
            p.setProperty("scoreboard_w", Integer.toString(STATE.scoreboardW));
            p.setProperty("scoreboard_h", Integer.toString(STATE.scoreboardH));
            p.setProperty("slider_x", Integer.toString(STATE.sliderPanelX));
            p.setProperty("slider_y", Integer.toString(STATE.sliderPanelY));
            p.setProperty("slider_w", Integer.toString(STATE.sliderPanelW));
            p.setProperty("slider_h", Integer.toString(STATE.sliderPanelH));
            p.setProperty("blacklist", String.join(";", STATE.blacklistedItemIds));
            try (OutputStream out = Files.newOutputStream(LAYOUT_PATH)) {
                p.store(out, "Bingo Overlay HUD layout");
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Starts a search capture; a non-forced call respects the cooldown. Every buffer is reset, and
     * the count of each line already in chat history is stored, so pollRecentChat only reads
     * copies that arrive afterwards. Example: a line present twice now has baseline 2, and a third
     * copy later gives one new line.
     */
    private static void requestSearch(Minecraft mc, boolean force) {
        if (mc.player == null || mc.player.connection == null) return;
        if (!force && STATE.requestCooldown > 0) return;

        STATE.awaitingSearch = true;
        STATE.captureTicksRemaining = CHAT_CAPTURE_TICKS;
        STATE.stableTicks = 0;
        STATE.markerSeen = false;

        STATE.searchBestParsedCount = 0;
        // Suppression lasts as long as the capture so the reply lines can be hidden from chat.
        STATE.searchChatSuppressTicks = CHAT_CAPTURE_TICKS;
        STATE.searchBuffer.setLength(0);

        STATE.searchParsedItems.clear();
        STATE.searchParsedCompletedSlots.clear();
        STATE.searchParsedCompletedItems.clear();

        // Remember what is already in chat so only lines arriving after the command are parsed
        STATE.searchChatBaselineCounts.clear();
        STATE.searchChatConsumedCounts.clear();
        for (String line : mc.gui.hud.getChat().getRecentChat()) {
            if (line == null || line.isBlank()) continue;
            STATE.searchChatBaselineCounts.merge(line, 1, Integer::sum);
        }

        STATE.requestCooldown = REQUEST_COOLDOWN_TICKS;
        // Sent without a slash, as sendCommand takes the bare command.
        mc.player.connection.sendCommand("search");
    }

    /**
     * Ends a capture. A true argument locks a non-empty card so later replies cannot replace it.
     * Pending opponent claims whose scan has run out get a fallback slot now. The one-off rescan
     * permission is used up here.
     */
    private static void finalizeSearchCapture(boolean lockCardContents) {
        BingoOverlaySearchOrderSupport.applyFinalSearchCapture();
        STATE.awaitingSearch = false;
        if (lockCardContents && !STATE.items.isEmpty()) {
            STATE.cardContentsLocked = true;
        }
        if (STATE.pendingOpponentBlocks > 0 && STATE.opponentBlockScanTicks <= 0) {
            applyFallbackPendingLockoutBlocks(Minecraft.getInstance());
        }
        STATE.allowCardRescanReplace = false;
        STATE.initialSearchDelayTicks = 0;
    }

    /**
     * Clears everything derived from the current card: slot sets, completion and block state, map
     * samples and history, recipe caches and pending inference. Scores, teams and known collectors
     * are kept.
     */
    private static void resetCardForNewSearch() {
        STATE.items.clear();
        STATE.highlightedSlots.clear();
        STATE.autoCompletedSlots.clear();
        STATE.sharedCompletedSlots.clear();
        STATE.blockedSlots.clear();
        STATE.completedItems.clear();
        STATE.blockedItems.clear();
        STATE.completedSlotPlayers.clear();
        STATE.blockedSlotPlayers.clear();
        STATE.announcedSharedCompletedSlots.clear();
        STATE.announcedBlockedSlots.clear();
        STATE.previousMapCellSamples.clear();
        STATE.pendingBaselineMapCellSamples.clear();
        STATE.lastMapCellSamples.clear();
        STATE.mapHistory.clear();
        STATE.previousMapColors = null;
        STATE.pendingBaselineMapColors = null;
        STATE.lastMapColors = null;
        STATE.editorTooltipCache.clear();
        STATE.recipePreviewCache.clear();
        STATE.allCraftingRecipePreviews.clear();
        STATE.allRecipePreviewOptions.clear();
        STATE.allCraftingRecipePreviewsLoaded = false;
        for (int slot = 0; slot < STATE.items.size(); slot++) {
            String collector = STATE.itemCollectors.get(STATE.items.get(slot));
            if (collector != null) {
                STATE.completedSlotPlayers.put(slot, collector);
            }
        }
        // Forces a fresh inventory snapshot so items already owned are not taken as new finds.
        STATE.inventorySnapshotReady = false;
        STATE.lastTrackedCounts.clear();
        STATE.opponentBlockScanTicks = 0;
        STATE.pendingOpponentBlocks = 0;
        STATE.pendingOpponentPlayer = "";
        clearPendingTeamCompletion();
        STATE.pendingOpponentBaselineCompletedItems.clear();
        STATE.pendingOpponentBlockWaitCycles = 0;
        STATE.lastSearchCompletedItems.clear();
        STATE.lockoutPollTicks = 0;
        STATE.bestPendingBlockedSlot = -1;
        STATE.bestPendingBlockedScore = Integer.MIN_VALUE;
        STATE.cardContentsLocked = false;
        STATE.allowCardRescanReplace = false;
        STATE.searchBestParsedCount = 0;
    }

    /**
     * Backup to the chat callbacks: counts each distinct recent line, subtracts its count from the
     * start of the search and handles only copies not yet consumed. Example: baseline 1, now 3
     * copies, consumed 1: available is 2, so one more copy is handled and consumed becomes 2.
     */
    private static void pollRecentChat(Minecraft mc) {
        Map<String, Integer> currentCounts = new LinkedHashMap<>();
        for (String line : mc.gui.hud.getChat().getRecentChat()) {
            if (line == null || line.isBlank()) continue;
            currentCounts.merge(line, 1, Integer::sum);
        }

        for (Map.Entry<String, Integer> entry : currentCounts.entrySet()) {
            String line = entry.getKey();
            int baseline = STATE.searchChatBaselineCounts.getOrDefault(line, 0);
            int available = Math.max(0, entry.getValue() - baseline);
            int consumed = STATE.searchChatConsumedCounts.getOrDefault(line, 0);
            for (int i = consumed; i < available; i++) {
                // Lines are compared by text only, so identical lines are told apart by how many
                // times they appear.
                handleBufferedLine(line);
            }
            if (available > 0) {
                STATE.searchChatConsumedCounts.put(line, available);
            }
        }
    }

    /**
     * Adds a polled reply line to the buffer and re-parses the whole buffer, so items split across
     * lines are read together.
     */
    private static void handleBufferedLine(String plain) {
        boolean looksSearchResponse = isLikelySearchResponseLine(plain);

        if (!looksSearchResponse) {
            return;
        }

        if (isSearchHeaderLine(plain)) STATE.markerSeen = true;
        STATE.searchBuffer.append('\n').append(plain);

        List<Item> parsed = parseItemsFromText(STATE.searchBuffer.toString());
        maybeReplaceCardItemsFromSearch(parsed);
    }

    /**
     * Guards against partial replies: once the card has items, a parse with fewer items than the
     * best so far is ignored, and a locked card is only replaced during a rescan. Example: after
     * 25 items were read, a later 3-item parse changes nothing.
     */
    private static void maybeReplaceCardItemsFromSearch(List<Item> parsed) {
        if (parsed == null || parsed.isEmpty()) {
            return;
        }

        int parsedCount = parsed.size();
        if (parsedCount < STATE.searchBestParsedCount && !STATE.items.isEmpty()) {
            return;
        }

        boolean shouldReplace = !STATE.cardContentsLocked || STATE.allowCardRescanReplace;
        if (shouldReplace && !parsed.equals(STATE.items)) {
            // A changed card restarts the settle count.
            STATE.stableTicks = 0;
            replaceCardItems(parsed);
        }

        if (parsedCount > STATE.searchBestParsedCount) {
            STATE.searchBestParsedCount = parsedCount;
        }
    }

    /**
     * Installs a new item order. Slot sets are rebuilt from the item-level completed and blocked
     * sets because old slot indexes no longer fit; the rebuilt slots count as already announced.
     * Collectors are re-attached by item and the inventory snapshot is retaken.
     */
    private static void replaceCardItems(List<Item> parsedItems) {
        STATE.items.clear();
        STATE.items.addAll(parsedItems);
        // Reordering happens before any slot index is derived below, so every slot set uses the
        // final order.
        BingoOverlayColumnOrderFix.reorder(STATE.items);

        STATE.highlightedSlots.clear();
        STATE.autoCompletedSlots.clear();
        STATE.sharedCompletedSlots.clear();
        STATE.blockedSlots.clear();
        STATE.completedSlotPlayers.clear();
        STATE.blockedSlotPlayers.clear();

        for (int i = 0; i < STATE.items.size(); i++) {
            if (STATE.completedItems.contains(STATE.items.get(i))) {
                STATE.autoCompletedSlots.add(i);
            }
            if (STATE.blockedItems.contains(STATE.items.get(i))) {
                STATE.blockedSlots.add(i);
            }
        }

        STATE.announcedSharedCompletedSlots.clear();
        for (int i = 0; i < STATE.items.size(); i++) {
            if (STATE.completedItems.contains(STATE.items.get(i))) {
                STATE.announcedSharedCompletedSlots.add(i);
            }
        }
        STATE.announcedBlockedSlots.clear();
        STATE.announcedBlockedSlots.addAll(STATE.blockedSlots);
        STATE.editorTooltipCache.clear();
        STATE.recipePreviewCache.clear();
        STATE.allCraftingRecipePreviews.clear();
        STATE.allRecipePreviewOptions.clear();
        STATE.allCraftingRecipePreviewsLoaded = false;
        for (int slot = 0; slot < STATE.items.size(); slot++) {
            String collector = STATE.itemCollectors.get(STATE.items.get(slot));
            if (collector != null) {
                STATE.completedSlotPlayers.put(slot, collector);
            }
        }
        STATE.inventorySnapshotReady = false;
        STATE.lastTrackedCounts.clear();
    }

    /**
     * Forgets all score data and the last found-item line.
     */
    private static void resetScoreboard() {
        STATE.playerScores.clear();
        STATE.scoreboardAnimRows.clear();
        STATE.scoreChatLineCounts.clear();
        STATE.lastScoreLine = "";
        STATE.lastScoreLineTick = -1000L;
    }


    /**
     * Wipes everything tied to one game: card, scores, teams, search, map and lockout state and
     * the lobby flags. Layout, blacklist and auto-roll flags survive.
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

        // onClientTick snapshots the chat history on the next tick when this is set.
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
     * Map id of the stack chosen by getMapStack, or null.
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
     * Main hand first, then off hand.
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
     * Order of preference: a held map when no card map is known or it matches; the card's map in
     * either hand; the card's map anywhere in the inventory; any held map; the first map in the
     * inventory. Example: card map 7 in the inventory while map 3 is held gives map 7.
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

        if (held != null) return held;

        for (int i = 0; i < size; i++) {
            ItemStack stack = inv.getItem(i);
            if (stack != null && stack.has(DataComponents.MAP_ID)) return stack;
        }

        return null;
    }

    /**
     * Items listed after the furthest card header marker in the text; empty when no header is
     * present.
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
     * Lower-cased hover name for labels; both chain ids are shown as "iron chain".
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
     * Item for the chain alias: iron_chain when registered, else chain, else null.
     */
    private static Item resolveChainAliasItem() {
        Item ironChain = BuiltInRegistries.ITEM.getValue(Identifier.tryParse("minecraft:iron_chain"));
        if (ironChain != null && ironChain != Items.AIR) return ironChain;

        Item chain = BuiltInRegistries.ITEM.getValue(Identifier.tryParse("minecraft:chain"));
        return (chain != null && chain != Items.AIR) ? chain : null;
    }

    /**
     * Tooltip lines are cached per item until the card changes, then passed through the
     * full-screen helper's compactTooltip.
     */
    private static List<Component> buildEditorTooltip(Minecraft mc, Item item) {
        return BingoOverlayFullscreenSupport.compactTooltip(STATE.editorTooltipCache.computeIfAbsent(item, it -> {
            ItemStack stack = it.getDefaultInstance();
            return new ArrayList<>(Screen.getTooltipFromItem(mc, stack));
        }));
    }

    /**
     * Builds the recipe panel for a card item. Concrete gets its powder recipe plus a water step.
     * Dyed variants show the base item's recipe, with dyes removed from it for harnesses and
     * dyed-colour stacks, plus a dye step unless it has the same layout. A plain crafting recipe
     * may gain a stonecutter step.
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
            // A dye step laid out like the base panel would only repeat it, so it is skipped.
            if (dyeStep != null && !sameRecipeShape(preview, dyeStep)) {
                preview = preview.withExtraStep(dyeStep, "Dye");
            }
        }
        preview = withUsefulStonecutStep(mc, recipeStack, preview);
        return preview == null ? Optional.empty() : Optional.of(preview);
    }

    /**
     * Hand-written overrides first; otherwise the best recipe-book preview or the best preview
     * indexed from the client jar. When both exist the jar preview wins only if its grid has more
     * filled cells than the book preview has inputs.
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
     * Among recipe-book and jar previews for the item, takes one containing a dye, preferring
     * crafting and then more inputs; falls back to a built dye recipe.
     */
    private static RecipePreview getDyeRecipePreview(Minecraft mc, ItemStack stack) {
        RecipePreview best = null;
        int bestScore = Integer.MIN_VALUE;
        List<RecipePreview> previews = new ArrayList<>(buildRecipePreviewsFromClientRecipeBook(mc, stack));
        ensureRecipePreviewIndexLoaded(mc);
        previews.addAll(STATE.allRecipePreviewOptions.getOrDefault(stack.getItem(), List.of()));
        for (RecipePreview preview : previews) {
            if (!recipeContainsDye(preview)) continue;
            // Every preview reaching this line contains a dye, so the 1000 is added to all and
            // does not change the order.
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
     * Overrides for minecraft items only: netherite gear gets a smithing preview, and sugar a
     * single sugar cane in the first grid cell.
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
     * Maps each netherite tool or armour piece to its diamond base; the preview is template, base
     * and ingot. Other netherite items give null.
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

        ItemStack template = stackForItemId("minecraft:netherite_upgrade_smithing_template");
        ItemStack base = stackForItemId("minecraft:" + basePath);
        ItemStack ingot = stackForItemId("minecraft:netherite_ingot");
        if (template.isEmpty() || base.isEmpty() || ingot.isEmpty()) return null;
        return new RecipePreview("smith", List.of(template, base, ingot), output.copy(), false, null, null);
    }

    /**
     * Single-item stack for an id, or the empty stack for unknown ids and air.
     */
    private static ItemStack stackForItemId(String id) {
        Identifier key = Identifier.tryParse(id);
        if (key == null) return ItemStack.EMPTY;
        Item item = BuiltInRegistries.ITEM.getValue(key);
        return item == null || item == Items.AIR ? ItemStack.EMPTY : new ItemStack(item);
    }

    /**
     * Builds a two-input crafting preview: base item in the first cell, dye in the second. For a
     * stack with a dyed colour the dye is the one nearest that colour; for coloured item ids the
     * colour comes from the path prefix. Null when no distinct base or no dye item is found.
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
                // Strips the suffix and its joining underscore: "red_stained_glass" minus
                // "stained_glass" and one character leaves "red".
                String colorName = path.substring(0, path.length() - suffix.length() - 1);
                dye = DyeColor.byName(colorName, null);
                base = baseRecipeStackForDyedTarget(stack);
            }
        }

        // A base identical to the target would show the item made from itself, so null is
        // returned.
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
     * Nearest dye by squared RGB distance; on a tie the earlier dye in enum order wins.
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
     * For "x_concrete": the powder's recipe followed by a water step turning powder into concrete;
     * null for other items or when the powder has no recipe.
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

    /**
     * Appends "_powder" to a minecraft concrete path, e.g. "red_concrete" to
     * "red_concrete_powder"; paths already ending in "_powder" are excluded.
     */
    private static ItemStack concretePowderFor(ItemStack concreteStack) {
        Identifier key = concreteStack == null || concreteStack.isEmpty()
                ? null
                : BuiltInRegistries.ITEM.getKey(concreteStack.getItem());
        if (key == null || !"minecraft".equals(key.getNamespace())) return ItemStack.EMPTY;
        String path = key.getPath();
        if (!path.endsWith("_concrete") || path.endsWith("_concrete_powder")) return ItemStack.EMPTY;
        Item powder = BuiltInRegistries.ITEM.getValue(Identifier.fromNamespaceAndPath(
                "minecraft",
                path + "_powder"
        ));
        return powder == null || powder == Items.AIR ? ItemStack.EMPTY : new ItemStack(powder);
    }

    /**
     * Base stack whose recipe is shown for a dyed target. A stack with a dyed colour loses that
     * component; coloured minecraft ids map by suffix, e.g. "blue_candle" to "candle" and
     * "green_stained_glass_pane" to "glass_pane". Anything unmapped comes back unchanged.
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

        // Wool, carpet, banner and bed map to their own path, so the target itself is returned.
        if (basePath == null || basePath.equals(path)) return target;
        Item baseItem = BuiltInRegistries.ITEM.getValue(Identifier.fromNamespaceAndPath("minecraft", basePath));
        return baseItem == null || baseItem == Items.AIR ? target : new ItemStack(baseItem);
    }

    /**
     * A dye step is shown when the base item differs from the target, or when only the target
     * carries a dyed colour. Wool, carpet and banner never get one.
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
     * Harnesses and stacks with a dyed colour have dyes removed from the base panel, which
     * buildRecipePreview uses before adding the dye step.
     */
    private static boolean shouldStripDyesFromBasePanel(ItemStack target) {
        Identifier key = target == null || target.isEmpty() ? null : BuiltInRegistries.ITEM.getKey(target.getItem());
        String suffix = key == null ? null : dyedSuffix(key.getPath());
        return "harness".equals(suffix) || (target != null && target.has(DataComponents.DYED_COLOR));
    }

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
     * Adds a stonecutter step to a plain crafting recipe when a stonecutter recipe for the target
     * needs fewer non-empty inputs. Example: a 3-input grid against a 1-input stonecutter recipe
     * gets the step; 1 against 1 does not.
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
     * Same mode, same input count and the same item in every position; empty and null count as
     * equal.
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

    private static List<ItemStack> emptyInputs(int size) {
        List<ItemStack> inputs = new ArrayList<>(size);
        for (int i = 0; i < size; i++) inputs.add(ItemStack.EMPTY);
        return inputs;
    }

    /**
     * First shaped or shapeless recipe-book recipe producing the item that yields a preview.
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
     * Recipes found by reflection in the player's recipe book come first; only when none produce
     * the target are the recipe collections searched.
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
     * Returns the result of the first public no-argument method whose return type name contains
     * "clientrecipebook" and that returns non-null. Any reflective failure ends the search with
     * null.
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
     * Two reflective strategies. First, a declared map field whose first value's class name
     * contains "recipedisplayentry" supplies all its values. Otherwise, each public no-argument
     * method returning a non-empty list is probed: on that list's first element only, every
     * no-argument list method whose first entry is a display entry contributes all its entries.
     */
    private static List<Object> findRecipeDisplayEntries(Object recipeBook) {
        List<Object> out = new ArrayList<>();
        if (recipeBook == null) return out;

        // Prefer an internal map of recipe display entries if present.
        try {
            for (Field f : recipeBook.getClass().getDeclaredFields()) {
                if (!Map.class.isAssignableFrom(f.getType())) continue;
                // setAccessible allows reading non-public fields; any failure drops to the
                // fallback strategy.
                f.setAccessible(true);
                Object value = f.get(recipeBook);
                if (!(value instanceof Map<?, ?> map) || map.isEmpty()) continue;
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
     * The highest primaryRecipeScore wins; a tie keeps the earlier preview.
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
     * Ranks previews: stonecutting 900, crafting 700, smelting 300, smithing 50; tools and armour
     * gain 1000 for crafting and lose 1000 for smithing; a dye input costs 600; a dyed target
     * gains 250 for a dye-free recipe; each input adds 10, up to 120. Example: a pickaxe crafted
     * from 5 items scores 700 + 1000 + 50 = 1750.
     */
    private static int primaryRecipeScore(ItemStack target, RecipePreview preview) {
        if (preview == null) return Integer.MIN_VALUE;
        int score = 0;
        if ("craft".equals(preview.mode)) score += 700;
        if ("stonecut".equals(preview.mode)) score += 900;
        if ("furnace".equals(preview.mode)) score += 300;
        if ("smith".equals(preview.mode)) score += 50;

        if (isArmorOrTool(target) && "craft".equals(preview.mode)) score += 1000;
        if (isArmorOrTool(target) && "smith".equals(preview.mode)) score -= 1000;

        if (recipeContainsDye(preview)) score -= 600;
        if (isKnownDyedVariant(target) && !recipeContainsDye(preview)) score += 250;

        score += Math.min(120, nonEmptyInputCount(preview.inputs) * 10);
        return score;
    }

    /**
     * Judged by the path suffix only.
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

    private static boolean isKnownDyedVariant(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return false;
        if (stack.has(DataComponents.DYED_COLOR)) return true;
        Identifier key = BuiltInRegistries.ITEM.getKey(stack.getItem());
        return key != null && dyedSuffix(key.getPath()) != null;
    }

    /**
     * Loads the jar index at most once per cache lifetime; the flag is set first so a failed
     * search is not retried. Card changes reset the flag, so the index is rebuilt for each new
     * card.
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

    /**
     * Looks under libraries/net/minecraft/client of the working directory and its parents. Version
     * folders are tried in descending name order, and in each one a client jar ending in
     * "-official.jar" is preferred over any other client jar.
     */
    private static Optional<Path> findClientJarPath() {
        // Look for the client jar under the working directory and up to five of its parents.
        Path cwd = Paths.get("").toAbsolutePath().normalize();
        List<Path> roots = new ArrayList<>();
        Path scan = cwd;
        // Six roots at most: the working directory and up to five ancestors.
        for (int i = 0; i < 6 && scan != null; i++, scan = scan.getParent()) {
            roots.add(scan);
        }
        for (Path root : roots) {
            Path clientDir = root.resolve("libraries").resolve("net").resolve("minecraft").resolve("client");
            if (!Files.isDirectory(clientDir)) continue;
            try (Stream<Path> versions = Files.list(clientDir)) {
                List<Path> versionDirs = versions.filter(Files::isDirectory)
                        .sorted((a, b) -> b.getFileName().toString().compareTo(a.getFileName().toString()))
                        .toList();
                for (Path versionDir : versionDirs) {
                    try (Stream<Path> files = Files.list(versionDir)) {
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

    private static void indexCraftingRecipesFromZip(Path clientJarPath) {
        try (ZipFile zip = new ZipFile(clientJarPath.toFile())) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (entry.isDirectory()) continue;
                String name = entry.getName();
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
                    STATE.allRecipePreviewOptions.computeIfAbsent(result.getItem(), key -> new ArrayList<>()).add(preview);
                    RecipePreview existing = STATE.allCraftingRecipePreviews.get(result.getItem());
                    // A later recipe replaces the stored one only with a strictly higher score.
                    if (existing == null || primaryRecipeScore(result, preview) > primaryRecipeScore(result, existing)) {
                        STATE.allCraftingRecipePreviews.put(result.getItem(), preview);
                    }
                } catch (Exception ignored) {
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Drops all pending opponent inference state; does nothing when neither a claim nor a scan is
     * running.
     */
    private static void clearPendingOpponentBlockInference() {
        if (STATE.pendingOpponentBlocks <= 0 && STATE.opponentBlockScanTicks <= 0) return;
        LOGGER.info("BingoOverlay clearing pending opponent block inference after local/team progress pendingBefore={}", STATE.pendingOpponentBlocks);
        STATE.pendingOpponentBlocks = 0;
        STATE.pendingOpponentPlayer = "";
        STATE.opponentBlockScanTicks = 0;
        STATE.bestPendingBlockedSlot = -1;
        STATE.bestPendingBlockedScore = Integer.MIN_VALUE;
        STATE.pendingOpponentBaselineCompletedItems.clear();
        STATE.pendingOpponentBlockWaitCycles = 0;
        STATE.pendingBaselineMapCellSamples.clear();
        STATE.pendingBaselineMapColors = null;
    }

    /**
     * Opens a 240-tick window crediting this player with the next newly completed shared slot. The
     * baseline holds items already known done, so only later completions are credited; the player
     * also joins the pending collector queue.
     */
    private static void beginPendingTeamCompletion(String player) {
        String display = displayNameForScorePlayer(player);
        STATE.pendingTeamCompletionPlayer = display == null ? "" : display;
        STATE.pendingCollectors.removeIf(c -> STATE.clientTick - c.tick() > PENDING_TEAM_COMPLETION_TICKS);
        if (display != null && !display.isBlank()) {
            STATE.pendingCollectors.addLast(new PendingCollector(display, STATE.clientTick));
        }
        STATE.pendingTeamCompletionTicks = PENDING_TEAM_COMPLETION_TICKS;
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
     * Maps recipe JSON types to preview modes: the four cooking types become "furnace" and both
     * smithing types "smith"; other types give null.
     */
    private static RecipePreview parseRecipePreviewByType(String type, JsonObject json, ItemStack result) {
        if ("minecraft:crafting_shaped".equals(type)) {
            return parseShapedRecipePreview(json, result);
        }
        if ("minecraft:crafting_shapeless".equals(type)) {
            return parseShapelessRecipePreview(json, result);
        }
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
     * Reads up to 3 rows of up to 3 symbols; spaces are empty cells and every other symbol
     * resolves through the key. The grid is anchored top-left. Example: pattern ["##","##"] fills
     * cells 0, 1, 3 and 4.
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
                    grid[row * 3 + col] = stack;
                }
            }
        }
        return new RecipePreview(grid, result);
    }

    /**
     * Packs resolvable ingredients into the first cells in order, at most 9, and marks the preview
     * shapeless.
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
        return new RecipePreview("craft", Arrays.asList(grid), result, true, null, null);
    }

    /**
     * Resolves one ingredient to a stack for display: "#tag" or {"tag": ...} takes the first
     * non-air item of the tag, a plain id or {"item": ...} that item, an array its first
     * resolvable option; anything else gives the empty stack.
     */
    private static ItemStack parseIngredientStack(JsonElement ingredient) {
        if (ingredient == null || ingredient.isJsonNull()) return ItemStack.EMPTY;
        if (ingredient.isJsonPrimitive()) {
            String token = ingredient.getAsString();
            if (token == null || token.isBlank()) return ItemStack.EMPTY;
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
        if (ingredient.isJsonArray()) {
            for (JsonElement option : ingredient.getAsJsonArray()) {
                ItemStack stack = parseIngredientStack(option);
                if (!stack.isEmpty()) return stack;
            }
            return ItemStack.EMPTY;
        }
        if (!ingredient.isJsonObject()) return ItemStack.EMPTY;

        JsonObject obj = ingredient.getAsJsonObject();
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
     * The result may be a bare id or an object with "id" or "item" and an optional count of at
     * least 1.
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
        int count = obj.has("count") ? Math.max(1, obj.get("count").getAsInt()) : 1;
        return createStackFromIdAndCount(idText, count);
    }

    /**
     * Empty stack for blank or unknown ids and air; counts below 1 become 1.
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
     * Null when the key is missing or holds JSON null.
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
     * Nine empty stacks rather than nulls, so callers can test isEmpty directly.
     */
    private static ItemStack[] emptyGrid() {
        ItemStack[] grid = new ItemStack[9];
        for (int i = 0; i < 9; i++) {
            grid[i] = ItemStack.EMPTY;
        }
        return grid;
    }

    /**
     * True when the display's first result or any listed result item is the wanted item.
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
     * A slot with its lockout score; a higher score marks a likelier opponent claim.
     */
    private record BlockedCandidate(int slot, int score) {}

    /**
     * Without a connection the player's recipe book collections are used; with one, an empty-query
     * search of the recipe search tree, falling back to the book when that is empty.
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
     * Converts a recipe display into a preview whose result is the first non-empty result item.
     * Shaped recipes are centred in the 3x3 grid: a recipe one column wide gets column offset 1.
     * Furnace and stonecutter displays give one input, smithing three; unknown kinds give null.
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
            int offX = (3 - width) / 2;
            int offY = (3 - height) / 2;
            List<SlotDisplay> ingredients = shaped.ingredients();
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    // The source index steps by the display's own width, while the loops place at
                    // most 3 rows and columns.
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

    /**
     * Draws the recipe panel beside the cursor, with any extra step as a mini panel to its right
     * joined by ">". Previews are cached per item, including an empty result, so a missing recipe
     * is not searched every frame. The pair goes right-below the cursor, flips left when it would
     * overflow, and is clamped 6 pixels inside the screen.
     */
    private static void renderRecipePreviewTooltip(GuiGraphicsExtractor g, Minecraft mc, Item item, int mouseX, int mouseY) {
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
        if (y < 6) {
            y = 6;
        }

        g.pose().pushMatrix();
        drawRecipePreviewPanelAt(g, mc, preview, x, y, panelW, panelH);
        if (extraStep != null) {
            int arrowX = x + panelW + 4;
            // The arrow sits at least 22 pixels down, otherwise level with the panel's middle.
            int arrowY = y + Math.max(22, (panelH / 2) - 4);
            g.text(mc.font, ">", arrowX, arrowY, 0xFFFFFFFF, true);
            int miniY = y + Math.max(0, (panelH - miniH) / 2);
            drawMiniRecipePreviewPanelAt(g, mc, extraStep, preview.extraLabel, x + panelW + chainGap, miniY, miniW, miniH);
        }
        g.pose().popMatrix();
        BingoOverlayFullscreenSupport.drawTooltipAboveRecipe(g, mc, item, x, y, totalW);
    }

    /**
     * Panel width per mode; unknown modes use the crafting size.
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

    /**
     * Layouts use 18-pixel slot sprites: a 3x3 grid, arrow and result for crafting; input, flame,
     * progress arrow and result for smelting; three inputs for smithing; one input for
     * stonecutting.
     */
    private static void drawRecipePreviewPanelAt(GuiGraphicsExtractor g, Minecraft mc, RecipePreview preview, int x, int y, int panelW, int panelH) {
        g.fill(x, y, x + panelW, y + panelH, 0xE0101010);
        g.fill(x, y, x + panelW, y + 1, 0x90FFFFFF);
        g.fill(x, y + panelH - 1, x + panelW, y + panelH, 0x90000000);
        g.fill(x, y, x + 1, y + panelH, 0x90FFFFFF);
        g.fill(x + panelW - 1, y, x + panelW, y + panelH, 0x90000000);

        String title = switch (preview.mode) {
            case "craft" -> "Crafting";
            case "furnace" -> "Smelting";
            case "smith" -> "Smithing";
            case "stonecut" -> "Stonecutting";
            default -> "Crafting";
        };
        g.text(mc.font, title, x + 6, y + 4, 0xFFE0E0E0, false);

        if ("craft".equals(preview.mode)) {
            int gridX = x + 8;
            int gridY = y + 18;
            for (int i = 0; i < 9; i++) {
                int sx = gridX + (i % 3) * 18;
                int sy = gridY + (i / 3) * 18;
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

    /**
     * Items sit 1 pixel inside the 18-pixel slot.
     */
    private static void drawRecipeSlot(GuiGraphicsExtractor g, int x, int y, ItemStack stack) {
        drawGuiSprite(g, SLOT_TEXTURE, x, y, 18, 18);
        if (stack != null && !stack.isEmpty()) {
            g.item(stack, x + 1, y + 1);
        }
    }

    /**
     * Mini panel width per mode for the extra step.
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

    /**
     * Compact panel with 12-pixel slots and items at 3/4 size: water steps show powder + water >
     * concrete, crafting a 3x3 grid and result, every other mode input > result.
     */
    private static void drawMiniRecipePreviewPanelAt(GuiGraphicsExtractor g, Minecraft mc, RecipePreview preview, String labelOverride, int x, int y, int panelW, int panelH) {
        g.fill(x, y, x + panelW, y + panelH, 0xF0100010);
        g.fill(x, y, x + panelW, y + 1, 0x90FFFFFF);
        g.fill(x, y + panelH - 1, x + panelW, y + panelH, 0x90000000);
        g.fill(x, y, x + 1, y + panelH, 0x90FFFFFF);
        g.fill(x + panelW - 1, y, x + panelW, y + panelH, 0x90000000);

        String label = (labelOverride == null || labelOverride.isBlank()) ? defaultMiniRecipeLabel(preview) : labelOverride;
        g.text(mc.font, label, x + 5, y + 4, 0xFFE0E0E0, false);

        if ("water".equals(preview.mode)) {
            ItemStack powder = preview.inputs.isEmpty() ? ItemStack.EMPTY : preview.inputs.get(0);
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

        ItemStack input = preview.inputs.isEmpty() ? ItemStack.EMPTY : preview.inputs.get(0);
        drawMiniRecipeSlot(g, x + 8, y + 23, input);
        g.text(mc.font, ">", x + 29, y + 27, 0xFFFFFFFF, true);
        drawMiniRecipeSlot(g, x + 48, y + 23, preview.result);
    }

    /**
     * Crafting steps containing a dye are labelled "Dye".
     */
    private static String defaultMiniRecipeLabel(RecipePreview preview) {
        if (preview == null) {
            return "Recipe";
        }
        return switch (preview.mode) {
            case "water" -> "Water";
            case "furnace" -> "Smelt";
            case "smith" -> "Smith";
            case "stonecut" -> "Stonecut";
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
        g.item(stack, Math.round(x / 0.75f), Math.round(y / 0.75f));
        g.pose().popMatrix();
    }

    /**
     * Draws the whole texture into the rectangle; any failure draws a dark placeholder instead.
     */
    private static void drawGuiSprite(GuiGraphicsExtractor g, Identifier spriteId, int x, int y, int w, int h) {
        try {
            g.blit(RenderPipelines.GUI_TEXTURED, spriteId, x, y, 0f, 0f, w, h, w, h);
        } catch (Throwable ignored) {
            g.fill(x, y, x + w, y + h, 0xAA000000);
        }
    }

    /**
     * Detects local finds from inventory gains. The first call only records counts. Afterwards, a
     * card item whose total count rose marks its slots complete, credited to the local player,
     * with one sound for the batch; blocked slots and falling counts are ignored. Example: oak
     * logs going from 0 to 1 completes the oak log slot.
     */
    private static void updateHighlightsFromInventory(Minecraft mc) {
        if (mc.player == null || STATE.items.isEmpty()) {
            return;
        }

        Map<Item, Integer> countsNow = new HashMap<>();
        // Counts are per item, so a duplicated item shares one count.
        for (Item item : STATE.items) {
            countsNow.put(item, countHeldItem(mc, item));
        }

        if (!STATE.inventorySnapshotReady) {
            STATE.lastTrackedCounts.clear();
            STATE.lastTrackedCounts.putAll(countsNow);
            STATE.inventorySnapshotReady = true;
            return;
        }

        boolean foundNewItem = false;
        Set<Item> locallyCompletedItems = new HashSet<>();
        for (int i = 0; i < STATE.items.size(); i++) {
            if (STATE.blockedSlots.contains(i)) {
                continue;
            }
            Item item = STATE.items.get(i);
            int previous = STATE.lastTrackedCounts.getOrDefault(item, 0);
            int current = countsNow.getOrDefault(item, 0);
            if (current <= previous) {
                continue;
            }

            // add returns false for slots already complete, so each slot fires once.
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
            // Local finds join the opponent baseline so they are not mistaken for the pending
            // opponent's claim.
            if (STATE.pendingOpponentBlocks > 0) {
                STATE.pendingOpponentBaselineCompletedItems.addAll(locallyCompletedItems);
            }
            playCompleteSlotSound(mc);
        }

        STATE.lastTrackedCounts.clear();
        STATE.lastTrackedCounts.putAll(countsNow);
    }

    // In lockout mode, infers which slot an opponent claimed by comparing the current map samples with the baseline.
    private static void updateBlockedSlotsFromMap(Minecraft mc) {
        // Samples every lockout tick but only acts while a claim is pending. Per tick it tries a
        // visibly blocked cell that changed, then the strongest delta of at least 20 on a visibly
        // blocked cell. When the scan time runs out it tries the best remembered or last-resort
        // candidate, then the non-map fallback; a claim still open restarts the scan for 120
        // ticks, or 40 after three rounds.
        if (mc.player == null || mc.level == null || STATE.items.isEmpty()
                || !STATE.lockoutMode || !enableVisualLockoutInference) {
            return;
        }

        List<int[]> currentCells = sampleCurrentMapCells(mc);
        if (STATE.opponentBlockScanTicks <= 0 || STATE.pendingOpponentBlocks <= 0) {
            return;
        }
        BlockedCandidate visibleBarrierCandidate = currentCells.isEmpty() ? null :
                pickVisibleBlockedCandidate(currentCells, STATE.pendingBaselineMapCellSamples);
        // Success consumes one pending claim and plays the blocked sound.
        if (visibleBarrierCandidate != null && applyBlockedSlot(visibleBarrierCandidate.slot())) {
            LOGGER.info("BingoOverlay applied visible barrier lockout slot={} score={}",
                    visibleBarrierCandidate.slot(), visibleBarrierCandidate.score());
            finishPendingBlockInference(currentCells);
            playBlockedSlotSound(mc);
            return;
        }
        List<BlockedCandidate> candidates = currentCells.isEmpty() ? List.of() :
                detectBlockedCandidates(currentCells, STATE.pendingBaselineMapCellSamples);
        BlockedCandidate strongestDelta = candidates.isEmpty() ? null : candidates.getFirst();
        LOGGER.info("BingoOverlay lockoutScan pending={} ticks={} strongestSlot={} strongestScore={} baselineCells={} currentCells={}",
                STATE.pendingOpponentBlocks, STATE.opponentBlockScanTicks,
                strongestDelta == null ? -1 : strongestDelta.slot(),
                strongestDelta == null ? Integer.MIN_VALUE : strongestDelta.score(),
                STATE.pendingBaselineMapCellSamples.size(), currentCells.size());
        // The best candidate across ticks is remembered for the expiry step.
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
        // The countdown only advances on ticks without a success.
        STATE.opponentBlockScanTicks--;
        if (STATE.opponentBlockScanTicks > 0) {
            return;
        }

        BlockedCandidate guaranteedCandidate = pickGuaranteedLockoutCandidate(currentCells, STATE.pendingBaselineMapCellSamples);
        int fallbackSlot = guaranteedCandidate == null ? -1 : guaranteedCandidate.slot();
        // Integer.MIN_VALUE / 8 excludes the unset best-score sentinel.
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
            STATE.opponentBlockScanTicks = STATE.pendingOpponentBlockWaitCycles >= 3 ? 40 : 120;
            LOGGER.info("BingoOverlay lockout inference still pending; extending scan cycles={} ticks={}",
                    STATE.pendingOpponentBlockWaitCycles, STATE.opponentBlockScanTicks);
        }
    }

    /**
     * Inclusive pixel bounds of the card on the 128x128 map.
     */
    private record GridBounds(int minX, int maxX, int minY, int maxY) {}

    /**
     * Best cell that looks blocked now, carries no tick and is not yet blocked. With a baseline it
     * needs a new-block delta, a barrier gain or a red gain, scored barrier x10, red x6, raw delta
     * x2 plus current red, and 1200 more for a new-block delta. Without a baseline the current red
     * score alone must be positive.
     */
    private static BlockedCandidate pickVisibleBlockedCandidate(List<int[]> currentCells, List<int[]> baselineCells) {
        BlockedCandidate best = null;
        int count = Math.min(currentCells.size(), STATE.items.size());
        for (int i = 0; i < count; i++) {
            if (STATE.blockedSlots.contains(i) || STATE.announcedBlockedSlots.contains(i)) {
                continue;
            }
            int[] current = currentCells.get(i);
            if (!isBlockedCell(current) || isCompletedTickCell(current)) {
                continue;
            }

            int score;
            if (i < baselineCells.size()) {
                int[] baseline = baselineCells.get(i);
                int barrierGain = barrierDeltaScore(baseline, current);
                int redGain = redDeltaScore(baseline, current);
                int rawDelta = deltaScore(baseline, current);
                boolean newBlockedDelta = isNewBlockedCellByDelta(baseline, current);
                if (!newBlockedDelta && barrierGain <= 0 && redGain <= 0) {
                    continue;
                }
                score = barrierGain * 10 + redGain * 6 + rawDelta * 2 + currentRedScore(current);
                if (newBlockedDelta) {
                    score += 1200;
                }
            } else {
                score = currentRedScore(current);
                if (score <= 0) {
                    continue;
                }
            }
            if (best == null || score > best.score()) {
                best = new BlockedCandidate(i, score);
            }
        }
        return best;
    }

    /**
     * True when any cell gained red relative to its baseline.
     */
    private static boolean hasMapChange(List<int[]> currentCells, List<int[]> baselineCells) {
        if (currentCells == null || baselineCells == null) {
            return false;
        }
        int count = Math.min(currentCells.size(), baselineCells.size());
        if (count == 0) {
            return false;
        }
        for (int i = 0; i < count; i++) {
            int[] current = currentCells.get(i);
            int[] baseline = baselineCells.get(i);
            int redDelta = redDeltaScore(baseline, current);
            if (redDelta > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Blocks one slot for the pending opponent. Refuses slots out of range, completed locally, or
     * already blocked or announced. When the current map shows a green mark, the slot is recorded
     * as a local completion instead and false is returned.
     */
    private static boolean applyBlockedSlot(int slot) {
        if (slot < 0 || slot >= STATE.items.size()) {
            LOGGER.info("BingoOverlay applyBlockedSlot rejected slot={} size={}", slot, STATE.items.size());
            return false;
        }
        Item item = STATE.items.get(slot);
        if (STATE.completedItems.contains(item) || STATE.autoCompletedSlots.contains(slot)) {
            LOGGER.info("BingoOverlay applyBlockedSlot ignored slot={} item={} already completed locally", slot, shortLabel(item));
            return false;
        }
        if (isCurrentMapSlotCompleted(slot)) {
            LOGGER.info("BingoOverlay applyBlockedSlot ignored slot={} item={} completed on current map", slot, shortLabel(item));
            STATE.completedItems.add(item);
            STATE.autoCompletedSlots.add(slot);
            STATE.highlightedSlots.add(slot);
            return false;
        }
        if (STATE.blockedSlots.contains(slot) || STATE.announcedBlockedSlots.contains(slot)) {
            LOGGER.info("BingoOverlay applyBlockedSlot ignored slot={} alreadyBlocked={} alreadyAnnounced={}",
                    slot,
                    STATE.blockedSlots.contains(slot),
                    STATE.announcedBlockedSlots.contains(slot));
            return false;
        }
        LOGGER.info("BingoOverlay blocking slot={} item={}", slot, shortLabel(STATE.items.get(slot)));
        STATE.highlightedSlots.remove(slot);
        STATE.autoCompletedSlots.remove(slot);
        STATE.sharedCompletedSlots.remove(slot);
        STATE.blockedSlots.add(slot);
        STATE.blockedItems.add(item);
        STATE.announcedBlockedSlots.add(slot);
        if (!STATE.pendingOpponentPlayer.isBlank()) {
            STATE.blockedSlotPlayers.put(slot, STATE.pendingOpponentPlayer);
        }
        return true;
    }

    /**
     * Resolves at most one pending claim without fresh map evidence. Outside lockout, with no
     * claim or with an empty card, everything pending is cleared; the state is cleared again when
     * no claim remains.
     */
    private static void applyFallbackPendingLockoutBlocks(Minecraft mc) {
        if (!STATE.lockoutMode || STATE.pendingOpponentBlocks <= 0 || STATE.items.isEmpty()) {
            clearPendingOpponentBlockInference();
            return;
        }

        int applied = 0;
        if (STATE.pendingOpponentBlocks > 0) {
            int fallback = pickFallbackOpponentBlockSlot();
            if (fallback >= 0 && applyBlockedSlot(fallback)) {
                applied++;
                consumePendingOpponentBlocks(1);
            } else {
                LOGGER.info("BingoOverlay could not find eligible fallback lockout slot pending={}", STATE.pendingOpponentBlocks);
            }
        }

        if (applied > 0 && mc != null) {
            playBlockedSlotSound(mc);
        }
        if (STATE.pendingOpponentBlocks == 0 || !STATE.lockoutMode) {
            clearPendingOpponentBlockInference();
        }
    }

    /**
     * Search evidence first, then a visible blocked candidate scoring at least 20, then any sorted
     * candidate of at least 20 that is eligible and visibly blocked; -1 when none qualifies.
     */
    private static int pickFallbackOpponentBlockSlot() {
        int searchFallback = pickFallbackOpponentBlockSlotFromSearch();
        if (searchFallback >= 0) {
            return searchFallback;
        }
        List<int[]> currentCells = sampleCurrentMapCells(Minecraft.getInstance());
        BlockedCandidate visible = currentCells.isEmpty() ? null : pickVisibleBlockedCandidate(currentCells, STATE.pendingBaselineMapCellSamples);
        if (visible != null && visible.score() >= 20 && isEligibleOpponentBlockSlot(visible.slot())) {
            return visible.slot();
        }
        for (BlockedCandidate candidate : currentCells.isEmpty() ? List.<BlockedCandidate>of() : detectBlockedCandidates(currentCells, STATE.pendingBaselineMapCellSamples)) {
            if (candidate.score() < 20 || !isEligibleOpponentBlockSlot(candidate.slot())) {
                continue;
            }
            if (isVisiblyBlockedCandidate(currentCells, candidate.slot())) {
                return candidate.slot();
            }
        }
        return -1;
    }

    /**
     * Looks blocked and carries no green completion mark.
     */
    private static boolean isVisiblyBlockedCandidate(List<int[]> currentCells, int slot) {
        if (slot < 0 || slot >= currentCells.size()) {
            return false;
        }
        int[] current = currentCells.get(slot);
        return isBlockedCell(current) && !hasGreenCompletionMark(current);
    }

    /**
     * First card item struck through in search that was not done at the claim's start. Refused
     * while a team completion is pending or when there are more new completions than pending
     * claims, because the claimed item then cannot be singled out.
     */
    private static int pickFallbackOpponentBlockSlotFromSearch() {
        Set<Item> newCompletions = pendingOpponentCompletedSearchItems(STATE.searchParsedCompletedItems);
        if (STATE.pendingTeamCompletionTicks > 0 || newCompletions.size() > STATE.pendingOpponentBlocks) {
            return -1;
        }
        for (int i = 0; i < STATE.items.size(); i++) {
            Item item = STATE.items.get(i);
            if (STATE.searchParsedCompletedItems.contains(item)
                    && !STATE.pendingOpponentBaselineCompletedItems.contains(item)
                    && isEligibleOpponentBlockSlot(i)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The slot can still be blamed on the opponent: not blocked or announced, its item neither
     * blocked nor completed, not auto-completed and not ticked on the current map.
     */
    private static boolean isEligibleOpponentBlockSlot(int slot) {
        if (slot < 0 || slot >= STATE.items.size()) {
            return false;
        }
        Item item = STATE.items.get(slot);
        return !STATE.blockedSlots.contains(slot)
                && !STATE.announcedBlockedSlots.contains(slot)
                && !STATE.blockedItems.contains(item)
                && !STATE.completedItems.contains(item)
                && !STATE.autoCompletedSlots.contains(slot)
                && !isCurrentMapSlotCompleted(slot);
    }

    /**
     * Uses this tick's samples, sampling now when none exist.
     */
    private static boolean isCurrentMapSlotCompleted(int slot) {
        if (slot < 0) {
            return false;
        }
        List<int[]> cells = STATE.lastMapCellSamples;
        if (cells.isEmpty()) {
            cells = sampleCurrentMapCells(Minecraft.getInstance());
        }
        if (slot >= cells.size()) {
            return false;
        }
        return hasGreenCompletionMark(cells.get(slot));
    }

    /**
     * Keeps the highest positive score among valid, unblocked slots; when samples exist the slot
     * must also look visibly blocked.
     */
    private static void rememberBestBlockedCandidate(BlockedCandidate candidate) {
        if (candidate == null || candidate.score() <= 0) {
            return;
        }
        int slot = candidate.slot();
        if (slot < 0 || slot >= STATE.items.size()) {
            return;
        }
        List<int[]> currentCells = STATE.lastMapCellSamples;
        if (!currentCells.isEmpty() && !isVisiblyBlockedCandidate(currentCells, slot)) {
            return;
        }
        if (STATE.blockedSlots.contains(slot) || STATE.announcedBlockedSlots.contains(slot)) {
            return;
        }
        if (candidate.score() > STATE.bestPendingBlockedScore) {
            STATE.bestPendingBlockedScore = candidate.score();
            STATE.bestPendingBlockedSlot = slot;
        }
    }

    /**
     * First positively scored candidate, in score order, whose slot is valid and not blocked.
     */
    private static BlockedCandidate pickFallbackBlockedCandidate(List<int[]> currentCells, List<int[]> baselineCells) {
        List<BlockedCandidate> candidates = detectBlockedCandidates(currentCells, baselineCells);
        if (candidates.isEmpty()) {
            return null;
        }
        for (BlockedCandidate candidate : candidates) {
            if (candidate.score() <= 0) {
                continue;
            }
            int slot = candidate.slot();
            if (slot >= 0 && slot < STATE.items.size()
                    && !STATE.blockedSlots.contains(slot)
                    && !STATE.announcedBlockedSlots.contains(slot)) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Expiry choice in order: the remembered best slot, a visibly blocked candidate, the first
     * positive delta candidate, then a forced pick. The forced score is current red plus delta
     * plus twice the red delta, minus 250 for a tick and 3000 for a green mark; only eligible
     * slots count and the score must end positive.
     */
    private static BlockedCandidate pickGuaranteedLockoutCandidate(List<int[]> currentCells, List<int[]> baselineCells) {
        if (STATE.bestPendingBlockedSlot >= 0
                && STATE.bestPendingBlockedSlot < STATE.items.size()
                && !STATE.blockedSlots.contains(STATE.bestPendingBlockedSlot)
                && !STATE.announcedBlockedSlots.contains(STATE.bestPendingBlockedSlot)) {
            return new BlockedCandidate(STATE.bestPendingBlockedSlot, STATE.bestPendingBlockedScore);
        }

        BlockedCandidate visible = currentCells.isEmpty() ? null : pickVisibleBlockedCandidate(currentCells, baselineCells);
        if (visible != null) {
            return visible;
        }

        BlockedCandidate fallback = currentCells.isEmpty() ? null : pickFallbackBlockedCandidate(currentCells, baselineCells);
        if (fallback != null) {
            return fallback;
        }

        if (currentCells.isEmpty()) {
            return null;
        }
        // Last resort: pick the eligible cell with the highest red/delta heuristic score.
        BlockedCandidate forced = null;
        int count = Math.min(currentCells.size(), STATE.items.size());
        for (int i = 0; i < count; i++) {
            if (STATE.blockedSlots.contains(i) || STATE.announcedBlockedSlots.contains(i)) {
                continue;
            }
            int[] current = currentCells.get(i);
            int score = currentRedScore(current);
            if (i < baselineCells.size()) {
                score += deltaScore(baselineCells.get(i), current);
                score += redDeltaScore(baselineCells.get(i), current) * 2;
            }
            if (isCompletedTickCell(current)) {
                score -= 250;
            }
            if (hasGreenCompletionMark(current)) {
                score -= 3000;
            }
            if (!isEligibleOpponentBlockSlot(i)) {
                continue;
            }
            if (forced == null || score > forced.score()) {
                forced = new BlockedCandidate(i, score);
            }
        }
        return forced != null && forced.score() > 0 ? forced : null;
    }

    /**
     * Resolves one claim.
     */
    private static void finishPendingBlockInference(List<int[]> currentCells) {
        consumePendingOpponentBlocks(1);
    }

    /**
     * Lowers the claim count and resets the best candidate. With claims left the scan is re-armed
     * for 220 ticks and a search queued so the reply can confirm the next claim.
     */
    private static void consumePendingOpponentBlocks(int count) {
        STATE.pendingOpponentBlocks = Math.max(0, STATE.pendingOpponentBlocks - count);
        STATE.bestPendingBlockedSlot = -1;
        STATE.bestPendingBlockedScore = Integer.MIN_VALUE;
        STATE.pendingOpponentBlockWaitCycles = 0;
        if (STATE.pendingOpponentBlocks == 0) {
            // Set to 1 so clearPendingOpponentBlockInference, which returns early when neither a
            // claim nor a scan is left, still runs and clears the baselines.
            STATE.opponentBlockScanTicks = 1;
            clearPendingOpponentBlockInference();
        } else {
            STATE.opponentBlockScanTicks = 220;
            STATE.queuedSearch = true;
        }
    }

    /**
     * Finds pixels red now but not in the baseline, flood-fills 4-connected clusters with strong
     * red weighing 3 and other red 1, and keeps the heaviest, ties going to the larger. Its
     * weighted centroid is mapped into the board bounds. Example: centroid x 70 with bounds 10 to
     * 117 and side 5 gives column (70 - 10) * 5 / 108 = 2.
     */
    private static BlockedCandidate detectBlockedSlotFromColorDelta(byte[] currentColors, byte[] baselineColors, int side) {
        if (currentColors == null || baselineColors == null || currentColors.length != baselineColors.length || side <= 0) {
            return null;
        }
        // 16384 is 128 x 128, one entry per map pixel.
        boolean[] newRed = new boolean[16384];
        for (int i = 0; i < currentColors.length; i++) {
            int prev = MapColor.getColorFromPackedId(baselineColors[i] & 255);
            int curr = MapColor.getColorFromPackedId(currentColors[i] & 255);
            newRed[i] = isRedPixel(curr) && !isRedPixel(prev);
        }

        int bestSize = 0;
        int bestWeight = 0;
        double bestSumX = 0.0;
        double bestSumY = 0.0;
        boolean[] visited = new boolean[16384];
        int[] queue = new int[16384];
        // Neighbour offsets in the row-major map: left, right, up, down.
        int[] dirs = new int[] {-1, 1, -128, 128};
        for (int start = 0; start < newRed.length; start++) {
            if (!newRed[start] || visited[start]) {
                continue;
            }
            int head = 0;
            int tail = 0;
            queue[tail++] = start;
            visited[start] = true;
            int clusterSize = 0;
            int clusterWeight = 0;
            double sumX = 0.0;
            double sumY = 0.0;
            while (head < tail) {
                int idx = queue[head++];
                int x = idx % 128;
                int y = idx / 128;
                int curr = MapColor.getColorFromPackedId(currentColors[idx] & 255);
                int weight = isStrongRedPixel(curr) ? 3 : 1;
                clusterSize++;
                clusterWeight += weight;
                sumX += x * weight;
                sumY += y * weight;
                for (int dir : dirs) {
                    int next = idx + dir;
                    if (next < 0 || next >= newRed.length || visited[next] || !newRed[next]) {
                        continue;
                    }
                    // A left or right step that wraps into another row is not a neighbour.
                    if ((dir == -1 || dir == 1) && (next / 128) != y) {
                        continue;
                    }
                    visited[next] = true;
                    queue[tail++] = next;
                }
            }
            if (clusterWeight > bestWeight || (clusterWeight == bestWeight && clusterSize > bestSize)) {
                bestSize = clusterSize;
                bestWeight = clusterWeight;
                bestSumX = sumX;
                bestSumY = sumY;
            }
        }
        if (bestWeight <= 0) {
            return null;
        }
        double centroidX = bestSumX / bestWeight;
        double centroidY = bestSumY / bestWeight;
        GridBounds bounds = detectBoardBounds(currentColors, side);
        int col = Math.min(side - 1, Math.max(0, (int) ((centroidX - bounds.minX) * side / Math.max(1.0, bounds.maxX - bounds.minX + 1.0))));
        int row = Math.min(side - 1, Math.max(0, (int) ((centroidY - bounds.minY) * side / Math.max(1.0, bounds.maxY - bounds.minY + 1.0))));
        int slot = row * side + col;
        return slot >= 0 && slot < STATE.items.size() && !STATE.blockedSlots.contains(slot) && !STATE.announcedBlockedSlots.contains(slot)
                ? new BlockedCandidate(slot, bestWeight)
                : null;
    }

    /**
     * Scores every cell and sorts high to low, keeping negative scores. With a baseline: barrier
     * gain x8, red gain x5, raw delta x2, plus 1000 for a new-block delta; without one, the
     * current red score. A ticked cell loses 600, and a changed cell that looks blocked and
     * unticked gains 180.
     */
    private static List<BlockedCandidate> detectBlockedCandidates(List<int[]> currentCells, List<int[]> baselineCells) {
        List<BlockedCandidate> candidates = new ArrayList<>();
        if (currentCells.isEmpty()) {
            return candidates;
        }
        int count = currentCells.size();
        for (int i = 0; i < count; i++) {
            int[] current = currentCells.get(i);
            int score = 0;
            boolean positiveDelta = false;
            if (i < baselineCells.size()) {
                int[] baseline = baselineCells.get(i);
                int barrierGain = barrierDeltaScore(baseline, current);
                int redGain = redDeltaScore(baseline, current);
                int rawDelta = deltaScore(baseline, current);
                boolean newBlocked = isNewBlockedCellByDelta(baseline, current);
                positiveDelta = newBlocked || barrierGain > 0 || redGain > 0;
                score += barrierGain * 8;
                score += redGain * 5;
                score += rawDelta * 2;
                if (newBlocked) {
                    score += 1000;
                }
            } else {
                score += currentRedScore(current);
                positiveDelta = score > 0;
            }
            if (isCompletedTickCell(current)) {
                score -= 600;
            }
            if (positiveDelta && isBlockedCell(current) && !isCompletedTickCell(current)) {
                score += 180;
            }
            candidates.add(new BlockedCandidate(i, score));
        }
        candidates.sort((a, b) -> Integer.compare(b.score(), a.score()));
        return candidates;
    }

    /**
     * One 24x24 sample per card item, row-major on the detected board; empty when there is no map,
     * no data, or fewer than 128 x 128 colours.
     */
    private static List<int[]> sampleCurrentMapCells(Minecraft mc) {
        List<int[]> cells = new ArrayList<>();
        ItemStack mapStack = getMapStack(mc);
        if (mapStack == null) {
            return cells;
        }
        if (!(mapStack.getItem() instanceof MapItem)) {
            return cells;
        }
        MapItemSavedData data = MapItem.getSavedData(mapStack, mc.level);
        if (data == null || data.colors == null || data.colors.length < 128 * 128) {
            return cells;
        }

        int side = Math.max(1, (int) Math.ceil(Math.sqrt(Math.max(1, STATE.items.size()))));
        GridBounds bounds = detectBoardBounds(data.colors, side);
        for (int i = 0; i < STATE.items.size(); i++) {
            int row = i / side;
            int col = i % side;
            cells.add(sampleGridCell(data.colors, bounds, side, row, col));
        }
        return cells;
    }

    /**
     * A copy of the raw colours, so stored history does not change when the map updates.
     */
    private static byte[] getCurrentMapColors(Minecraft mc) {
        ItemStack mapStack = getMapStack(mc);
        if (mapStack == null || !(mapStack.getItem() instanceof MapItem) || mc == null || mc.level == null) {
            return null;
        }
        MapItemSavedData data = MapItem.getSavedData(mapStack, mc.level);
        return data == null || data.colors == null || data.colors.length < 128 * 128 ? null : data.colors.clone();
    }

    /**
     * Rotates the latest samples into the previous ones and stores the new ones, cloning every
     * cell; when no cells can be sampled only the raw colours rotate. Every tick with colours also
     * goes into the history.
     */
    private static void captureLatestMapCellSnapshot(Minecraft mc) {
        List<int[]> cells = sampleCurrentMapCells(mc);
        if (cells.isEmpty()) {
            byte[] colors = getCurrentMapColors(mc);
            if (colors != null && colors.length > 0) {
                STATE.previousMapColors = STATE.lastMapColors == null ? null : STATE.lastMapColors.clone();
                STATE.lastMapColors = colors;
                pushMapHistory(List.of(), colors);
            }
            return;
        }
        STATE.previousMapCellSamples.clear();
        for (int[] cell : STATE.lastMapCellSamples) {
            STATE.previousMapCellSamples.add(cell.clone());
        }
        STATE.lastMapCellSamples.clear();
        for (int[] cell : cells) {
            STATE.lastMapCellSamples.add(cell.clone());
        }
        byte[] colors = getCurrentMapColors(mc);
        if (colors != null && colors.length > 0) {
            STATE.previousMapColors = STATE.lastMapColors == null ? null : STATE.lastMapColors.clone();
            STATE.lastMapColors = colors;
            pushMapHistory(cells, colors);
        }
    }

    /**
     * Appends deep copies and keeps only the newest 40 snapshots, two seconds at 20 ticks per
     * second.
     */
    private static void pushMapHistory(List<int[]> cells, byte[] colors) {
        List<int[]> cellCopies = new ArrayList<>(cells.size());
        for (int[] cell : cells) {
            cellCopies.add(cell.clone());
        }
        byte[] colorCopy = colors == null ? null : colors.clone();
        STATE.mapHistory.addLast(new MapSnapshot(STATE.clientTick, cellCopies, colorCopy));
        while (STATE.mapHistory.size() > 40) {
            STATE.mapHistory.removeFirst();
        }
    }

    /**
     * Gains in red and strong red minus gains in green and strong green, weighted 5, 8, 4 and 8.
     */
    private static int barrierDeltaScore(int[] previous, int[] current) {
        if (previous == null || current == null) {
            return 0;
        }
        int redGainPixels = 0;
        int strongRedGainPixels = 0;
        int greenGainPixels = 0;
        int strongGreenGainPixels = 0;
        int len = Math.min(previous.length, current.length);
        for (int i = 0; i < len; i++) {
            int prev = previous[i];
            int curr = current[i];
            if (isRedPixel(curr) && !isRedPixel(prev)) {
                redGainPixels++;
            }
            if (isStrongRedPixel(curr) && !isStrongRedPixel(prev)) {
                strongRedGainPixels++;
            }
            if (isGreenPixel(curr) && !isGreenPixel(prev)) {
                greenGainPixels++;
            }
            if (isStrongGreenPixel(curr) && !isStrongGreenPixel(prev)) {
                strongGreenGainPixels++;
            }
        }
        return redGainPixels * 5 + strongRedGainPixels * 8 - greenGainPixels * 4 - strongGreenGainPixels * 8;
    }

    /**
     * The same gains as barrierDeltaScore with the heavier weights 10, 16, 10 and 18.
     */
    private static int redDeltaScore(int[] previous, int[] current) {
        if (previous == null || current == null) {
            return 0;
        }
        int redGainPixels = 0;
        int strongRedGainPixels = 0;
        int greenGainPixels = 0;
        int strongGreenGainPixels = 0;
        int len = Math.min(previous.length, current.length);
        for (int i = 0; i < len; i++) {
            int prev = previous[i];
            int curr = current[i];
            if (isRedPixel(curr) && !isRedPixel(prev)) {
                redGainPixels++;
            }
            if (isStrongRedPixel(curr) && !isStrongRedPixel(prev)) {
                strongRedGainPixels++;
            }
            if (isGreenPixel(curr) && !isGreenPixel(prev)) {
                greenGainPixels++;
            }
            if (isStrongGreenPixel(curr) && !isStrongGreenPixel(prev)) {
                strongGreenGainPixels++;
            }
        }
        return redGainPixels * 10 + strongRedGainPixels * 16 - greenGainPixels * 10 - strongGreenGainPixels * 18;
    }

    /**
     * Current red pixels x4 and strong red x8, minus green x4 and strong green x8, without any
     * baseline.
     */
    private static int currentRedScore(int[] current) {
        if (current == null) {
            return 0;
        }
        int redPixels = 0;
        int strongRedPixels = 0;
        int greenPixels = 0;
        int strongGreenPixels = 0;
        for (int color : current) {
            if (BingoOverlayCore.isRedPixel(color)) {
                ++redPixels;
            }
            if (BingoOverlayCore.isStrongRedPixel(color)) {
                ++strongRedPixels;
            }
            if (BingoOverlayCore.isGreenPixel(color)) {
                ++greenPixels;
            }
            if (BingoOverlayCore.isStrongGreenPixel(color)) {
                ++strongGreenPixels;
            }
        }
        return redPixels * 4 + strongRedPixels * 8 - greenPixels * 4 - strongGreenPixels * 8;
    }

    /**
     * Pixels that moved more than 3200 in squared RGB distance count 3, newly red ones 5 and newly
     * strong red ones 8.
     */
    private static int deltaScore(int[] previous, int[] current) {
        if (previous == null || current == null) {
            return 0;
        }
        int diffPixels = 0;
        int redGainPixels = 0;
        int strongRedGainPixels = 0;
        int len = Math.min(previous.length, current.length);
        for (int i = 0; i < len; ++i) {
            int prev = previous[i];
            int curr = current[i];
            if (BingoOverlayCore.colorDistanceSq(prev, curr) > 3200) {
                ++diffPixels;
            }
            if (BingoOverlayCore.isRedPixel(curr) && !BingoOverlayCore.isRedPixel(prev)) {
                ++redGainPixels;
            }
            if (BingoOverlayCore.isStrongRedPixel(curr) && !BingoOverlayCore.isStrongRedPixel(prev)) {
                ++strongRedGainPixels;
            }
        }
        return diffPixels * 3 + redGainPixels * 5 + strongRedGainPixels * 8;
    }

    /**
     * Most common colour id inside a 6-pixel border; ties go to the lower id.
     */
    private static int estimateBackgroundColor(byte[] colors) {
        int[] freq = new int[256];
        for (int y = 6; y <= 121; ++y) {
            for (int x = 6; x <= 121; ++x) {
                ++freq[colors[y * 128 + x] & 0xFF];
            }
        }
        int best = 0;
        for (int i = 1; i < freq.length; ++i) {
            if (freq[i] <= freq[best]) continue;
            best = i;
        }
        return MapColor.getColorFromPackedId(best);
    }

    /**
     * Channel extractors for packed RGB.
     */
    private static int redComponent(int color) {
        return color >> 16 & 0xFF;
    }

    private static int greenComponent(int color) {
        return color >> 8 & 0xFF;
    }

    private static int blueComponent(int color) {
        return color & 0xFF;
    }

    /**
     * Foreground means a squared RGB distance from the background above 1400.
     */
    private static boolean isForegroundPixel(int color, int bgColor) {
        int r = BingoOverlayCore.redComponent(color);
        int g = BingoOverlayCore.greenComponent(color);
        int b = BingoOverlayCore.blueComponent(color);
        int dr = r - BingoOverlayCore.redComponent(bgColor);
        int dg = g - BingoOverlayCore.greenComponent(bgColor);
        int db = b - BingoOverlayCore.blueComponent(bgColor);
        return dr * dr + dg * dg + db * db > 1400;
    }

    /**
     * First index from 6 to 121 with at least the threshold of hits, or the fallback.
     */
    private static int findBandStart(int[] hits, int threshold, int fallback) {
        for (int i = 6; i <= 121; ++i) {
            if (hits[i] < threshold) continue;
            return i;
        }
        return fallback;
    }

    /**
     * Last such index, scanning down from 121.
     */
    private static int findBandEnd(int[] hits, int threshold, int fallback) {
        for (int i = 121; i >= 6; --i) {
            if (hits[i] < threshold) continue;
            return i;
        }
        return fallback;
    }

    /**
     * Finds the card on the map from columns and rows holding at least 4 foreground pixels. A span
     * under 24 pixels falls back to an inset of 12, 11 or 10 by side. Example: side 5 falls back
     * to bounds 10 to 117.
     */
    private static GridBounds detectBoardBounds(byte[] colors, int side) {
        int bgColor = BingoOverlayCore.estimateBackgroundColor(colors);
        int[] colHits = new int[128];
        int[] rowHits = new int[128];
        for (int y = 6; y <= 121; ++y) {
            for (int x = 6; x <= 121; ++x) {
                int color = MapColor.getColorFromPackedId(colors[y * 128 + x] & 0xFF);
                if (!BingoOverlayCore.isForegroundPixel(color, bgColor)) continue;
                colHits[x]++;
                rowHits[y]++;
            }
        }
        int fallbackInset = side <= 3 ? 12 : (side == 4 ? 11 : 10);
        int minX = BingoOverlayCore.findBandStart(colHits, 4, fallbackInset);
        int maxX = BingoOverlayCore.findBandEnd(colHits, 4, 127 - fallbackInset);
        int minY = BingoOverlayCore.findBandStart(rowHits, 4, fallbackInset);
        int maxY = BingoOverlayCore.findBandEnd(rowHits, 4, 127 - fallbackInset);
        if (maxX - minX < 24 || maxY - minY < 24) {
            return new GridBounds(fallbackInset, 127 - fallbackInset, fallbackInset, 127 - fallbackInset);
        }
        return new GridBounds(minX, maxX, minY, maxY);
    }

    /**
     * Takes 24 x 24 = 576 evenly spaced pixels from one cell. Example: bounds 10 to 117 and side 5
     * give cell width 21.6, so column 1 spans x 32 to 52 and sample x runs 32 + i * 20 / 23.
     */
    private static int[] sampleGridCell(byte[] colors, GridBounds bounds, int side, int row, int col) {
        int[] pixels = new int[576];
        double cellWidth = (double)(bounds.maxX - bounds.minX + 1) / side;
        double cellHeight = (double)(bounds.maxY - bounds.minY + 1) / side;
        int cellMinX = (int)Math.round(bounds.minX + col * cellWidth);
        int cellMaxX = (int)Math.round(bounds.minX + (col + 1) * cellWidth) - 1;
        int cellMinY = (int)Math.round(bounds.minY + row * cellHeight);
        int cellMaxY = (int)Math.round(bounds.minY + (row + 1) * cellHeight) - 1;
        int sampleMinX = Math.max(bounds.minX, cellMinX);
        int sampleMaxX = Math.min(bounds.maxX, cellMaxX);
        int sampleMinY = Math.max(bounds.minY, cellMinY);
        int sampleMaxY = Math.min(bounds.maxY, cellMaxY);
        for (int y = 0; y < 24; ++y) {
            int mapY = sampleMinY + y * Math.max(1, sampleMaxY - sampleMinY) / 23;
            for (int x = 0; x < 24; ++x) {
                int mapX = sampleMinX + x * Math.max(1, sampleMaxX - sampleMinX) / 23;
                pixels[y * 24 + x] = MapColor.getColorFromPackedId(colors[mapY * 128 + mapX] & 0xFF);
            }
        }
        return pixels;
    }

    /**
     * Barrier shape test; for a 576-pixel sample it needs 12 red pixels, 3 strong red, and 12 red
     * pixels on edges, diagonals or centre combined, where one pixel may count in several regions.
     */
    private static boolean isBlockedCell(int[] pixels) {
        if (pixels == null || pixels.length == 0) {
            return false;
        }
        int redPixels = 0;
        int strongRedPixels = 0;
        int edgeRedPixels = 0;
        int diagonalRedPixels = 0;
        int centerRedPixels = 0;
        int totalPixels = 0;
        int size = (int)Math.round(Math.sqrt(pixels.length));
        for (int y = 0; y < size; ++y) {
            for (int x = 0; x < size; ++x) {
                int color = pixels[y * size + x];
                int r = BingoOverlayCore.redComponent(color);
                int g = BingoOverlayCore.greenComponent(color);
                int b = BingoOverlayCore.blueComponent(color);
                boolean red = r >= 145 && g <= 95 && b <= 95 && r > g + 45 && r > b + 45;
                boolean strongRed = r >= 175 && g <= 80 && b <= 80;
                ++totalPixels;
                if (red) {
                    ++redPixels;
                }
                if (strongRed) {
                    ++strongRedPixels;
                }
                // The edge is the outer fifth of the sample on each side.
                boolean edge = x < size / 5 || x >= size * 4 / 5 || y < size / 5 || y >= size * 4 / 5;
                if (edge && red) {
                    ++edgeRedPixels;
                }
                int majorDiag = Math.abs(x - y);
                int minorDiag = Math.abs(size - 1 - x - y);
                if ((majorDiag <= Math.max(1, size / 8) || minorDiag <= Math.max(1, size / 8)) && red) {
                    ++diagonalRedPixels;
                }
                boolean center = x >= size / 4 && x < size * 3 / 4 && y >= size / 4 && y < size * 3 / 4;
                if (!center || !red) continue;
                ++centerRedPixels;
            }
        }
        return redPixels >= Math.max(6, totalPixels / 48) && strongRedPixels >= Math.max(1, totalPixels / 192) && edgeRedPixels + diagonalRedPixels + centerRedPixels >= Math.max(4, totalPixels / 48);
    }

    /**
     * Tick test; for 576 pixels it needs 12 green, 3 strong green and 9 green pixels within 3 of a
     * diagonal.
     */
    private static boolean isCompletedTickCell(int[] pixels) {
        if (pixels == null || pixels.length == 0) {
            return false;
        }
        int greenPixels = 0;
        int strongGreenPixels = 0;
        int diagonalGreenPixels = 0;
        int totalPixels = 0;
        int size = (int)Math.round(Math.sqrt(pixels.length));
        for (int y = 0; y < size; ++y) {
            for (int x = 0; x < size; ++x) {
                int color = pixels[y * size + x];
                boolean green = BingoOverlayCore.isGreenPixel(color);
                boolean strongGreen = BingoOverlayCore.isStrongGreenPixel(color);
                ++totalPixels;
                if (green) {
                    ++greenPixels;
                }
                if (strongGreen) {
                    ++strongGreenPixels;
                }
                int majorDiag = Math.abs(x - y);
                int minorDiag = Math.abs(size - 1 - x - y);
                if ((majorDiag > Math.max(1, size / 8) && minorDiag > Math.max(1, size / 8) || !green)) continue;
                ++diagonalGreenPixels;
            }
        }
        return greenPixels >= Math.max(6, totalPixels / 48) && strongGreenPixels >= Math.max(1, totalPixels / 192) && diagonalGreenPixels >= Math.max(3, totalPixels / 64);
    }

    /**
     * Looser green test; for 576 pixels it needs 6 green and either one strong green or 6 green
     * within 4 of a diagonal.
     */
    private static boolean hasGreenCompletionMark(int[] pixels) {
        if (pixels == null || pixels.length == 0) {
            return false;
        }
        int greenPixels = 0;
        int strongGreenPixels = 0;
        int diagonalGreenPixels = 0;
        int totalPixels = 0;
        int size = (int)Math.round(Math.sqrt(pixels.length));
        for (int y = 0; y < size; ++y) {
            for (int x = 0; x < size; ++x) {
                int color = pixels[y * size + x];
                boolean green = BingoOverlayCore.isGreenPixel(color);
                boolean strongGreen = BingoOverlayCore.isStrongGreenPixel(color);
                ++totalPixels;
                if (green) {
                    ++greenPixels;
                }
                if (strongGreen) {
                    ++strongGreenPixels;
                }
                int majorDiag = Math.abs(x - y);
                int minorDiag = Math.abs(size - 1 - x - y);
                if ((majorDiag > Math.max(2, size / 6) && minorDiag > Math.max(2, size / 6) || !green)) continue;
                ++diagonalGreenPixels;
            }
        }
        return greenPixels >= Math.max(3, totalPixels / 96) && (strongGreenPixels >= 1 || diagonalGreenPixels >= Math.max(2, totalPixels / 96));
    }

    /**
     * New-barrier test by change; for 576 pixels it needs 24 changed pixels, 14 newly red, 3 newly
     * strong red and 6 newly red in the central half.
     */
    private static boolean isNewBlockedCellByDelta(int[] previous, int[] current) {
        int diffPixels = 0;
        int redGainPixels = 0;
        int strongRedGainPixels = 0;
        int centerRedGainPixels = 0;
        int len = Math.min(previous.length, current.length);
        int size = (int)Math.round(Math.sqrt(len));
        for (int i = 0; i < len; ++i) {
            int prev = previous[i];
            int curr = current[i];
            if (BingoOverlayCore.colorDistanceSq(prev, curr) > 3200) {
                ++diffPixels;
            }
            if (BingoOverlayCore.isRedPixel(curr) && !BingoOverlayCore.isRedPixel(prev)) {
                ++redGainPixels;
                int x = i % size;
                int y = i / size;
                if (x >= size / 4 && x < size * 3 / 4 && y >= size / 4 && y < size * 3 / 4) {
                    ++centerRedGainPixels;
                }
            }
            if (!BingoOverlayCore.isStrongRedPixel(curr) || BingoOverlayCore.isStrongRedPixel(prev)) continue;
            ++strongRedGainPixels;
        }
        return diffPixels >= Math.max(8, len / 24) && redGainPixels >= Math.max(4, len / 40) && strongRedGainPixels >= Math.max(1, len / 192) && centerRedGainPixels >= Math.max(2, len / 96);
    }

    private static int colorDistanceSq(int a, int b) {
        int ar = BingoOverlayCore.redComponent(a);
        int ag = BingoOverlayCore.greenComponent(a);
        int ab = BingoOverlayCore.blueComponent(a);
        int br = BingoOverlayCore.redComponent(b);
        int bg = BingoOverlayCore.greenComponent(b);
        int bb = BingoOverlayCore.blueComponent(b);
        int dr = ar - br;
        int dg = ag - bg;
        int db = ab - bb;
        return dr * dr + dg * dg + db * db;
    }

    /**
     * Red needs r at least 145, g and b at most 95, and r ahead of each by over 45; e.g. (255, 48,
     * 32) is red and also strong red.
     */
    private static boolean isRedPixel(int color) {
        int r = BingoOverlayCore.redComponent(color);
        int g = BingoOverlayCore.greenComponent(color);
        int b = BingoOverlayCore.blueComponent(color);
        return r >= 145 && g <= 95 && b <= 95 && r > g + 45 && r > b + 45;
    }

    private static boolean isStrongRedPixel(int color) {
        int r = BingoOverlayCore.redComponent(color);
        int g = BingoOverlayCore.greenComponent(color);
        int b = BingoOverlayCore.blueComponent(color);
        return r >= 175 && g <= 80 && b <= 80;
    }

    /**
     * Green needs g at least 125, r and b at most 120, and g ahead of each by over 20.
     */
    private static boolean isGreenPixel(int color) {
        int r = BingoOverlayCore.redComponent(color);
        int g = BingoOverlayCore.greenComponent(color);
        int b = BingoOverlayCore.blueComponent(color);
        return g >= 125 && r <= 120 && b <= 120 && g > r + 20 && g > b + 20;
    }

    private static boolean isStrongGreenPixel(int color) {
        int r = BingoOverlayCore.redComponent(color);
        int g = BingoOverlayCore.greenComponent(color);
        int b = BingoOverlayCore.blueComponent(color);
        return g >= 155 && r <= 100 && b <= 100;
    }

    /**
     * A find is an opponent's unless it is the local player's; without team tags every other
     * player is an opponent, and with them a same-team player or teammate is not.
     */
    private static boolean isOpponentProgress(String player, Minecraft mc) {
        if (mc.player == null || player == null || player.isBlank()) {
            return false;
        }
        String localName = mc.player.getGameProfile().name();
        if (BingoOverlayCore.canonicalPlayerName(player).equals(BingoOverlayCore.canonicalPlayerName(localName))) {
            return false;
        }
        if (!BingoOverlayCore.hasDetectedTeams()) {
            return true;
        }
        String localTeam = BingoOverlayCore.currentLocalTeamName(mc);
        String playerTeam = BingoOverlayCore.teamNameForScorePlayer(player);
        if (!localTeam.isBlank() && !"Unknown Team".equals(playerTeam) && localTeam.equalsIgnoreCase(playerTeam)) {
            return false;
        }
        return !BingoOverlayCore.isLocalTeammate(player);
    }

    /**
     * Reads team tags from tab-list names and merges them into playerTeams without removing any.
     * OverlayPresentation.teamColor supplies a colour when it returns one. The local team updates
     * when found, and members are rebuilt from every mapping.
     */
    private static void refreshTeamSnapshot(Minecraft mc) {
        if (mc.player == null || mc.player.connection == null) {
            return;
        }
        String localPlayer = mc.player.getGameProfile().name();
        String discoveredLocalTeam = "";
        Map<String, String> discoveredTeams = new HashMap<>();
        for (PlayerInfo info : mc.player.connection.getOnlinePlayers()) {
            String playerName = info.getProfile().name();
            String teamName = BingoOverlayCore.extractTeamName(info);
            if (teamName.isEmpty()) continue;
            discoveredTeams.put(playerName, teamName);
            Integer rgb = OverlayPresentation.teamColor(info.getTabListDisplayName(), teamName);
            if (rgb != null) {
                STATE.teamColors.put(teamName.toLowerCase(Locale.ROOT), rgb);
            }
            if (!BingoOverlayCore.canonicalPlayerName(playerName).equals(BingoOverlayCore.canonicalPlayerName(localPlayer))) continue;
            discoveredLocalTeam = teamName;
        }
        // Only a non-empty discovery changes state, so a tab list without tags keeps earlier
        // mappings.
        if (!discoveredTeams.isEmpty()) {
            STATE.explicitTeamTagsDetected = true;
            STATE.playerTeams.putAll(discoveredTeams);
            if (!discoveredLocalTeam.isBlank()) {
                STATE.localTeamName = discoveredLocalTeam;
            }
            STATE.teamMembers.clear();
            for (Map.Entry<String, String> entry : STATE.playerTeams.entrySet()) {
                if (!STATE.localTeamName.equalsIgnoreCase(entry.getValue())) continue;
                STATE.teamMembers.add(entry.getKey());
            }
        }
    }

    /**
     * Every 20 ticks: reads win mode and solo status from the sidebar mode line. Unless chat set
     * lockout this game, a lockout mention turns it on; a sticky lockout stays on while the title
     * names bingo; otherwise a non-lockout mode clears lockout state.
     */
    private static void refreshGameMode(Minecraft mc) {
        if (mc.level == null) {
            BingoOverlayCore.clearLockoutStateForCurrentGame();
            return;
        }
        if (STATE.clientTick - STATE.lastModeCheckTick < 20L) {
            return;
        }
        STATE.lastModeCheckTick = STATE.clientTick;
        String sidebarMode = BingoOverlayCore.readSidebarMode(mc);
        String detectedWinMode = OverlayPresentation.parseWinMode(sidebarMode);
        if (!detectedWinMode.isEmpty()) {
            STATE.winMode = detectedWinMode;
            // Solo unless the mode text mentions teams.
            STATE.confirmedSoloMode = !sidebarMode.toLowerCase(Locale.ROOT).contains("teams");
        }
        if (STATE.lockoutConfiguredThisGame) {
            return;
        }
        if (BingoOverlayCore.detectLockoutFromSidebar(mc)) {
            if (!STATE.lockoutMode) {
                LOGGER.info("BingoOverlay lockout enabled from sidebar");
                BingoOverlayCore.announceLockoutDebug("ON (sidebar)");
            }
            STATE.lockoutMode = true;
            STATE.lockoutSticky = true;
            STATE.lastLockoutSeenTick = STATE.clientTick;
            return;
        }
        String title = BingoOverlayCore.readSidebarTitle(mc);
        boolean bingo = title.toLowerCase(Locale.ROOT).contains("bingo");
        if (STATE.lockoutSticky && bingo) {
            STATE.lockoutMode = true;
            return;
        }
        String mode = BingoOverlayCore.readSidebarMode(mc);
        // Without a bingo title or a mode line nothing changes.
        if (!bingo || mode.isBlank()) {
            return;
        }
        if (mode.toLowerCase(Locale.ROOT).contains("lockout")) {
            if (!STATE.lockoutMode) {
                LOGGER.info("BingoOverlay lockout enabled from sidebar mode='{}'", mode);
                BingoOverlayCore.announceLockoutDebug("ON (sidebar mode)");
            }
            STATE.lockoutMode = true;
            STATE.lockoutSticky = true;
            STATE.lastLockoutSeenTick = STATE.clientTick;
        } else {
            if (STATE.lockoutMode || STATE.lockoutSticky || STATE.pendingOpponentBlocks > 0 || !STATE.blockedSlots.isEmpty()) {
                LOGGER.info("BingoOverlay lockout cleared from sidebar mode='{}'", mode);
                BingoOverlayCore.announceLockoutDebug("OFF (sidebar)");
            }
            BingoOverlayCore.clearLockoutStateForCurrentGame();
        }
    }

    /**
     * Drops lockout mode, its pending inference and every blocked slot.
     */
    private static void clearLockoutStateForCurrentGame() {
        STATE.lockoutConfiguredThisGame = false;
        STATE.lockoutMode = false;
        STATE.lockoutSticky = false;
        STATE.lastLockoutSeenTick = -1000L;
        STATE.pendingOpponentBlocks = 0;
        STATE.pendingOpponentPlayer = "";
        BingoOverlayCore.clearPendingTeamCompletion();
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
    }

    /**
     * True when the sidebar title names bingo and the mode line or any sidebar line mentions
     * lockout.
     */
    private static boolean detectLockoutFromSidebar(Minecraft mc) {
        if (mc == null || mc.level == null) {
            return false;
        }
        String title = BingoOverlayCore.readSidebarTitle(mc);
        if (!title.toLowerCase(Locale.ROOT).contains("bingo")) {
            return false;
        }
        String mode = BingoOverlayCore.readSidebarMode(mc);
        if (mode.toLowerCase(Locale.ROOT).contains("lockout")) {
            return true;
        }
        for (String line : BingoOverlayCore.readSidebarLines(mc)) {
            if (!line.toLowerCase(Locale.ROOT).contains("lockout")) continue;
            return true;
        }
        return false;
    }

    /**
     * Every 20 ticks: lobby when any sidebar line mentions lobby. Leaving the lobby, seen through
     * the flag or through the server line changing away from a lobby name, schedules a game reset.
     */
    private static void refreshLobbyState(Minecraft mc) {
        if (mc.level == null) {
            STATE.inLobby = false;
            return;
        }
        if (STATE.clientTick - STATE.lastLobbyCheckTick < 20L) {
            return;
        }
        STATE.lastLobbyCheckTick = STATE.clientTick;
        List<String> sidebarLines = BingoOverlayCore.readSidebarLines(mc);
        String serverLine = "";
        for (String line : sidebarLines) {
            if (!line.toLowerCase(Locale.ROOT).contains("server:")) continue;
            serverLine = line.trim();
            break;
        }
        boolean lobby = sidebarLines.stream().anyMatch(line -> line.toLowerCase(Locale.ROOT).contains("lobby"));
        if (!serverLine.isBlank() && serverLine.toLowerCase(Locale.ROOT).contains("lobby")) {
            lobby = true;
        }
        if (!STATE.lastServerLine.isBlank() && !serverLine.isBlank() && !STATE.lastServerLine.equalsIgnoreCase(serverLine) && STATE.lastServerLine.toLowerCase(Locale.ROOT).contains("lobby") && !serverLine.toLowerCase(Locale.ROOT).contains("lobby")) {
            STATE.pendingGameReset = true;
        }
        if (STATE.wasInLobby && !lobby) {
            STATE.pendingGameReset = true;
        }
        if (!serverLine.isBlank()) {
            STATE.lastServerLine = serverLine;
        }
        STATE.wasInLobby = lobby;
        STATE.inLobby = lobby;
    }

    /**
     * Applies a full reset and marks the lobby, at most once per 40 ticks; a pending command
     * search is dropped.
     */
    private static void markLobbyFromSearchError(Minecraft mc) {
        if (STATE.clientTick - STATE.lastLobbyResetTick < 40L) {
            return;
        }
        STATE.lastLobbyResetTick = STATE.clientTick;
        BingoOverlayCore.resetForNewGame();
        STATE.commandTriggeredSearchPending = false;
        BingoOverlayCore.seedScoreChatBaseline(mc);
        STATE.inLobby = true;
        STATE.wasInLobby = true;
        STATE.pendingGameReset = false;
    }

    /**
     * Watches the sidebar timer; outside a world or in the lobby the last value is forgotten.
     */
    private static void refreshGameTimerResetState(Minecraft mc) {
        if (mc == null || mc.level == null || STATE.inLobby) {
            STATE.lastSidebarTimeSeconds = -1;
            return;
        }
        int timeSeconds = BingoOverlayCore.readSidebarTimeSeconds(mc);
        if (timeSeconds < 0) {
            return;
        }
        // A sidebar timer jumping back to the first seconds means a new game started.
        if (STATE.lastSidebarTimeSeconds >= 0 && STATE.lastSidebarTimeSeconds >= 8 && timeSeconds <= 3 && timeSeconds < STATE.lastSidebarTimeSeconds) {
            // Example: last value 125 seconds and now 2 starts a new game, searching after a
            // 20-tick delay.
            BingoOverlayCore.resetForNewGame();
            STATE.pendingGameReset = false;
            STATE.inLobby = false;
            STATE.wasInLobby = false;
            STATE.commandTriggeredSearchPending = true;
            STATE.initialSearchDelayTicks = INITIAL_GAME_SEARCH_DELAY_TICKS;
            Integer heldMapId = BingoOverlayCore.findHeldMapId(mc);
            if (heldMapId != null) {
                STATE.currentMapId = heldMapId;
            }
            STATE.teamDiscoveryTicks = 400;
        }
        STATE.lastSidebarTimeSeconds = timeSeconds;
    }

    private static boolean isOverworld(Minecraft mc) {
        if (mc == null || mc.level == null) {
            return false;
        }
        return Level.OVERWORLD.equals(mc.level.dimension());
    }

    /**
     * Strips § formatting codes and returns the text after "mode:" on the first line that has it.
     * Example: "§aMode: §fLockout" gives "Lockout".
     */
    private static String readSidebarMode(Minecraft mc) {
        for (String line : BingoOverlayCore.readSidebarLines(mc)) {
            int at;
            String clean = line.replaceAll("\u00a7[0-9a-fk-orA-FK-OR]", "");
            if ((at = clean.toLowerCase(Locale.ROOT).indexOf("mode:")) < 0) continue;
            return clean.substring(at + "mode:".length()).trim();
        }
        return "";
    }

    /**
     * Seconds from the first sidebar line holding a clock; -1 when none does.
     */
    private static int readSidebarTimeSeconds(Minecraft mc) {
        for (String line : readSidebarLines(mc)) {
            Matcher m = SIDEBAR_TIME_PATTERN.matcher(line);
            if (m.find()) {
                try {
                    int minutes = Integer.parseInt(m.group(1));
                    int seconds = Integer.parseInt(m.group(2));
                    return minutes * 60 + seconds;
                } catch (NumberFormatException ignored) {
                    return -1;
                }
            }
        }
        return -1;
    }

    /**
     * Each sidebar score holder with its team prefix and suffix applied, in the order
     * listPlayerScores returns them; blank lines are skipped.
     */
    private static List<String> readSidebarLines(Minecraft mc) {
        List<String> lines = new ArrayList<>();
        if (mc.level == null) return lines;
        Scoreboard scoreboard = mc.level.getScoreboard();
        Objective objective = scoreboard.getDisplayObjective(DisplaySlot.SIDEBAR);
        if (objective == null) return lines;
        for (PlayerScoreEntry entry : scoreboard.listPlayerScores(objective)) {
            MutableComponent text = PlayerTeam.formatNameForTeam(scoreboard.getPlayersTeam(entry.owner()), entry.ownerName());
            if (!text.getString().isBlank()) {
                lines.add(text.getString());
            }
        }
        return lines;
    }

    /**
     * Reflective lookup of the sidebar objective's display name; any reflective failure gives an
     * empty title.
     */
    private static String readSidebarTitle(Minecraft mc) {
        try {
            Object scoreboard = mc.level.getScoreboard();
            Method getDisplayObjective = scoreboard.getClass()
                    .getMethod("getDisplayObjective", DisplaySlot.class);
            Object objective = getDisplayObjective.invoke(scoreboard, DisplaySlot.SIDEBAR);
            if (objective == null) {
                return "";
            }
            Method getDisplayName = objective.getClass().getMethod("getDisplayName");
            Object componentValue = getDisplayName.invoke(objective);
            return componentValue instanceof Component c ? c.getString() : "";
        } catch (ReflectiveOperationException ignored) {
            return "";
        }
    }

    /**
     * Team tag from the tab-list display name, or an empty string.
     */
    private static String extractTeamName(PlayerInfo info) {
        if (info == null) {
            return "";
        }
        Component display = info.getTabListDisplayName();
        if (display == null) {
            return "";
        }

        String visible = display.getString();
        String fromVisible = extractTeamNameFromVisibleText(visible, info.getProfile().name());
        return !fromVisible.isEmpty() ? fromVisible : "";
    }

    /**
     * Matches the first case-insensitive occurrence of the name; the tag must follow it with only
     * whitespace between. "Steve [Red]" gives "Red"; a rank tag such as "Steve [MVP+]" gives "".
     */
    private static String extractTeamNameFromVisibleText(String visible, String playerName) {
        if (visible == null || visible.isBlank() || playerName == null || playerName.isBlank()) {
            return "";
        }
        int nameIdx = visible.toLowerCase(Locale.ROOT).indexOf(playerName.toLowerCase(Locale.ROOT));
        if (nameIdx < 0) {
            return "";
        }

        // Only accept bracket tags that appear AFTER the player's own name.
        String suffix = visible.substring(nameIdx + playerName.length());
        Matcher bracketMatcher = Pattern.compile("^\\s*\\[([^\\]]+)\\]").matcher(suffix);
        if (bracketMatcher.find()) {
            String candidate = cleanTeamName(bracketMatcher.group(1));
            if (!looksLikeRankTag(candidate)) return candidate;
        }
        return "";
    }

    /**
     * Treats blank text, the listed words and any word followed by one or two pluses, such as
     * "MVP++", as rank tags.
     */
    private static boolean looksLikeRankTag(String candidate) {
        if (candidate == null || candidate.isBlank()) {
            return true;
        }
        String lower = candidate.toLowerCase(Locale.ROOT);
        return lower.equals("player")
                || lower.equals("pro")
                || lower.equals("vip")
                || lower.equals("mvp")
                || lower.equals("rank")
                || lower.matches("^[a-z]+\\+{1,2}$");
    }

    /**
     * Peels matching outer brackets repeatedly and collapses spaces: "((Red))" becomes "Red";
     * "unassigned" and "unknown team" become empty.
     */
    private static String cleanTeamName(String raw) {
        if (raw == null) {
            return "";
        }
        String out = raw.trim();
        while ((out.startsWith("[") && out.endsWith("]")) || (out.startsWith("(") && out.endsWith(")")) || (out.startsWith("{") && out.endsWith("}"))) {
            out = out.substring(1, out.length() - 1).trim();
        }
        out = out.replaceAll("\\s+", " ").trim();
        if (out.equalsIgnoreCase("unassigned") || out.equalsIgnoreCase("unknown team")) {
            return "";
        }
        return out;
    }

    /**
     * Lower-case key for comparing names: bracket tags removed, other characters turned to spaces,
     * last word kept. Example: "[Red] PlayerA" gives "playera".
     */
    private static String canonicalPlayerName(String raw) {
        if (raw == null) {
            return "";
        }
        String out = raw.toLowerCase(Locale.ROOT);
        out = out.replaceAll("\\[[^\\]]+]\\s*", " ");
        out = out.replaceAll("[^a-z0-9_]", " ").trim();
        String[] parts = out.split("\\s+");
        return parts.length == 0 ? out : parts[parts.length - 1];
    }

    /**
     * Adds points under an existing key with the same canonical name, otherwise under the tab-list
     * spelling.
     */
    private static void recordContribution(String player, int amount) {
        String display = displayNameForScorePlayer(player);
        String canonical = canonicalPlayerName(display);
        String existing = "";
        for (String key : STATE.playerScores.keySet()) {
            if (canonicalPlayerName(key).equals(canonical)) {
                existing = key;
                break;
            }
        }
        STATE.playerScores.merge(existing.isBlank() ? display : existing, amount, Integer::sum);
    }

    /**
     * Teammate by the member list, or by a known team name equal to the local team's.
     */
    private static boolean isLocalTeammate(String player) {
        if (player == null || player.isBlank()) return false;
        String playerKey = canonicalPlayerName(player);
        boolean isTeamMember = STATE.teamMembers.stream()
                .anyMatch(m -> canonicalPlayerName(m).equals(playerKey));
        if (isTeamMember) return true;

        String localTeam = currentLocalTeamName(Minecraft.getInstance());
        String playerTeam = teamNameForScorePlayer(player);
        return !localTeam.isBlank() && !"Unknown Team".equals(playerTeam) && localTeam.equalsIgnoreCase(playerTeam);
    }

    /**
     * Three stages, each returning as soon as it finds anything: namespaced ids; comma or pipe
     * separated names matched by path, display name or underscored tokens; underscored tokens over
     * the whole text. Duplicates and order are kept because the list becomes the card slots.
     * Example: "Oak Log, Stone" gives oak log and stone.
     */
    private static List<Item> resolveItemsFromTextFragment(String text) {
        List<Item> out = new ArrayList<>();
        if (text == null || text.isBlank()) return out;
        Matcher m = ITEM_ID_PATTERN.matcher(text.toLowerCase(Locale.ROOT));
        while (m.find()) {
            String idText = m.group(1);
            Identifier id = Identifier.tryParse(idText);
            if (id == null) continue;
            Item item = BuiltInRegistries.ITEM.getValue(id);
            if (item == null) continue;
            // Unknown ids resolve to air in the item registry, so air is dropped.
            if ("minecraft:air".equals(BuiltInRegistries.ITEM.getKey(item).toString())) continue;
            out.add(item);
        }
        if (!out.isEmpty()) return out;
        String[] parts = text.split("[,|]");
        for (String part : parts) {
            String normalizedPart = normalizeName(part);
            if (normalizedPart.isEmpty()) continue;
            if ("chain".equals(normalizedPart) || "iron chain".equals(normalizedPart)) {
                Item alias = resolveChainAliasItem();
                if (alias != null) {
                    out.add(alias);
                    continue;
                }
            }
            String pathLike = normalizedPart.replace(' ', '_');
            // Path lookup comes before display name, so "oak log" finds the item whose path is
            // oak_log.
            Item byPath = NameIndex.ITEMS_BY_PATH.get(pathLike);
            if (byPath != null) {
                out.add(byPath);
                continue;
            }
            Item byName = NameIndex.ITEMS_BY_NAME.get(normalizedPart);
            if (byName != null) {
                out.add(byName);
                continue;
            }
            Matcher pathMatcher = PATH_TOKEN_PATTERN.matcher(pathLike);
            while (pathMatcher.find()) {
                String token = pathMatcher.group();
                if ("chain".equals(token) || "iron_chain".equals(token)) {
                    Item alias = resolveChainAliasItem();
                    if (alias != null) {
                        out.add(alias);
                        continue;
                    }
                }
                Item byPathToken = NameIndex.ITEMS_BY_PATH.get(token);
                if (byPathToken != null) out.add(byPathToken);
            }
        }
        if (!out.isEmpty()) return out;

        Matcher tokenMatcher = PATH_TOKEN_PATTERN.matcher(text.toLowerCase(Locale.ROOT));
        while (tokenMatcher.find()) {
            String token = tokenMatcher.group();
            if ("chain".equals(token) || "iron_chain".equals(token)) {
                Item alias = resolveChainAliasItem();
                if (alias != null) {
                    out.add(alias);
                    continue;
                }
            }
            Item byToken = NameIndex.ITEMS_BY_PATH.get(token);
            if (byToken != null) out.add(byToken);
        }
        return out;
    }

    /**
     * Reads a styled reply: skips the header characters across component parts, resolves items per
     * part and marks items in struck-through parts as completed. The parsed list may replace the
     * card. In lockout, newly struck items are offered to pending opponent claims first; the rest
     * count as shared completions, and the struck set is saved.
     */
    private static void appendStyledSearchState(Component message, String plain) {
        if (message == null) return;
        int skipChars = 0;
        String lower = plain.toLowerCase(Locale.ROOT);
        int markerEnd = findSearchHeaderEnd(lower);
        if (markerEnd >= 0) {
            skipChars = markerEnd;
            STATE.searchParsedItems.clear();
            STATE.searchParsedCompletedSlots.clear();
            STATE.searchParsedCompletedItems.clear();
        }

        for (Component part : message.toFlatList()) {
            String text = part.getString();
            if (text.isEmpty()) continue;
            // Example: a header ending at 17 and a first part of 10 characters skips that part,
            // then 7 characters of the next.
            if (skipChars >= text.length()) { skipChars -= text.length(); continue; }
            if (skipChars > 0) { text = text.substring(skipChars); skipChars = 0; }

            for (Item item : resolveItemsFromTextFragment(text)) {
                int index = STATE.searchParsedItems.size();
                STATE.searchParsedItems.add(item);
                if (part.getStyle().isStrikethrough()) {
                    STATE.searchParsedCompletedSlots.add(index);
                    STATE.searchParsedCompletedItems.add(item);
                }
            }
        }
        if (!STATE.searchParsedItems.isEmpty()) {
            // BingoOverlaySearchOrderSupport may veto replacing the card with the styled parse.
            if (!BingoOverlaySearchOrderSupport.shouldSkipStyledReplace(STATE.searchParsedItems, STATE.items)) {
                maybeReplaceCardItemsFromSearch(new ArrayList<>(STATE.searchParsedItems));
            }
        }

        Minecraft mc = Minecraft.getInstance();
        Set<Item> completedFromSearch = new HashSet<>(STATE.searchParsedCompletedItems);
        Set<Item> newlyBlockedFromSearch = Collections.emptySet();
        Set<Item> pendingOpponentSearchItems = Collections.emptySet();
        // Items that may be the opponent's claim stay out of the shared completions, even when
        // they cannot be assigned yet.
        if (STATE.lockoutMode && STATE.pendingOpponentBlocks > 0) {
            pendingOpponentSearchItems = pendingOpponentCompletedSearchItems(completedFromSearch);
            newlyBlockedFromSearch = applyPendingLockoutBlocksFromSearch(completedFromSearch, mc);
            if (!newlyBlockedFromSearch.isEmpty()) {
                completedFromSearch.removeAll(newlyBlockedFromSearch);
            }
        }
        completedFromSearch.removeAll(pendingOpponentSearchItems);
        completedFromSearch.removeAll(STATE.blockedItems);
        applySharedCompletionItems(completedFromSearch, mc);
        STATE.lastSearchCompletedItems.clear();
        // Saved as the baseline for the next claim and team completion window.
        STATE.lastSearchCompletedItems.addAll(STATE.searchParsedCompletedItems);
    }

    /**
     * Returns the index just past the furthest marker found, so a header holding two markers is
     * skipped whole and the colon is skipped too: "your bingo items: a" gives 17.
     */
    private static int findSearchHeaderEnd(String lower) {
        if (lower == null || lower.isBlank()) return -1;
        String[] markers = new String[] {
                "your bingo items:",
                "your bingo items",
                "your bingo card:",
                "your bingo card",
                "what you need to find:",
                "what you need to find",
                "following items:"
        };
        int end = -1;
        for (String marker : markers) {
            int idx = lower.indexOf(marker);
            if (idx >= 0) end = Math.max(end, idx + marker.length());
        }
        return end;
    }

    /**
     * Blocks the struck items new since the claim, only when there are no more of them than
     * pending claims and no team completion is pending; returns those items when any slot got
     * blocked.
     */
    private static Set<Item> applyPendingLockoutBlocksFromSearch(Set<Item> completedFromSearch, Minecraft mc) {
        if (completedFromSearch.isEmpty()) {
            return Collections.emptySet();
        }

        LinkedHashSet<Item> candidates = new LinkedHashSet<>(pendingOpponentCompletedSearchItems(completedFromSearch));
        int maxBlocked = STATE.pendingOpponentBlocks;
        if (candidates.isEmpty()) {
            LOGGER.info("BingoOverlay could not resolve pending lockout block from /search; keeping map inference pending");
            return Collections.emptySet();
        }
        if (candidates.size() > maxBlocked || STATE.pendingTeamCompletionTicks > 0) {
            return Collections.emptySet();
        }

        // pendingOpponentCompletedSearchItems already excluded baseline, completed and blocked items,
        // so the candidates are applied directly.
        int blockedSlotsBefore = STATE.blockedSlots.size();
        applyBlockedItems(candidates, mc);
        int blockedCount = Math.max(0, STATE.blockedSlots.size() - blockedSlotsBefore);
        if (blockedCount > 0) {
            consumePendingOpponentBlocks(blockedCount);
            LOGGER.info("BingoOverlay applied lockout blocks from search count={} pendingAfter={}", blockedCount, STATE.pendingOpponentBlocks);
            return candidates;
        }
        return Collections.emptySet();
    }

    /**
     * Card items, in card order, struck in search but not done at the claim's start, locally or as
     * blocked.
     */
    private static Set<Item> pendingOpponentCompletedSearchItems(Set<Item> completedFromSearch) {
        if (completedFromSearch.isEmpty() || STATE.pendingOpponentBlocks <= 0) {
            return Collections.emptySet();
        }
        LinkedHashSet<Item> candidates = new LinkedHashSet<>();
        for (Item item : STATE.items) {
            if (!completedFromSearch.contains(item)) {
                continue;
            }
            if (STATE.pendingOpponentBaselineCompletedItems.contains(item)
                    || STATE.completedItems.contains(item)
                    || STATE.blockedItems.contains(item)) {
                continue;
            }
            candidates.add(item);
        }
        return candidates;
    }

    /**
     * Every slot holding a completed item counts, so a duplicated item completes all its slots.
     */
    private static boolean applySharedCompletionItems(Set<Item> completedItems, Minecraft mc) {
        Set<Integer> completedSlots = new HashSet<>();
        for (int i = 0; i < STATE.items.size(); i++) {
            Item item = STATE.items.get(i);
            if (completedItems.contains(item)) completedSlots.add(i);
        }
        return applySharedCompletionSlots(completedSlots, mc);
    }

    /**
     * Marks slots completed by anyone. delta is the slots whose item was not yet locally done.
     * sharedCompletedSlots is replaced by the input, every non-blocked slot is auto-completed, new
     * ones are highlighted and announced with one sound, and pending team credit is applied.
     * Returns whether credit was given.
     */
    private static boolean applySharedCompletionSlots(Set<Integer> newCompletedSlots, Minecraft mc) {
        Set<Integer> delta = new HashSet<>(newCompletedSlots);
        delta.removeIf(slot -> slot < 0
                || slot >= STATE.items.size()
                || STATE.completedItems.contains(STATE.items.get(slot)));

        STATE.sharedCompletedSlots.clear();
        STATE.sharedCompletedSlots.addAll(newCompletedSlots);

        boolean foundNewItem = false;
        boolean attributedPendingPlayer = false;
        for (Integer slot : newCompletedSlots) {
            if (isPendingTeamCompletionSlot(slot)) {
                attributeSharedSlot(slot, delta);
                attributedPendingPlayer = true;
            }
            if (slot >= 0 && slot < STATE.items.size() && !STATE.blockedSlots.contains(slot)) {
                if (STATE.autoCompletedSlots.add(slot)) {
                    STATE.completedItems.add(STATE.items.get(slot));
                    STATE.highlightedSlots.add(slot);
                }
            }
        }

        for (Integer slot : delta) {
            if (slot < 0 || slot >= STATE.items.size() || STATE.blockedSlots.contains(slot)) continue;
            STATE.highlightedSlots.add(slot);
            STATE.announcedSharedCompletedSlots.add(slot);
            if (isPendingTeamCompletionSlot(slot)) {
                attributeSharedSlot(slot, delta);
                attributedPendingPlayer = true;
            }
            foundNewItem = true;
        }

        if (foundNewItem && mc != null) {
            playCompleteSlotSound(mc);
        }
        if (attributedPendingPlayer) {
            clearPendingTeamCompletion();
        }
        return attributedPendingPlayer;
    }

    /**
     * A slot may take pending team credit when valid, not blocked, not yet credited, and its item
     * was not done when the window opened.
     */
    private static boolean isPendingTeamCompletionSlot(Integer slot) {
        if (slot == null || slot < 0 || slot >= STATE.items.size() || STATE.blockedSlots.contains(slot)) {
            return false;
        }
        if (STATE.pendingTeamCompletionPlayer.isBlank()) {
            return false;
        }
        if (STATE.completedSlotPlayers.containsKey(slot)) {
            return false;
        }
        Item item = STATE.items.get(slot);
        return !STATE.pendingTeamCompletionBaselineItems.contains(item);
    }

    /**
     * Total count over every slot of the player's inventory container.
     */
    private static int countHeldItem(Minecraft mc, Item target) {
        if (mc.player == null) return 0;
        int total = 0;
        Inventory inv = mc.player.getInventory();
        for (int slot = 0; slot < inv.getContainerSize(); slot++) {
            ItemStack stack = inv.getItem(slot);
            if (!stack.isEmpty() && stack.getItem() == target) {
                total += stack.getCount();
            }
        }
        return total;
    }

    /**
     * Completion sound at 0.9 volume; nothing without a player.
     */
    private static void playCompleteSlotSound(Minecraft mc) {
        if (mc.player == null) {
            return;
        }
        Identifier soundId = Identifier.tryParse(COMPLETE_SLOT_SOUND_ID);
        if (soundId == null) {
            return;
        }
        SoundEvent event = SoundEvent.createVariableRangeEvent(soundId);
        mc.player.playSound(event, 0.9F, 1.0f);
    }

    private static void playFilterSuccessBell(Minecraft mc) {
        if (mc.player == null) return;
        Identifier soundId = Identifier.tryParse(FILTER_SUCCESS_BELL_ID);
        if (soundId == null) return;
        SoundEvent event = SoundEvent.createVariableRangeEvent(soundId);
        mc.player.playSound(event, 8.0f, 1.0f);
    }

    /**
     * Blocked-slot sound at the lower pitch 0.8.
     */
    private static void playBlockedSlotSound(Minecraft mc) {
        if (mc.player == null) return;
        Identifier soundId = Identifier.tryParse("minecraft:block.note_block.didgeridoo");
        if (soundId == null) return;
        SoundEvent event = SoundEvent.createVariableRangeEvent(soundId);
        mc.player.playSound(event, 1.0f, 0.8f);
    }

    /**
     * Up to three lines; wrapWidth is in unscaled font units, so width 50 at scale 0.5 gives 96.
     * The third line is cut with "..." when text remains, reserving 3 units.
     */
    private static void drawTinyWrappedLabel(GuiGraphicsExtractor g, Minecraft mc, String text, int x, int y, int width, int height, float scale) {
        if (width < 4 || height < 4 || scale <= 0.01f) return;
        int wrapWidth = Math.max(2, (int) ((width - 2) / scale));
        List<String> lines = new ArrayList<>();
        String remaining = text;
        for (int i = 0; i < MAX_LABEL_LINES && !remaining.isBlank(); i++) {
            String line = mc.font.plainSubstrByWidth(remaining, wrapWidth);
            if (line.isEmpty()) break;
            if (i == MAX_LABEL_LINES - 1 && line.length() < remaining.length()) {
                line = mc.font.plainSubstrByWidth(remaining, Math.max(1, wrapWidth - 3)) + "...";
                lines.add(line);
                break;
            } else {
                lines.add(line);
                remaining = remaining.substring(Math.min(remaining.length(), line.length())).trim();
            }
        }
        // Font lines are 8 units high before scaling.
        int lineHeightScaled = Math.max(1, (int) Math.ceil(8.0f * scale));
        int totalHeight = lines.size() * lineHeightScaled;
        // The lines are centred vertically in the label area.
        int startY = y + Math.max(0, (height - totalHeight) / 2);
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            int textWidth = mc.font.width(line);
            // Centred horizontally using the scaled text width.
            float drawX = x + (width - textWidth * scale) / 2.0f;
            float drawY = startY + (i * lineHeightScaled);
            g.pose().pushMatrix();
            g.pose().translate(drawX, drawY);
            g.pose().scale(scale, scale);
            g.text(mc.font, line, 0, 0, 0xFFD0D0D0, false);
            g.pose().popMatrix();
        }
    }

    /**
     * Lower-cases, turns non-alphanumerics into spaces, collapses runs and drops a leading count:
     * "64 Oak-Log" becomes "oak log".
     */
    private static String normalizeName(String raw) {
        String s = raw.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9 ]", " ").trim();
        s = s.replaceAll("\\s+", " ");
        if (s.matches("^\\d+\\s+.*")) {
            s = s.replaceFirst("^\\d+\\s+", "");
        }
        return s;
    }

    /**
     * Maps the raw cursor to GUI-scaled coordinates clamped to the screen. Example: x 960 in a
     * 1920-wide window at GUI width 480 gives 240.
     */
    private static int scaledMouseX(Minecraft mc) {
        double x = mc.mouseHandler.xpos();
        double w = mc.getWindow().getScreenWidth();
        return (int) Mth.clamp(x * mc.getWindow().getGuiScaledWidth() / Math.max(1.0, w), 0.0, mc.getWindow().getGuiScaledWidth());
    }

    private static int scaledMouseY(Minecraft mc) {
        double y = mc.mouseHandler.ypos();
        double h = mc.getWindow().getScreenHeight();
        return (int) Mth.clamp(y * mc.getWindow().getGuiScaledHeight() / Math.max(1.0, h), 0.0, mc.getWindow().getGuiScaledHeight());
    }

    /**
     * Bitmask: 1 inside, 2 left, 4 right, 8 top, 16 bottom, with edges within 6 px on either side;
     * a point more than 6 px outside the panel hits nothing. Corners combine, e.g. 10 is top-left,
     * and edge bits take precedence over inside.
     */
    private static int hitTest(int mouseX, int mouseY) {
        int x = STATE.panelX, y = STATE.panelY, w = STATE.panelW, h = STATE.panelH;
        if (mouseX < x - HANDLE_MARGIN || mouseX > x + w + HANDLE_MARGIN || mouseY < y - HANDLE_MARGIN || mouseY > y + h + HANDLE_MARGIN) return DRAG_NONE;
        boolean nearLeft = Math.abs(mouseX - x) <= HANDLE_MARGIN;
        boolean nearRight = Math.abs(mouseX - (x + w)) <= HANDLE_MARGIN;
        boolean nearTop = Math.abs(mouseY - y) <= HANDLE_MARGIN;
        boolean nearBottom = Math.abs(mouseY - (y + h)) <= HANDLE_MARGIN;
        boolean inside = mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h;
        int mode = DRAG_NONE;
        if (nearLeft) mode |= DRAG_LEFT;
        if (nearRight) mode |= DRAG_RIGHT;
        if (nearTop) mode |= DRAG_TOP;
        if (nearBottom) mode |= DRAG_BOTTOM;
        if (mode == DRAG_NONE && inside) mode = DRAG_MOVE;
        return mode;
    }

    /**
     * Lists blacklist ids with icons and names; button 1 on a row removes it. It does not pause
     * the game.
     */
    private static class BlacklistScreen extends Screen {
        private static final int PANEL_W = 280;
        private static final int PANEL_H = 230;
        private static final int ROW_H = 20;
        private int scrollOffset = 0;

        protected BlacklistScreen() {
            super(Component.literal("Card Filter Blacklist"));
        }

        @Override
        public boolean isPauseScreen() {
            return false;
        }

        @Override
        public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
            // Keep the game view visible behind the panel.
        }

        @Override
        public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
            if (minecraft == null) {
                return;
            }
            int guiW = minecraft.getWindow().getGuiScaledWidth();
            int guiH = minecraft.getWindow().getGuiScaledHeight();
            int x = (guiW - PANEL_W) / 2;
            int y = (guiH - PANEL_H) / 2;
            graphics.fill(x, y, x + PANEL_W, y + PANEL_H, 0xD0101010);
            graphics.fill(x + 1, y + 1, x + PANEL_W - 1, y + PANEL_H - 1, 0x80202020);
            graphics.text(minecraft.font, "Blacklisted Items (right-click to remove)", x + 8, y + 8, 0xFFFFFFFF, true);

            int rowStartY = y + 26;
            // (230 - 34) / 20 gives 9 visible rows.
            int maxRows = Math.max(1, (PANEL_H - 34) / ROW_H);
            List<String> ids = new ArrayList<>(STATE.blacklistedItemIds);
            int maxOffset = Math.max(0, ids.size() - maxRows);
            // Clamped every frame, so removals never leave the view past the end.
            scrollOffset = Mth.clamp(scrollOffset, 0, maxOffset);
            // Shows the visible range, e.g. "1-9/12".
            graphics.text(minecraft.font,
                    (ids.isEmpty() ? "0" : Integer.toString(Math.min(ids.size(), scrollOffset + 1)))
                            + "-" + Math.min(ids.size(), scrollOffset + maxRows) + "/" + ids.size(),
                    x + PANEL_W - 86, y + 8, 0xFFCCCCCC, false);

            if (ids.isEmpty()) {
                graphics.text(minecraft.font, "Empty blacklist. Hover card item + P to add.", x + 8, rowStartY + 4, 0xFFB0B0B0, false);
                return;
            }
            for (int i = 0; i < maxRows; i++) {
                int idx = scrollOffset + i;
                if (idx >= ids.size()) {
                    break;
                }
                int rowY = rowStartY + i * ROW_H;
                String id = ids.get(idx);
                boolean hover = mouseX >= x + 6 && mouseX <= x + PANEL_W - 6 && mouseY >= rowY && mouseY <= rowY + ROW_H - 2;
                graphics.fill(x + 6, rowY, x + PANEL_W - 6, rowY + ROW_H - 2, hover ? 0x50FFFFFF : 0x30303030);

                Item item = itemById(id);
                if (item != null) {
                    ItemStack stack = item.getDefaultInstance();
                    graphics.item(stack, x + 10, rowY + 2);
                    graphics.text(minecraft.font, stack.getHoverName().getString(), x + 32, rowY + 6, 0xFFEAEAEA, false);
                } else {
                    graphics.text(minecraft.font, id, x + 10, rowY + 6, 0xFFEAEAEA, false);
                }
            }
        }

        /**
         * Row geometry repeats extractRenderState's, so the two must change together.
         */
        @Override
        public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
            double mouseX = event.x();
            double mouseY = event.y();
            int button = event.button();
            if (button == 1 && minecraft != null) {
                // Right-click removes item from blacklist.
                int guiW = minecraft.getWindow().getGuiScaledWidth();
                int guiH = minecraft.getWindow().getGuiScaledHeight();
                int x = (guiW - PANEL_W) / 2;
                int y = (guiH - PANEL_H) / 2;
                int rowStartY = y + 26;
                int maxRows = Math.max(1, (PANEL_H - 34) / ROW_H);
                int mx = (int) mouseX;
                int my = (int) mouseY;
                List<String> ids = new ArrayList<>(STATE.blacklistedItemIds);
                for (int i = 0; i < maxRows; i++) {
                    int idx = scrollOffset + i;
                    if (idx >= ids.size()) {
                        break;
                    }
                    int rowY = rowStartY + i * ROW_H;
                    if (mx >= x + 6 && mx <= x + PANEL_W - 6 && my >= rowY && my <= rowY + ROW_H - 2) {
                        STATE.blacklistedItemIds.remove(ids.get(idx));
                        saveLayout();
                        return true;
                    }
                }
            }
            return super.mouseClicked(event, doubleClick);
        }

        /**
         * One row per notch, clamped to the list.
         */
        @Override
        public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
            if (minecraft == null) {
                return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
            }
            int maxRows = Math.max(1, (PANEL_H - 34) / ROW_H);
            int maxOffset = Math.max(0, STATE.blacklistedItemIds.size() - maxRows);
            if (scrollY > 0.0D) {
                // Wheel up scrolls toward the start of the list.
                scrollOffset = Mth.clamp(scrollOffset - 1, 0, maxOffset);
                return true;
            }
            if (scrollY < 0.0D) {
                // Wheel down scrolls toward the end of the list.
                scrollOffset = Mth.clamp(scrollOffset + 1, 0, maxOffset);
                return true;
            }
            return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
        }
    }

    /**
     * Inclusive range: 10 to 21 has length 12.
     */
    private record Band(int start, int end) {
        int length() {
            return end - start + 1;
        }
    }

    /**
     * Uses the larger of the set and drawn sizes so the grab area covers the drawn board.
     */
    private static int hitTestScoreboard(int mouseX, int mouseY) {
        int x = STATE.scoreboardX;
        int y = STATE.scoreboardY;
        int w = Math.max(STATE.scoreboardW, STATE.scoreboardLastW);
        int h = Math.max(SCOREBOARD_MIN_HEIGHT, Math.max(STATE.scoreboardLastH, STATE.scoreboardH));
        if (mouseX < x - HANDLE_MARGIN || mouseX > x + w + HANDLE_MARGIN || mouseY < y - HANDLE_MARGIN || mouseY > y + h + HANDLE_MARGIN) return DRAG_NONE;
        boolean nearLeft = Math.abs(mouseX - x) <= HANDLE_MARGIN;
        boolean nearRight = Math.abs(mouseX - (x + w)) <= HANDLE_MARGIN;
        boolean nearTop = Math.abs(mouseY - y) <= HANDLE_MARGIN;
        boolean nearBottom = Math.abs(mouseY - (y + h)) <= HANDLE_MARGIN;
        boolean inside = mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h;
        int mode = DRAG_NONE;
        if (nearLeft) mode |= DRAG_LEFT;
        if (nearRight) mode |= DRAG_RIGHT;
        if (nearTop) mode |= DRAG_TOP;
        if (nearBottom) mode |= DRAG_BOTTOM;
        if (mode == DRAG_NONE && inside) mode = DRAG_MOVE;
        return mode;
    }

    /**
     * Same edge rules as hitTest, applied to the slider panel.
     */
    private static int hitTestSliderPanel(int mouseX, int mouseY, Minecraft mc) {
        ensureSliderPanelBounds(mc);
        int x = STATE.sliderPanelX;
        int y = STATE.sliderPanelY;
        int w = STATE.sliderPanelW;
        int h = STATE.sliderPanelH;
        if (mouseX < x - HANDLE_MARGIN || mouseX > x + w + HANDLE_MARGIN || mouseY < y - HANDLE_MARGIN || mouseY > y + h + HANDLE_MARGIN) return DRAG_NONE;
        boolean nearLeft = Math.abs(mouseX - x) <= HANDLE_MARGIN;
        boolean nearRight = Math.abs(mouseX - (x + w)) <= HANDLE_MARGIN;
        boolean nearTop = Math.abs(mouseY - y) <= HANDLE_MARGIN;
        boolean nearBottom = Math.abs(mouseY - (y + h)) <= HANDLE_MARGIN;
        boolean inside = mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h;
        int mode = DRAG_NONE;
        if (nearLeft) mode |= DRAG_LEFT;
        if (nearRight) mode |= DRAG_RIGHT;
        if (nearTop) mode |= DRAG_TOP;
        if (nearBottom) mode |= DRAG_BOTTOM;
        if (mode == DRAG_NONE && inside) mode = DRAG_MOVE;
        return mode;
    }

    /**
     * Bounds come from the start values plus the total mouse movement, not step by step, so
     * clamping cannot build up drift. Example: a move from (100, 50) with the mouse 20 right and 5
     * down gives (120, 55), then clamped to the screen.
     */
    private static void applyDrag(Minecraft mc, int mouseX, int mouseY) {
        int dx = mouseX - STATE.dragStartMouseX;
        int dy = mouseY - STATE.dragStartMouseY;
        if (STATE.dragTarget == DRAG_TARGET_SCOREBOARD) {
            int x = STATE.dragStartScoreboardX;
            int y = STATE.dragStartScoreboardY;
            int w = STATE.dragStartScoreboardW;
            int h = STATE.dragStartScoreboardH;
            if (STATE.dragMode == DRAG_MOVE) {
                x += dx;
                y += dy;
            } else {
                if ((STATE.dragMode & DRAG_LEFT) != 0) {
                    x += dx;
                    w -= dx;
                }
                if ((STATE.dragMode & DRAG_RIGHT) != 0) {
                    w += dx;
                }
                if ((STATE.dragMode & DRAG_TOP) != 0) {
                    y += dy;
                    h -= dy;
                }
                if ((STATE.dragMode & DRAG_BOTTOM) != 0) {
                    h += dy;
                }
            }

            int guiW = mc.getWindow().getGuiScaledWidth();
            int guiH = mc.getWindow().getGuiScaledHeight();
            w = Mth.clamp(w, SCOREBOARD_MIN_WIDTH, Math.max(SCOREBOARD_MIN_WIDTH, guiW - 16));
            h = Mth.clamp(h, SCOREBOARD_MIN_HEIGHT, Math.max(SCOREBOARD_MIN_HEIGHT, guiH - 16));
            x = Mth.clamp(x, 8, Math.max(8, guiW - w - 8));
            y = Mth.clamp(y, 8, Math.max(8, guiH - h - 8));
            STATE.scoreboardX = x;
            STATE.scoreboardY = y;
            STATE.scoreboardW = w;
            STATE.scoreboardH = h;
            return;
        }
        if (STATE.dragTarget == DRAG_TARGET_SLIDERS) {
            int x = STATE.dragStartSliderX;
            int y = STATE.dragStartSliderY;
            int w = STATE.dragStartSliderW;
            int h = STATE.dragStartSliderH;
            if (STATE.dragMode == DRAG_MOVE) {
                x += dx;
                y += dy;
            } else {
                if ((STATE.dragMode & DRAG_LEFT) != 0) {
                    x += dx;
                    w -= dx;
                }
                if ((STATE.dragMode & DRAG_RIGHT) != 0) {
                    w += dx;
                }
                if ((STATE.dragMode & DRAG_TOP) != 0) {
                    y += dy;
                    h -= dy;
                }
                if ((STATE.dragMode & DRAG_BOTTOM) != 0) {
                    h += dy;
                }
            }
            int guiW = mc.getWindow().getGuiScaledWidth();
            int guiH = mc.getWindow().getGuiScaledHeight();
            w = Mth.clamp(w, 80, Math.max(80, guiW - 16));
            h = Mth.clamp(h, 18, Math.max(18, guiH - 16));
            x = Mth.clamp(x, 8, Math.max(8, guiW - w - 8));
            y = Mth.clamp(y, 8, Math.max(8, guiH - h - 8));
            STATE.sliderPanelX = x;
            STATE.sliderPanelY = y;
            STATE.sliderPanelW = w;
            STATE.sliderPanelH = h;
            return;
        }
        int x = STATE.dragStartX;
        int y = STATE.dragStartY;
        int w = STATE.dragStartW;
        int h = STATE.dragStartH;
        if (STATE.dragMode == DRAG_MOVE) {
            x += dx;
            y += dy;
        } else {
            if ((STATE.dragMode & DRAG_LEFT) != 0) {
                x += dx;
                w -= dx;
            }
            if ((STATE.dragMode & DRAG_RIGHT) != 0) {
                w += dx;
            }
            if ((STATE.dragMode & DRAG_TOP) != 0) {
                y += dy;
                h -= dy;
            }
            if ((STATE.dragMode & DRAG_BOTTOM) != 0) {
                h += dy;
            }
        }

        int guiW = mc.getWindow().getGuiScaledWidth();
        int guiH = mc.getWindow().getGuiScaledHeight();
        w = Mth.clamp(w, MIN_PANEL_SIZE, Math.max(MIN_PANEL_SIZE, guiW - 16));
        h = Mth.clamp(h, MIN_PANEL_SIZE, Math.max(MIN_PANEL_SIZE, guiH - 16));
        x = Mth.clamp(x, 8, Math.max(8, guiW - w - 8));
        y = Mth.clamp(y, 8, Math.max(8, guiH - h - 8));
        STATE.panelX = x;
        STATE.panelY = y;
        STATE.panelW = w;
        STATE.panelH = h;
    }

    /**
     * Cell under the mouse using the last drawn geometry; -1 before any draw or in the gaps.
     */
    private static int slotIndexAt(int mouseX, int mouseY) {
        if (STATE.lastCellCount <= 0) {
            return -1;
        }
        for (int i = 0; i < STATE.lastCellCount; i++) {
            int row = i / STATE.lastSide;
            int col = i % STATE.lastSide;
            int sx = STATE.lastGridX + col * STATE.lastCellW;
            int sy = STATE.lastGridY + row * STATE.lastCellH;
            int ex = sx + STATE.lastCellW - 2;
            int ey = sy + STATE.lastCellH - 2;
            if (mouseX >= sx && mouseX < ex && mouseY >= sy && mouseY < ey) {
                return i;
            }
        }
        return -1;
    }

    private static boolean isRescanButtonHit(int mouseX, int mouseY) {
        return STATE.rescanButtonX0 >= 0 && mouseX >= STATE.rescanButtonX0 && mouseX <= STATE.rescanButtonX1
                && mouseY >= STATE.rescanButtonY0 && mouseY <= STATE.rescanButtonY1;
    }

    /**
     * Half-scale settings panel. Slider rows are 16 local units apart, and sliderHit's bands must
     * match these y values.
     */
    private static void renderSliders(GuiGraphicsExtractor g, Minecraft mc, int mouseX, int mouseY) {
        ensureSliderPanelBounds(mc);
        int panelX = STATE.sliderPanelX;
        int panelY = STATE.sliderPanelY;
        int panelW = STATE.sliderPanelW;
        int panelH = STATE.sliderPanelH;
        g.fill(panelX, panelY, panelX + panelW, panelY + panelH, 0xD0101010);
        g.fill(panelX + 1, panelY + 1, panelX + panelW - 1, panelY + panelH - 1, 0x80202020);
        int frame = 0xFFE0E0E0;
        g.fill(panelX, panelY, panelX + panelW, panelY + 1, frame);
        g.fill(panelX, panelY + panelH - 1, panelX + panelW, panelY + panelH, frame);
        g.fill(panelX, panelY, panelX + 1, panelY + panelH, frame);
        g.fill(panelX + panelW - 1, panelY, panelX + panelW, panelY + panelH, frame);
        int cornerGrip = 0xFFF0F0F0;
        int gripSize = 6;
        g.fill(panelX - 2, panelY - gripSize / 3, panelX + gripSize - gripSize / 3, panelY + gripSize - gripSize / 3, cornerGrip);
        g.fill(panelX + panelW - gripSize + gripSize / 3, panelY - gripSize / 3, panelX + panelW + gripSize / 3, panelY + gripSize - gripSize / 3, cornerGrip);
        g.fill(panelX - gripSize / 3, panelY + panelH - gripSize + gripSize / 3, panelX + gripSize - gripSize / 3, panelY + panelH + gripSize / 3, cornerGrip);
        g.fill(panelX + panelW - gripSize + gripSize / 3, panelY + panelH - gripSize + gripSize / 3, panelX + panelW + gripSize / 3, panelY + panelH + gripSize / 3, cornerGrip);

        int sx = panelX + 4;
        int sy = panelY + 8;
        int localW = Math.max(40, Math.round((panelW - 8) / SLIDER_UI_SCALE));
        int localMx = Math.round((mouseX - sx) / SLIDER_UI_SCALE);
        int localMy = Math.round((mouseY - sy) / SLIDER_UI_SCALE);
        g.pose().pushMatrix();
        g.pose().translate(sx, sy);
        g.pose().scale(SLIDER_UI_SCALE, SLIDER_UI_SCALE);

        String scoreCountLabel = STATE.scoreCountLimit <= 0 ? "Scores hidden" : "Scores top " + STATE.scoreCountLimit;
        g.text(mc.font, scoreCountLabel, 0, -6, 0xFFFFFFFF, false);
        drawSlider(g, 0, 4, localW, STATE.scoreCountLimit, 0, 20, localMx, localMy);

        g.text(mc.font, "Card text " + STATE.textScalePercent + "%", 0, 10, 0xFFFFFFFF, false);
        drawSlider(g, 0, 20, localW, STATE.textScalePercent, 0, 150, localMx, localMy);
        g.text(mc.font, "Icon " + STATE.iconScalePercent + "%", 0, 26, 0xFFFFFFFF, false);
        drawSlider(g, 0, 36, localW, STATE.iconScalePercent, 0, 220, localMx, localMy);
        g.text(mc.font, "Frame thickness " + STATE.cardFramePercent + "%", 0, 42, 0xFFFFFFFF, false);
        drawSlider(g, 0, 52, localW, STATE.cardFramePercent, 0, 100, localMx, localMy);
        g.text(mc.font, "Background transparency " + STATE.cardTransparencyPercent + "%", 0, 58, 0xFFFFFFFF, false);
        drawSlider(g, 0, 68, localW, STATE.cardTransparencyPercent, 0, 100, localMx, localMy);
        // Shows "Auto (team)" when the local team has a known colour, else the manual colour's
        // name, drawn in the accent colour.
        g.text(mc.font, "Team colour: " + (STATE.teamColors.containsKey(STATE.localTeamName.toLowerCase(Locale.ROOT)) ? "Auto (team)" : COLOR_NAMES[STATE.manualTeamColor]), 0, 74, 0xFF000000 | cardAccent(), false);
        drawSlider(g, 0, 84, localW, STATE.manualTeamColor, 0, TEAM_COLORS.length - 1, localMx, localMy);
        g.text(mc.font, "Score frame thickness " + STATE.scoreFramePercent + "%", 0, 90, 0xFFFFFFFF, false);
        drawSlider(g, 0, 100, localW, STATE.scoreFramePercent, 0, 100, localMx, localMy);
        g.text(mc.font, "Score background transparency " + STATE.scoreTransparencyPercent + "%", 0, 106, 0xFFFFFFFF, false);
        drawSlider(g, 0, 116, localW, STATE.scoreTransparencyPercent, 0, 100, localMx, localMy);

        int toggleY = 128;
        boolean hovered = localMx >= 0 && localMx <= localW && localMy >= toggleY - 2 && localMy <= toggleY + 12;
        g.fill(0, toggleY, 0 + 10, toggleY + 10, hovered ? 0xFF555555 : 0xFF333333);
        g.fill(1, toggleY + 1, 9, toggleY + 9, STATE.playerHeadsMode == PLAYER_HEADS_NONE ? 0xFF222222 : 0xFF4E7A4E);
        if (STATE.playerHeadsMode != PLAYER_HEADS_NONE) {
            g.text(mc.font, "x", 2, toggleY + 1, 0xFFFFFFFF, false);
        }
        g.text(mc.font, "Heads " + playerHeadsModeLabel(), 14, toggleY + 1, 0xFFFFFFFF, false);
        g.pose().popMatrix();
    }

    /**
     * The knob sits at the value's fraction of the width: 75 of 0 to 150 on width 248 lands at
     * 124.
     */
    private static void drawSlider(GuiGraphicsExtractor g, int x, int y, int w, int value, int min, int max, int mouseX, int mouseY) {
        g.fill(x, y, x + w, y + 4, 0xFF444444);
        float t = max <= min ? 0.0F : Mth.clamp((float) (value - min) / (float) (max - min), 0.0F, 1.0F);
        int knob = x + Math.round(t * w);
        g.fill(x, y, knob, y + 4, 0xFF8AC6FF);
        int kx0 = knob - 2;
        int kx1 = knob + 2;
        g.fill(kx0, y - 2, kx1, y + 6, (mouseX >= x && mouseX <= x + w && mouseY >= y-4 && mouseY <= y + 8) ? 0xFFFFFFFF : 0xFFE0E0E0);
    }

    /**
     * Each band is the slider's y plus or minus 5 local units: score count at 4, text at 20, icon
     * at 36, then 52 up to 116.
     */
    private static int sliderHit(int mouseX, int mouseY, Minecraft mc) {
        ensureSliderPanelBounds(mc);
        int x = STATE.sliderPanelX + 4;
        int y = STATE.sliderPanelY + 8;
        int localW = Math.max(40, Math.round((STATE.sliderPanelW - 8) / SLIDER_UI_SCALE));
        int localX = Math.round((mouseX - x) / SLIDER_UI_SCALE);
        int localY = Math.round((mouseY - y) / SLIDER_UI_SCALE);
        if (localX >= 0 && localX <= localW && localY >= -1 && localY <= 9) return SLIDER_SCORE_COUNT;
        if (localX >= 0 && localX <= localW && localY >= 15 && localY <= 25) return SLIDER_TEXT;
        if (localX >= 0 && localX <= localW) {
            if (localY >= 31 && localY <= 41) return SLIDER_ICON;
            if (localY >= 47 && localY <= 57) return 5;
            if (localY >= 63 && localY <= 73) return 6;
            if (localY >= 79 && localY <= 89) return 7;
            if (localY >= 95 && localY <= 105) return 8;
            if (localY >= 111 && localY <= 121) return 9;
        }
        return SLIDER_NONE;
    }

    /**
     * The toggle spans local y 126 to 140.
     */
    private static boolean playerHeadsToggleHit(int mouseX, int mouseY, Minecraft mc) {
        ensureSliderPanelBounds(mc);
        int x = STATE.sliderPanelX + 4;
        int y = STATE.sliderPanelY + 8;
        int localW = Math.max(40, Math.round((STATE.sliderPanelW - 8) / SLIDER_UI_SCALE));
        int localX = Math.round((mouseX - x) / SLIDER_UI_SCALE);
        int localY = Math.round((mouseY - y) / SLIDER_UI_SCALE);
        return localX >= 0 && localX <= localW && localY >= 126 && localY <= 140;
    }

    /**
     * Maps mouse x across the track to a value: at half width the text slider reads 75.
     */
    private static void setSliderFromMouse(int slider, int mouseX, Minecraft mc) {
        ensureSliderPanelBounds(mc);
        int x = STATE.sliderPanelX + 4;
        int w = Math.max(40, Math.round((STATE.sliderPanelW - 8) / SLIDER_UI_SCALE));
        int t = Mth.clamp(Math.round((mouseX - x) / SLIDER_UI_SCALE), 0, w);
        if (slider == SLIDER_TEXT) {
            STATE.textScalePercent = Math.round((t / (float) w) * 150.0F);
        } else if (slider == SLIDER_ICON) {
            STATE.iconScalePercent = 0 + Math.round((t / (float) w) * 220.0F);
        } else if (slider == SLIDER_SCORE_COUNT) {
            STATE.scoreCountLimit = Math.round((t / (float) w) * 20.0F);
        } else if (slider == 5) {
            STATE.cardFramePercent = Math.round((t / (float) w) * 100.0F);
        } else if (slider == 6) {
            STATE.cardTransparencyPercent = Math.round((t / (float) w) * 100.0F);
        } else if (slider == 8) {
            STATE.scoreFramePercent = Math.round((t / (float) w) * 100.0F);
        } else if (slider == 9) {
            STATE.scoreTransparencyPercent = Math.round((t / (float) w) * 100.0F);
        } else if (slider == 7) {
            // The team colour slider yields an index from 0 to TEAM_COLORS.length - 1.
            STATE.manualTeamColor = Math.round((t / (float) w) * (TEAM_COLORS.length - 1));
        }
    }

    /**
     * A negative y means unplaced and gets a bottom-left default. Then the size is clamped to at
     * least 160 x 84 and the position onto the screen.
     */
    private static void ensureSliderPanelBounds(Minecraft mc) {
        int guiW = mc.getWindow().getGuiScaledWidth();
        int guiH = mc.getWindow().getGuiScaledHeight();
        if (STATE.sliderPanelY < 0) {
            STATE.sliderPanelX = 10;
            STATE.sliderPanelY = Math.max(8, guiH - 50);
        }
        STATE.sliderPanelW = Mth.clamp(STATE.sliderPanelW, 160, Math.max(160, guiW - 16));
        STATE.sliderPanelH = Mth.clamp(STATE.sliderPanelH, 84, Math.max(84, guiH - 16));
        STATE.sliderPanelX = Mth.clamp(STATE.sliderPanelX, 8, Math.max(8, guiW - STATE.sliderPanelW - 8));
        STATE.sliderPanelY = Mth.clamp(STATE.sliderPanelY, 8, Math.max(8, guiH - STATE.sliderPanelH - 8));
    }

    /**
     * All overlay state. items is the card in row-major order; slot sets index into it, while item
     * sets survive reorders.
     */
    private static class CardState {
        boolean visible = true;
        boolean awaitingSearch = false;
        /**
         * captureTicksRemaining counts the capture down; requestCooldown spaces non-forced
         * searches.
         */
        int captureTicksRemaining = 0;
        int requestCooldown = 0;
        int initialSearchDelayTicks = 0;
        int stableTicks = 0;
        /**
         * Largest item count parsed in the current capture.
         */
        int searchBestParsedCount = 0;
        int searchChatSuppressTicks = 0;
        boolean markerSeen = false;
        boolean queuedSearch = false;
        Integer currentMapId = null;
        final List<Item> items = new ArrayList<>();
        final StringBuilder searchBuffer = new StringBuilder();
        /**
         * Per-line counts for chat polling: the baseline at search start and the copies already
         * taken.
         */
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

        /**
         * Size last drawn, used by the editor hit test.
         */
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
        /**
         * Found-item players awaiting a slot, oldest first.
         */
        final Deque<PendingCollector> pendingCollectors = new ArrayDeque<>();
        final Map<Item, String> itemCollectors = new HashMap<>();
        int cardFramePercent = 100;
        int cardTransparencyPercent = 0;
        int textScalePercent = 88;
        int iconScalePercent = 127;
        int scoreCountLimit = 20;
        int playerHeadsMode = PLAYER_HEADS_BOTH;
        boolean hideOffhandMap = true;

        int activeSlider = SLIDER_NONE;

        boolean dragging = false;
        int dragMode = DRAG_NONE;
        int dragStartMouseX = 0;
        int dragStartMouseY = 0;
        int dragStartX = 0;
        int dragStartY = 0;
        int dragStartW = 0;
        int dragStartH = 0;
        int dragTarget = DRAG_TARGET_CARD;
        int dragStartScoreboardX = 0;
        int dragStartScoreboardY = 0;
        int dragStartScoreboardW = SCOREBOARD_DEFAULT_WIDTH;
        int dragStartScoreboardH = SCOREBOARD_MIN_HEIGHT;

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

        /**
         * 0 means no level seen yet.
         */
        int lastLevelIdentity = 0;
        /**
         * highlightedSlots are drawn with the accent, autoCompletedSlots count as complete,
         * sharedCompletedSlots hold the last search completions.
         */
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
        /**
         * Recent map snapshots, oldest first, at most 40.
         */
        final Deque<MapSnapshot> mapHistory = new ArrayDeque<>();
        byte[] previousMapColors = null;
        byte[] pendingBaselineMapColors = null;
        byte[] lastMapColors = null;
        /**
         * Last inventory count per card item.
         */
        final Map<Item, Integer> lastTrackedCounts = new HashMap<>();
        final Map<Item, List<Component>> editorTooltipCache = new HashMap<>();
        /**
         * The Optional lets an absent recipe be cached too.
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
         * -1 and Integer.MIN_VALUE mean no remembered candidate.
         */
        int bestPendingBlockedSlot = -1;
        int bestPendingBlockedScore = Integer.MIN_VALUE;
        /**
         * Set when a capture ends with items; blocks replacement until allowCardRescanReplace is
         * set.
         */
        boolean cardContentsLocked = false;
        boolean allowCardRescanReplace = false;
        boolean inLobby = false;
        boolean wasInLobby = false;
        boolean pendingGameReset = false;
        boolean pendingLobbySearchCheck = false;
        boolean commandTriggeredSearchPending = false;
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
        /**
         * Incremented at the end of each tick.
         */
        long clientTick = 0;
    }

    /**
     * Name indexes built on first use of this nested class. For each name or path the first
     * registry item wins, and the chain aliases override.
     */
    private static class NameIndex {
        static final Map<String, Item> ITEMS_BY_NAME = buildByName();
        static final Map<String, Item> ITEMS_BY_PATH = buildByPath();

        private static Map<String, Item> buildByName() {
            Map<String, Item> map = new HashMap<>();
            for (Item item : BuiltInRegistries.ITEM) {
                String normalizedName = normalizeName(item.getDefaultInstance().getHoverName().getString());
                map.putIfAbsent(normalizedName, item);
            }
            Item chain = resolveChainAliasItem();
            if (chain != null && chain != Items.AIR) {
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
         * Blur setting saved on open, or -1 when none is saved.
         */
        private int previousBlur = -1;

        protected HudEditorScreen() {
            super(Component.literal("Bingo HUD Editor"));
        }

        @Override
        public boolean isPauseScreen() {
            return false;
        }

        @Override
        public boolean shouldCloseOnEsc() {
            return true;
        }

        // Disables menu blur while the editor is open.
        @Override
        public void added() {
            // The blur value is remembered here and restored in removed.
            super.added();
            if (minecraft != null) {
                previousBlur = minecraft.options.getMenuBackgroundBlurriness();
                minecraft.options.menuBackgroundBlurriness().set(0);
            }
        }

        // Restores blur and saves the layout after leaving the editor.
        @Override
        public void removed() {
            // The layout is saved on every close of the editor.
            BingoOverlayFullscreenSupport.restore();
            if (minecraft != null && previousBlur >= 0) {
                minecraft.options.menuBackgroundBlurriness().set(previousBlur);
                previousBlur = -1;
            }
            saveLayout();
            super.removed();
        }

        // Keeps menu blur disabled on every frame of the editor.
        @Override
        public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
            Minecraft mc = Minecraft.getInstance();
            // Blur is forced off on every frame as well.
            mc.options.menuBackgroundBlurriness().set(0);
            BingoOverlayFullscreenSupport.prepare(mc);
            renderCard(g, mc, mouseX, mouseY, true);
            // Sliders are hidden while the full-screen helper is active.
            if (!BingoOverlayFullscreenSupport.isActive()) {
                renderSliders(g, mc, mouseX, mouseY);
            }
        }

        public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
            // Draws no background.
        }

        @Override
        public boolean keyPressed(KeyEvent event) {
            // The close key or the inventory key closes the editor.
            if (BingoOverlayFullscreenSupport.closeKeyPressed(event)) {
                onClose();
                return true;
            }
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
            // Button 3 toggles a manual highlight on the cell under the mouse.
            if (button == 3) {
                int slot = slotIndexAt(mx, my);
                if (slot >= 0) {
                    if (!STATE.highlightedSlots.add(slot)) {
                        STATE.highlightedSlots.remove(slot);
                    }
                    return true;
                }
            }
            // In full-screen the editor controls are hidden, so a right click (a wiki page or
            // nothing) changes no setting.
            if (button != 1 || BingoOverlayFullscreenSupport.isActive()) {
                return super.mouseClicked(event, doubleClick);
            }

            // Checks run in order, so the rescan button, heads toggle and sliders win over panel
            // drags, and the slider panel and scoreboard win over the card where they overlap.
            if (isRescanButtonHit(mx, my)) {
                // A rescan may replace a locked card.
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
            if (slider != SLIDER_NONE) {
                STATE.activeSlider = slider;
                setSliderFromMouse(slider, mx, minecraft);
                saveLayout();
                return true;
            }

            int sliderMode = hitTestSliderPanel(mx, my, minecraft);
            if (sliderMode != DRAG_NONE) {
                // dragTarget picks which panel is moved: the slider panel, the scoreboard or the
                // card. The start mouse position and bounds are captured so the drag is measured
                // from where it began.
                STATE.dragMode = sliderMode;
                STATE.dragTarget = DRAG_TARGET_SLIDERS;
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
            if (scoreboardMode != DRAG_NONE) {
                STATE.dragMode = scoreboardMode;
                STATE.dragTarget = DRAG_TARGET_SCOREBOARD;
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
            if (mode == DRAG_NONE) {
                return super.mouseClicked(event, doubleClick);
            }

            STATE.dragMode = mode;
            STATE.dragTarget = DRAG_TARGET_CARD;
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
            // An active slider follows the mouse; otherwise a drag moves its panel.
            if (minecraft != null && button == 1) {
                if (STATE.activeSlider != SLIDER_NONE) {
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
            // Releasing saves the new slider value or bounds.
            if (button == 1 && STATE.activeSlider != SLIDER_NONE) {
                STATE.activeSlider = SLIDER_NONE;
                saveLayout();
                return true;
            }
            if (button == 1 && STATE.dragging) {
                STATE.dragging = false;
                STATE.dragMode = DRAG_NONE;
                // dragTarget goes back to the card, which is also its starting value.
                STATE.dragTarget = DRAG_TARGET_CARD;
                saveLayout();
                return true;
            }
            return super.mouseReleased(event);
        }
    }

    /**
     * Recipe panel data: grid holds the 9 cells, inputs the ordered inputs, extraStep an optional
     * second panel.
     */
    private static class RecipePreview {
        final ItemStack[] grid;
        final ItemStack result;
        final String mode;
        final List<ItemStack> inputs;
        final boolean shapeless;
        final RecipePreview extraStep;
        final String extraLabel;

        /**
         * Grid form: the array is used as given and copied into inputs.
         */
        private RecipePreview(ItemStack[] grid, ItemStack result) {
            this.grid = grid;
            this.result = result;
            this.mode = "craft";
            this.inputs = new ArrayList<>(Arrays.asList(grid));
            this.shapeless = false;
            this.extraStep = null;
            this.extraLabel = null;
        }

        /**
         * A null mode means crafting; inputs are copied and spread over the 9 grid cells.
         */
        private RecipePreview(String mode, List<ItemStack> inputs, ItemStack result, boolean shapeless, RecipePreview extraStep, String extraLabel) {
            this.mode = mode == null ? "craft" : mode;
            this.inputs = inputs == null ? List.of() : List.copyOf(inputs);
            this.result = result == null ? ItemStack.EMPTY : result;
            this.shapeless = shapeless;
            this.extraStep = extraStep;
            this.extraLabel = extraLabel;
            this.grid = new ItemStack[9];
            for (int i = 0; i < 9; i++) {
                this.grid[i] = i < this.inputs.size() && this.inputs.get(i) != null ? this.inputs.get(i) : ItemStack.EMPTY;
            }
        }

        /**
         * Replaces any previous extra step.
         */
        private RecipePreview withExtraStep(RecipePreview step, String label) {
            return new RecipePreview(mode, inputs, result, shapeless, step, label);
        }

        // Returns a copy with dye inputs replaced by empty stacks, or this preview if it has none.
        private RecipePreview withoutDyeInputs() {
            if (inputs.isEmpty()) {
                return this;
            }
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

        /**
         * Dye by class, or by an id ending in "_dye".
         */
        private static boolean isDyeStack(ItemStack stack) {
            if (stack == null || stack.isEmpty()) {
                return false;
            }
            Item item = stack.getItem();
            if (item instanceof DyeItem) {
                return true;
            }
            Identifier key = BuiltInRegistries.ITEM.getKey(item);
            return key != null && key.getPath().endsWith("_dye");
        }
    }

    // Column and row bands of the card grid, with a foreground mask.
    private record GridLayout(Band[] columns, Band[] rows, boolean[] foregroundMask) {
        // Evenly spaced bands for a grid of the given side.
        static GridLayout fallback(int side, boolean[] foregroundMask) {
            // Example for side 5: start 12, step 21, width 17 give bands 12-28, 33-49, 54-70,
            // 75-91 and 96-112, the same for rows.
            Band[] cols = new Band[side];
            Band[] rows = new Band[side];
            int start = side <= 3 ? 18 : side == 4 ? 14 : 12;
            int totalWidth = 108;
            int step = Math.max(14, totalWidth / Math.max(1, side));
            int width = Math.max(12, step - 4);
            for (int i = 0; i < side; i++) {
                int bandStart = Mth.clamp(start + i * step, 6, 121);
                int bandEnd = Mth.clamp(bandStart + width - 1, 6, 121);
                cols[i] = new Band(bandStart, bandEnd);
                rows[i] = new Band(bandStart, bandEnd);
            }
            return new GridLayout(cols, rows, foregroundMask);
        }
    }
}
