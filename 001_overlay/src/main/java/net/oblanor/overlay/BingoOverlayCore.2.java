package net.oblanor.overlay;

import com.mojang.logging.LogUtils;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.slf4j.Logger;

/**
 * Static client-side logic for the bingo card overlay; every method reads and writes the one
 * shared CardState in STATE.
 */
public class BingoOverlayCore {
    /**
     * Case-insensitive: the word "bingo", one of three separators, then the shortest text before
     * an optional "has" and a found-verb. For example, "Bingo >> Steve has found an item" captures
     * "Steve".
     */
    private static final Pattern FOUND_ITEM_CHAT_PATTERN = Pattern.compile(
            "(?i)\\bbingo\\b\\s*(?:>>|Â»|:)\\s*(.+?)\\s+(?:has\\s+)?(?:found|obtained|got|collected)\\b");
    private static final Pattern UNKNOWN_COMMAND_PATTERN = Pattern.compile(
            "unknown\\s+or\\s+incomplete\\s+command|unknown\\s+command",
            Pattern.CASE_INSENSITIVE);
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final CardState STATE = new CardState();

    /**
     * A map capture: the client tick it was taken on, the sampled cells and the raw color bytes.
     */
    private record MapSnapshot(long tick, List<int[]> cells, byte[] colors) {}

    /**
     * Pressing the key closes an open blacklist screen. Otherwise a hovered card item is
     * blacklisted, and with nothing hovered the blacklist screen opens, but never over the HUD
     * editor.
     */
    private static void handleCardFilterKey(Minecraft mc) {
        if (mc.player == null) {
            return;
        }
        if (mc.gui.screen() instanceof BlacklistScreen) {
            mc.gui.setScreen(null);
            return;
        }
        Item hovered = STATE.lastHoveredCardItem;
        if (hovered != null && hovered != Items.AIR) {
            tryAddBlacklistItem(mc, hovered);
        } else if (!(mc.gui.screen() instanceof HudEditorScreen)) {
            mc.gui.setScreen(new BlacklistScreen());
        }
    }

    private static void tryAddBlacklistItem(Minecraft mc, Item item) {
        if (mc.player == null || item == null || item == Items.AIR) {
            return;
        }
        String id = itemIdString(item);
        if (id.isEmpty()) {
            return;
        }
        // Set.add returns false for a duplicate id, so the layout is saved only when the blacklist
        // actually changed.
        if (STATE.blacklistedItemIds.add(id)) {
            mc.player.sendOverlayMessage(Component.literal("Blacklisted: " + id));
            saveLayout();
        } else {
            mc.player.sendOverlayMessage(Component.literal("Already blacklisted: " + id));
        }
    }

    /**
     * Starting with an empty blacklist is refused because cardContainsBlacklistedItem would pass
     * the very first card.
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
     * Per-tick state machine: wait out the retry delay, then request a search, then wait for a
     * filled card, then accept it or reroll.
     */
    private static void tickAutoRollFilter(Minecraft mc) {
        if (!STATE.autoRollFilterActive || mc.player == null || mc.player.connection == null) {
            return;
        }
        if (STATE.autoRollFilterRetryTicks > 0) {
            STATE.autoRollFilterRetryTicks--;
            return;
        }
        // A new search is never started while another is still awaited.
        if (STATE.autoRollFilterNeedsSearch && !STATE.awaitingSearch) {
            resetCardForNewSearch();
            STATE.queuedSearch = false;
            requestSearch(mc, true);
            STATE.autoRollFilterNeedsSearch = false;
            STATE.autoRollFilterWaitingForCard = true;
            return;
        }
        // The card is judged only after the search finished and produced items.
        if (!STATE.autoRollFilterWaitingForCard || STATE.awaitingSearch || STATE.items.isEmpty()) {
            return;
        }
        if (cardContainsBlacklistedItem()) {
            // Reroll: send the command, then pause 40 ticks (2 seconds at 20 ticks per second)
            // before searching again.
            mc.player.connection.sendCommand("singleplayer");
            STATE.autoRollFilterWaitingForCard = false;
            STATE.autoRollFilterNeedsSearch = true;
            STATE.autoRollFilterRetryTicks = 40;
        } else {
            playFilterSuccessBell(mc);
            STATE.autoRollFilterActive = false;
            STATE.autoRollFilterWaitingForCard = false;
            STATE.autoRollFilterNeedsSearch = false;
            STATE.autoRollFilterRetryTicks = 0;
            mc.player.sendOverlayMessage(Component.literal("Card filter found a clean card"));
        }
    }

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
     * Returns "" for null or unregistered items; callers treat "" as "no id".
     */
    private static String itemIdString(Item item) {
        if (item == null) {
            return "";
        }
        Identifier key = BuiltInRegistries.ITEM.getKey(item);
        return key == null ? "" : key.toString();
    }

