/*
 * Rebuilds and reorders the bingo card's item list from the captured "/search" chat text, and
 * toggles whether search chat replies are shown. All overlay data it touches lives in
 * BingoOverlayCore's static STATE object, which it reads and writes by reflection on field names
 * such as searchBuffer, awaitingSearch and the completion collections. Most reflective failures
 * are caught and ignored, so a renamed field quietly turns a step into a no-op. The captured text
 * is split into lines, and each line or pipe-separated half is matched to an item registry path.
 * The resulting order (left column, then right column) replaces or reorders the caller's list in
 * place. applyFinalSearchCapture records completion, highlight and block marks by item path before
 * replacing the card, then writes them back at the new slot indexes; prepareManualSearchCapture
 * resets the capture fields when a /search command is sent.
 */
package net.oblanor.overlay;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;

public final class BingoOverlaySearchOrderSupport {
    /**
     * Wall-clock milliseconds of the last debug print; debug drops any call made within 3000 ms of
     * it.
     */
    private static long lastDebugAt;

    /**
     * Shared show/hide flag for search chat replies, read through shouldShowSearchChatResponses
     * and flipped only by toggleSearchChat; it starts false, so replies are hidden until the first
     * toggle.
     */
    private static boolean showSearchChatResponses;
    /**
     * Key state sampled on the previous tick, kept so the fallback path toggles only on the
     * transition from up to down.
     */
    private static boolean showSearchChatToggleDown;

    private BingoOverlaySearchOrderSupport() {
    }

    public static void noopList(List<?> items) {
    }

    public static boolean shouldShowSearchChatResponses() {
        return showSearchChatResponses;
    }

    /**
     * Intended to run once per client tick. It prefers the SEARCH_CHAT_TOGGLE key mapping and
     * drains every queued click, so three presses queued in one tick toggle three times. Raw
     * polling of key code 67 is used only when that field cannot be read.
     */
    public static void tickSearchChatToggle(Object mc) {
        try {
            Object keyMapping = searchChatKeyMapping();
            if (keyMapping != null) {
                while (consumeKeyClick(keyMapping)) {
                    toggleSearchChat(mc);
                }
                return;
            }

            int key = 67;
            boolean down = isKeyDown(mc, key);
            // While a screen is open the key state is still recorded, but nothing toggles; holding
            // the key while a screen closes therefore does not fire on the next tick.
            if (isScreenOpen(mc)) {
                showSearchChatToggleDown = down;
                return;
            }
            // Rising-edge check: a key held for 40 ticks toggles once, on the first tick it reads
            // as down.
            if (down && !showSearchChatToggleDown) {
                toggleSearchChat(mc);
            }
            // Updated after the edge check so the next tick compares against this tick's reading.
            showSearchChatToggleDown = down;
        } catch (Throwable ignored) {
        }
    }

    /**
     * Flips the shared flag, logs the new state to stdout and shows "/search shown" or "/search
     * hidden" to the player.
     */
    private static void toggleSearchChat(Object mc) {
        showSearchChatResponses = !showSearchChatResponses;
        String message = "/search " + (showSearchChatResponses ? "shown" : "hidden");
        System.out.println("[BingoOverlay] " + message);
        showClientStatus(mc, message);
    }

