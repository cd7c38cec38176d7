/*
 * Runs a client-side bingo overlay: it sends a "search" command, reads the card's items from chat
 * text that follows "following items:", and draws them as a square grid on the HUD beside a "Top
 * Finders" scoreboard. Every handler, screen and helper reads and writes the one static CardState,
 * with no locking. The END-phase client tick drives the flow: it drains key presses, starts a
 * search when the held map id changes, counts down the chat capture, marks slots whose item count
 * rises, scores finder lines and steps the auto-roll filter. Chat events feed the same capture and
 * scoring paths, and two screens edit the layout and the blacklist. Layout, scales, the
 * offhand-map flag and the blacklist persist in a properties file that is loaded at construction
 * and rewritten after each change.
 */
package net.oblanor.overlay;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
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
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.recipebook.RecipeCollection;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.TagKey;
import net.minecraft.util.ArrayListDeque;
import net.minecraft.util.Mth;
import net.minecraft.util.context.ContextMap;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.display.RecipeDisplay;
import net.minecraft.world.item.crafting.display.RecipeDisplayEntry;
import net.minecraft.world.item.crafting.display.ShapedCraftingRecipeDisplay;
import net.minecraft.world.item.crafting.display.ShapelessCraftingRecipeDisplay;
import net.minecraft.world.item.crafting.display.SlotDisplay;
import net.minecraft.world.item.crafting.display.SlotDisplayContext;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraftforge.client.event.CustomizeGuiOverlayEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.event.SystemMessageReceivedEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

@Mod("bingooverlay")
public class BingoOverlayMod {
    public static final String MOD_ID = "bingooverlay";
    private static final String KEY_CATEGORY = "key.categories.bingooverlay";
    /**
     * Each mapping takes its default key as a raw integer key code. Presses are never read here:
     * onClientTick drains them with consumeClick, except that the card-filter key inside the
     * editor is matched in HudEditorScreen.keyPressed.
     */
    private static final KeyMapping TOGGLE_HUD = new KeyMapping("key.bingooverlay.toggle_hud", 78, KEY_CATEGORY);
    private static final KeyMapping FORCE_REFRESH = new KeyMapping("key.bingooverlay.refresh", 66, KEY_CATEGORY);
    private static final KeyMapping TOGGLE_OFFHAND_MAP = new KeyMapping("key.bingooverlay.toggle_offhand_map", 86, KEY_CATEGORY);
    private static final KeyMapping EDIT_HUD = new KeyMapping("key.bingooverlay.edit", 77, KEY_CATEGORY);
    private static final KeyMapping CARD_FILTER = new KeyMapping("key.bingooverlay.card_filter", 80, KEY_CATEGORY);
    private static final KeyMapping AUTO_ROLL_FILTER = new KeyMapping("key.bingooverlay.auto_roll_filter", 79, KEY_CATEGORY);
    private static final KeyMapping ANALYZE = new KeyMapping("key.bingooverlay.analyze", 75, KEY_CATEGORY);
    /**
     * Matches namespaced ids such as "minecraft:oak_log". The pattern has only lowercase classes,
     * so parseItemsFromText lowercases the text before matching.
     */
    private static final Pattern ITEM_ID_PATTERN = Pattern.compile("([a-z0-9_.-]+:[a-z0-9_./-]+)");
    /**
     * Matches whole words with at least one underscore, such as "oak_log" or "diamond_sword". A
     * single word like "stick" never matches, so such items are found only when a whole
     * comma-separated part equals their registry path.
     */
    private static final Pattern PATH_TOKEN_PATTERN = Pattern.compile("\\b[a-z0-9]+(?:_[a-z0-9]+)+\\b");
    /**
     * This is the first-time card size, and it grows to side * 52 for large grids in
     * ensurePanelBounds. For example, a 7x7 card wants 364 before it is clamped to the screen.
     */
    private static final int DEFAULT_PANEL_SIZE = 330;
    private static final int MIN_PANEL_SIZE = 40;
    private static final int ICON_SIZE = 16;
    private static final int MAX_LABEL_LINES = 3;
    private static final float BASE_LABEL_SCALE = 0.42F;
    private static final int PADDING = 6;
    private static final int HANDLE_MARGIN = 6;
    /**
     * A request listens to chat for at most this many ticks. STABLE_PARSE_TICKS can end the
     * capture sooner once a card has parsed.
     */
    private static final int CHAT_CAPTURE_TICKS = 200;
    /**
     * A non-forced request is refused while this many ticks are left on the cooldown.
     * requestSearch restarts the countdown on every request, forced or not.
     */
    private static final int REQUEST_COOLDOWN_TICKS = 10;
    /**
     * Once the marker has been seen and the parsed list stays unchanged for this many ticks, the
     * capture closes. maybeReplaceCardItemsFromSearch sets the counter back to 0 whenever the list
     * changes.
     */
    private static final int STABLE_PARSE_TICKS = 2;
    /**
     * The first-time card x leaves this many pixels free at the right. For example, with guiW 480
     * and panelW 330 the x is max(8, 480 - 330 - 180) = 8.
     */
    private static final int RIGHT_SIDEBAR_GAP = 180;
    private static final int SCOREBOARD_MIN_WIDTH = 120;
    private static final int SCOREBOARD_DEFAULT_WIDTH = 156;
    private static final int SCOREBOARD_MIN_HEIGHT = 40;
    private static final int SCOREBOARD_RIGHT_MARGIN = 8;
    private static final int SCOREBOARD_TOP_MARGIN = 8;
    /**
     * Caps both the rows shown and the height the scoreboard reserves for rows.
     */
    private static final int SCOREBOARD_MAX_ROWS = 4;
    private static final int DUPLICATE_CHAT_TICK_WINDOW = 0;
    /**
     * On each frame a scoreboard row moves 28% of the remaining distance to its target row.
     */
    private static final float SCOREBOARD_ANIM_LERP = 0.28F;
    /**
     * After a rejected card is rerolled, the auto-roll waits this many ticks before it asks for a
     * new search.
     */
    private static final int AUTO_FILTER_RETRY_TICKS = 35;
    private static final String FILTER_SUCCESS_BELL_ID = "minecraft:block.note_block.bell";
    /**
     * Group 1 is the shortest text between the separator after a whole-word "bingo" and a verb,
     * with an optional "has" skipped. For example, "Bingo » Steve has found Cake" gives "Steve".
     * The match is case-insensitive.
     */
    private static final Pattern FOUND_ITEM_CHAT_PATTERN = Pattern.compile("(?i)\\bbingo\\b\\s*(?:>>|»|:)\\s*(.+?)\\s+(?:has\\s+)?(?:found|obtained|got|collected)\\b");
    /** A found verb as a whole word, with an optional "has " before it; "got" inside "Ingot" is none. */
    private static final Pattern FOUND_VERB_PATTERN = Pattern.compile("\\b(?:has )?(?:found|obtained|got|collected)\\b");
    /**
     * The path is relative, so the file is read and written in the process working directory.
     */
    private static final Path LAYOUT_PATH = Paths.get("bingooverlay-hud.properties");
    private static final int SLIDER_NONE = 0;
    private static final int SLIDER_TEXT = 1;
    private static final int SLIDER_ICON = 2;
    /**
     * A sound in this mod's own namespace, played once per tick in which any card slot completes.
     */
    private static final String COMPLETE_SLOT_SOUND_ID = "bingooverlay:complete_slot";
    /**
     * The single mutable state shared by every event handler, render path and screen in this
     * class.
     */
    private static final CardState STATE = new CardState();
    /**
     * The drag modes are bit flags: edge flags combine for corners, so the top-left corner is
     * DRAG_LEFT | DRAG_TOP = 10. DRAG_MOVE is used only alone, when no edge is near.
     */
    private static final int DRAG_NONE = 0;
    private static final int DRAG_MOVE = 1;
    private static final int DRAG_LEFT = 2;
    private static final int DRAG_RIGHT = 4;
    private static final int DRAG_TOP = 8;
    private static final int DRAG_BOTTOM = 16;
    /**
     * Tells applyDrag which panel's start snapshot and bounds to use.
     */
    private static final int DRAG_TARGET_CARD = 1;
    private static final int DRAG_TARGET_SCOREBOARD = 2;

    /**
     * The key mappings must go on the mod bus, and the tick, chat and render handlers on the Forge
     * bus. The layout loads here, so saved positions are in STATE before the first frame is drawn.
     */
    public BingoOverlayMod() {
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        modBus.addListener(BingoOverlayMod::onRegisterKeyMappings);
        MinecraftForge.EVENT_BUS.register(this);
        loadLayout();
    }