    /**
     * Returns null for an unparsable id or when the registry yields air.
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
     * Tries the regex first. The fallback takes the first separator after "bingo" and the earliest
     * verb after it, and returns "" unless the verb follows the separator.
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
            sepIdx = lower.indexOf("Â»", bingoIdx);
        }
        if (sepIdx < 0) {
            sepIdx = lower.indexOf(":", bingoIdx);
        }
        if (sepIdx < 0) {
            return "";
        }
        int actionIdx = -1;
        // The earliest index wins, so in "has found" the "has" is cut off the name and never kept
        // in it.
        for (String verb : new String[]{"has found", "has obtained", "has got", "has collected", "found", "obtained", "got", "collected"}) {
            int idx = lower.indexOf(verb, sepIdx);
            if (idx >= 0 && (actionIdx < 0 || idx < actionIdx)) {
                actionIdx = idx;
            }
        }
        return actionIdx >= 0 && actionIdx > sepIdx ? plain.substring(sepIdx + 2, actionIdx).trim() : "";
    }

    /**
     * Falls back to scanning the whole line: it takes the earliest verb, then the separator
     * closest before it, else the text after "bingo". For example, "[Bingo] Steve found" leaves "]
     * Steve", and the leading "]" is stripped to give "Steve".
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
        for (String separator : new String[]{" >> ", ">>", " Â» ", "Â»", "Ã‚Â»", ":"}) {
            int idx = lower.lastIndexOf(separator, actionIdx);
            // Only a strictly later index replaces the match, and sepLen keeps that separator's
            // length so all of it is skipped.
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
     * Online player names take precedence: the first tab-list name found as a whole word before
     * the first verb is returned. If none is found, the heuristic is tried, then a last-token
     * fallback.
     */
    private static String extractFinderNameRobust(String plain) {
        Matcher action = Pattern.compile("(?i)\\b(?:has\\s+)?(?:found|obtained|got|collected)\\b").matcher(plain);
        if (action.find()) {
            String prefix = plain.substring(0, action.start());
            Minecraft mc = Minecraft.getInstance();
            if (mc.getConnection() != null) {
                for (PlayerInfo info : mc.getConnection().getOnlinePlayers()) {
                    String name = info.getProfile().name();
                    // Letters, digits and underscore count as name characters, so "Steve" is not
                    // matched inside "Steve2".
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
        String[] separators = new String[]{" >> ", ">>", " Â» ", "Â»", ":", "] "};
        int start = -1;
        int sepLen = 0;
        String lowerPrefix = prefix.toLowerCase(Locale.ROOT);
        for (String separator : separators) {
            // Separators are trimmed before searching, so " >> " and ">>" behave alike and "] "
            // becomes "]".
            int idx = lowerPrefix.lastIndexOf(separator.trim().toLowerCase(Locale.ROOT));
            if (idx >= 0 && idx > start) {
                start = idx;
                sepLen = separator.trim().length();
            }
        }
        String name = start >= 0 ? prefix.substring(start + sepLen).trim() : prefix;
        // A multi-word remainder keeps only its last token, e.g. "Red Steve" gives "Steve".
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
     * Needs "bingo" and must not be search output. It then needs an "... an item" phrase, or
     * explicit items together with found, obtained or collected.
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

    private static boolean isSearchHeaderLine(String plain) {
        if (plain == null || plain.isBlank()) {
            return false;
        }
        String lower = plain.toLowerCase(Locale.ROOT);
        return findSearchHeaderEnd(lower) >= 0;
    }

    /**
     * Unknown-command errors and headers always count. Other lines count only during a pending
     * search or its suppression window.
     */
    private static boolean isLikelySearchResponseLine(String plain) {
        if (plain == null || plain.isBlank()) {
            return false;
        }
        if (isSearchUnknownCommand(plain) || isSearchHeaderLine(plain)) {
            return true;
        }
        String lower = plain.toLowerCase(Locale.ROOT);
        // While suppression is active, echoes of the search command itself are treated as search
        // output.
        if (STATE.searchChatSuppressTicks > 0 && (lower.contains("/bingo search")
                || lower.contains("bingo search?")
                || lower.contains("/search"))) {
            return true;
        }
        if (!STATE.awaitingSearch && STATE.searchChatSuppressTicks <= 0) {
            return false;
        }
        // Once the header was seen, any resolvable fragment or a "|" is enough; otherwise two
        // items, or one item plus "|", are needed.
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
     * Collects items named in the last parenthesised group and after each verb marker. The
     * LinkedHashSet drops duplicates and keeps first-seen order.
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
            // A leading time is removed, e.g. "(12.5s Diamond)" becomes "Diamond".
            candidate = candidate.replaceFirst("^[0-9]+(?:\\.[0-9]+)?s\\s+", "").trim();
            items.addAll(resolveItemsFromTextFragment(candidate));
        }
        String lower = plain.toLowerCase(Locale.ROOT);
        // The surrounding spaces mean a verb at the very start of the line is not matched.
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

    private static boolean isAnonymousFoundLine(String plain) {
        if (plain == null || plain.isBlank()) {
            return false;
        }
        String lower = plain.toLowerCase(Locale.ROOT);
        return lower.contains("has found an item") || lower.contains("found an item!");
    }

    /**
     * Repeated events add to the pending count; the player is kept only if it matches
     * case-insensitively, otherwise it is cleared. Each event extends the scan to 220 ticks (11
     * seconds).
     */
    private static void queueOpponentBlockInference(String player) {
        LOGGER.info("BingoOverlay queueOpponentBlockInference pendingBefore={} lockout={}", STATE.pendingOpponentBlocks, STATE.lockoutMode);
        if (STATE.pendingOpponentBlocks > 0) {
            STATE.pendingOpponentBlocks++;
            if (player == null || !STATE.pendingOpponentPlayer.equalsIgnoreCase(player)) {
                STATE.pendingOpponentPlayer = "";
            }
            STATE.opponentBlockScanTicks = 20 * 11;
            return;
        }
        STATE.pendingOpponentBlocks = 1;
        STATE.pendingOpponentPlayer = player == null ? "" : player;
        // Everything already known as completed or blocked forms the baseline, so it is not
        // attributed to the opponent.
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
        MapSnapshot snapshot = findPreEventSnapshot();
        // Baseline cells come, in order of preference, from the history snapshot, then previous
        // samples, then last samples, then a fresh sample. They are cloned so later updates leave
        // the baseline unchanged.
        List<int[]> baseline = snapshot != null && !snapshot.cells().isEmpty()
                ? snapshot.cells()
                : (!STATE.previousMapCellSamples.isEmpty() ? STATE.previousMapCellSamples : STATE.lastMapCellSamples);
        if (baseline.isEmpty()) {
            baseline = sampleCurrentMapCells(Minecraft.getInstance());
        }
        for (int[] cell : baseline) {
            STATE.pendingBaselineMapCellSamples.add(cell.clone());
        }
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
     * Prefers the last snapshot in history order aged at least 12 ticks, else the last aged at
     * least 4, and returns null when none qualify. For example, at tick 100 with snapshots at 80,
     * 90 and 98, the ages are 20, 10 and 2, so the one at 80 is returned.
     */
    private static MapSnapshot findPreEventSnapshot() {
        if (STATE.mapHistory.isEmpty()) {
            return null;
        }
        final long minAge = 4L;
        final long preferredAge = 12L;
        MapSnapshot preferred = null;
        MapSnapshot oldestValid = null;
        for (MapSnapshot snapshot : STATE.mapHistory) {
            long age = STATE.clientTick - snapshot.tick();
            if (age >= minAge) {
                oldestValid = snapshot;
                if (age >= preferredAge) {
                    preferred = snapshot;
                }
            }
        }
        return preferred != null ? preferred : oldestValid;
    }

    private static void applyBlockedItems(Set<Item> blockedItems, Minecraft mc) {
        applyBlockedItems(blockedItems, mc, STATE.pendingOpponentPlayer);
    }

    /**
     * Items the local player completed and auto-completed slots are skipped. announcedBlockedSlots
     * makes each slot announce only once, and a blocked slot is removed from the highlighted and
     * shared sets.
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
        // At most one sound per call, and the best pending candidate is reset once a block is
        // found.
        if (foundNewBlocked && mc != null) {
            STATE.bestPendingBlockedSlot = -1;
            STATE.bestPendingBlockedScore = Integer.MIN_VALUE;
            playBlockedSlotSound(mc);
        }
    }

    private static void handleIncomingSearchText(Component message, String plain) {
        if (!STATE.awaitingSearch || plain == null || plain.isBlank()) {
            return;
        }
        // Checked before the response filter, which also accepts this line; otherwise the error
        // would be appended as search output.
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
        // The whole buffer is re-parsed so items split across lines still resolve, and stableTicks
        // restarts the quiet-period count.
        STATE.searchBuffer.append('\n').append(plain);
        parseItemsFromText(STATE.searchBuffer.toString());
        appendStyledSearchState(message, plain);
        STATE.stableTicks = 0;
    }

    /**
     * Both the unknown-command text and "search" are required, so unrelated command errors do not
     * cancel the search.
     */
    private static boolean isSearchUnknownCommand(String plain) {
        if (plain == null || plain.isBlank() || !UNKNOWN_COMMAND_PATTERN.matcher(plain).find()) {
            return false;
        }
        return plain.toLowerCase(Locale.ROOT).contains("search");
    }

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

    public static void onRenderHud(GuiGraphicsExtractor graphics) {
        if (!STATE.visible) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.gui.hud.isHidden() || mc.gui.screen() instanceof HudEditorScreen) {
            return;
        }
        int mouseX = scaledMouseX(mc);
        int mouseY = scaledMouseY(mc);
        renderCard(graphics, mc, mouseX, mouseY, false);
    }

    public static boolean shouldHideOffhandMapInHand(InteractionHand hand, ItemStack itemStack) {
        return STATE.hideOffhandMap && hand == InteractionHand.OFF_HAND && itemStack != null && itemStack.has(DataComponents.MAP_ID);
    }

    /**
     * Indexed in parallel with COLOR_NAMES (17 entries), so manualTeamColor must stay between 0
     * and 16.
     */
    private static final int[] TEAM_COLORS = {
        0x222222, 0x0000AA, 0x00AA00, 0x00AAAA,
        0xAA0000, 0xAA00AA, 0xFFAA00, 0xAAAAAA,
        0x555555, 0x5555FF, 0x55FF55, 0x55FFFF,
        0xFF5555, 0xFF55FF, 0xFFFF55, 0xFFFFFF,
        0xFF91C8
    };

    private static final String[] COLOR_NAMES = {
        "Black", "Blue", "Green", "Cyan",
        "Red", "Purple", "Gold", "Grey",
        "Dark grey", "Light blue", "Lime", "Aqua",
        "Bright red", "Magenta", "Yellow", "White",
        "Pink"
    };

    private record PendingCollector(String player, long tick) {}

    /**
     * Uses the color known for the local team (matched in lower case), else the manually chosen
     * one.
     */
    private static int cardAccent() {
        return STATE.teamColors.getOrDefault(STATE.localTeamName.toLowerCase(Locale.ROOT),
                TEAM_COLORS[STATE.manualTeamColor]);
    }

    /** Opaque color for a team's score, light grey when the team has no known color. */
    private static int teamScoreColor(String team) {
        // Forces full alpha, e.g. 0x00AA00 becomes 0xFF00AA00.
        return 0xFF000000 | STATE.teamColors.getOrDefault(team.toLowerCase(Locale.ROOT), 0xE5E5E5);
    }

}