    /**
     * Returns null when the field is missing or inaccessible, which makes tickSearchChatToggle
     * fall back to raw key polling.
     */
    private static Object searchChatKeyMapping() {
        try {
            Field field = BingoOverlayCore.class.getDeclaredField("SEARCH_CHAT_TOGGLE");
            field.setAccessible(true);
            return field.get(null);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Calls consumeClick through reflection; a false result, a non-Boolean result or any failure
     * returns false, which ends the caller's drain loop.
     */
    private static boolean consumeKeyClick(Object keyMapping) {
        try {
            Method method = keyMapping.getClass().getMethod("consumeClick");
            Object result = method.invoke(keyMapping);
            return result instanceof Boolean consumed && consumed;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Returns true while a capture is still running, so the caller keeps its list for now.
     * Otherwise, if the block parse of the raw text finds more items than the styled list and at
     * least max(1, raw) items, the styled list is overwritten in place and false is returned.
     * Example: styled 20, raw 22, block 25 gives a replacement and false. Styled 25, raw 20, block
     * 10 reorders the styled list by raw text and returns false. Styled 20, raw 25, block 10
     * returns true.
     */
    @SuppressWarnings("unchecked")
    public static boolean shouldSkipStyledReplace(List<?> styledList, List<?> rawList) {
        if (isSearchCaptureActive()) {
            return true;
        }

        int styled = styledList == null ? 0 : styledList.size();
        int raw = rawList == null ? 0 : rawList.size();
        // An empty buffer splits into one blank line and yields an empty list, so the replacement
        // branch is skipped.
        List<?> rawTextItems = bestRawSearchBlockItems(rawSearchText());
        if (styledList != null && rawTextItems.size() > styled && rawTextItems.size() >= Math.max(1, raw)) {
            styledList.clear();
            ((List<Object>) styledList).addAll(rawTextItems);
            return false;
        }
        if (styled > raw) {
            reorderByRawSearchText(styledList);
        }
        // True when the styled list does not outnumber the raw list.
        return styled <= raw;
    }

    public static void debugRawSearchApply(List<?> items) {
    }

    /**
     * Order matters here: the snapshot is taken before replaceCardItems runs, because the marks
     * are keyed by the current slot indexes and must be turned into item paths first.
     * reapplyCompletionState then adds them back at the indexes the new items occupy.
     */
    public static void applyFinalSearchCapture() {
        try {
            String rawText = rawSearchText();
            List<Object> rawItems = bestAvailableRawItems(rawText);
            // With no usable raw items the card and its marks are left as they are.
            if (rawItems.isEmpty()) {
                return;
            }

            Object state = bingoState();
            CompletionSnapshot snapshot = snapshotCompletionState(state);

            Method replace = BingoOverlayCore.class.getDeclaredMethod("replaceCardItems", List.class);
            replace.setAccessible(true);
            // A fresh ArrayList is passed, so the card does not share the list that
            // reapplyCompletionState still walks.
            replace.invoke(null, new ArrayList<>(rawItems));

            reapplyCompletionState(state, rawItems, snapshot);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Throws when STATE is absent; every caller catches it.
     */
    private static Object bingoState() throws ReflectiveOperationException {
        Field field = BingoOverlayCore.class.getDeclaredField("STATE");
        field.setAccessible(true);
        return field.get(null);
    }

    /**
     * Converts every mark into item paths so it survives a reorder. Item collections are read
     * directly, and slot sets go through the current items list. The completed set merges five
     * sources, including shared slots, so one path can come from several fields. Slot numbers
     * outside the items list are dropped. If a read fails partway, whatever was gathered so far is
     * returned.
     */
    private static CompletionSnapshot snapshotCompletionState(Object state) {
        CompletionSnapshot snapshot = new CompletionSnapshot();
        if (state == null) {
            return snapshot;
        }

        try {
            List<?> items = listField(state, "items");
            snapshot.completedPaths.addAll(pathsFromCollection(collectionField(state, "completedItems")));
            snapshot.completedPaths.addAll(pathsFromCollection(collectionField(state, "lastSearchCompletedItems")));
            snapshot.completedPaths.addAll(pathsFromCollection(collectionField(state, "searchParsedCompletedItems")));
            // Shared slots count as completed here and are also recorded separately in sharedPaths
            // below.
            snapshot.completedPaths.addAll(pathsFromSlots(items, collectionField(state, "autoCompletedSlots")));
            snapshot.completedPaths.addAll(pathsFromSlots(items, collectionField(state, "sharedCompletedSlots")));

            snapshot.highlightedPaths.addAll(pathsFromSlots(items, collectionField(state, "highlightedSlots")));
            snapshot.sharedPaths.addAll(pathsFromSlots(items, collectionField(state, "sharedCompletedSlots")));
            snapshot.blockedPaths.addAll(pathsFromCollection(collectionField(state, "blockedItems")));
            snapshot.blockedPaths.addAll(pathsFromSlots(items, collectionField(state, "blockedSlots")));
            // When two slots hold the same path, the player from the entry iterated last wins.
            snapshot.completedPlayers.putAll(playersFromSlots(items, mapField(state, "completedSlotPlayers")));
            snapshot.blockedPlayers.putAll(playersFromSlots(items, mapField(state, "blockedSlotPlayers")));
        } catch (Throwable ignored) {
        }
        return snapshot;
    }

    /**
     * Walks the new items with slot = list index and adds marks whose path was recorded. Existing
     * collections are never cleared, only added to, and a null collection is skipped. A completed
     * path also marks the slot auto-completed and highlighted; the block check runs independently.
     * Example: "diamond" completed at old slot 3 and now at index 7 adds the stack to the three
     * item collections and 7 to autoCompletedSlots and highlightedSlots.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void reapplyCompletionState(Object state, List<Object> rawItems, CompletionSnapshot snapshot) {
        if (state == null || rawItems == null || rawItems.isEmpty()) {
            return;
        }

        try {
            Collection completedItems = collectionField(state, "completedItems");
            Collection lastCompletedItems = collectionField(state, "lastSearchCompletedItems");
            Collection parsedCompletedItems = collectionField(state, "searchParsedCompletedItems");
            Collection blockedItems = collectionField(state, "blockedItems");
            Collection highlightedSlots = collectionField(state, "highlightedSlots");
            Collection autoCompletedSlots = collectionField(state, "autoCompletedSlots");
            Collection sharedCompletedSlots = collectionField(state, "sharedCompletedSlots");
            Collection blockedSlots = collectionField(state, "blockedSlots");
            Map completedSlotPlayers = mapField(state, "completedSlotPlayers");
            Map blockedSlotPlayers = mapField(state, "blockedSlotPlayers");

            for (int i = 0; i < rawItems.size(); i++) {
                Object stack = rawItems.get(i);
                String path = itemPath(stack);
                if (path.isBlank()) {
                    continue;
                }
                // Boxed once so every add and put in this iteration uses the same Integer key.
                Integer slot = i;
                if (snapshot.completedPaths.contains(path)) {
                    if (completedItems != null) {
                        completedItems.add(stack);
                    }
                    if (lastCompletedItems != null) {
                        lastCompletedItems.add(stack);
                    }
                    if (parsedCompletedItems != null) {
                        parsedCompletedItems.add(stack);
                    }
                    if (autoCompletedSlots != null) {
                        autoCompletedSlots.add(slot);
                    }
                    if (highlightedSlots != null) {
                        highlightedSlots.add(slot);
                    }
                    if (snapshot.sharedPaths.contains(path) && sharedCompletedSlots != null) {
                        sharedCompletedSlots.add(slot);
                    }
                    Object completedPlayer = snapshot.completedPlayers.get(path);
                    if (completedPlayer != null && completedSlotPlayers != null) {
                        completedSlotPlayers.put(slot, completedPlayer);
                    }
                } else if (snapshot.highlightedPaths.contains(path) && highlightedSlots != null) {
                    highlightedSlots.add(slot);
                }

                if (snapshot.blockedPaths.contains(path)) {
                    if (blockedItems != null) {
                        blockedItems.add(stack);
                    }
                    if (blockedSlots != null) {
                        blockedSlots.add(slot);
                    }
                    Object blockedPlayer = snapshot.blockedPlayers.get(path);
                    if (blockedPlayer != null && blockedSlotPlayers != null) {
                        blockedSlotPlayers.put(slot, blockedPlayer);
                    }
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Stacks whose path resolves blank are skipped; a null collection gives an empty set.
     */
    private static Set<String> pathsFromCollection(Collection<?> stacks) {
        Set<String> out = new HashSet<>();
        if (stacks == null) {
            return out;
        }
        for (Object stack : stacks) {
            String path = itemPath(stack);
            if (!path.isBlank()) {
                out.add(path);
            }
        }
        return out;
    }

    /**
     * Entries that are not Numbers become -1 and are skipped along with indexes outside the items
     * list.
     */
    private static Set<String> pathsFromSlots(List<?> items, Collection<?> slots) {
        Set<String> out = new HashSet<>();
        if (items == null || slots == null) {
            return out;
        }
        for (Object raw : slots) {
            int slot = slotIndex(raw);
            if (slot >= 0 && slot < items.size()) {
                String path = itemPath(items.get(slot));
                if (!path.isBlank()) {
                    out.add(path);
                }
            }
        }
        return out;
    }

    /**
     * Null players and out-of-range slots are skipped; when two slots share a path, the later
     * entry in map iteration order overwrites the earlier.
     */
    private static Map<String, Object> playersFromSlots(List<?> items, Map<?, ?> playerBySlot) {
        Map<String, Object> out = new HashMap<>();
        if (items == null || playerBySlot == null) {
            return out;
        }
        for (Map.Entry<?, ?> entry : playerBySlot.entrySet()) {
            int slot = slotIndex(entry.getKey());
            if (slot < 0 || slot >= items.size() || entry.getValue() == null) {
                continue;
            }
            String path = itemPath(items.get(slot));
            if (!path.isBlank()) {
                out.put(path, entry.getValue());
            }
        }
        return out;
    }

    /**
     * Any Number is truncated with intValue; anything else gives the sentinel -1, which every
     * caller treats as out of range.
     */
    private static int slotIndex(Object raw) {
        if (raw instanceof Number number) {
            return number.intValue();
        }
        return -1;
    }

    /**
     * A missing or non-List field yields an immutable empty list, so callers can read its size and
     * index without a null check.
     */
    private static List<?> listField(Object owner, String name) {
        Object value = declaredFieldValue(owner, name);
        return value instanceof List<?> list ? list : List.of();
    }

    /**
     * Unlike listField, a missing field yields null, so callers can skip writes to collections
     * that do not exist.
     */
    private static Collection<?> collectionField(Object owner, String name) {
        Object value = declaredFieldValue(owner, name);
        return value instanceof Collection<?> collection ? collection : null;
    }

    private static Map<?, ?> mapField(Object owner, String name) {
        Object value = declaredFieldValue(owner, name);
        return value instanceof Map<?, ?> map ? map : null;
    }

    /**
     * When the text contains a pipe, the block parser's result is returned as long as it is
     * non-empty, because only it understands two-column lines. Otherwise the largest of the three
     * sources wins. Example: block 0, parsed 24, scanned 25 returns the scanned list.
     */
    private static List<Object> bestAvailableRawItems(String rawText) {
        List<Object> blockItems = bestRawSearchBlockItems(rawText);
        if (!blockItems.isEmpty() && rawText != null && rawText.contains("|")) {
            return blockItems;
        }
        List<Object> candidates = new ArrayList<>(rawParsedItems(rawText));
        List<Object> scannedItems = registryScanRawItems(rawText);
        // Ties keep the earlier source: block items, then parsed, then scanned.
        List<Object> best = blockItems;
        if (candidates.size() > best.size()) {
            best = candidates;
        }
        if (scannedItems.size() > best.size()) {
            best = scannedItems;
        }
        return best;
    }

    /**
     * Reorders in place and returns the same list object.
     */
    public static List<?> reorderParsedSearchItems(List<?> parsed) {
        reorderTwoColumnSearch(parsed);
        return parsed;
    }

    /**
     * Tries three strategies in order and stops at the first that succeeds: a near-square raw
     * block, then matching the visible lines against the card's own items, then de-interleaving.
     * The last step re-reads the text itself and acts only when it contains a pipe.
     */
    public static void normalizeFinalCardItems(List<?> items) {
        if (items == null || items.isEmpty()) {
            return;
        }
        if (replaceFromBestRawSearchBlock(items)) {
            return;
        }
        if (orderByVisibleSearchLines(items)) {
            return;
        }
        String rawText = rawSearchText();
        if (rawText.isBlank() || rawText.contains("|")) {
            reorderTwoColumnSearch(items);
        }
    }

    /**
     * Accepts a block only if it holds at least as many items as the card and fills a square grid
     * to within one row. Example: 21 items gives side 5 and 25 cells, and 25 - 21 = 4 < 5, so it
     * is accepted. 20 items gives a gap of 5 and is rejected, and 26 gives side 6 with a gap of 10
     * and is rejected.
     */
    @SuppressWarnings("unchecked")
    private static boolean replaceFromBestRawSearchBlock(List<?> items) {
        String rawText = rawSearchText();
        if (rawText.isBlank()) {
            return false;
        }
        List<Object> blockItems = bestRawSearchBlockItems(rawText);
        if (blockItems.isEmpty()) {
            return false;
        }

        if (blockItems.size() < items.size()) {
            return false;
        }

        int side = (int) Math.ceil(Math.sqrt(blockItems.size()));
        int cells = side * side;
        if (cells - blockItems.size() >= side) {
            return false;
        }

        // Replaces the caller's list in place rather than returning a new one.
        items.clear();
        ((List<Object>) items).addAll(blockItems);
        return true;
    }

    /**
     * Each "your bingo items" header starts a new block, and lines before the first header are
     * ignored. Inside a block, pipe lines fill the left and right columns. A half that cannot be
     * resolved leaves a null placeholder whose index is recorded. Single-item lines go to rowPairs
     * before any pipe has been seen, to the left column when both columns are equal and non-empty,
     * and to spill otherwise. The block with the most items wins, and a later block wins a tie.
     */
    private static List<Object> bestRawSearchBlockItems(String rawText) {
        List<Object> best = List.of();
        List<Object> left = new ArrayList<>();
        List<Object> right = new ArrayList<>();
        List<Object> rowPairs = new ArrayList<>();
        List<Object> spill = new ArrayList<>();
        List<Integer> leftMissing = new ArrayList<>();
        List<Integer> rightMissing = new ArrayList<>();
        // Paths already placed in this block; the resolver skips them so one item is not matched
        // twice.
        Set<String> paths = new HashSet<>();
        boolean inBlock = false;
        boolean twoColumn = false;

        for (String sourceLine : rawText.split("\\R")) {
            String line = stripChatPrefix(sourceLine);
            if (isSearchHeader(line)) {
                // Closes the previous block before resetting. At the first header all lists are
                // still empty, so the empty result cannot displace anything.
                best = betterRawBlock(best, finishRawBlock(left, right, rowPairs, spill, leftMissing, rightMissing, twoColumn));
                left = new ArrayList<>();
                right = new ArrayList<>();
                rowPairs = new ArrayList<>();
                spill = new ArrayList<>();
                leftMissing = new ArrayList<>();
                rightMissing = new ArrayList<>();
                paths = new HashSet<>();
                inBlock = true;
                twoColumn = false;
                continue;
            }
            // isHeaderish also drops any line containing "bingo", so such a line never resolves to
            // an item.
            if (!inBlock || line.isBlank() || isHeaderish(line)) {
                continue;
            }

            // Only the first pipe splits the line; any later pipe stays in the right fragment.
            int pipe = line.indexOf('|');
            if (pipe >= 0) {
                twoColumn = true;
                String leftFragment = line.substring(0, pipe);
                Object leftItem = resolveRawLineItem(leftFragment, paths);
                if (leftItem == null) {
                    // The index is taken before the null is added, so it points at the
                    // placeholder.
                    leftMissing.add(left.size());
                    left.add(null);
                } else {
                    left.add(leftItem);
                    paths.add(itemPath(leftItem));
                }

                String rightFragment = line.substring(pipe + 1);
                Object rightItem = resolveRawLineItem(rightFragment, paths);
                if (rightItem == null) {
                    rightMissing.add(right.size());
                    right.add(null);
                } else {
                    right.add(rightItem);
                    paths.add(itemPath(rightItem));
                }
                continue;
            }

            Object item = resolveRawLineItem(line, paths);
            if (item == null) {
                continue;
            }
            // After pipe lines, a single item extends the left column only when the columns are
            // equal, as with an odd final row; a second single item then finds the columns unequal
            // and goes to spill.
            if (!twoColumn) {
                rowPairs.add(item);
            } else if (!left.isEmpty() && left.size() == right.size()) {
                left.add(item);
            } else {
                spill.add(item);
            }
            paths.add(itemPath(item));
        }

        return betterRawBlock(best, finishRawBlock(left, right, rowPairs, spill, leftMissing, rightMissing, twoColumn));
    }

    /**
     * Uses >=, so an equal-sized later block replaces the current one.
     */
    private static List<Object> betterRawBlock(List<Object> current, List<Object> candidate) {
        return candidate.size() >= current.size() ? candidate : current;
    }

    /**
     * A single-column block is simply deduplicated. For two columns, if the spill count equals the
     * placeholder count, spill items fill the left placeholders first, then the right, in order.
     * Example: leftMissing [2], rightMissing [], spill [X] sets left[2] = X. Output is the left
     * column top to bottom, then the right. Spill is appended only when there were no
     * placeholders. When the counts differ, the nulls are dropped and the spill is not used.
     */
    private static List<Object> finishRawBlock(List<Object> left, List<Object> right, List<Object> rowPairs, List<Object> spill, List<Integer> leftMissing, List<Integer> rightMissing, boolean twoColumn) {
        if (!twoColumn) {
            return uniqueItems(rowPairs);
        }

        int missing = leftMissing.size() + rightMissing.size();
        if (missing > 0 && missing == spill.size()) {
            int spillIndex = 0;
            for (int slot : leftMissing) {
                if (spillIndex < spill.size()) {
                    left.set(slot, spill.get(spillIndex++));
                }
            }
            for (int slot : rightMissing) {
                if (spillIndex < spill.size()) {
                    right.set(slot, spill.get(spillIndex++));
                }
            }
        }

        List<Object> out = new ArrayList<>(left.size() + right.size() + spill.size());
        appendNonNull(out, left);
        appendNonNull(out, right);
        if (missing == 0) {
            out.addAll(spill);
        }
        return uniqueItems(out);
    }

    /**
     * Keeps the first occurrence of each path and drops items whose path is blank.
     */
    private static List<Object> uniqueItems(List<Object> source) {
        List<Object> out = new ArrayList<>(source.size());
        Set<String> paths = new HashSet<>();
        for (Object item : source) {
            String path = itemPath(item);
            if (!path.isBlank() && paths.add(path)) {
                out.add(item);
            }
        }
        return out;
    }

    private static boolean isSearchHeader(String line) {
        return normalize(line).contains("your bingo items");
    }

    /**
     * First tries a direct lookup: the normalized fragment with spaces turned into underscores,
     * passed through the alias table, and then without the alias. That hit is used only if its
     * path is not already placed. Otherwise it scans every registry key for a match that is exact
     * or a whole-word run inside the fragment, and the longest key wins. Example: for "x2 diamond
     * sword", both "diamond" and "diamond_sword" match as tokens, and the 13-character key beats
     * the 7-character one.
     */
    private static Object resolveRawLineItem(String fragment, Set<String> usedPaths) {
        String normalized = normalize(fragment);
        if (normalized.isBlank()) {
            return null;
        }

        Map<String, Object> items = registryLookup();
        String compact = normalized.replace(' ', '_');
        Object alias = items.get(aliasPath(compact));
        if (alias == null) {
            alias = items.get(compact);
        }
        if (alias != null && !usedPaths.contains(itemPath(alias))) {
            return alias;
        }

        String bestKey = "";
        Object bestItem = null;
        for (Map.Entry<String, Object> entry : items.entrySet()) {
            String path = entry.getKey();
            // The used check compares the registry key, which for display-name entries is not the
            // item path.
            if (usedPaths.contains(path)) {
                continue;
            }
            String normalizedPath = normalize(path.replace('_', ' '));
            boolean hit = normalized.equals(path)
                    || normalized.equals(normalizedPath)
                    || containsToken(normalized, path)
                    || containsToken(normalized, normalizedPath);
            if (hit && path.length() > bestKey.length()) {
                bestKey = path;
                bestItem = entry.getValue();
            }
        }
        return bestItem;
    }

    /**
     * Maps three chat spellings onto lookup keys; any other string passes through unchanged.
     */
    private static String aliasPath(String compact) {
        return switch (compact) {
            case "chain" -> "iron_chain";
            case "leather_pants" -> "leather_leggings";
            case "coal_block" -> "block_of_coal";
            default -> compact;
        };
    }

    /**
     * Lazily built registry index, shared by every lookup. Once built it is never rebuilt,
     * including an empty map left by a failed registry read.
     */
    private static Map<String, Object> registryItemLookup;

    /**
     * Indexes each item under its registry path, under the normalized path and under its
     * normalized display name, with underscores for spaces in both. putIfAbsent keeps the first
     * item met in registry order when two items produce the same key, and air is skipped.
     */
    private static Map<String, Object> registryLookup() {
        if (registryItemLookup != null) {
            return registryItemLookup;
        }

        Map<String, Object> items = new HashMap<>();
        try {
            Class<?> builtIn = Class.forName("net.minecraft.core.registries.BuiltInRegistries");
            Field field = builtIn.getField("ITEM");
            Object registry = field.get(null);
            if (registry instanceof Iterable<?> iterable) {
                for (Object item : iterable) {
                    String path = itemPath(item);
                    if (path.isBlank() || "air".equals(path)) {
                        continue;
                    }
                    items.putIfAbsent(path, item);
                    items.putIfAbsent(normalize(path.replace('_', ' ')).replace(' ', '_'), item);
                    String display = itemDisplayName(item);
                    if (!display.isBlank()) {
                        items.putIfAbsent(normalize(display).replace(' ', '_'), item);
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        registryItemLookup = items;
        return items;
    }

    /**
     * De-interleaves a list that was parsed row by row (left, right, left, right) into the left
     * column followed by the right. Example: [a, b, c, d, e] becomes [a, c, e, b, d]. Lists under
     * 25 items, or text with no pipe, are left alone.
     */
    @SuppressWarnings("unchecked")
    private static void reorderTwoColumnSearch(List<?> items) {
        if (items == null || items.size() < 25) {
            return;
        }
        String rawText = rawSearchText();
        if (!rawText.contains("|")) {
            return;
        }

        List<Object> reordered = new ArrayList<>(items.size());
        for (int i = 0; i < items.size(); i += 2) {
            reordered.add(items.get(i));
        }
        for (int i = 1; i < items.size(); i += 2) {
            reordered.add(items.get(i));
        }
        items.clear();
        ((List<Object>) items).addAll(reordered);
    }

    /**
     * Unlike the block parser, this matches lines only against items already on the card and does
     * not wait for a header line. It stops once as many distinct paths are seen as the card holds.
     * In the clean case (no placeholders and no spill) the order is left then right. The
     * spill-into-placeholders repair runs only for cards with more than 50 expected entries and
     * exactly matching counts; in every other case it returns false and leaves the list unchanged.
     */
    private static boolean orderByVisibleSearchLines(List<?> items) {
        if (items == null || items.isEmpty()) {
            return false;
        }

        String rawText = rawSearchText();
        if (rawText.isBlank()) {
            return false;
        }

        Map<String, Object> itemByPath = new HashMap<>();
        // Keyed by object identity, so the path lookups do not depend on how the items implement
        // equals or hashCode.
        Map<Object, String> pathByItem = new IdentityHashMap<>();
        for (Object item : items) {
            String path = itemPath(item);
            if (!path.isBlank()) {
                itemByPath.putIfAbsent(path, item);
                pathByItem.put(item, path);
            }
        }
        // Distinct paths plus items with blank paths, at least 1; used both as the stop count and
        // as the trim limit.
        int expected = uniquePathCount(items, pathByItem);

        List<Object> ordered = new ArrayList<>();
        List<Object> left = new ArrayList<>();
        List<Integer> leftMissing = new ArrayList<>();
        List<Object> right = new ArrayList<>();
        List<Integer> rightMissing = new ArrayList<>();
        List<Object> spill = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        boolean twoColumn = false;
        for (String sourceLine : rawText.split("\\R")) {
            String line = stripChatPrefix(sourceLine);
            if (line.isBlank() || isHeaderish(line)) {
                continue;
            }

            int pipe = line.indexOf('|');
            if (pipe >= 0) {
                twoColumn = true;
                Object first = resolveVisibleFragment(line.substring(0, pipe), itemByPath, seen);
                if (first == null) {
                    leftMissing.add(left.size());
                    left.add(null);
                } else {
                    left.add(first);
                    seen.add(pathByItem.getOrDefault(first, ""));
                }
                Object second = resolveVisibleFragment(line.substring(pipe + 1), itemByPath, seen);
                if (second == null) {
                    rightMissing.add(right.size());
                    right.add(null);
                } else {
                    right.add(second);
                    seen.add(pathByItem.getOrDefault(second, ""));
                }
                // Stops early once every card path is seen, so chat lines after the card cannot
                // add spill.
                if (seen.size() >= expected) {
                    break;
                }
                continue;
            }

            Object item = resolveVisibleFragment(line, itemByPath, seen);
            if (item != null) {
                // With no pipe line yet, single-item lines form one column in the left list.
                if (!twoColumn) {
                    left.add(item);
                } else if (!left.isEmpty() && left.size() == right.size()) {
                    left.add(item);
                } else {
                    spill.add(item);
                }
                seen.add(pathByItem.getOrDefault(item, ""));
            }
            if (seen.size() >= expected) {
                break;
            }
        }

        int missing = leftMissing.size() + rightMissing.size();
        if (missing == 0 && spill.isEmpty()) {
            appendNonNull(ordered, left);
            appendNonNull(ordered, right);
            return applyVisibleOrder(items, ordered, pathByItem);
        }

        // Repairs placeholders with spill only when all four conditions hold; otherwise the order
        // is rejected.
        if (expected > 50
                && missing != 0
                && !spill.isEmpty()
                && missing == spill.size()) {
            int spillIndex = 0;
            for (int slot : leftMissing) {
                if (spillIndex >= spill.size()) {
                    break;
                }
                left.set(slot, spill.get(spillIndex++));
            }
            for (int slot : rightMissing) {
                if (spillIndex >= spill.size()) {
                    break;
                }
                right.set(slot, spill.get(spillIndex++));
            }
            appendNonNull(ordered, left);
            appendNonNull(ordered, right);
            while (spillIndex < spill.size()) {
                ordered.add(spill.get(spillIndex++));
            }
            return applyVisibleOrder(items, ordered, pathByItem);
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private static boolean applyVisibleOrder(List<?> items, List<Object> ordered, Map<Object, String> pathByItem) {
        int expected = uniquePathCount(items, pathByItem);
        Set<String> used = new HashSet<>();
        for (Object item : ordered) {
            used.add(pathByItem.getOrDefault(item, ""));
        }
        for (Object item : items) {
            String path = pathByItem.getOrDefault(item, "");
            if (used.add(path)) {
                ordered.add(item);
            }
        }

        if (ordered.size() < Math.max(1, expected * 8 / 10)) {
            return false;
        }
        while (ordered.size() > expected) {
            ordered.remove(ordered.size() - 1);
        }
        items.clear();
        ((List<Object>) items).addAll(ordered);
        return true;
    }

    /**
     * Example: [stone, stone, dirt, unknown] gives 2 distinct paths plus 1 unknown, so 3.
     */
    private static int uniquePathCount(List<?> items, Map<Object, String> pathByItem) {
        Set<String> paths = new HashSet<>();
        int unknown = 0;
        for (Object item : items) {
            String path = pathByItem.getOrDefault(item, "");
            if (path.isBlank()) {
                unknown++;
            } else {
                paths.add(path);
            }
        }
        return Math.max(1, paths.size() + unknown);
    }

    private static void appendNonNull(List<Object> out, List<Object> source) {
        for (Object item : source) {
            if (item != null) {
                out.add(item);
            }
        }
    }

    /**
     * Keeps only the text after the first "[CHAT]" marker (6 characters) and turns carriage
     * returns into spaces; null becomes "".
     */
    private static String stripChatPrefix(String line) {
        if (line == null) {
            return "";
        }
        int prefix = line.indexOf("[CHAT]");
        if (prefix >= 0) {
            line = line.substring(prefix + 6);
        }
        return line.replace('\r', ' ');
    }

    /**
     * Any line mentioning "bingo", the bare word "items", or nothing after normalizing counts as a
     * header.
     */
    private static boolean isHeaderish(String line) {
        String normalized = normalize(line);
        return normalized.contains("your bingo items")
                || normalized.contains("bingo")
                || normalized.equals("items")
                || normalized.isBlank();
    }

    /**
     * Matches only by whole-word tokens against the card's unused paths, in underscored and spaced
     * form, and the longest path wins; there is no alias or direct lookup here.
     */
    private static Object resolveVisibleFragment(String fragment, Map<String, Object> itemByPath, Set<String> used) {
        String normalized = normalize(fragment);
        if (normalized.isBlank()) {
            return null;
        }
        String bestPath = "";
        Object bestItem = null;
        for (Map.Entry<String, Object> entry : itemByPath.entrySet()) {
            String path = entry.getKey();
            if (used.contains(path)) {
                continue;
            }
            String normalizedPath = normalize(path);
            String normalizedName = normalize(path.replace('_', ' '));
            boolean hit = containsToken(normalized, normalizedPath)
                    || containsToken(normalized, normalizedName);
            if (hit && path.length() > bestPath.length()) {
                bestPath = path;
                bestItem = entry.getValue();
            }
        }
        return bestItem;
    }

    /**
     * Padding both sides with spaces makes the match whole-word: "stone" matches "x2 stone" and
     * "stone bricks" but not "cobblestone", which is why the callers prefer the longest key.
     */
    private static boolean containsToken(String normalizedLine, String normalizedToken) {
        if (normalizedToken.isBlank()) {
            return false;
        }
        return (" " + normalizedLine + " ").contains(" " + normalizedToken + " ");
    }

    public static void debugList(String stage, List<?> items) {
    }

    public static void debugEvent(String event) {
    }

    /**
     * Only "/search" or "/search ..." qualifies, after trimming and lowercasing, so "/searching"
     * is ignored. It starts a 200-tick capture window with the chat suppression counter also set
     * to 200, and clears the buffer and the parsed results. If a field is missing, the fields set
     * before it stay set and the rest are skipped.
     */
    public static void prepareManualSearchCapture(Object mc, String command) {
        try {
            if (command == null) {
                return;
            }
            String normalized = command.trim().toLowerCase(Locale.ROOT);
            if (!normalized.equals("/search") && !normalized.startsWith("/search ")) {
                return;
            }

            Field field = BingoOverlayCore.class.getDeclaredField("STATE");
            field.setAccessible(true);
            Object state = field.get(null);
            setBoolean(state, "awaitingSearch", true);
            setInt(state, "captureTicksRemaining", 200);
            setInt(state, "stableTicks", 0);
            setBoolean(state, "markerSeen", false);
            setInt(state, "searchBestParsedCount", 0);
            setInt(state, "searchChatSuppressTicks", 200);
            clearStringBuilder(state, "searchBuffer");
            clearCollection(state, "searchParsedItems");
            clearCollection(state, "searchParsedCompletedSlots");
            clearCollection(state, "searchParsedCompletedItems");
            clearMap(state, "searchChatBaselineCounts");
            clearMap(state, "searchChatConsumedCounts");
            System.out.println("[BingoOverlay] manual-search-capture");
        } catch (Throwable ignored) {
        }
    }

    /**
     * Requires the resolved window to be a blaze3d Window; anything else counts as not pressed.
     */
    private static boolean isKeyDown(Object mc, int keyCode) {
        return mc != null && minecraftWindow(mc) instanceof Window window && InputConstants.isKeyDown(window, keyCode);
    }

    /**
     * Probes getWindow, then a field named "window", then walks the class hierarchy. For each
     * class it tries zero-argument methods whose return type name contains "window", then fields
     * whose type name does, returning the first non-null value. Returns null if nothing is found.
     */
    private static Object minecraftWindow(Object mc) {
        Object window = invokeNoArg(mc, "getWindow");
        if (window != null) {
            return window;
        }
        window = declaredFieldValue(mc, "window");
        if (window != null) {
            return window;
        }

        Class<?> type = mc.getClass();
        while (type != null) {
            for (Method method : type.getDeclaredMethods()) {
                if (method.getParameterCount() != 0) {
                    continue;
                }
                String returnName = method.getReturnType().getName().toLowerCase(Locale.ROOT);
                if (!returnName.contains("window")) {
                    continue;
                }
                try {
                    method.setAccessible(true);
                    Object result = method.invoke(mc);
                    if (result != null) {
                        return result;
                    }
                } catch (Throwable ignored) {
                }
            }
            for (Field field : type.getDeclaredFields()) {
                String typeName = field.getType().getName().toLowerCase(Locale.ROOT);
                if (!typeName.contains("window")) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    Object result = field.get(mc);
                    if (result != null) {
                        return result;
                    }
                } catch (Throwable ignored) {
                }
            }
            type = type.getSuperclass();
        }
        return null;
    }

    /**
     * Tries two named methods and two named fields, accepting any Number. It then scans the
     * hierarchy for zero-argument long methods or long fields and takes the first non-zero value.
     * Returns 0 when mc is null or nothing matches.
     */
    private static long windowHandle(Object mc) {
        if (mc == null) {
            return 0L;
        }

        Object value = invokeNoArg(mc, "getWindow");
        if (value instanceof Number number) {
            return number.longValue();
        }
        value = invokeNoArg(mc, "getWindowHandle");
        if (value instanceof Number number) {
            return number.longValue();
        }
        value = declaredFieldValue(mc, "window");
        if (value instanceof Number number) {
            return number.longValue();
        }
        value = declaredFieldValue(mc, "windowHandle");
        if (value instanceof Number number) {
            return number.longValue();
        }

        Class<?> type = mc.getClass();
        while (type != null) {
            for (Method method : type.getDeclaredMethods()) {
                if (method.getParameterCount() != 0) {
                    continue;
                }
                Class<?> returnType = method.getReturnType();
                if (returnType != long.class && returnType != Long.class) {
                    continue;
                }
                try {
                    method.setAccessible(true);
                    Object result = method.invoke(mc);
                    if (result instanceof Number number && number.longValue() != 0L) {
                        return number.longValue();
                    }
                } catch (Throwable ignored) {
                }
            }
            for (Field field : type.getDeclaredFields()) {
                Class<?> fieldType = field.getType();
                if (fieldType != long.class && fieldType != Long.class) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    Object result = field.get(mc);
                    if (result instanceof Number number && number.longValue() != 0L) {
                        return number.longValue();
                    }
                } catch (Throwable ignored) {
                }
            }
            type = type.getSuperclass();
        }
        return 0L;
    }

    /**
     * Any failure, including a failed cast, reports no screen, so the fallback key can still
     * toggle.
     */
    private static boolean isScreenOpen(Object mc) {
        try {
            return mc == null ? false : ((Minecraft) mc).gui.screen() != null;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Does nothing while there is no player. It shows the message as an action-bar overlay through
     * sendOverlayMessage, and falls back to displayClientMessage with true when that method is
     * missing or throws.
     */
    private static void showClientStatus(Object mc, String message) {
        try {
            Object player = declaredFieldValue(mc, "player");
            if (player == null) {
                return;
            }
            Class<?> componentClass = Class.forName("net.minecraft.network.chat.Component");
            Method literal = componentClass.getMethod("literal", String.class);
            Object component = literal.invoke(null, message);
            try {
                Method overlay = declaredMethod(player.getClass(), "sendOverlayMessage", componentClass);
                overlay.invoke(player, component);
                return;
            } catch (Throwable ignored) {
            }
            Method displayClientMessage = declaredMethod(player.getClass(), "displayClientMessage", componentClass, boolean.class);
            displayClientMessage.invoke(player, component, true);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Null on any failure, including a null owner, whose NullPointerException is caught here.
     */
    private static Object invokeNoArg(Object owner, String name) {
        try {
            Method method = declaredMethod(owner.getClass(), name);
            return method.invoke(owner);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Searches declared methods up the superclass chain so non-public ones are found. After that
     * it tries getMethod, which also finds public methods inherited from interfaces, and it throws
     * NoSuchMethodException if neither search succeeds.
     */
    private static Method declaredMethod(Class<?> type, String name, Class<?>... parameterTypes) throws NoSuchMethodException {
        Class<?> current = type;
        while (current != null) {
            try {
                Method method = current.getDeclaredMethod(name, parameterTypes);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException ignored) {
                current = current.getSuperclass();
            }
        }
        Method method = type.getMethod(name, parameterTypes);
        method.setAccessible(true);
        return method;
    }

    /**
     * Walks superclasses for the named field; a missing field or a null owner gives null.
     */
    private static Object declaredFieldValue(Object owner, String name) {
        try {
            Class<?> type = owner.getClass();
            while (type != null) {
                try {
                    Field field = type.getDeclaredField(name);
                    field.setAccessible(true);
                    return field.get(owner);
                } catch (NoSuchFieldException ignored) {
                    type = type.getSuperclass();
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * If the parser returns at least 90% of the item count (at least 2), the list is replaced
     * outright. Example: 25 items needs 22. Otherwise each item gets its earliest token position
     * in the normalized text. If at least max(2, n/3) items match, the list is sorted by position;
     * List.sort is stable, so ties keep their relative order.
     */
    @SuppressWarnings("unchecked")
    private static void reorderByRawSearchText(List<?> items) {
        if (items == null || items.size() < 2) {
            return;
        }
        String rawText = rawSearchText();
        if (rawText.isBlank()) {
            return;
        }

        List<?> rawItems = rawParsedItems(rawText);
        if (rawItems.size() >= Math.max(2, items.size() * 9 / 10)) {
            items.clear();
            ((List<Object>) items).addAll(rawItems);
            debug(rawText, items, Map.of(), rawItems.size(), "raw-replace");
            return;
        }

        String normalizedText = normalize(rawText);
        Map<Object, Integer> positions = new IdentityHashMap<>();
        int matched = 0;
        for (Object item : items) {
            int index = rawPosition(normalizedText, item);
            positions.put(item, index);
            if (index >= 0) {
                matched++;
            }
        }

        debug(rawText, items, positions, matched, "sort");
        if (matched < Math.max(2, items.size() / 3)) {
            return;
        }

        items.sort(Comparator.comparingInt(item -> {
            // Unmatched items (-1) sort after all matched ones.
            int index = positions.getOrDefault(item, Integer.MAX_VALUE);
            return index < 0 ? Integer.MAX_VALUE : index;
        }));
    }

    /**
     * Orders items by comparing a 128x128 map image against item icon templates. The map is cut
     * into a grid of side ceil(sqrt n), and each cell is sampled to 16x16 and greedily given the
     * nearest unused template. A cell whose best distance is 14000 or more, or that has no
     * candidate, keeps the item at that index. The new order is applied only with at least max(10,
     * n/2) matches. Example: 25 items needs 12 matches.
     */
    @SuppressWarnings("unchecked")
    private static boolean orderByMapTexture(List<?> items) {
        try {
            byte[] colors = latestMapColors();
            if (colors == null || colors.length < 128 * 128) {
                return false;
            }

            Object mc = minecraftInstance();
            List<?> templates = analyzerTemplates(mc);
            if (templates.isEmpty()) {
                return false;
            }
            Map<String, Object> templateByPath = new HashMap<>();
            for (Object template : templates) {
                String id = templateId(template);
                String path = idPath(id);
                if (!path.isBlank()) {
                    templateByPath.putIfAbsent(path, template);
                }
            }

            Map<String, Object> available = new HashMap<>();
            Map<String, Object> availableItems = new HashMap<>();
            for (Object item : items) {
                String path = itemPath(item);
                Object template = templateByPath.get(path);
                if (template != null) {
                    available.put(path, template);
                    availableItems.put(path, item);
                }
            }
            // At least max(8, n/3) card items must have a template, otherwise the map is not
            // consulted.
            if (available.size() < Math.max(8, items.size() / 3)) {
                return false;
            }

            // Example: 25 items gives a 5 x 5 grid; 20 items gives side 5 and 4 rows.
            int cardSide = (int) Math.ceil(Math.sqrt(items.size()));
            int cardRows = (int) Math.ceil((double) items.size() / cardSide);
            int background = estimatePackedBackground(colors);
            List<Object> ordered = new ArrayList<>(items.size());
            Set<String> used = new HashSet<>();
            int matches = 0;
            double totalDistance = 0.0;
            for (int i = 0; i < items.size(); i++) {
                int row = i / cardSide;
                int col = i % cardSide;
                int[] sample = sampleMapCell(colors, background, col, row, cardSide, cardRows);
                Object best = null;
                String bestPath = "";
                double bestDistance = Double.MAX_VALUE;
                for (Map.Entry<String, Object> entry : available.entrySet()) {
                    if (used.contains(entry.getKey())) {
                        continue;
                    }
                    double distance = templateDistance(sample, entry.getValue());
                    if (distance < bestDistance) {
                        bestDistance = distance;
                        best = entry.getValue();
                        bestPath = entry.getKey();
                    }
                }
                Object original = best == null ? null : availableItems.get(bestPath);
                if (original == null || bestDistance >= 14000.0) {
                    ordered.add(items.get(i));
                } else {
                    ordered.add(original);
                    used.add(bestPath);
                    matches++;
                    totalDistance += bestDistance;
                }
            }

            if (matches < Math.max(10, items.size() / 2)) {
                System.out.println("[BingoOverlay] map-order skipped matches=" + matches + "/" + items.size());
                return false;
            }
            items.clear();
            ((List<Object>) items).addAll(ordered);
            System.out.println("[BingoOverlay] map-order applied matches=" + matches + "/" + ordered.size() + " avgDistance=" + (matches == 0 ? 0.0 : totalDistance / matches));
            return true;
        } catch (Throwable failure) {
            try {
                System.out.println("[BingoOverlay] map-order failed " + failure.getClass().getSimpleName() + ": " + failure.getMessage());
            } catch (Throwable ignored) {
            }
            return false;
        }
    }

    /**
     * Returns the first of three fields holding at least 128*128 bytes. A missing field throws and
     * ends the search with null, so names after it are not tried.
     */
    private static byte[] latestMapColors() {
        try {
            Field stateField = BingoOverlayCore.class.getDeclaredField("STATE");
            stateField.setAccessible(true);
            Object state = stateField.get(null);
            for (String name : List.of("lastMapColors", "previousMapColors", "pendingBaselineMapColors")) {
                Field field = state.getClass().getDeclaredField(name);
                field.setAccessible(true);
                Object value = field.get(state);
                if (value instanceof byte[] colors && colors.length >= 128 * 128) {
                    return colors;
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    private static Object minecraftInstance() throws ReflectiveOperationException {
        Class<?> minecraftClass = Class.forName("net.minecraft.client.Minecraft");
        Method getInstance = minecraftClass.getMethod("getInstance");
        return getInstance.invoke(null);
    }

    /**
     * Calls BingoOverlayAnalyzer.ensureTemplates(Minecraft); any failure or non-List result gives
     * an empty list.
     */
    private static List<?> analyzerTemplates(Object mc) {
        try {
            Class<?> analyzer = Class.forName("net.oblanor.overlay.BingoOverlayAnalyzer");
            Method ensure = analyzer.getDeclaredMethod("ensureTemplates", Class.forName("net.minecraft.client.Minecraft"));
            ensure.setAccessible(true);
            Object result = ensure.invoke(null, mc);
            return result instanceof List<?> list ? list : List.of();
        } catch (Throwable ignored) {
        }
        return List.of();
    }

    private static String templateId(Object template) {
        try {
            Method method = template.getClass().getDeclaredMethod("id");
            method.setAccessible(true);
            Object value = method.invoke(template);
            return value == null ? "" : value.toString();
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Drops everything up to the first colon, so "minecraft:stone" becomes "stone"; text without a
     * colon is returned whole.
     */
    private static String idPath(String id) {
        if (id == null) {
            return "";
        }
        int colon = id.indexOf(':');
        return colon >= 0 ? id.substring(colon + 1) : id;
    }

    /**
     * Mean squared RGB distance over the template's opaque pixels, reading channels from the low
     * byte upward. Example: dr 10, dg 0, db 20 on one pixel gives 500. No opaque pixels, or any
     * failure, gives Double.MAX_VALUE, which never wins.
     */
    private static double templateDistance(int[] sample, Object template) {
        try {
            Method palette = template.getClass().getDeclaredMethod("mapPalettePixels");
            Method mask = template.getClass().getDeclaredMethod("opaqueMask");
            palette.setAccessible(true);
            mask.setAccessible(true);
            int[] templatePixels = (int[]) palette.invoke(template);
            boolean[] opaque = (boolean[]) mask.invoke(template);
            long sum = 0L;
            int count = 0;
            for (int i = 0; i < sample.length && i < templatePixels.length && i < opaque.length; i++) {
                if (!opaque[i]) {
                    continue;
                }
                int a = sample[i];
                int b = templatePixels[i];
                int dr = (a & 0xff) - (b & 0xff);
                int dg = ((a >> 8) & 0xff) - ((b >> 8) & 0xff);
                int db = ((a >> 16) & 0xff) - ((b >> 16) & 0xff);
                sum += (long) dr * dr + (long) dg * dg + (long) db * db;
                count++;
            }
            return count == 0 ? Double.MAX_VALUE : (double) sum / count;
        } catch (Throwable ignored) {
            return Double.MAX_VALUE;
        }
    }

    /**
     * Cell bounds come from the grid position. Example: column 2 of 5 spans x 51 to 75. Within the
     * cell it finds the bounding box of pixels whose color differs from the background by more
     * than 1700 (squared distance) and pads it by one pixel, clamped to the cell. If no pixel
     * qualifies, the whole cell is used. It then takes a 16x16 nearest-neighbour sample; dividing
     * by 15 puts the last sample on the box edge.
     */
    private static int[] sampleMapCell(byte[] colors, int background, int col, int row, int cardSide, int cardRows) {
        int minX = Math.max(0, (int) Math.floor((col * 128.0) / cardSide));
        int maxX = Math.min(127, (int) Math.floor(((col + 1) * 128.0) / cardSide) - 1);
        int minY = Math.max(0, (int) Math.floor((row * 128.0) / cardRows));
        int maxY = Math.min(127, (int) Math.floor(((row + 1) * 128.0) / cardRows) - 1);

        int foundMinX = maxX;
        int foundMaxX = minX;
        int foundMinY = maxY;
        int foundMaxY = minY;
        int backgroundColor = mapColor(background);
        boolean found = false;
        for (int y = minY; y <= maxY; y++) {
            for (int x = minX; x <= maxX; x++) {
                int packed = colors[(y * 128) + x] & 0xff;
                int color = mapColor(packed);
                if (colorDistanceSq(color, backgroundColor) > 1700) {
                    found = true;
                    foundMinX = Math.min(foundMinX, x);
                    foundMaxX = Math.max(foundMaxX, x);
                    foundMinY = Math.min(foundMinY, y);
                    foundMaxY = Math.max(foundMaxY, y);
                }
            }
        }
        if (!found) {
            foundMinX = minX;
            foundMaxX = maxX;
            foundMinY = minY;
            foundMaxY = maxY;
        } else {
            foundMinX = Math.max(minX, foundMinX - 1);
            foundMaxX = Math.min(maxX, foundMaxX + 1);
            foundMinY = Math.max(minY, foundMinY - 1);
            foundMaxY = Math.min(maxY, foundMaxY + 1);
        }

        int[] out = new int[16 * 16];
        for (int sy = 0; sy < 16; sy++) {
            int y = foundMinY + (sy * Math.max(1, foundMaxY - foundMinY) / 15);
            for (int sx = 0; sx < 16; sx++) {
                int x = foundMinX + (sx * Math.max(1, foundMaxX - foundMinX) / 15);
                out[(sy * 16) + sx] = mapColor(colors[(y * 128) + x] & 0xff);
            }
        }
        return out;
    }

    /**
     * Histogram of packed color ids over the inner 120x120 region, skipping a 4-pixel border. The
     * most frequent id wins, and ties keep the lower id.
     */
    private static int estimatePackedBackground(byte[] colors) {
        int[] counts = new int[256];
        for (int y = 4; y < 124; y++) {
            for (int x = 4; x < 124; x++) {
                counts[colors[(y * 128) + x] & 0xff]++;
            }
        }
        int best = 0;
        for (int i = 1; i < counts.length; i++) {
            if (counts[i] > counts[best]) {
                best = i;
            }
        }
        return best;
    }

    /**
     * Converts a packed map color id to RGB through the game's MapColor class; returns 0 on any
     * failure.
     */
    private static int mapColor(int packed) {
        try {
            Class<?> mapColor = Class.forName("net.minecraft.world.level.material.MapColor");
            Method getColor = mapColor.getMethod("getColorFromPackedId", int.class);
            Object value = getColor.invoke(null, packed);
            return value instanceof Integer rgb ? rgb : 0;
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * Example: identical colors give 0; a difference of 40 in one channel gives 1600.
     */
    private static int colorDistanceSq(int a, int b) {
        int dr = (a & 0xff) - (b & 0xff);
        int dg = ((a >> 8) & 0xff) - ((b >> 8) & 0xff);
        int db = ((a >> 16) & 0xff) - ((b >> 16) & 0xff);
        return dr * dr + dg * dg + db * db;
    }

    /**
     * Returns "" when STATE or searchBuffer is unavailable, which callers treat as no captured
     * text.
     */
    private static String rawSearchText() {
        try {
            Field stateField = BingoOverlayCore.class.getDeclaredField("STATE");
            stateField.setAccessible(true);
            Object state = stateField.get(null);
            Field buffer = state.getClass().getDeclaredField("searchBuffer");
            buffer.setAccessible(true);
            Object value = buffer.get(state);
            return value == null ? "" : value.toString();
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * False when the flag cannot be read, so shouldSkipStyledReplace goes on to compare counts.
     */
    private static boolean isSearchCaptureActive() {
        try {
            Field stateField = BingoOverlayCore.class.getDeclaredField("STATE");
            stateField.setAccessible(true);
            Object state = stateField.get(null);
            Field awaiting = state.getClass().getDeclaredField("awaitingSearch");
            awaiting.setAccessible(true);
            return awaiting.getBoolean(state);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Delegates to BingoOverlayCore.parseItemsFromText; failure or a non-List result gives an
     * empty list.
     */
    private static List<?> rawParsedItems(String rawText) {
        try {
            Method parse = BingoOverlayCore.class.getDeclaredMethod("parseItemsFromText", String.class);
            parse.setAccessible(true);
            Object value = parse.invoke(null, rawText);
            return value instanceof List<?> list ? list : List.of();
        } catch (Throwable ignored) {
            return List.of();
        }
    }

    /**
     * Keeps only the text after the last header, then finds the first whole-token position of
     * every registry key in it, in underscored form. Keys with underscores match only where the
     * text has the same underscores. Hits are ordered by position and deduplicated by item path,
     * so each item appears once at its earliest spot.
     */
    private static List<Object> registryScanRawItems(String rawText) {
        String normalized = normalize(rawText);
        if (normalized.isBlank()) {
            return List.of();
        }

        String marker = "your bingo items";
        int markerIndex = normalized.lastIndexOf(marker);
        if (markerIndex >= 0) {
            normalized = normalized.substring(markerIndex + marker.length()).trim();
        }

        Map<String, Object> registry = registryLookup();
        List<RawHit> hits = new ArrayList<>();
        for (Map.Entry<String, Object> entry : registry.entrySet()) {
            String token = normalize(entry.getKey()).replace(' ', '_');
            int index = tokenIndex(normalized, token);
            if (index >= 0) {
                hits.add(new RawHit(index, token.length(), entry.getValue()));
            }
        }

        // Earliest position first; longer tokens win at the same position.
        hits.sort(Comparator.comparingInt((RawHit hit) -> hit.index)
                .thenComparing(hit -> -hit.length));

        List<Object> out = new ArrayList<>();
        Set<String> used = new HashSet<>();
        for (RawHit hit : hits) {
            String path = itemPath(hit.item);
            if (path.isBlank() || !used.add(path)) {
                continue;
            }
            out.add(hit.item);
        }
        return out;
    }

    /**
     * Returns the first occurrence bounded by non-token characters. Example: "stone" in
     * "cobblestone stone" skips index 6, where an 'e' precedes it, and returns 12.
     */
    private static int tokenIndex(String text, String token) {
        if (text.isBlank() || token.isBlank()) {
            return -1;
        }
        int start = 0;
        while (start < text.length()) {
            int found = text.indexOf(token, start);
            if (found < 0) {
                return -1;
            }
            int before = found - 1;
            int after = found + token.length();
            boolean leftOk = before < 0 || !isItemTokenChar(text.charAt(before));
            boolean rightOk = after >= text.length() || !isItemTokenChar(text.charAt(after));
            if (leftOk && rightOk) {
                return found;
            }
            start = found + 1;
        }
        return -1;
    }

    private static boolean isItemTokenChar(char c) {
        return (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_';
    }

    /**
     * Looks only at fields declared on the target's own class and throws when the field is
     * missing; prepareManualSearchCapture catches it.
     */
    private static void setBoolean(Object target, String fieldName, boolean value) throws ReflectiveOperationException {
        Field field = target.getClass().getDeclaredField(fieldName);
        field.setAccessible(true);
        field.setBoolean(target, value);
    }

    private static void setInt(Object target, String fieldName, int value) throws ReflectiveOperationException {
        Field field = target.getClass().getDeclaredField(fieldName);
        field.setAccessible(true);
        field.setInt(target, value);
    }

    private static void clearStringBuilder(Object target, String fieldName) throws ReflectiveOperationException {
        Field field = target.getClass().getDeclaredField(fieldName);
        field.setAccessible(true);
        Object value = field.get(target);
        if (value instanceof StringBuilder builder) {
            builder.setLength(0);
        }
    }

    private static void clearCollection(Object target, String fieldName) throws ReflectiveOperationException {
        Field field = target.getClass().getDeclaredField(fieldName);
        field.setAccessible(true);
        Object value = field.get(target);
        if (value instanceof Collection<?> collection) {
            collection.clear();
        }
    }

    private static void clearMap(Object target, String fieldName) throws ReflectiveOperationException {
        Field field = target.getClass().getDeclaredField(fieldName);
        field.setAccessible(true);
        Object value = field.get(target);
        if (value instanceof Map<?, ?> map) {
            map.clear();
        }
    }

    /**
     * Marks keyed by item path instead of slot, so they stay valid after the card is reordered.
     */
    private static final class CompletionSnapshot {
        private final Set<String> completedPaths = new HashSet<>();
        private final Set<String> highlightedPaths = new HashSet<>();
        private final Set<String> sharedPaths = new HashSet<>();
        private final Set<String> blockedPaths = new HashSet<>();
        private final Map<String, Object> completedPlayers = new HashMap<>();
        private final Map<String, Object> blockedPlayers = new HashMap<>();
    }

    /**
     * A registry match's position in the text and its token length, used for sorting.
     */
    private record RawHit(int index, int length, Object item) {
    }

    /**
     * Earliest plain substring index among the item's token forms. Unlike tokenIndex this is not
     * whole-word, so "stone" also matches inside "cobblestone". Returns -1 when no form is found.
     */
    private static int rawPosition(String normalizedText, Object item) {
        int best = Integer.MAX_VALUE;
        for (String token : itemTokens(item)) {
            if (token.isBlank()) {
                continue;
            }
            int index = normalizedText.indexOf(token);
            if (index >= 0 && index < best) {
                best = index;
            }
        }
        return best == Integer.MAX_VALUE ? -1 : best;
    }

    /**
     * Four lookup forms: normalized display name, normalized path, spaced path and raw lowercase
     * path; blank forms are skipped by rawPosition.
     */
    private static List<String> itemTokens(Object item) {
        String display = itemDisplayName(item);
        String path = itemPath(item);
        return List.of(
                normalize(display),
                normalize(path),
                normalize(path.replace('_', ' ')),
                path.toLowerCase(Locale.ROOT)
        );
    }

    /**
     * Item to default stack to hover name to plain string, by reflection; "" on any failure.
     */
    private static String itemDisplayName(Object item) {
        try {
            Method getDefaultInstance = item.getClass().getMethod("getDefaultInstance");
            Object stack = getDefaultInstance.invoke(item);
            Method getHoverName = stack.getClass().getMethod("getHoverName");
            Object component = getHoverName.invoke(stack);
            Method getString = component.getClass().getMethod("getString");
            Object value = getString.invoke(component);
            return value == null ? "" : value.toString();
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Uses the first one-argument getKey method found on the item registry and reads its path.
     * When that fails or gives a blank path, it falls back to the text after the first colon of
     * toString; null gives "". The registry is looked up again on every call.
     */
    private static String itemPath(Object item) {
        try {
            Class<?> builtIn = Class.forName("net.minecraft.core.registries.BuiltInRegistries");
            Field field = builtIn.getField("ITEM");
            Object registry = field.get(null);
            Method getKey = null;
            for (Method method : registry.getClass().getMethods()) {
                if ("getKey".equals(method.getName()) && method.getParameterCount() == 1) {
                    getKey = method;
                    break;
                }
            }
            if (getKey != null) {
                Object key = getKey.invoke(registry, item);
                String path = keyPath(key);
                if (!path.isBlank()) {
                    return path;
                }
            }
        } catch (Throwable ignored) {
        }
        String text = item == null ? "" : item.toString();
        int colon = text.indexOf(':');
        return colon >= 0 ? text.substring(colon + 1) : text;
    }

    /**
     * Prefers getPath, and otherwise uses the text after the first colon of toString; null gives
     * "".
     */
    private static String keyPath(Object key) {
        if (key == null) {
            return "";
        }
        try {
            Method getPath = key.getClass().getMethod("getPath");
            Object path = getPath.invoke(key);
            if (path != null) {
                return path.toString();
            }
        } catch (Throwable ignored) {
        }
        String text = key.toString();
        int colon = text.indexOf(':');
        return colon >= 0 ? text.substring(colon + 1) : text;
    }

    /**
     * Throttled to one print per 3 seconds. It flattens newlines, truncates the raw text to 600
     * characters and lists up to 20 items as path@position, with -1 for no position.
     */
    private static void debug(String rawText, List<?> items, Map<Object, Integer> positions, int matched, String mode) {
        long now = System.currentTimeMillis();
        if (now - lastDebugAt < 3000L) {
            return;
        }
        lastDebugAt = now;
        try {
            String sample = rawText.replace('\n', ' ').replace('\r', ' ');
            if (sample.length() > 600) {
                sample = sample.substring(0, 600);
            }
            StringBuilder top = new StringBuilder();
            int lim = Math.min(20, items.size());
            for (int i = 0; i < lim; i++) {
                Object item = items.get(i);
                if (i > 0) {
                    top.append(" | ");
                }
                top.append(itemPath(item))
                        .append("@")
                        .append(positions.getOrDefault(item, -1));
            }
            System.out.println("[BingoOverlay] search-order mode=" + mode
                    + " rawLen=" + rawText.length()
                    + " styledCount=" + items.size()
                    + " matched=" + matched
                    + " first=" + top
                    + " rawSample='" + sample + "'");
        } catch (Throwable ignored) {
        }
    }

    /**
     * Lowercases, turns every character other than a-z, 0-9, underscore or space into a space,
     * collapses whitespace and trims. Example: "x2 Diamond-Sword!" becomes "x2 diamond sword";
     * null becomes "".
     */
    private static String normalize(String text) {
        if (text == null) {
            return "";
        }
        return text.toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9_ ]", " ")
                .replaceAll("\\s+", " ")
                .trim();
    }
}
