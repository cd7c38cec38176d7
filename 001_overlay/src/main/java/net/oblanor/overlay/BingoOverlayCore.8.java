package net.oblanor.overlay;
import com.mojang.logging.LogUtils;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import net.minecraft.client.Minecraft;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.MapItem;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

import org.slf4j.Logger;

public class BingoOverlayCore {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final CardState STATE = new CardState();

    private record BlockedCandidate(int slot, int score) {}

    private record GridBounds(int minX, int maxX, int minY, int maxY) {}

    private record MapSnapshot(long tick, List<int[]> cells, byte[] colors) {}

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
                // With a baseline, a cell only counts if something actually changed toward
                // blocked. A cell that was already red before the baseline is ignored.
                if (!newBlockedDelta && barrierGain <= 0 && redGain <= 0) {
                    continue;
                }
                // A barrier gain outweighs a red gain. The 1200 bonus for a cell newly blocked by
                // delta outranks almost any pixel-based score.
                score = barrierGain * 10 + redGain * 6 + rawDelta * 2 + currentRedScore(current);
                if (newBlockedDelta) {
                    score += 1200;
                }
            } else {
                // Without a baseline for this slot, the current redness alone must be positive.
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
     * Only a red gain in some cell counts as a change. A null or empty list on either side reports
     * no change.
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
     * Checks run in this order: bounds, local completion, completion shown on the map, then
     * already blocked. It returns true only when the slot is newly blocked.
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
        // A green mark on the map means the slot is ours. It is recorded as completed instead of
        // blocked.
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
        // Blocking a slot clears any completion or highlight state it had, so a slot is never both
        // completed and blocked.
        STATE.highlightedSlots.remove(slot);
        STATE.autoCompletedSlots.remove(slot);
        STATE.sharedCompletedSlots.remove(slot);
        STATE.blockedSlots.add(slot);
        STATE.blockedItems.add(item);
        STATE.announcedBlockedSlots.add(slot);
        // The opponent name is stored only when one is pending. Otherwise the slot is blocked
        // without an owner.
        if (!STATE.pendingOpponentPlayer.isBlank()) {
            STATE.blockedSlotPlayers.put(slot, STATE.pendingOpponentPlayer);
        }
        return true;
    }

    /**
     * Applies at most one block per call. The pending state is cleared as soon as nothing more is
     * expected or lockout mode is off.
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
     * Search results are trusted first. A map-derived slot needs a score of at least 20, and a
     * ranked candidate must also still look blocked on the current map.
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

    private static boolean isVisiblyBlockedCandidate(List<int[]> currentCells, int slot) {
        if (slot < 0 || slot >= currentCells.size()) {
            return false;
        }
        int[] current = currentCells.get(slot);
        return isBlockedCell(current) && !hasGreenCompletionMark(current);
    }

    private static int pickFallbackOpponentBlockSlotFromSearch() {
        // Gives up while team completions are still pending, or when search reports more new
        // completions than opponent blocks are expected. Either way the new items cannot be
        // matched to blocks.
        Set<Item> newCompletions = pendingOpponentCompletedSearchItems(STATE.searchParsedCompletedItems);
        if (STATE.pendingTeamCompletionTicks > 0 || newCompletions.size() > STATE.pendingOpponentBlocks) {
            return -1;
        }
        // Returns the first slot, in board order, whose item search reports completed but that was
        // not completed at the baseline.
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
     * Uses the cached samples, and takes a live sample of the map only when no cache exists yet.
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
     * A strictly higher score is required, so the earliest slot seen keeps a tie. When no map
     * samples are cached yet, the visibility check is skipped.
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
     * Tries sources in a fixed order. First the best candidate remembered during waiting, then a
     * visibly blocked cell, then the top eligible delta-ranked cell, and last a forced pick.
     * Returns null only if none of these yields a slot.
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
            // These penalties push cells showing a completion tick or green mark below zero, so
            // the score > 0 check at the return drops them.
            if (isCompletedTickCell(current)) {
                score -= 250;
            }
            if (hasGreenCompletionMark(current)) {
                score -= 3000;
            }
            // Eligibility is tested after scoring, so an already completed or blocked item is
            // never forced.
            if (!isEligibleOpponentBlockSlot(i)) {
                continue;
            }
            if (forced == null || score > forced.score()) {
                forced = new BlockedCandidate(i, score);
            }
        }
        return forced != null && forced.score() > 0 ? forced : null;
    }

    private static void finishPendingBlockInference(List<int[]> currentCells) {
        consumePendingOpponentBlocks(1);
    }

    /**
     * The count is clamped at zero. While more blocks remain, the next scan waits 220 ticks and a
     * search is queued; at zero, the next scan is due after 1 tick and the inference state is
     * cleared.
     */
    private static void consumePendingOpponentBlocks(int count) {
        STATE.pendingOpponentBlocks = Math.max(0, STATE.pendingOpponentBlocks - count);
        // The remembered best candidate belongs to the block just consumed, so it must not carry
        // over to the next one.
        STATE.bestPendingBlockedSlot = -1;
        STATE.bestPendingBlockedScore = Integer.MIN_VALUE;
        STATE.pendingOpponentBlockWaitCycles = 0;
        if (STATE.pendingOpponentBlocks == 0) {
            STATE.opponentBlockScanTicks = 1;
            clearPendingOpponentBlockInference();
        } else {
            STATE.opponentBlockScanTicks = 220;
            STATE.queuedSearch = true;
        }
    }

    /**
     * Flood-fills the pixels that turned red since the baseline, keeps the heaviest connected
     * cluster, and maps its weighted centroid onto the board grid. Strong red pixels weigh 3 and
     * other red pixels weigh 1. It returns null when the two arrays differ in length, when side is
     * not positive, or when no pixel newly turned red.
     */
    private static BlockedCandidate detectBlockedSlotFromColorDelta(byte[] currentColors, byte[] baselineColors, int side) {
        if (currentColors == null || baselineColors == null || currentColors.length != baselineColors.length || side <= 0) {
            return null;
        }
        boolean[] newRed = new boolean[16384];
        for (int i = 0; i < currentColors.length; i++) {
            // The mask turns the signed byte into a packed colour id from 0 to 255.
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
        // Neighbour offsets for a 128-pixel-wide map: left, right, up and down.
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
                    // A horizontal step that lands in a different row has wrapped around the map
                    // edge, so it is skipped. For example, pixel 127 plus 1 is pixel 128, which is
                    // the first pixel of row 1, not a neighbour.
                    if ((dir == -1 || dir == 1) && (next / 128) != y) {
                        continue;
                    }
                    visited[next] = true;
                    queue[tail++] = next;
                }
            }
            // Total weight decides which cluster wins, and pixel count breaks ties. A strictly
            // larger value is needed, so the cluster found first wins a full tie.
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
        // Scales the centroid across the detected board width and clamps it to 0..side-1. For
        // example, a centroid x of 70 with minX 10, maxX 109 and side 5 gives (60 * 5 / 100) = 3,
        // so column 3.
        int col = Math.min(side - 1, Math.max(0, (int) ((centroidX - bounds.minX) * side / Math.max(1.0, bounds.maxX - bounds.minX + 1.0))));
        int row = Math.min(side - 1, Math.max(0, (int) ((centroidY - bounds.minY) * side / Math.max(1.0, bounds.maxY - bounds.minY + 1.0))));
        int slot = row * side + col;
        return slot >= 0 && slot < STATE.items.size() && !STATE.blockedSlots.contains(slot) && !STATE.announcedBlockedSlots.contains(slot)
                ? new BlockedCandidate(slot, bestWeight)
                : null;
    }

    /**
     * Returns every current cell, even those with negative scores, sorted highest first. Callers
     * must check the slot against the item count and the blocked sets.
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
            // A completion tick costs more than the 180 bonus for a visible block can recover.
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

        // The grid side is the smallest square that holds every item, and cells are read in
        // row-major order. For example, 25 items give side 5, and 20 items also give side 5,
        // leaving the last row partly empty.
        int side = Math.max(1, (int) Math.ceil(Math.sqrt(Math.max(1, STATE.items.size()))));
        GridBounds bounds = detectBoardBounds(data.colors, side);
        for (int i = 0; i < STATE.items.size(); i++) {
            int row = i / side;
            int col = i % side;
            cells.add(sampleGridCell(data.colors, bounds, side, row, col));
        }
        return cells;
    }

    private static byte[] getCurrentMapColors(Minecraft mc) {
        ItemStack mapStack = getMapStack(mc);
        if (mapStack == null || !(mapStack.getItem() instanceof MapItem) || mc == null || mc.level == null) {
            return null;
        }
        MapItemSavedData data = MapItem.getSavedData(mapStack, mc.level);
        // The colours are returned as a copy, so stored snapshots keep their pixels when the map
        // data changes later.
        return data == null || data.colors == null || data.colors.length < 128 * 128 ? null : data.colors.clone();
    }

    /**
     * The previous cell samples are kept as copies before the latest samples replace them. When
     * the map cannot be read as cells, only the colour arrays and history advance, and the cell
     * samples stay as they were.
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
     * Stores deep copies stamped with the client tick and keeps only the newest 40 snapshots.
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
        // Gaining red adds to the score and gaining green subtracts from it. For example, 10 newly
        // red pixels, 4 of them strong, with no green gain, score 10*5 + 4*8 = 82.
        return redGainPixels * 5 + strongRedGainPixels * 8 - greenGainPixels * 4 - strongGreenGainPixels * 8;
    }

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
        // Same pixel counts as barrierDeltaScore but with heavier weights. The 10-red, 4-strong
        // example scores 10*10 + 4*16 = 164, and green gains are penalised harder here.
        return redGainPixels * 10 + strongRedGainPixels * 16 - greenGainPixels * 10 - strongGreenGainPixels * 18;
    }

}