    /**
     * Registers all seven mappings. Any mapping not registered here would never report clicks.
     */
    private static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
        event.register(TOGGLE_HUD);
        event.register(FORCE_REFRESH);
        event.register(TOGGLE_OFFHAND_MAP);
        event.register(EDIT_HUD);
        event.register(CARD_FILTER);
        event.register(AUTO_ROLL_FILTER);
        event.register(ANALYZE);
    }

    /**
     * Only the END phase runs. The order of the steps matters: the card can change before
     * highlights are computed, and clientTick rises last, so chat events handled before the next
     * tick share this tick's value for duplicate checks.
     */
    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        // With no world loaded, only the tracking and caches are reset. The card items and
        // currentMapId are kept, so on rejoin the first tick takes a new inventory baseline for
        // the same card instead of highlighting what is already held.
        if (mc.player == null || mc.level == null) {
            STATE.inventorySnapshotReady = false;
            STATE.lastTrackedCounts.clear();
            STATE.editorTooltipCache.clear();
            STATE.recipePreviewCache.clear();
            STATE.allCraftingRecipePreviews.clear();
            STATE.allCraftingRecipePreviewsLoaded = false;
            STATE.autoCompletedSlots.clear();
            STATE.lastHoveredCardItem = null;
            return;
        }

        // The while loop drains every queued press, so two presses within one tick toggle the HUD
        // twice.
        while (TOGGLE_HUD.consumeClick()) {
            STATE.visible = !STATE.visible;
            mc.player.displayClientMessage(Component.literal("Bingo HUD " + (STATE.visible ? "enabled" : "disabled")), true);
        }

        // The same key opens the editor and closes it when it is the current screen.
        while (EDIT_HUD.consumeClick()) {
            if (mc.screen instanceof HudEditorScreen) {
                mc.setScreen(null);
            } else {
                mc.setScreen(new HudEditorScreen());
            }
        }

        // The flag is saved at once because it is part of the persisted layout.
        while (TOGGLE_OFFHAND_MAP.consumeClick()) {
            STATE.hideOffhandMap = !STATE.hideOffhandMap;
            mc.player.displayClientMessage(Component.literal("Offhand map " + (STATE.hideOffhandMap ? "hidden" : "shown")), true);
            saveLayout();
        }

        // A manual refresh empties the card and the scores, drops any queued search and bypasses
        // the cooldown. A capture that is already running is restarted by requestSearch.
        while (FORCE_REFRESH.consumeClick()) {
            resetCardForNewSearch();
            STATE.queuedSearch = false;
            requestSearch(mc, true);
        }

        while (CARD_FILTER.consumeClick()) {
            handleCardFilterKey(mc);
        }

        while (AUTO_ROLL_FILTER.consumeClick()) {
            toggleAutoRollFilter(mc);
        }

        // Nothing opens when analyzeHeldMap returns null.
        while (ANALYZE.consumeClick()) {
            BingoOverlayAnalyzer.Analysis analysis = BingoOverlayAnalyzer.analyzeHeldMap(mc);
            if (analysis != null) {
                mc.setScreen(new BingoOverlayScreen(analysis));
            }
        }

        // A new search starts only when a map is held and its id differs from the last one.
        // Holding no map changes nothing, and only the last id is remembered, so A, then B, then A
        // again searches three times.
        Integer heldMapId = findHeldMapId(mc);
        if (heldMapId != null && (STATE.currentMapId == null || !STATE.currentMapId.equals(heldMapId))) {
            STATE.currentMapId = heldMapId;
            STATE.items.clear();
            STATE.highlightedSlots.clear();
            STATE.autoCompletedSlots.clear();
            STATE.editorTooltipCache.clear();
            STATE.recipePreviewCache.clear();
            STATE.allCraftingRecipePreviews.clear();
            STATE.allCraftingRecipePreviewsLoaded = false;
            STATE.inventorySnapshotReady = false;
            STATE.lastTrackedCounts.clear();
            resetScoreboard();
            STATE.queuedSearch = true;
        }

        // The cooldown counts down before the queued-search check, so a search queued on a map
        // change runs on the tick the cooldown reaches 0.
        if (STATE.requestCooldown > 0) {
            STATE.requestCooldown--;
        }

        // A queued search waits for both the cooldown and any capture that is still running, so
        // two captures never overlap.
        if (STATE.queuedSearch && STATE.requestCooldown <= 0 && !STATE.awaitingSearch) {
            STATE.queuedSearch = false;
            requestSearch(mc, false);
        }

        // Each capture tick polls the chat history. After the marker, stableTicks counts unchanged
        // ticks. For example, the list changes on tick t (counter 0), then holds on t+1 (1) and
        // t+2 (2), and the capture closes at t+2 if items were parsed.
        if (STATE.awaitingSearch && STATE.captureTicksRemaining > 0) {
            STATE.captureTicksRemaining--;
            pollRecentChat(mc);
            if (STATE.markerSeen) {
                STATE.stableTicks++;
                if (STATE.stableTicks >= STABLE_PARSE_TICKS && !STATE.items.isEmpty()) {
                    STATE.awaitingSearch = false;
                }
            }
            // When the 200 ticks run out, the capture closes either way. A timeout message is
            // shown only if nothing parsed.
            if (STATE.captureTicksRemaining == 0 && STATE.items.isEmpty()) {
                mc.player.displayClientMessage(Component.literal("Bingo /search parse timed out. Press B to retry."), true);
                STATE.awaitingSearch = false;
            } else if (STATE.captureTicksRemaining == 0) {
                STATE.awaitingSearch = false;
            }
        }

        // Highlights run after any card change in this tick, so a new card takes its baseline here
        // before it is compared.
        updateHighlightsFromInventory(mc);
        scanRecentChatForScores(mc);
        tickAutoRollFilter(mc);
        // The counter is the time base for the duplicate window in handleFoundItemLine.
        STATE.clientTick += 1L;
    }

    /**
     * Player chat and system messages go through the same finder and search handlers. The text
     * used is the component's plain string.
     */
    @SubscribeEvent
    public void onChat(ClientChatReceivedEvent event) {
        String plain = event.getMessage().getString();
        handleFoundItemLine(plain);
        handleIncomingSearchText(plain);
    }

    @SubscribeEvent
    public void onSystemChat(SystemMessageReceivedEvent event) {
        String plain = event.getMessage().getString();
        handleFoundItemLine(plain);
        handleIncomingSearchText(plain);
    }

    /**
     * Adds one point to the finder named in the line. For example, "Bingo >> Alex found Cake" adds
     * 1 to Alex. Names are keyed exactly as extracted, so "alex" and "Alex" are separate entries.
     */
    private static void handleFoundItemLine(String plain) {
        if (plain == null || plain.isBlank()) {
            return;
        }
        // With DUPLICATE_CHAT_TICK_WINDOW at 0, a line is dropped only when it was already counted
        // in the same client tick; every line counted in that tick is remembered. The same text on
        // a later tick counts again.
        if (STATE.clientTick - STATE.lastScoreLineTick > DUPLICATE_CHAT_TICK_WINDOW) {
            STATE.lastScoreLines.clear();
        }
        if (STATE.lastScoreLines.contains(plain)) {
            return;
        }
        String player = extractFinderName(plain);
        if (player.isEmpty()) {
            return;
        }

        STATE.lastScoreLines.add(plain);
        STATE.lastScoreLineTick = STATE.clientTick;
        STATE.playerScores.merge(player, 1, Integer::sum);
    }

    /**
     * Counts each distinct non-blank line in the chat component's recent-chat deque and compares
     * the count with the last tick's. Each extra copy scores once. For example, a line held once
     * last tick and twice now causes one call. A line that leaves the deque scores nothing.
     */
    private static void scanRecentChatForScores(Minecraft mc) {
        ArrayListDeque<String> deque = mc.gui.getChat().getRecentChat();
        Map<String, Integer> currentCounts = new HashMap<>();
        for (String line : deque) {
            if (line == null || line.isBlank()) {
                continue;
            }
            currentCounts.merge(line, 1, Integer::sum);
        }

        for (Map.Entry<String, Integer> entry : currentCounts.entrySet()) {
            int prev = STATE.scoreChatLineCounts.getOrDefault(entry.getKey(), 0);
            int curr = entry.getValue();
            for (int i = prev; i < curr; i++) {
                handleFoundItemLine(entry.getKey());
            }
        }

        // The counts are replaced as a whole, so they always mirror the deque as it was at this
        // tick.
        STATE.scoreChatLineCounts.clear();
        STATE.scoreChatLineCounts.putAll(currentCounts);
        // Above 256 distinct lines the counts are emptied, and the next scan compares every line
        // in the deque against zero.
        if (STATE.scoreChatLineCounts.size() > 256) {
            STATE.scoreChatLineCounts.clear();
        }
    }

    /**
     * Three choices in order: close the blacklist screen if it is open; otherwise blacklist the
     * card item under the mouse from the last card render; otherwise open the blacklist screen,
     * but not over the editor.
     */
    private static void handleCardFilterKey(Minecraft mc) {
        if (mc.player == null) {
            return;
        }

        if (mc.screen instanceof BlacklistScreen) {
            mc.setScreen(null);
            return;
        }

        Item hovered = STATE.lastHoveredCardItem;
        if (hovered != null && hovered != Items.AIR) {
            tryAddBlacklistItem(mc, hovered);
            return;
        }

        if (!(mc.screen instanceof HudEditorScreen)) {
            mc.setScreen(new BlacklistScreen());
        }
    }

    /**
     * The LinkedHashSet add returns false for an id that is already listed, so duplicates only
     * show a message. A new id is saved at once.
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
            mc.player.displayClientMessage(Component.literal("Blacklisted: " + id), true);
            saveLayout();
        } else {
            mc.player.displayClientMessage(Component.literal("Already blacklisted: " + id), true);
        }
    }

    /**
     * This toggles the auto-roll. Stopping clears every stage flag. Starting needs a non-empty
     * blacklist: with none, cardContainsBlacklistedItem is false, so the first card would count as
     * clean.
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
            mc.player.displayClientMessage(Component.literal("Card filter auto-roll stopped"), true);
            return;
        }
        if (STATE.blacklistedItemIds.isEmpty()) {
            mc.player.displayClientMessage(Component.literal("Card filter blacklist is empty"), true);
            return;
        }
        STATE.autoRollFilterActive = true;
        STATE.autoRollFilterNeedsSearch = true;
        STATE.autoRollFilterWaitingForCard = false;
        STATE.autoRollFilterRetryTicks = 0;
        mc.player.displayClientMessage(Component.literal("Card filter auto-roll started"), true);
    }

    /**
     * A state machine. NeedsSearch sends a forced search and moves to WaitingForCard. Once the
     * capture has closed with items, a card holding a blacklisted id sends "singleplayer", waits
     * AUTO_FILTER_RETRY_TICKS and searches again. A clean card rings the bell and stops the
     * filter.
     */
    private static void tickAutoRollFilter(Minecraft mc) {
        if (!STATE.autoRollFilterActive || mc.player == null || mc.player.connection == null) {
            return;
        }
        // The retry delay runs before anything else, so no search is sent while the reroll command
        // is still taking effect.
        if (STATE.autoRollFilterRetryTicks > 0) {
            STATE.autoRollFilterRetryTicks--;
            return;
        }
        if (STATE.autoRollFilterNeedsSearch && !STATE.awaitingSearch) {
            resetCardForNewSearch();
            STATE.queuedSearch = false;
            requestSearch(mc, true);
            STATE.autoRollFilterNeedsSearch = false;
            STATE.autoRollFilterWaitingForCard = true;
            return;
        }
        if (!STATE.autoRollFilterWaitingForCard) {
            return;
        }
        // The card is judged only after the capture has closed, so a partly parsed list is never
        // treated as clean.
        if (STATE.awaitingSearch) {
            return;
        }
        if (STATE.items.isEmpty()) {
            return;
        }
        if (cardContainsBlacklistedItem()) {
            mc.player.connection.sendCommand("singleplayer");
            STATE.autoRollFilterWaitingForCard = false;
            STATE.autoRollFilterNeedsSearch = true;
            STATE.autoRollFilterRetryTicks = AUTO_FILTER_RETRY_TICKS;
            return;
        }
        playFilterSuccessBell(mc);
        STATE.autoRollFilterActive = false;
        STATE.autoRollFilterWaitingForCard = false;
        STATE.autoRollFilterNeedsSearch = false;
        STATE.autoRollFilterRetryTicks = 0;
        mc.player.displayClientMessage(Component.literal("Card filter found a clean card"), true);
    }

    /**
     * Compares registry id strings, because the blacklist is stored as strings. It returns at the
     * first match.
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
     * Returns the registry key as "namespace:path", or an empty string when there is no item or no
     * key.
     */
    private static String itemIdString(Item item) {
        if (item == null) {
            return "";
        }
        ResourceLocation key = BuiltInRegistries.ITEM.getKey(item);
        return key == null ? "" : key.toString();
    }

    /**
     * Returns null for unparsable ids and for air, so an id the registry resolves to air also
     * counts as unknown.
     */
    private static Item itemById(String id) {
        ResourceLocation rl = ResourceLocation.tryParse(id);
        if (rl == null) {
            return null;
        }
        Item item = BuiltInRegistries.ITEM.getValue(rl);
        return item == null || item == Items.AIR ? null : item;
    }

    /**
     * This fallback runs when the regex fails. It finds "bingo", then the first separator in
     * preference order (">>", then "»", then ":"), chosen by that order rather than by position.
     * It then takes the earliest verb after the separator, as a whole word, so "got" inside "Ingot"
     * is no verb. Because "has found" starts before "found", taking the earliest index keeps "has"
     * out of the name. An empty result means no finder.
     */
    private static String extractFinderName(String plain) {
        // The regex runs first. The manual scan below only handles lines it rejects, such as
        // "[Bingo] >> Alex found Cake", where "]" stands between "bingo" and the separator.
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
        // sepEnd is the first index after the separator: two characters for ">>" and one for "»"
        // or ":".
        int sepEnd = sepIdx + (lower.startsWith(">>", sepIdx) ? 2 : 1);
        Matcher verb = FOUND_VERB_PATTERN.matcher(lower);
        // The verb search starts at the separator, so a verb before the separator cannot end the
        // name.
        int actionIdx = verb.find(sepIdx) ? verb.start() : -1;
        if (actionIdx < 0 || actionIdx < sepEnd) {
            return "";
        }
        // The name is cut from the original text rather than the lowercased one, so its case is
        // kept. In the example "[Bingo] >> Alex found Cake" the cut is " Alex ", trimmed to
        // "Alex".
        return plain.substring(sepEnd, actionIdx).trim();
    }

    /**
     * Each message received during a capture is appended to the buffer, and the whole buffer is
     * parsed again, so a card spread over several messages builds up. The line is marked as seen,
     * so the chat-history poll does not append it a second time.
     */
    private void handleIncomingSearchText(String plain) {
        // Only lines that arrive during a capture go into the buffer.
        if (!STATE.awaitingSearch || plain == null || plain.isBlank()) {
            return;
        }
        STATE.recentChatSeen.add(plain);
        if (plain.toLowerCase(Locale.ROOT).contains("following items:")) {
            STATE.markerSeen = true;
        }
        STATE.searchBuffer.append(' ').append(plain);
        List<Item> parsed = parseItemsFromText(STATE.searchBuffer.toString());
        maybeReplaceCardItemsFromSearch(parsed);
    }

    /**
     * Draws the card in the chat overlay stage with its editing aids off. The editor draws its own
     * copy, so this pass is skipped while the editor is open.
     */
    @SubscribeEvent
    public void onRenderHud(CustomizeGuiOverlayEvent.Chat event) {
        if (!STATE.visible) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.options.hideGui) {
            return;
        }
        if (mc.screen instanceof HudEditorScreen) {
            return;
        }
        // The mouse is read from the window, not passed in by an event, so hover works with no
        // screen open and feeds lastHoveredCardItem for the card-filter key.
        int mouseX = scaledMouseX(mc);
        int mouseY = scaledMouseY(mc);
        renderCard(event.getGuiGraphics(), mc, mouseX, mouseY, false);
    }

    /**
     * With the flag on, the offhand is hidden only when its stack carries a map id. Any other
     * offhand item still renders.
     */
    @SubscribeEvent
    public void onRenderHand(RenderHandEvent event) {
        if (!STATE.hideOffhandMap) {
            return;
        }
        if (event.getHand() != InteractionHand.OFF_HAND) {
            return;
        }
        if (event.getItemStack() != null && event.getItemStack().has(DataComponents.MAP_ID)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public void onScreenRender(ScreenEvent.Render.Post event) {
        if (!STATE.visible) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.options.hideGui) {
            return;
        }
        if (mc.screen != null) {
            return;
        }
        if (mc.screen instanceof HudEditorScreen) {
            return;
        }
        int mouseX = scaledMouseX(mc);
        int mouseY = scaledMouseY(mc);
        renderCard(event.getGuiGraphics(), mc, mouseX, mouseY, false);
    }

    /**
     * The grid side is ceil(sqrt(n)) with at least 1. For example, 25 items make a 5x5 grid and 26
     * make a 6x6 grid with 10 empty cells. The geometry is saved in STATE.last* so that
     * slotIndexAt hit-tests clicks against what was last drawn.
     */
    private static void renderCard(GuiGraphics g, Minecraft mc, int mouseX, int mouseY, boolean editing) {
        int itemCount = STATE.items.size();
        int side = Math.max(1, (int)Math.ceil(Math.sqrt(Math.max(1, itemCount))));
        int totalCells = side * side;
        ensurePanelBounds(mc, side);
        int x0 = STATE.panelX;
        int y0 = STATE.panelY;
        int panelW = STATE.panelW;
        int panelH = STATE.panelH;

        g.fill(x0, y0, x0 + panelW, y0 + panelH, 0xB0101010);
        g.fill(x0 + 1, y0 + 1, x0 + panelW - 1, y0 + panelH - 1, 0x80202020);

        // The cell size splits the padded panel evenly. For example, 330 - 12 = 318 divided by 5
        // gives 63, and any remainder stays as unused space at the right and bottom.
        int cellW = Math.max(4, (panelW - PADDING * 2) / side);
        int cellH = Math.max(4, (panelH - PADDING * 2) / side);
        int gx = x0 + PADDING;
        int gy = y0 + PADDING;
        STATE.lastSide = side;
        STATE.lastGridX = gx;
        STATE.lastGridY = gy;
        STATE.lastCellW = cellW;
        STATE.lastCellH = cellH;
        STATE.lastCellCount = totalCells;
        int hovered = -1;

        for (int i = 0; i < totalCells; ++i) {
            int row = i / side;
            int col = i % side;
            int sx = gx + col * cellW;
            int sy = gy + row * cellH;
            // Each cell is drawn 2 px smaller than its pitch, which leaves a gutter. Hover and hit
            // tests use this inner box, so gutters hover nothing.
            int ex = sx + cellW - 2;
            int ey = sy + cellH - 2;

            g.fill(sx, sy, ex, ey, 0x90292929);
            // Highlighted slots get a fill and a 1 px border. Slots can be highlighted
            // automatically from the inventory or toggled by right-click in the editor.
            if (STATE.highlightedSlots.contains(i)) {
                g.fill(sx, sy, ex, ey, 0x55FFD200);
                g.fill(sx, sy, ex, sy + 1, 0xFFFFD200);
                g.fill(sx, ey - 1, ex, ey, 0xFFFFD200);
                g.fill(sx, sy, sx + 1, ey, 0xFFFFD200);
                g.fill(ex - 1, sy, ex, ey, 0xFFFFD200);
            }

            if (i < STATE.items.size()) {
                Item item = STATE.items.get(i);
                // Icons use the top 56% of the cell and the label uses the rest. For example, with
                // cellH 63 the icon area is 35, the scale is (35 - 2) / 16 = 2.06 at 100%, the
                // icon is about 33 px, and it is centred horizontally.
                int iconAreaH = Math.max(4, (int)(cellH * 0.56F));
                float iconScale = Mth.clamp((float)(iconAreaH - 2) / ICON_SIZE * (STATE.iconScalePercent / 100.0F), 0.05F, 8.0F);
                float iconDrawW = ICON_SIZE * iconScale;
                float iconDrawH = ICON_SIZE * iconScale;
                float iconX = sx + (cellW - iconDrawW) / 2.0F;
                float iconY = sy + Math.max(1.0F, (iconAreaH - iconDrawH) / 2.0F);
                g.pose().pushPose();
                g.pose().translate(iconX, iconY, 0.0F);
                g.pose().scale(iconScale, iconScale, 1.0F);
                g.renderItem(item.getDefaultInstance(), 0, 0);
                g.pose().popPose();
                // A text scale of 0 hides labels completely, and 0 is the slider's lower end.
                if (STATE.textScalePercent > 0) {
                    float labelScale = BASE_LABEL_SCALE * (STATE.textScalePercent / 100.0F);
                    drawTinyWrappedLabel(g, mc, shortLabel(item), sx + 1, sy + iconAreaH, cellW - 4, cellH - iconAreaH - 2, labelScale);
                }
            }

            if (mouseX >= sx && mouseX < ex && mouseY >= sy && mouseY < ey) {
                hovered = i;
            }
            if (editing && mouseX >= sx && mouseX < ex && mouseY >= sy && mouseY < ey) {
                g.fill(sx, sy, ex, ey, 0x30FFFFFF);
            }
        }

        // The hovered item is recorded on every card render, and it is null over gutters or empty
        // cells. The CARD_FILTER key reads this value.
        STATE.lastHoveredCardItem = (hovered >= 0 && hovered < STATE.items.size()) ? STATE.items.get(hovered) : null;
        // The editor adds the item tooltip and a crafting preview. Both are cached per item until
        // the card changes.
        if (editing && hovered >= 0 && hovered < STATE.items.size()) {
            Item hoveredItem = STATE.items.get(hovered);
            g.renderComponentTooltip(mc.font, buildEditorTooltip(mc, hoveredItem), mouseX, mouseY);
            renderRecipePreviewTooltip(g, mc, hoveredItem, mouseX, mouseY);
        }

        // Edit mode adds an outline and four corner handles, which match the HANDLE_MARGIN zones
        // that hitTest checks.
        if (editing) {
            g.fill(x0, y0, x0 + panelW, y0 + 1, 0xFFE0E0E0);
            g.fill(x0, y0 + panelH - 1, x0 + panelW, y0 + panelH, 0xFFE0E0E0);
            g.fill(x0, y0, x0 + 1, y0 + panelH, 0xFFE0E0E0);
            g.fill(x0 + panelW - 1, y0, x0 + panelW, y0 + panelH, 0xFFE0E0E0);

            g.fill(x0 - 2, y0 - 2, x0 + 4, y0 + 4, 0xFFF0F0F0);
            g.fill(x0 + panelW - 4, y0 - 2, x0 + panelW + 2, y0 + 4, 0xFFF0F0F0);
            g.fill(x0 - 2, y0 + panelH - 4, x0 + 4, y0 + panelH + 2, 0xFFF0F0F0);
            g.fill(x0 + panelW - 4, y0 + panelH - 4, x0 + panelW + 2, y0 + panelH + 2, 0xFFF0F0F0);

            g.drawString(mc.font, "M: drag/resize", x0 + 4, y0 - 10, 0xFFFFFF, true);
        }

        // The scoreboard is drawn after the card and at a raised depth, so it covers the card
        // where they overlap.
        renderScoreboard(g, mc, editing);
    }

    /**
     * The panel grows to fit its rows. For example, with a 9 px font line lineH is 11, and 4 rows
     * need 8 + 11 + 4 + 44 + 6 = 73, which beats the 40 minimum. The height drawn is stored in
     * scoreboardLastH for the bounds and hit tests.
     */
    private static void renderScoreboard(GuiGraphics g, Minecraft mc, boolean editing) {
        ensureScoreboardBounds(mc);
        int x0 = STATE.scoreboardX;
        int y0 = STATE.scoreboardY;
        int panelW = STATE.scoreboardW;
        int lineH = mc.font.lineHeight + 2;
        int rows = Math.min(SCOREBOARD_MAX_ROWS, STATE.playerScores.size());
        int minContentH = 8 + lineH + 4 + (Math.max(1, rows) * lineH) + PADDING;
        int panelH = Math.max(SCOREBOARD_MIN_HEIGHT, Math.max(STATE.scoreboardH, minContentH));
        STATE.scoreboardLastH = panelH;

        g.pose().pushPose();
        g.pose().translate(0.0F, 0.0F, 500.0F);

        g.fill(x0, y0, x0 + panelW, y0 + panelH, 0xD0101010);
        g.fill(x0 + 1, y0 + 1, x0 + panelW - 1, y0 + panelH - 1, 0x80202020);
        g.drawString(mc.font, "Top Finders", x0 + PADDING, y0 + PADDING, 0xFFFFFF, true);

        int lineY = y0 + PADDING + lineH + 2;
        if (rows == 0) {
            g.drawString(mc.font, "No points yet", x0 + PADDING, lineY, 0xFFB0B0B0, false);
        } else {
            List<Map.Entry<String, Integer>> leaders = topScoreEntries();
            // Scores are shown out of the card's slot count, with at least 1 so that an empty card
            // still shows a denominator.
            int totalSlots = Math.max(1, STATE.items.size());
            for (int i = 0; i < leaders.size(); i++) {
                var e = leaders.get(i);
                String name = e.getKey();
                // A new name starts at its own index, the leader snaps to row 0, and others ease
                // toward their index. For example, a player moving from row 3 to row 1 is drawn at
                // 2.44, then about 2.04.
                float currentRow = STATE.scoreboardAnimRows.getOrDefault(name, (float)i);
                float targetRow = i == 0 ? 0.0F : i;
                if (i == 0) {
                    currentRow = 0.0F;
                } else {
                    currentRow += (targetRow - currentRow) * SCOREBOARD_ANIM_LERP;
                }
                STATE.scoreboardAnimRows.put(name, currentRow);
                String text = (i + 1) + ". " + name + " - " + e.getValue() + "/" + totalSlots;
                g.drawString(mc.font, text, x0 + PADDING, lineY + Math.round(currentRow * lineH), 0xFFE5E5E5, false);
            }
            // Rows of players who no longer have a score are dropped. Past 24 entries the whole
            // map is emptied, and each name restarts at its index.
            STATE.scoreboardAnimRows.entrySet().removeIf(entry -> !STATE.playerScores.containsKey(entry.getKey()));
            if (STATE.scoreboardAnimRows.size() > 24) {
                STATE.scoreboardAnimRows.clear();
            }
        }

        if (editing) {
            g.fill(x0, y0, x0 + panelW, y0 + 1, 0xFFE0E0E0);
            g.fill(x0, y0 + panelH - 1, x0 + panelW, y0 + panelH, 0xFFE0E0E0);
            g.fill(x0, y0, x0 + 1, y0 + panelH, 0xFFE0E0E0);
            g.fill(x0 + panelW - 1, y0, x0 + panelW, y0 + panelH, 0xFFE0E0E0);
            g.fill(x0 - 2, y0 - 2, x0 + 4, y0 + 4, 0xFFF0F0F0);
            g.fill(x0 + panelW - 4, y0 - 2, x0 + panelW + 2, y0 + 4, 0xFFF0F0F0);
            g.fill(x0 - 2, y0 + panelH - 4, x0 + 4, y0 + panelH + 2, 0xFFF0F0F0);
            g.fill(x0 + panelW - 4, y0 + panelH - 4, x0 + panelW + 2, y0 + panelH + 2, 0xFFF0F0F0);
            g.drawString(mc.font, "Drag/resize scoreboard", x0 + 4, y0 - 10, 0xFFFFFF, true);
        }

        g.pose().popPose();
    }

    /**
     * Sorts by score from high to low, with ties broken by name ignoring case. For example, {Bo:3,
     * al:3, Cy:5} gives Cy, al, Bo. The list returned is cut to the top four.
     */
    private static List<Map.Entry<String, Integer>> topScoreEntries() {
        List<Map.Entry<String, Integer>> entries = new ArrayList<>(STATE.playerScores.entrySet());
        entries.sort((a, b) -> {
            int byScore = Integer.compare(b.getValue(), a.getValue());
            if (byScore != 0) {
                return byScore;
            }
            return a.getKey().compareToIgnoreCase(b.getKey());
        });
        if (entries.size() > SCOREBOARD_MAX_ROWS) {
            return entries.subList(0, SCOREBOARD_MAX_ROWS);
        }
        return entries;
    }

    /**
     * Picks a default size and place the first time (a width or height of 0 or below, as loaded or
     * unset), then clamps the panel into the window on every frame. For example, on a 480x270 GUI
     * a 5x5 card becomes 330 wide and 254 tall at x 8, y 8.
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

        // Size is clamped before position, so the position bounds use the clamped size and the
        // panel keeps an 8 px margin.
        STATE.panelW = Mth.clamp(STATE.panelW, MIN_PANEL_SIZE, Math.max(MIN_PANEL_SIZE, guiW - 16));
        STATE.panelH = Mth.clamp(STATE.panelH, MIN_PANEL_SIZE, Math.max(MIN_PANEL_SIZE, guiH - 16));
        STATE.panelX = Mth.clamp(STATE.panelX, 8, Math.max(8, guiW - STATE.panelW - 8));
        STATE.panelY = Mth.clamp(STATE.panelY, 8, Math.max(8, guiH - STATE.panelH - 8));
        // The scales are held to the slider ranges, which also corrects out-of-range values from
        // the layout file.
        STATE.textScalePercent = Mth.clamp(STATE.textScalePercent, 0, 150);
        STATE.iconScalePercent = Mth.clamp(STATE.iconScalePercent, 10, 220);
    }

    /**
     * A negative x or y places the board at the top right. The y bound uses the larger of the
     * stored height and the height drawn last frame, so a board that grew to fit rows is not
     * pushed past the bottom.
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
     * A missing file keeps the defaults. Any exception is swallowed, and fields read before it
     * stay set. The blacklist is a ";"-separated list of ids, trimmed, with empty tokens skipped.
     */
    private static void loadLayout() {
        try {
            if (!Files.exists(LAYOUT_PATH)) {
                return;
            }
            Properties p = new Properties();
            try (InputStream in = Files.newInputStream(LAYOUT_PATH)) {
                p.load(in);
            }
            STATE.panelX = Integer.parseInt(p.getProperty("x", "-1"));
            STATE.panelY = Integer.parseInt(p.getProperty("y", "-1"));
            STATE.panelW = Integer.parseInt(p.getProperty("w", "-1"));
            STATE.panelH = Integer.parseInt(p.getProperty("h", "-1"));
            STATE.textScalePercent = Integer.parseInt(p.getProperty("text_scale", "100"));
            STATE.iconScalePercent = Integer.parseInt(p.getProperty("icon_scale", "100"));
            STATE.hideOffhandMap = Boolean.parseBoolean(p.getProperty("hide_offhand_map", "false"));
            STATE.scoreboardX = Integer.parseInt(p.getProperty("scoreboard_x", "-1"));
            STATE.scoreboardY = Integer.parseInt(p.getProperty("scoreboard_y", "-1"));
            STATE.scoreboardW = Integer.parseInt(p.getProperty("scoreboard_w", Integer.toString(SCOREBOARD_DEFAULT_WIDTH)));
            STATE.scoreboardH = Integer.parseInt(p.getProperty("scoreboard_h", Integer.toString(SCOREBOARD_MIN_HEIGHT)));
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
     * Writes every persisted field under the keys loadLayout reads. The blacklist is joined with
     * ";" in insertion order. Write errors are swallowed, so a failed save leaves the old file in
     * place.
     */
    private static void saveLayout() {
        try {
            Properties p = new Properties();
            p.setProperty("x", Integer.toString(STATE.panelX));
            p.setProperty("y", Integer.toString(STATE.panelY));
            p.setProperty("w", Integer.toString(STATE.panelW));
            p.setProperty("h", Integer.toString(STATE.panelH));
            p.setProperty("text_scale", Integer.toString(STATE.textScalePercent));
            p.setProperty("icon_scale", Integer.toString(STATE.iconScalePercent));
            p.setProperty("hide_offhand_map", Boolean.toString(STATE.hideOffhandMap));
            p.setProperty("scoreboard_x", Integer.toString(STATE.scoreboardX));
            p.setProperty("scoreboard_y", Integer.toString(STATE.scoreboardY));
            p.setProperty("scoreboard_w", Integer.toString(STATE.scoreboardW));
            p.setProperty("scoreboard_h", Integer.toString(STATE.scoreboardH));
            p.setProperty("blacklist", String.join(";", STATE.blacklistedItemIds));
            try (OutputStream out = Files.newOutputStream(LAYOUT_PATH)) {
                p.store(out, "Bingo Overlay HUD layout");
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * force bypasses only the cooldown. Both paths open a 200-tick capture and reset the parse
     * state. The lines already in the chat history are marked as seen, so the poll reads only
     * lines that arrive after the command.
     */
    private static void requestSearch(Minecraft mc, boolean force) {
        if (mc.player == null || mc.player.connection == null) {
            return;
        }
        if (!force && STATE.requestCooldown > 0) {
            return;
        }

        STATE.awaitingSearch = true;
        STATE.captureTicksRemaining = CHAT_CAPTURE_TICKS;
        STATE.stableTicks = 0;
        STATE.markerSeen = false;
        STATE.searchBestParsedCount = 0;
        STATE.searchBuffer.setLength(0);
        STATE.recentChatSeen.clear();
        STATE.recentChatSeen.addAll(mc.gui.getChat().getRecentChat());
        // Even a forced request restarts the cooldown, so a search queued right after it waits 10
        // ticks.
        STATE.requestCooldown = REQUEST_COOLDOWN_TICKS;
        mc.player.connection.sendCommand("search");
    }

    /**
     * Clears the card and everything derived from it. The map id, blacklist and layout stay, and
     * requestSearch resets the capture fields itself.
     */
    private static void resetCardForNewSearch() {
        STATE.items.clear();
        STATE.highlightedSlots.clear();
        STATE.autoCompletedSlots.clear();
        STATE.editorTooltipCache.clear();
        STATE.recipePreviewCache.clear();
        STATE.allCraftingRecipePreviews.clear();
        STATE.allCraftingRecipePreviewsLoaded = false;
        STATE.inventorySnapshotReady = false;
        STATE.lastTrackedCounts.clear();
        STATE.searchBestParsedCount = 0;
        resetScoreboard();
    }

    /**
     * Only lines not yet in recentChatSeen are buffered. The set was filled with the deque's
     * contents when the request was sent, and chat events also add to it, so each line is handled
     * once.
     */
    private static void pollRecentChat(Minecraft mc) {
        ArrayListDeque<String> deque = mc.gui.getChat().getRecentChat();
        for (String line : deque) {
            if (line == null || line.isBlank()) {
                continue;
            }
            if (STATE.recentChatSeen.add(line)) {
                handleBufferedLine(line);
            }
        }
    }

    /**
     * The same step as handleIncomingSearchText without the capture check, which is safe because
     * it is only reached from the capture loop in onClientTick.
     */
    private static void handleBufferedLine(String plain) {
        if (plain.toLowerCase(Locale.ROOT).contains("following items:")) {
            STATE.markerSeen = true;
        }
        STATE.searchBuffer.append(' ').append(plain);
        List<Item> parsed = parseItemsFromText(STATE.searchBuffer.toString());
        maybeReplaceCardItemsFromSearch(parsed);
    }

    /**
     * Reparsing the growing buffer can give a shorter list, so a shorter result is ignored once a
     * card exists. For example, parses of 20, then 25, then 24 leave the 25-item card. An
     * identical list does not reset stableTicks, which lets the capture settle.
     */
    private static void maybeReplaceCardItemsFromSearch(List<Item> parsed) {
        if (parsed == null || parsed.isEmpty()) {
            return;
        }

        int parsedCount = parsed.size();
        if (parsedCount < STATE.searchBestParsedCount && !STATE.items.isEmpty()) {
            return;
        }
        if (!parsed.equals(STATE.items)) {
            STATE.stableTicks = 0;
            replaceCardItems(parsed);
        }
        if (parsedCount > STATE.searchBestParsedCount) {
            STATE.searchBestParsedCount = parsedCount;
        }
    }

    /**
     * The list is copied into STATE.items. Resetting the inventory snapshot makes the next tick's
     * counts a baseline, so items already in the inventory are not highlighted on the new card.
     */
    private static void replaceCardItems(List<Item> parsedItems) {
        STATE.items.clear();
        STATE.items.addAll(parsedItems);
        STATE.highlightedSlots.clear();
        STATE.autoCompletedSlots.clear();
        STATE.editorTooltipCache.clear();
        STATE.recipePreviewCache.clear();
        STATE.allCraftingRecipePreviews.clear();
        STATE.allCraftingRecipePreviewsLoaded = false;
        STATE.inventorySnapshotReady = false;
        STATE.lastTrackedCounts.clear();
        resetScoreboard();
    }

    /**
     * Setting the last tick to -1000 keeps the first line after a reset from being treated as a
     * duplicate. The chat-history line counts are kept, so lines already in the history do not
     * score again.
     */
    private static void resetScoreboard() {
        STATE.playerScores.clear();
        STATE.scoreboardAnimRows.clear();
        STATE.lastScoreLines.clear();
        STATE.lastScoreLineTick = -1000L;
    }

    /**
     * The main hand is checked before the offhand. It returns null when neither holds a stack with
     * a map id.
     */
    private static Integer findHeldMapId(Minecraft mc) {
        ItemStack main = mc.player.getMainHandItem();
        ItemStack off = mc.player.getOffhandItem();
        ItemStack stack = main.has(DataComponents.MAP_ID) ? main : (off.has(DataComponents.MAP_ID) ? off : null);
        if (stack == null) {
            return null;
        }
        MapId mapId = stack.get(DataComponents.MAP_ID);
        return mapId == null ? null : mapId.id();
    }

    /**
     * Tries three strategies, each only when the one before found nothing: namespaced ids after
     * the marker, then comma-separated names looked up by path or display name, then underscore
     * tokens anywhere. Order and duplicates are kept. Only the text after the first "following
     * items:" is read.
     */
    private static List<Item> parseItemsFromText(String rawText) {
        List<Item> out = new ArrayList<>();
        if (rawText == null || rawText.isBlank()) {
            return out;
        }

        String line = rawText.toLowerCase(Locale.ROOT);
        int marker = line.indexOf("following items:");
        if (marker < 0) {
            return out;
        }
        line = line.substring(marker + "following items:".length());

        Matcher m = ITEM_ID_PATTERN.matcher(line.toLowerCase(Locale.ROOT));
        while (m.find()) {
            String idText = m.group(1);
            ResourceLocation id = ResourceLocation.tryParse(idText);
            if (id == null) {
                continue;
            }
            Item item = BuiltInRegistries.ITEM.getValue(id);
            // Air is dropped by its key, which also covers ids the registry resolves to air.
            if (item != null && !"minecraft:air".equals(BuiltInRegistries.ITEM.getKey(item).toString())) {
                out.add(item);
            }
        }
        if (!out.isEmpty()) {
            return out;
        }

        // For example, "following items: Oak Log, 2 Stick" has no namespaced ids. "oak log"
        // becomes "oak_log" and matches by path, and "2 stick" is normalized to "stick" and
        // matches by path.
        for (String part : line.split(",")) {
            String normalizedPart = normalizeName(part);
            if (normalizedPart.isEmpty()) {
                continue;
            }
            String pathLike = normalizedPart.replace(' ', '_');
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

            // The token search runs only when a whole part matched neither map, and then it may
            // add several items from that one part.
            Matcher pathMatcher = PATH_TOKEN_PATTERN.matcher(pathLike);
            while (pathMatcher.find()) {
                String token = pathMatcher.group();
                Item byPathToken = NameIndex.ITEMS_BY_PATH.get(token);
                if (byPathToken != null) {
                    out.add(byPathToken);
                }
            }
        }
        if (!out.isEmpty()) {
            return out;
        }

        Matcher tokenMatcher = PATH_TOKEN_PATTERN.matcher(line);
        while (tokenMatcher.find()) {
            String token = tokenMatcher.group();
            Item byToken = NameIndex.ITEMS_BY_PATH.get(token);
            if (byToken != null) {
                out.add(byToken);
            }
        }

        return out;
    }

    /**
     * The label is the display name in lower case.
     */
    private static String shortLabel(Item item) {
        return item.getDefaultInstance().getHoverName().getString().toLowerCase(Locale.ROOT);
    }

    /**
     * Tooltip lines are built once per item and reused until the card or world changes, which
     * clears the cache.
     */
    private static List<Component> buildEditorTooltip(Minecraft mc, Item item) {
        return STATE.editorTooltipCache.computeIfAbsent(item, it -> {
            ItemStack stack = it.getDefaultInstance();
            return new ArrayList<>(Screen.getTooltipFromItem(mc, stack));
        });
    }

    /**
     * Uses both sources. When both have a recipe, the one with more filled slots wins, and a tie
     * keeps the display recipe. For example, a jar recipe with 9 slots beats a display recipe with
     * 4.
     */
    private static Optional<RecipePreview> buildRecipePreview(Minecraft mc, Item item) {
        Optional<RecipePreview> displayPreview = buildRecipePreviewFromDisplay(mc, item);
        ensureRecipePreviewIndexLoaded(mc);
        RecipePreview indexed = STATE.allCraftingRecipePreviews.get(item);
        if (displayPreview.isPresent() && indexed != null) {
            RecipePreview display = displayPreview.get();
            return countFilledSlots(indexed.grid) > countFilledSlots(display.grid) ? Optional.of(indexed) : displayPreview;
        }
        if (displayPreview.isPresent()) {
            return displayPreview;
        }
        if (indexed != null) {
            return Optional.of(indexed);
        }
        return Optional.empty();
    }

    private static int countFilledSlots(ItemStack[] grid) {
        if (grid == null) {
            return 0;
        }
        int count = 0;
        for (ItemStack stack : grid) {
            if (stack != null && !stack.isEmpty()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Needs a level and a player. It returns the first shaped or shapeless display whose main or
     * alternative result is the item.
     */
    private static Optional<RecipePreview> buildRecipePreviewFromDisplay(Minecraft mc, Item item) {
        if (mc.level == null) {
            return Optional.empty();
        }
        if (mc.player == null) {
            return Optional.empty();
        }
        List<RecipeCollection> collections = getRecipeCollectionsForPreview(mc);
        if (collections.isEmpty()) {
            return Optional.empty();
        }

        ContextMap slotContext = SlotDisplayContext.fromLevel(mc.level);
        for (RecipeCollection collection : collections) {
            for (RecipeDisplayEntry entry : collection.getRecipes()) {
                RecipeDisplay display = entry.display();
                if (!isCraftingDisplay(display) || !recipeProducesItem(entry, item, slotContext)) {
                    continue;
                }
                RecipePreview preview = createRecipePreview(display, entry.resultItems(slotContext), slotContext);
                if (preview != null) {
                    return Optional.of(preview);
                }
            }
        }

        return Optional.empty();
    }

    /**
     * The loaded flag is set before the scan, so a missing jar or failed scan is not retried until
     * a card change or world exit clears the flag.
     */
    private static void ensureRecipePreviewIndexLoaded(Minecraft mc) {
        if (STATE.allCraftingRecipePreviewsLoaded) {
            return;
        }
        STATE.allCraftingRecipePreviewsLoaded = true;
        STATE.allCraftingRecipePreviews.clear();

        Optional<Path> clientJarPath = findClientJarPath();
        if (clientJarPath.isEmpty()) {
            return;
        }
        indexCraftingRecipesFromZip(clientJarPath.get());
    }

    /**
     * Searches the working directory and up to five of its parents for
     * libraries/net/minecraft/client/<version>. Version folders are tried in reverse string order.
     * In each one, a "client-*-official.jar" is preferred over any other "client-*.jar".
     */
    private static Optional<Path> findClientJarPath() {
        Path cwd = Paths.get("").toAbsolutePath().normalize();
        List<Path> roots = new ArrayList<>();
        int i = 0;
        for (Path scan = cwd; i < 6 && scan != null; scan = scan.getParent(), i++) {
            roots.add(scan);
        }

        for (Path root : roots) {
            Path clientDir = root.resolve("libraries").resolve("net").resolve("minecraft").resolve("client");
            if (!Files.isDirectory(clientDir)) {
                continue;
            }
            try (Stream<Path> versions = Files.list(clientDir)) {
                List<Path> versionDirs = versions
                    .filter(Files::isDirectory)
                    .sorted((a, b) -> b.getFileName().toString().compareTo(a.getFileName().toString()))
                    .toList();
                for (Path versionDir : versionDirs) {
                    try (Stream<Path> files = Files.list(versionDir)) {
                        Optional<Path> official = files
                            .filter(Files::isRegularFile)
                            .filter(p -> p.getFileName().toString().startsWith("client-")
                                && p.getFileName().toString().endsWith("-official.jar"))
                            .findFirst();
                        if (official.isPresent()) {
                            return official;
                        }
                    }
                    try (Stream<Path> files = Files.list(versionDir)) {
                        Optional<Path> anyClient = files
                            .filter(Files::isRegularFile)
                            .filter(p -> p.getFileName().toString().startsWith("client-")
                                && p.getFileName().toString().endsWith(".jar"))
                            .findFirst();
                        if (anyClient.isPresent()) {
                            return anyClient;
                        }
                    }
                }
            } catch (Exception ignored) {
            }
        }

        return Optional.empty();
    }

    /**
     * Indexes the JSON entries under data/ that contain "/recipe/", keeping only shaped and
     * shapeless crafting recipes. putIfAbsent keeps the first recipe per result item in the jar's
     * entry order. An entry that fails to parse is skipped.
     */
    private static void indexCraftingRecipesFromZip(Path clientJarPath) {
        try (ZipFile zip = new ZipFile(clientJarPath.toFile())) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (entry.isDirectory()) {
                    continue;
                }
                String name = entry.getName();
                if (!name.startsWith("data/") || !name.contains("/recipe/") || !name.endsWith(".json")) {
                    continue;
                }
                try (InputStreamReader reader = new InputStreamReader(zip.getInputStream(entry), StandardCharsets.UTF_8)) {
                    var root = JsonParser.parseReader(reader);
                    if (!root.isJsonObject()) {
                        continue;
                    }
                    JsonObject json = root.getAsJsonObject();
                    String type = jsonString(json, "type");
                    if (!"minecraft:crafting_shaped".equals(type) && !"minecraft:crafting_shapeless".equals(type)) {
                        continue;
                    }
                    ItemStack result = parseResultStack(json.get("result"));
                    if (result.isEmpty()) {
                        continue;
                    }

                    RecipePreview preview = "minecraft:crafting_shaped".equals(type)
                        ? parseShapedRecipePreview(json, result)
                        : parseShapelessRecipePreview(json, result);
                    if (preview != null) {
                        STATE.allCraftingRecipePreviews.putIfAbsent(result.getItem(), preview);
                    }
                } catch (Exception ignored) {
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Reads at most 3 rows and 3 columns of the pattern. A space, an unknown key or an ingredient
     * that doesn't resolve leaves the slot empty. For example, ["XX","XX"] fills slots 0, 1, 3 and
     * 4.
     */
    private static RecipePreview parseShapedRecipePreview(JsonObject json, ItemStack result) {
        JsonArray pattern = jsonArray(json, "pattern");
        JsonObject key = jsonObject(json, "key");
        if (pattern == null || key == null) {
            return null;
        }
        ItemStack[] grid = emptyGrid();
        int rows = Math.min(3, pattern.size());
        for (int row = 0; row < rows; row++) {
            JsonElement rowElement = pattern.get(row);
            if (!rowElement.isJsonPrimitive()) {
                continue;
            }
            String rowText = rowElement.getAsString();
            int cols = Math.min(3, rowText.length());
            for (int col = 0; col < cols; col++) {
                char symbol = rowText.charAt(col);
                if (symbol == ' ') {
                    continue;
                }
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
     * Ingredients are packed into slots 0 to 8 in order. Ones that don't resolve are skipped
     * without leaving a gap.
     */
    private static RecipePreview parseShapelessRecipePreview(JsonObject json, ItemStack result) {
        JsonArray ingredients = jsonArray(json, "ingredients");
        if (ingredients == null) {
            return null;
        }
        ItemStack[] grid = emptyGrid();
        int idx = 0;
        for (JsonElement ingredient : ingredients) {
            if (idx >= 9) {
                break;
            }
            ItemStack stack = parseIngredientStack(ingredient);
            if (!stack.isEmpty()) {
                grid[idx++] = stack;
            }
        }
        return new RecipePreview(grid, result);
    }

    /**
     * Accepts an id string, a "#tag" string, an array of alternatives (the first that resolves),
     * or an object with "item" or "tag". A tag shows its first non-air member. An unknown or
     * unbound tag gives EMPTY.
     */
    private static ItemStack parseIngredientStack(JsonElement ingredient) {
        if (ingredient == null || ingredient.isJsonNull()) {
            return ItemStack.EMPTY;
        }
        if (ingredient.isJsonPrimitive()) {
            String token = ingredient.getAsString();
            if (token == null || token.isBlank()) {
                return ItemStack.EMPTY;
            }
            if (token.startsWith("#")) {
                String tagId = token.substring(1);
                ResourceLocation tagLoc = ResourceLocation.tryParse(tagId);
                if (tagLoc == null) {
                    return ItemStack.EMPTY;
                }
                TagKey<Item> tagKey = TagKey.create(Registries.ITEM, tagLoc);
                for (Holder<Item> holder : BuiltInRegistries.ITEM.getTagOrEmpty(tagKey)) {
                    Item tagItem = holder.value();
                    if (tagItem == null || tagItem == Items.AIR) {
                        continue;
                    }
                    return new ItemStack(tagItem, 1);
                }
                return ItemStack.EMPTY;
            }
            return createStackFromIdAndCount(token, 1);
        }
        if (ingredient.isJsonArray()) {
            for (JsonElement option : ingredient.getAsJsonArray()) {
                ItemStack stack = parseIngredientStack(option);
                if (!stack.isEmpty()) {
                    return stack;
                }
            }
            return ItemStack.EMPTY;
        }
        if (!ingredient.isJsonObject()) {
            return ItemStack.EMPTY;
        }
        JsonObject obj = ingredient.getAsJsonObject();
        String itemId = jsonString(obj, "item");
        if (itemId != null && !itemId.isBlank()) {
            ResourceLocation id = ResourceLocation.tryParse(itemId);
            if (id == null) {
                return ItemStack.EMPTY;
            }
            Item item = BuiltInRegistries.ITEM.getValue(id);
            if (item == null || item == Items.AIR) {
                return ItemStack.EMPTY;
            }
            return new ItemStack(item, 1);
        }
        String tagId = jsonString(obj, "tag");
        if (tagId != null && !tagId.isBlank()) {
            ResourceLocation tagLoc = ResourceLocation.tryParse(tagId);
            if (tagLoc == null) {
                return ItemStack.EMPTY;
            }
            TagKey<Item> tagKey = TagKey.create(Registries.ITEM, tagLoc);
            for (Holder<Item> holder : BuiltInRegistries.ITEM.getTagOrEmpty(tagKey)) {
                Item tagItem = holder.value();
                if (tagItem == null || tagItem == Items.AIR) {
                    continue;
                }
                return new ItemStack(tagItem, 1);
            }
        }
        return ItemStack.EMPTY;
    }

    /**
     * Accepts a plain id string or an object with "id", falling back to "item". The count defaults
     * to 1 and is raised to at least 1.
     */
    private static ItemStack parseResultStack(JsonElement resultElement) {
        if (resultElement == null || resultElement.isJsonNull()) {
            return ItemStack.EMPTY;
        }
        if (resultElement.isJsonPrimitive()) {
            String idText = resultElement.getAsString();
            return createStackFromIdAndCount(idText, 1);
        }
        if (!resultElement.isJsonObject()) {
            return ItemStack.EMPTY;
        }
        JsonObject obj = resultElement.getAsJsonObject();
        String idText = jsonString(obj, "id");
        if (idText == null) {
            idText = jsonString(obj, "item");
        }
        int count = obj.has("count") ? Math.max(1, obj.get("count").getAsInt()) : 1;
        return createStackFromIdAndCount(idText, count);
    }

    /**
     * Blank, unparsable or air ids give EMPTY. The count is raised to at least 1.
     */
    private static ItemStack createStackFromIdAndCount(String idText, int count) {
        if (idText == null || idText.isBlank()) {
            return ItemStack.EMPTY;
        }
        ResourceLocation id = ResourceLocation.tryParse(idText);
        if (id == null) {
            return ItemStack.EMPTY;
        }
        Item item = BuiltInRegistries.ITEM.getValue(id);
        if (item == null || item == Items.AIR) {
            return ItemStack.EMPTY;
        }
        return new ItemStack(item, Math.max(1, count));
    }

    /**
     * Returns null for an absent or JSON-null key. A non-primitive value makes getAsString throw,
     * and in the zip scan the per-entry catch then skips that recipe.
     */
    private static String jsonString(JsonObject obj, String key) {
        if (obj == null || !obj.has(key) || obj.get(key).isJsonNull()) {
            return null;
        }
        return obj.get(key).getAsString();
    }

    private static JsonArray jsonArray(JsonObject obj, String key) {
        if (obj == null || !obj.has(key) || !obj.get(key).isJsonArray()) {
            return null;
        }
        return obj.getAsJsonArray(key);
    }

    private static JsonObject jsonObject(JsonObject obj, String key) {
        if (obj == null || !obj.has(key) || !obj.get(key).isJsonObject()) {
            return null;
        }
        return obj.getAsJsonObject(key);
    }

    /**
     * Every slot starts as EMPTY rather than null, so renderers and countFilledSlots can call
     * isEmpty on any slot.
     */
    private static ItemStack[] emptyGrid() {
        ItemStack[] grid = new ItemStack[9];
        for (int i = 0; i < 9; i++) {
            grid[i] = ItemStack.EMPTY;
        }
        return grid;
    }

    /**
     * Checks the display's first result stack first, then every result the entry lists.
     */
    private static boolean recipeProducesItem(RecipeDisplayEntry recipeEntry, Item item, ContextMap slotContext) {
        ItemStack result = recipeEntry.display().result().resolveForFirstStack(slotContext);
        if (!result.isEmpty() && result.getItem() == item) {
            return true;
        }
        for (ItemStack alt : recipeEntry.resultItems(slotContext)) {
            if (!alt.isEmpty() && alt.getItem() == item) {
                return true;
            }
        }
        return false;
    }

    /**
     * With a connection, the recipe search tree queried with an empty string is used. The player's
     * recipe book is the fallback when there is no connection or the search is empty.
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
        return display instanceof ShapedCraftingRecipeDisplay || display instanceof ShapelessCraftingRecipeDisplay;
    }

    /**
     * For a shaped display the loops stop at 3 columns and rows, but the source index uses the
     * real width, so rows stay aligned. For example, a 2x2 recipe reads 0, 1, 2, 3 into slots 0,
     * 1, 3, 4. The result is the first non-empty result stack.
     */
    private static RecipePreview createRecipePreview(
        RecipeDisplay display,
        List<ItemStack> resultItems,
        ContextMap slotContext
    ) {
        ItemStack[] grid = new ItemStack[9];
        for (int i = 0; i < 9; i++) {
            grid[i] = ItemStack.EMPTY;
        }

        ItemStack result = ItemStack.EMPTY;
        for (ItemStack stack : resultItems) {
            if (!stack.isEmpty()) {
                result = stack;
                break;
            }
        }

        if (display instanceof ShapedCraftingRecipeDisplay shaped) {
            int width = Mth.clamp(shaped.width(), 1, 3);
            int height = Mth.clamp(shaped.height(), 1, 3);
            List<SlotDisplay> ingredients = shaped.ingredients();
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    int sourceIndex = row * shaped.width() + col;
                    if (sourceIndex < 0 || sourceIndex >= ingredients.size()) {
                        continue;
                    }
                    ItemStack first = ingredients.get(sourceIndex).resolveForFirstStack(slotContext);
                    if (!first.isEmpty()) {
                        grid[row * 3 + col] = first;
                    }
                }
            }
        } else if (display instanceof ShapelessCraftingRecipeDisplay shapeless) {
            List<SlotDisplay> ingredients = shapeless.ingredients();
            for (int i = 0; i < ingredients.size() && i < 9; i++) {
                ItemStack first = ingredients.get(i).resolveForFirstStack(slotContext);
                if (!first.isEmpty()) {
                    grid[i] = first;
                }
            }
        } else {
            return null;
        }

        return new RecipePreview(grid, result);
    }

    private static void renderRecipePreviewTooltip(GuiGraphics g, Minecraft mc, Item item, int mouseX, int mouseY) {
        // The Optional is cached too, so an item with no recipe is not looked up again on each
        // frame.
        Optional<RecipePreview> maybePreview = STATE.recipePreviewCache.computeIfAbsent(item, key -> buildRecipePreview(mc, key));
        if (maybePreview.isEmpty()) {
            return;
        }

        RecipePreview preview = maybePreview.get();
        int slotSize = 18;
        int gridSize = slotSize * 3;
        int panelPadding = 6;
        int arrowWidth = 18;
        // The panel is 6 + 54 + 6 + 18 + 18 + 6 = 108 wide and 66 tall.
        int panelW = panelPadding + gridSize + panelPadding + arrowWidth + slotSize + panelPadding;
        int panelH = panelPadding + gridSize + panelPadding;
        int guiW = mc.getWindow().getGuiScaledWidth();
        int guiH = mc.getWindow().getGuiScaledHeight();

        // The panel goes below and right of the cursor, flips to the left when it would pass the
        // right edge, and is then clamped to a 6 px margin.
        int x = mouseX + 16;
        int y = mouseY + 16;
        if (x + panelW > guiW - 6) {
            x = mouseX - panelW - 8;
        }
        if (x < 6) {
            x = 6;
        }
        if (y + panelH > guiH - 6) {
            y = guiH - panelH - 6;
        }
        if (y < 6) {
            y = 6;
        }

        g.pose().pushPose();
        // This depth is above the scoreboard's 500, so the preview covers both panels.
        g.pose().translate(0.0F, 0.0F, 600.0F);
        g.fill(x, y, x + panelW, y + panelH, 0xE0101010);
        g.fill(x + 1, y + 1, x + panelW - 1, y + panelH - 1, 0xC0202020);
        g.drawString(mc.font, "Crafting", x + panelPadding, y - 10, 0xFFD7B46A, false);

        int gridX = x + panelPadding;
        int gridY = y + panelPadding;
        for (int i = 0; i < 9; i++) {
            int row = i / 3;
            int col = i % 3;
            int sx = gridX + col * slotSize;
            int sy = gridY + row * slotSize;
            g.fill(sx, sy, sx + slotSize - 1, sy + slotSize - 1, 0xFF303030);
            g.fill(sx + 1, sy + 1, sx + slotSize - 2, sy + slotSize - 2, 0xFF202020);
            ItemStack stack = preview.grid[i];
            if (!stack.isEmpty()) {
                g.renderItem(stack, sx + 1, sy + 1);
            }
        }

        int arrowX = gridX + gridSize + panelPadding;
        int arrowY = gridY + gridSize / 2 - 4;
        g.drawString(mc.font, "->", arrowX, arrowY, 0xFFE0E0E0, false);

        int resultX = arrowX + arrowWidth;
        int resultY = gridY + gridSize / 2 - slotSize / 2;
        g.fill(resultX, resultY, resultX + slotSize - 1, resultY + slotSize - 1, 0xFF3A3A3A);
        g.fill(resultX + 1, resultY + 1, resultX + slotSize - 2, resultY + slotSize - 2, 0xFF242424);
        if (!preview.result.isEmpty()) {
            g.renderItem(preview.result, resultX + 1, resultY + 1);
        }
        g.pose().popPose();
    }

    /**
     * Counts each card item in the inventory on each tick. The first tick after a reset only
     * records a baseline. A slot completes the first time its item's count rises, and
     * autoCompletedSlots keeps it from firing again. For example, 0 to 1 oak log highlights the
     * slot and plays the sound.
     */
    private static void updateHighlightsFromInventory(Minecraft mc) {
        if (mc.player == null || STATE.items.isEmpty()) {
            return;
        }

        Map<Item, Integer> countsNow = new HashMap<>();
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
        for (int i = 0; i < STATE.items.size(); i++) {
            Item item = STATE.items.get(i);
            int previous = STATE.lastTrackedCounts.getOrDefault(item, 0);
            int current = countsNow.getOrDefault(item, 0);
            // Slots that share an item complete together, because they read the same count.
            if (current > previous && STATE.autoCompletedSlots.add(i)) {
                STATE.highlightedSlots.add(i);
                foundNewItem = true;
            }
        }
        // The sound plays once per tick however many slots complete.
        if (foundNewItem) {
            playCompleteSlotSound(mc);
        }

        STATE.lastTrackedCounts.clear();
        STATE.lastTrackedCounts.putAll(countsNow);
    }

    /**
     * Sums matching stacks in the main inventory, armor and offhand.
     */
    private static int countHeldItem(Minecraft mc, Item target) {
        if (mc.player == null) {
            return 0;
        }
        int total = 0;
        for (ItemStack stack : mc.player.getInventory().items) {
            if (!stack.isEmpty() && stack.getItem() == target) {
                total += stack.getCount();
            }
        }
        for (ItemStack stack : mc.player.getInventory().armor) {
            if (!stack.isEmpty() && stack.getItem() == target) {
                total += stack.getCount();
            }
        }
        for (ItemStack stack : mc.player.getInventory().offhand) {
            if (!stack.isEmpty() && stack.getItem() == target) {
                total += stack.getCount();
            }
        }
        return total;
    }

    /**
     * Plays at the player's position, at volume 0.9.
     */
    private static void playCompleteSlotSound(Minecraft mc) {
        if (mc.player == null) {
            return;
        }
        ResourceLocation soundId = ResourceLocation.tryParse(COMPLETE_SLOT_SOUND_ID);
        if (soundId == null) {
            return;
        }
        SoundEvent event = SoundEvent.createVariableRangeEvent(soundId);
        mc.player.playSound(event, 0.9F, 1.0F);
    }

    /**
     * Volume 8.0 makes the bell much louder than the slot sound, since volume also sets how far it
     * carries.
     */
    private static void playFilterSuccessBell(Minecraft mc) {
        if (mc.player == null) {
            return;
        }
        ResourceLocation soundId = ResourceLocation.tryParse(FILTER_SUCCESS_BELL_ID);
        if (soundId == null) {
            return;
        }
        SoundEvent event = SoundEvent.createVariableRangeEvent(soundId);
        mc.player.playSound(event, 8.0F, 1.0F);
    }

    /**
     * Wraps the text in unscaled font units, so the width is divided by the scale. For example,
     * width 59 at scale 0.42 wraps at 135. At most three lines are drawn, centred on both axes,
     * with line height ceil(8 * scale), which is 4 at 0.42.
     */
    private static void drawTinyWrappedLabel(GuiGraphics g, Minecraft mc, String text, int x, int y, int width, int height, float scale) {
        if (width < 4 || height < 4) {
            return;
        }
        if (scale <= 0.01F) {
            return;
        }
        int wrapWidth = Math.max(2, (int)((width - 2) / scale));
        List<String> lines = new ArrayList<>();
        String remaining = text;
        for (int i = 0; i < MAX_LABEL_LINES && !remaining.isBlank(); i++) {
            String line = mc.font.plainSubstrByWidth(remaining, wrapWidth);
            if (line.isEmpty()) {
                break;
            }
            // Last allowed line: truncate with an ellipsis if text remains
            if (i == MAX_LABEL_LINES - 1 && line.length() < remaining.length()) {
                line = mc.font.plainSubstrByWidth(remaining, Math.max(1, wrapWidth - 3)) + "...";
                lines.add(line);
                break;
            }
            lines.add(line);
            // The taken characters are removed and the rest is trimmed, so the space at the break
            // does not start the next line.
            remaining = remaining.substring(Math.min(remaining.length(), line.length())).trim();
        }

        int lineHeightScaled = Math.max(1, (int)Math.ceil(8.0F * scale));
        int totalHeight = lines.size() * lineHeightScaled;
        int startY = y + Math.max(0, (height - totalHeight) / 2);

        for (int lineIndex = 0; lineIndex < lines.size(); lineIndex++) {
            String lineText = lines.get(lineIndex);
            int textWidth = mc.font.width(lineText);
            float drawX = x + (width - textWidth * scale) / 2.0F;
            float drawY = startY + lineIndex * lineHeightScaled;
            g.pose().pushPose();
            g.pose().translate(drawX, drawY, 0.0F);
            g.pose().scale(scale, scale, 1.0F);
            g.drawString(mc.font, lineText, 0, 0, 0xD0D0D0, false);
            g.pose().popPose();
        }
    }

    /**
     * Lowercases, turns every character other than a letter, digit or space into a space,
     * collapses runs of spaces, and drops one leading number. For example, "3 Oak-Log!" becomes
     * "oak log", while "2x stick" keeps "2x".
     */
    private static String normalizeName(String raw) {
        String s = raw.toLowerCase(Locale.ROOT)
            .replaceAll("[^a-z0-9 ]", " ")
            .trim();
        s = s.replaceAll("\\s+", " ");
        if (s.matches("^\\d+\\s+.*")) {
            s = s.replaceFirst("^\\d+\\s+", "");
        }
        return s;
    }

    /**
     * Converts window pixels to GUI-scaled pixels. For example, a mouse at 960 in a 1920-pixel
     * window with a GUI width of 480 maps to 240. The result is clamped to 0 through the GUI
     * width.
     */
    private static int scaledMouseX(Minecraft mc) {
        double x = mc.mouseHandler.xpos();
        double w = mc.getWindow().getScreenWidth();
        return (int)Mth.clamp(x * mc.getWindow().getGuiScaledWidth() / Math.max(1.0, w), 0.0, mc.getWindow().getGuiScaledWidth());
    }

    private static int scaledMouseY(Minecraft mc) {
        double y = mc.mouseHandler.ypos();
        double h = mc.getWindow().getScreenHeight();
        return (int)Mth.clamp(y * mc.getWindow().getGuiScaledHeight() / Math.max(1.0, h), 0.0, mc.getWindow().getGuiScaledHeight());
    }

    /**
     * Returns DRAG_NONE outside the panel widened by 6 px. Within 6 px of an edge it returns that
     * edge's flag, with corners combining two, and DRAG_MOVE deeper inside. For example, with x 8
     * and w 330, a mouse x of 336 gives DRAG_RIGHT.
     */
    private static int hitTest(int mouseX, int mouseY) {
        int x = STATE.panelX;
        int y = STATE.panelY;
        int w = STATE.panelW;
        int h = STATE.panelH;

        if (mouseX < x - HANDLE_MARGIN || mouseX > x + w + HANDLE_MARGIN || mouseY < y - HANDLE_MARGIN || mouseY > y + h + HANDLE_MARGIN) {
            return DRAG_NONE;
        }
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
     * Uses the same height rule as ensureScoreboardBounds, so the handles follow the height that
     * was actually drawn.
     */
    private static int hitTestScoreboard(int mouseX, int mouseY) {
        int x = STATE.scoreboardX;
        int y = STATE.scoreboardY;
        int w = STATE.scoreboardW;
        int h = Math.max(SCOREBOARD_MIN_HEIGHT, Math.max(STATE.scoreboardLastH, STATE.scoreboardH));

        if (mouseX < x - HANDLE_MARGIN || mouseX > x + w + HANDLE_MARGIN || mouseY < y - HANDLE_MARGIN || mouseY > y + h + HANDLE_MARGIN) {
            return DRAG_NONE;
        }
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
     * Applies the total movement since the press to the values saved when the drag began, instead
     * of adding each step, so clamping cannot build up drift. A left or top drag moves that edge
     * and changes the size by the opposite amount, which holds the far edge in place.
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

            // Size is clamped before position, the same order as ensureScoreboardBounds, so the
            // board stays 8 px inside the window.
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
     * Hit-tests with the geometry of the last renderCard call, using the same inner box as hover.
     * It can return empty cells past the item count, and it returns -1 before any card has been
     * drawn.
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

    /**
     * Fixed 160 px sliders at the bottom left. The text slider covers 0 to 150% and the icon
     * slider 10 to 220%, the same ranges ensurePanelBounds and setSliderFromMouse use.
     */
    private static void renderSliders(GuiGraphics g, Minecraft mc, int mouseX, int mouseY) {
        int x = 10;
        int y = mc.getWindow().getGuiScaledHeight() - 42;
        int w = 160;
        g.fill(x - 4, y - 8, x + w + 34, y + 34, 0xA0101010);
        g.drawString(mc.font, "Text " + STATE.textScalePercent + "%", x, y - 6, 0xFFFFFF, false);
        drawSlider(g, x, y + 4, w, STATE.textScalePercent, 0, 150, mouseX, mouseY);
        g.drawString(mc.font, "Icon " + STATE.iconScalePercent + "%", x, y + 10, 0xFFFFFF, false);
        drawSlider(g, x, y + 20, w, STATE.iconScalePercent, 10, 220, mouseX, mouseY);
    }

    private static void drawSlider(GuiGraphics g, int x, int y, int w, int value, int min, int max, int mouseX, int mouseY) {
        g.fill(x, y, x + w, y + 4, 0xFF444444);
        // For example, a text scale of 100 in 0 to 150 gives t = 0.667, so the knob sits at x +
        // 107.
        float t = (value - min) / (float)(max - min);
        int knob = x + Math.round(t * w);
        g.fill(x, y, knob, y + 4, 0xFF8AC6FF);
        int kx0 = knob - 2;
        int kx1 = knob + 2;
        g.fill(kx0, y - 2, kx1, y + 6, (mouseX >= x && mouseX <= x + w && mouseY >= y - 4 && mouseY <= y + 8) ? 0xFFFFFFFF : 0xFFE0E0E0);
    }

    private static int sliderHit(int mouseX, int mouseY, Minecraft mc) {
        int x = 10;
        int y = mc.getWindow().getGuiScaledHeight() - 42;
        int w = 160;
        // Each hit band is a few pixels taller than its 4 px track, so the knob is easier to
        // catch.
        if (mouseX >= x && mouseX <= x + w && mouseY >= y - 1 && mouseY <= y + 9) {
            return SLIDER_TEXT;
        }
        if (mouseX >= x && mouseX <= x + w && mouseY >= y + 15 && mouseY <= y + 25) {
            return SLIDER_ICON;
        }
        return SLIDER_NONE;
    }

    /**
     * Maps the mouse offset from 0 to 160 onto the slider's range. For example, a mouse x of 90
     * gives an offset of 80, which sets text to 75% or icon to 10 + 105 = 115%.
     */
    private static void setSliderFromMouse(int slider, int mouseX, Minecraft mc) {
        int x = 10;
        int w = 160;
        int t = Mth.clamp(mouseX - x, 0, w);
        if (slider == SLIDER_TEXT) {
            STATE.textScalePercent = Math.round((t / (float)w) * 150.0f);
        } else if (slider == SLIDER_ICON) {
            STATE.iconScalePercent = 10 + Math.round((t / (float)w) * 210.0f);
        }
    }

    /**
     * A non-pausing editor with no background. It draws the card in edit mode and the sliders.
     * Menu blur is forced to 0 while it is open and put back on removal, when the layout is also
     * saved.
     */
    private static class HudEditorScreen extends Screen {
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

        @Override
        public void added() {
            super.added();
            if (minecraft != null) {
                previousBlur = minecraft.options.getMenuBackgroundBlurriness();
                minecraft.options.menuBackgroundBlurriness().set(0);
            }
        }

        @Override
        public void removed() {
            if (minecraft != null && previousBlur >= 0) {
                minecraft.options.menuBackgroundBlurriness().set(previousBlur);
                previousBlur = -1;
            }
            BingoOverlayMod.saveLayout();
            super.removed();
        }

        @Override
        public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            Minecraft mc = Minecraft.getInstance();
            mc.options.menuBackgroundBlurriness().set(0);
            BingoOverlayMod.renderCard(graphics, mc, mouseX, mouseY, true);
            BingoOverlayMod.renderSliders(graphics, mc, mouseX, mouseY);
        }

        @Override
        public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        }

        /**
         * The card-filter key blacklists the cell under the mouse, using the editor's own hit
         * test. It always consumes the key, even with no item hovered. The inventory key closes
         * the editor.
         */
        @Override
        public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
            if (CARD_FILTER.matches(keyCode, scanCode) && minecraft != null) {
                int mx = BingoOverlayMod.scaledMouseX(minecraft);
                int my = BingoOverlayMod.scaledMouseY(minecraft);
                int slot = BingoOverlayMod.slotIndexAt(mx, my);
                if (slot >= 0 && slot < BingoOverlayMod.STATE.items.size()) {
                    Item hovered = BingoOverlayMod.STATE.items.get(slot);
                    BingoOverlayMod.tryAddBlacklistItem(minecraft, hovered);
                    return true;
                }
                if (minecraft.player != null) {
                    minecraft.player.displayClientMessage(Component.literal("Hover a card item in M mode, then press P"), true);
                }
                return true;
            }
            if (minecraft != null && minecraft.options.keyInventory.matches(keyCode, scanCode)) {
                onClose();
                return true;
            }
            return super.keyPressed(keyCode, scanCode, modifiers);
        }

        /**
         * A right click toggles the highlight of any cell, empty ones too. A left click checks the
         * sliders, then the scoreboard, then the card, so the scoreboard, drawn on top, wins where
         * it overlaps the card.
         */
        @Override
        public boolean mouseClicked(double mouseX, double mouseY, int button) {
            if (minecraft == null) {
                return super.mouseClicked(mouseX, mouseY, button);
            }

            int mx = (int)mouseX;
            int my = (int)mouseY;

            if (button == 1) {
                int slot = BingoOverlayMod.slotIndexAt(mx, my);
                if (slot >= 0) {
                    if (!BingoOverlayMod.STATE.highlightedSlots.add(slot)) {
                        BingoOverlayMod.STATE.highlightedSlots.remove(slot);
                    }
                    return true;
                }
            }

            if (button != 0) {
                return super.mouseClicked(mouseX, mouseY, button);
            }

            int slider = BingoOverlayMod.sliderHit(mx, my, minecraft);
            if (slider != SLIDER_NONE) {
                BingoOverlayMod.STATE.activeSlider = slider;
                BingoOverlayMod.setSliderFromMouse(slider, mx, minecraft);
                BingoOverlayMod.saveLayout();
                return true;
            }
            int scoreboardMode = BingoOverlayMod.hitTestScoreboard(mx, my);
            if (scoreboardMode != DRAG_NONE) {
                BingoOverlayMod.STATE.dragMode = scoreboardMode;
                BingoOverlayMod.STATE.dragTarget = DRAG_TARGET_SCOREBOARD;
                BingoOverlayMod.STATE.dragStartMouseX = mx;
                BingoOverlayMod.STATE.dragStartMouseY = my;
                BingoOverlayMod.STATE.dragStartScoreboardX = BingoOverlayMod.STATE.scoreboardX;
                BingoOverlayMod.STATE.dragStartScoreboardY = BingoOverlayMod.STATE.scoreboardY;
                BingoOverlayMod.STATE.dragStartScoreboardW = BingoOverlayMod.STATE.scoreboardW;
                BingoOverlayMod.STATE.dragStartScoreboardH = BingoOverlayMod.STATE.scoreboardH;
                BingoOverlayMod.STATE.dragging = true;
                return true;
            }

            int mode = BingoOverlayMod.hitTest(mx, my);
            if (mode == DRAG_NONE) {
                return super.mouseClicked(mouseX, mouseY, button);
            }

            BingoOverlayMod.STATE.dragMode = mode;
            BingoOverlayMod.STATE.dragTarget = DRAG_TARGET_CARD;
            BingoOverlayMod.STATE.dragStartMouseX = mx;
            BingoOverlayMod.STATE.dragStartMouseY = my;
            BingoOverlayMod.STATE.dragStartX = BingoOverlayMod.STATE.panelX;
            BingoOverlayMod.STATE.dragStartY = BingoOverlayMod.STATE.panelY;
            BingoOverlayMod.STATE.dragStartW = BingoOverlayMod.STATE.panelW;
            BingoOverlayMod.STATE.dragStartH = BingoOverlayMod.STATE.panelH;
            BingoOverlayMod.STATE.dragging = true;
            return true;
        }

        /**
         * Slider dragging comes before panel dragging. Either one only runs if the press that
         * started it was handled by mouseClicked.
         */
        @Override
        public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
            if (minecraft == null || button != 0) {
                return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
            }
            if (BingoOverlayMod.STATE.activeSlider != SLIDER_NONE) {
                BingoOverlayMod.setSliderFromMouse(BingoOverlayMod.STATE.activeSlider, (int)mouseX, minecraft);
                return true;
            }
            if (!BingoOverlayMod.STATE.dragging) {
                return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
            }
            BingoOverlayMod.applyDrag(minecraft, (int)mouseX, (int)mouseY);
            return true;
        }

        /**
         * Releasing saves the layout and ends the slider or the drag. The target returns to the
         * card for the next press.
         */
        @Override
        public boolean mouseReleased(double mouseX, double mouseY, int button) {
            if (button == 0 && BingoOverlayMod.STATE.activeSlider != SLIDER_NONE) {
                BingoOverlayMod.STATE.activeSlider = SLIDER_NONE;
                BingoOverlayMod.saveLayout();
                return true;
            }
            if (button == 0 && BingoOverlayMod.STATE.dragging) {
                BingoOverlayMod.STATE.dragging = false;
                BingoOverlayMod.STATE.dragMode = DRAG_NONE;
                BingoOverlayMod.STATE.dragTarget = DRAG_TARGET_CARD;
                BingoOverlayMod.saveLayout();
                return true;
            }
            return super.mouseReleased(mouseX, mouseY, button);
        }
    }

    /**
     * A centred 280 by 230 panel with 9 rows: (230 - 46) / 20 = 9. Rows follow the blacklist's
     * insertion order, and a right click removes an entry.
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
        public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        }

        @Override
        public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            if (minecraft == null) {
                return;
            }
            int guiW = minecraft.getWindow().getGuiScaledWidth();
            int guiH = minecraft.getWindow().getGuiScaledHeight();
            int x = (guiW - PANEL_W) / 2;
            int y = (guiH - PANEL_H) / 2;

            graphics.fill(x, y, x + PANEL_W, y + PANEL_H, 0xD0101010);
            graphics.fill(x + 1, y + 1, x + PANEL_W - 1, y + PANEL_H - 1, 0x80202020);
            graphics.drawString(minecraft.font, "Blacklisted Items (right-click to remove)", x + 8, y + 8, 0xFFFFFF, true);

            int rowStartY = y + 26;
            int maxRows = Math.max(1, (PANEL_H - 46) / ROW_H);
            // The ids are copied into a list on each frame, so an index maps to the same entry
            // that mouseClicked computes.
            List<String> ids = new ArrayList<>(BingoOverlayMod.STATE.blacklistedItemIds);
            int maxOffset = Math.max(0, ids.size() - maxRows);
            // The offset is clamped on each frame, so removing entries never leaves the view past
            // the end of the list.
            scrollOffset = Mth.clamp(scrollOffset, 0, maxOffset);
            // For example, 12 entries scrolled by 3 show "4-12/12".
            graphics.drawString(
                minecraft.font,
                (ids.isEmpty() ? 0 : Math.min(ids.size(), scrollOffset + 1))
                    + "-"
                    + Math.min(ids.size(), scrollOffset + maxRows)
                    + "/"
                    + ids.size(),
                x + PANEL_W - 86,
                y + 8,
                0xFFCCCCCC,
                false
            );

            if (ids.isEmpty()) {
                graphics.drawString(minecraft.font, "Empty blacklist. Hover card item + P to add.", x + 8, rowStartY + 4, 0xFFB0B0B0, false);
                return;
            }

            for (int i = 0; i < maxRows; i++) {
                int idx = scrollOffset + i;
                if (idx >= ids.size()) {
                    break;
                }
                int ry = rowStartY + i * ROW_H;
                String id = ids.get(idx);
                boolean hover = mouseX >= x + 6 && mouseX <= x + PANEL_W - 6 && mouseY >= ry && mouseY <= ry + ROW_H - 2;
                graphics.fill(x + 6, ry, x + PANEL_W - 6, ry + ROW_H - 2, hover ? 0x50FFFFFF : 0x30303030);
                Item item = itemById(id);
                if (item != null) {
                    graphics.renderItem(item.getDefaultInstance(), x + 10, ry + 2);
                    graphics.drawString(minecraft.font, item.getDefaultInstance().getHoverName().getString(), x + 32, ry + 6, 0xFFEAEAEA, false);
                } else {
                    graphics.drawString(minecraft.font, id, x + 10, ry + 6, 0xFFEAEAEA, false);
                }
            }
        }

        @Override
        public boolean mouseClicked(double mouseX, double mouseY, int button) {
            if (button != 1 || minecraft == null) {
                return super.mouseClicked(mouseX, mouseY, button);
            }
            int guiW = minecraft.getWindow().getGuiScaledWidth();
            int guiH = minecraft.getWindow().getGuiScaledHeight();
            int x = (guiW - PANEL_W) / 2;
            int y = (guiH - PANEL_H) / 2;
            int rowStartY = y + 26;
            int maxRows = Math.max(1, (PANEL_H - 46) / ROW_H);
            int mx = (int)mouseX;
            int my = (int)mouseY;
            List<String> ids = new ArrayList<>(BingoOverlayMod.STATE.blacklistedItemIds);

            // Uses the same geometry as render, so a right click hits the row drawn under the
            // cursor.
            for (int i = 0; i < maxRows; i++) {
                int idx = scrollOffset + i;
                if (idx >= ids.size()) {
                    break;
                }
                int ry = rowStartY + i * ROW_H;
                if (mx >= x + 6 && mx <= x + PANEL_W - 6 && my >= ry && my <= ry + ROW_H - 2) {
                    BingoOverlayMod.STATE.blacklistedItemIds.remove(ids.get(idx));
                    BingoOverlayMod.saveLayout();
                    return true;
                }
            }
            return super.mouseClicked(mouseX, mouseY, button);
        }

        @Override
        public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
            if (minecraft == null) {
                return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
            }
            int maxRows = Math.max(1, (PANEL_H - 46) / ROW_H);
            int maxOffset = Math.max(0, BingoOverlayMod.STATE.blacklistedItemIds.size() - maxRows);
            // Each scroll event moves one row. Scrolling up moves toward the start of the list.
            if (scrollY > 0.0) {
                scrollOffset = Mth.clamp(scrollOffset - 1, 0, maxOffset);
                return true;
            }
            if (scrollY < 0.0) {
                scrollOffset = Mth.clamp(scrollOffset + 1, 0, maxOffset);
                return true;
            }
            return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
        }
    }

    /**
     * Holds all runtime state. Fields not written by saveLayout reset when the game restarts.
     */
    private static class CardState {
        boolean visible = true;
        /**
         * Capture state: awaitingSearch marks an open capture, and the other fields are reset by
         * requestSearch.
         */
        boolean awaitingSearch = false;
        int captureTicksRemaining = 0;
        int requestCooldown = 0;
        int stableTicks = 0;
        int searchBestParsedCount = 0;
        boolean markerSeen = false;
        boolean queuedSearch = false;
        Integer currentMapId = null;
        final List<Item> items = new ArrayList<>();
        final StringBuilder searchBuffer = new StringBuilder();
        final Set<String> recentChatSeen = new HashSet<>();

        /**
         * -1 means no size or place has been chosen yet. ensurePanelBounds replaces these on the
         * first render.
         */
        int panelX = -1;
        int panelY = -1;
        int panelW = -1;
        int panelH = -1;
        /**
         * A negative x or y makes ensureScoreboardBounds place the board at the top right.
         */
        int scoreboardX = -1;
        int scoreboardY = -1;
        int scoreboardW = SCOREBOARD_DEFAULT_WIDTH;
        int scoreboardH = SCOREBOARD_MIN_HEIGHT;
        /**
         * The height drawn last frame, so the bounds and hit tests allow for a board that grew to
         * fit rows.
         */
        int scoreboardLastH = SCOREBOARD_MIN_HEIGHT;
        int textScalePercent = 100;
        int iconScalePercent = 100;
        boolean hideOffhandMap = false;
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

        /**
         * Geometry from the last renderCard call, read by slotIndexAt.
         */
        int lastGridX = 0;
        int lastGridY = 0;
        int lastCellW = 0;
        int lastCellH = 0;
        int lastSide = 1;
        int lastCellCount = 0;
        /**
         * highlightedSlots is what is drawn. autoCompletedSlots only stops a slot completing
         * again, so a highlight removed by right-click does not come back.
         */
        final Set<Integer> highlightedSlots = new HashSet<>();
        final Set<Integer> autoCompletedSlots = new HashSet<>();
        final Map<Item, Integer> lastTrackedCounts = new HashMap<>();
        final Map<Item, List<Component>> editorTooltipCache = new HashMap<>();
        final Map<Item, Optional<RecipePreview>> recipePreviewCache = new HashMap<>();
        final Map<Item, RecipePreview> allCraftingRecipePreviews = new HashMap<>();
        boolean allCraftingRecipePreviewsLoaded = false;
        boolean inventorySnapshotReady = false;
        final Map<String, Integer> playerScores = new HashMap<>();
        final Map<String, Float> scoreboardAnimRows = new HashMap<>();
        /**
         * How many copies of each line the chat deque held at the last scan.
         */
        final Map<String, Integer> scoreChatLineCounts = new HashMap<>();
        /**
         * Insertion order is kept for the saved list and the blacklist screen.
         */
        final Set<String> blacklistedItemIds = new LinkedHashSet<>();
        Item lastHoveredCardItem = null;
        boolean autoRollFilterActive = false;
        boolean autoRollFilterNeedsSearch = false;
        boolean autoRollFilterWaitingForCard = false;
        int autoRollFilterRetryTicks = 0;
        /**
         * Lines already scored within the duplicate window, together with the tick the last line
         * was scored.
         */
        final Set<String> lastScoreLines = new HashSet<>();
        long lastScoreLineTick = -1000L;
        long clientTick = 0L;
    }

    /**
     * Both maps are built over the whole item registry the first time the name fallback in
     * parseItemsFromText reaches this class. putIfAbsent keeps the first item in registry order
     * for a name shared by several items.
     */
    private static class NameIndex {
        static final Map<String, Item> ITEMS_BY_NAME = buildByName();
        static final Map<String, Item> ITEMS_BY_PATH = buildByPath();

        private static Map<String, Item> buildByName() {
            Map<String, Item> map = new HashMap<>();
            for (Item item : BuiltInRegistries.ITEM) {
                String normalizedName = BingoOverlayMod.normalizeName(item.getDefaultInstance().getHoverName().getString());
                map.putIfAbsent(normalizedName, item);
            }
            return map;
        }

        private static Map<String, Item> buildByPath() {
            Map<String, Item> map = new HashMap<>();
            for (Item item : BuiltInRegistries.ITEM) {
                ResourceLocation key = BuiltInRegistries.ITEM.getKey(item);
                if (key != null) {
                    map.putIfAbsent(key.getPath().toLowerCase(Locale.ROOT), item);
                }
            }
            return map;
        }
    }

    /**
     * grid holds nine stacks in row-major order, with slot index row * 3 + col.
     */
    private static class RecipePreview {
        final ItemStack[] grid;
        final ItemStack result;

        private RecipePreview(ItemStack[] grid, ItemStack result) {
            this.grid = grid;
            this.result = result;
        }
    }
}
