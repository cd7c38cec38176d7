package net.oblanor.overlay;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.item.Item;

public class BingoOverlayCore {
    private static final Path LAYOUT_PATH = Paths.get("bingooverlay-hud.properties");
    private static final CardState STATE = new CardState();

    private static final int HEAD_TEXTURE_SIZE = 64;
    private static final int[] TEAM_COLORS = {
        0x222222,
        0x0000AA,
        0x00AA00,
        0x00AAAA,
        0xAA0000,
        0xAA00AA,
        0xFFAA00,
        0xAAAAAA,
        0x555555,
        0x5555FF,
        0x55FF55,
        0x55FFFF,
        0xFF5555,
        0xFF55FF,
        0xFFFF55,
        0xFFFFFF,
        0xFF91C8
    };

    /**
     * Marks every slot as shared-completed once the local side's merged score equals the card
     * size. This only runs in "full" mode with no blocked slots. With teams detected, all
     * teammates' scores are summed; otherwise only the local player's.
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

        Set<Integer> missing = new HashSet<>();
        // Nothing to do once auto-completed slots already cover the whole card.
        if (STATE.autoCompletedSlots.size() >= total) return;
        for (int i = 0; i < total; i++) {
            missing.add(i);
        }
        applySharedCompletionSlots(missing, mc);
    }

    /**
     * Entries whose names resolve to the same canonical form are summed under one key. The first
     * display name seen becomes that key, and the linked map keeps first-seen order.
     */
    private static Map<String, Integer> mergeScoreMap(Map<String, Integer> input) {
        Map<String, Integer> out = new LinkedHashMap<>();
        Map<String, String> canonicalToDisplay = new HashMap<>();
        for (Map.Entry<String, Integer> entry : input.entrySet()) {
            String display = displayNameForScorePlayer(entry.getKey());
            String canonical = canonicalPlayerName(display);
            // If the online display name canonicalises to blank, the raw score name is used
            // instead.
            if (canonical.isBlank()) canonical = canonicalPlayerName(entry.getKey());
            String key = canonicalToDisplay.computeIfAbsent(canonical, ignored -> display);
            out.merge(key, entry.getValue(), Integer::sum);
        }
        return out;
    }

    private static String displayNameForScorePlayer(String player) {
        PlayerInfo info = playerInfoForName(Minecraft.getInstance(), player);
        return info == null ? player : info.getProfile().name();
    }

    private static void drawScaledText(GuiGraphicsExtractor g, Minecraft mc, String text, int x, int y, int color, boolean shadow, float scale) {
        // Scales within 1% of 1.0 skip the matrix push. Otherwise the origin is moved before
        // scaling, so x and y themselves are not scaled.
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

    private static void drawPlayerHead(GuiGraphicsExtractor g, Minecraft mc, String player, int x, int y, int size) {
        Identifier texture = playerSkinTexture(mc, player);
        if (texture == null) {
            // Without a resolvable skin, a plain dark square keeps the layout in place.
            g.fill(x, y, x + size, y + size, 0xFF303030);
            return;
        }
        // Face region at (8,8) of the 64x64 skin. The hat layer at (40,8) is drawn second so it
        // sits on top.
        g.blit(RenderPipelines.GUI_TEXTURED, texture, x, y, 8.0F, 8.0F, size, size, 8, 8, HEAD_TEXTURE_SIZE, HEAD_TEXTURE_SIZE);
        g.blit(RenderPipelines.GUI_TEXTURED, texture, x, y, 40.0F, 8.0F, size, size, 8, 8, HEAD_TEXTURE_SIZE, HEAD_TEXTURE_SIZE);
    }

    /**
     * Mode values: 0 none, 1 card, 2 scoreboard, 3 both.
     */
    private static boolean showCardPlayerHeads() {
        return STATE.playerHeadsMode == 1 || STATE.playerHeadsMode == 3;
    }

    private static boolean showScoreboardPlayerHeads() {
        return STATE.playerHeadsMode == 2 || STATE.playerHeadsMode == 3;
    }

    private static String playerHeadsModeLabel() {
        return switch (STATE.playerHeadsMode) {
            case 0 -> "none";
            case 1 -> "card";
            case 2 -> "scoreboard";
            default -> "both";
        };
    }

    private static void cyclePlayerHeadsMode() {
        // Cycles both → card → scoreboard → none → both. Out-of-range values restart at both.
        STATE.playerHeadsMode = switch (STATE.playerHeadsMode) {
            case 3 -> 1;
            case 1 -> 2;
            case 2 -> 0;
            default -> 3;
        };
    }

    private static Identifier playerSkinTexture(Minecraft mc, String player) {
        PlayerInfo info = playerInfoForName(mc, player);
        if (info == null) return null;
        PlayerSkin skin = info.getSkin();
        return skin == null || skin.body() == null ? null : skin.body().texturePath();
    }

    private static PlayerInfo playerInfoForName(Minecraft mc, String player) {
        if (mc.player == null || mc.player.connection == null || player == null || player.isBlank()) return null;
        String wanted = canonicalPlayerName(player);
        for (PlayerInfo info : mc.player.connection.getOnlinePlayers()) {
            String profileName = info.getProfile().name();
            String profileKey = canonicalPlayerName(profileName);
            // Returns the first online player matching either case-insensitively or by canonical
            // name. Returns null when not connected or when the name is null or blank.
            if (profileName.equalsIgnoreCase(player) || profileKey.equals(wanted)) return info;
        }
        return null;
    }

    private static void ensurePanelBounds(Minecraft mc, int side) {
        int guiW = mc.getWindow().getGuiScaledWidth();
        int guiH = mc.getWindow().getGuiScaledHeight();

        // Width or height of zero or less means no saved layout. A square panel of max(330,
        // side*52) is used: side 5 gives 330, side 7 gives 364. It is capped to the window minus
        // 16 and placed 180 left of the right edge.
        if (STATE.panelW <= 0 || STATE.panelH <= 0) {
            int desired = Math.max(330, side * 52);
            STATE.panelW = Math.min(guiW - 16, desired);
            STATE.panelH = Math.min(guiH - 16, desired);
            STATE.panelX = Math.max(8, guiW - STATE.panelW - 180);
            STATE.panelY = 8;
        }

        // The Math.max keeps the upper bound at or above the minimum when the window is smaller
        // than the panel minimum plus margins. These clamps also bound the scale and limit values
        // that loadLayout reads unclamped.
        STATE.panelW = Mth.clamp(STATE.panelW, 40, Math.max(40, guiW - 16));
        STATE.panelH = Mth.clamp(STATE.panelH, 40, Math.max(40, guiH - 16));
        STATE.panelX = Mth.clamp(STATE.panelX, 8, Math.max(8, guiW - STATE.panelW - 8));
        STATE.panelY = Mth.clamp(STATE.panelY, 8, Math.max(8, guiH - STATE.panelH - 8));
        STATE.textScalePercent = Mth.clamp(STATE.textScalePercent, 0, 150);
        STATE.iconScalePercent = Mth.clamp(STATE.iconScalePercent, 0, 220);
        STATE.scoreCountLimit = Mth.clamp(STATE.scoreCountLimit, 0, 20);
    }

    private static void ensureScoreboardBounds(Minecraft mc) {
        int guiW = mc.getWindow().getGuiScaledWidth();
        int guiH = mc.getWindow().getGuiScaledHeight();
        if (STATE.scoreboardW <= 0) {
            STATE.scoreboardW = 156;
        }
        STATE.scoreboardW = Mth.clamp(STATE.scoreboardW, 48, Math.max(48, guiW - 16));
        STATE.scoreboardH = Mth.clamp(STATE.scoreboardH, 18, Math.max(18, guiH - 16));
        // A negative position means unplaced; the default is the top-right corner with an 8-pixel
        // margin.
        if (STATE.scoreboardX < 0 || STATE.scoreboardY < 0) {
            STATE.scoreboardX = Math.max(8, guiW - STATE.scoreboardW - 8);
            STATE.scoreboardY = 8;
        }
        // Y is limited by the taller of the last drawn and stored heights, so the bottom edge
        // stays on screen.
        int panelH = Math.max(18, Math.max(STATE.scoreboardLastH, STATE.scoreboardH));
        STATE.scoreboardX = Mth.clamp(STATE.scoreboardX, 8, Math.max(8, guiW - STATE.scoreboardW - 8));
        STATE.scoreboardY = Mth.clamp(STATE.scoreboardY, 8, Math.max(8, guiH - panelH - 8));
    }

    private static void loadLayout() {
        try {
            if (!Files.exists(LAYOUT_PATH)) return;
            Properties p = new Properties();
            try (InputStream in = Files.newInputStream(LAYOUT_PATH)) {
                p.load(in);
            }
            // One malformed number aborts the rest of loading silently. Fields already assigned
            // keep their new values, and later fields keep their current ones.
            STATE.panelX = Integer.parseInt(p.getProperty("x", "-1"));
            STATE.panelY = Integer.parseInt(p.getProperty("y", "-1"));
            STATE.panelW = Integer.parseInt(p.getProperty("w", "-1"));
            STATE.panelH = Integer.parseInt(p.getProperty("h", "-1"));
            STATE.scoreFramePercent = Mth.clamp(Integer.parseInt(p.getProperty("score_frame", "100")), 0, 100);
            STATE.scoreTransparencyPercent = Mth.clamp(Integer.parseInt(p.getProperty("score_transparency", "0")), 0, 100);
            // Clamped so the saved value is always a valid TEAM_COLORS index.
            STATE.manualTeamColor = Mth.clamp(Integer.parseInt(p.getProperty("team_color", "11")), 0, TEAM_COLORS.length - 1);
            STATE.cardFramePercent = Mth.clamp(Integer.parseInt(p.getProperty("card_frame", "100")), 0, 100);
            STATE.cardTransparencyPercent = Mth.clamp(Integer.parseInt(p.getProperty("card_transparency", "0")), 0, 100);
            STATE.textScalePercent = Integer.parseInt(p.getProperty("text_scale", "100"));
            STATE.iconScalePercent = Integer.parseInt(p.getProperty("icon_scale", "100"));
            STATE.scoreCountLimit = Integer.parseInt(p.getProperty("score_count_limit", "8"));
            String playerHeadMode = p.getProperty("player_heads_mode", "");
            if (!playerHeadMode.isBlank()) {
                STATE.playerHeadsMode = Mth.clamp(Integer.parseInt(playerHeadMode), 0, 3);
            } else {
                boolean legacyPlayerHeads = Boolean.parseBoolean(p.getProperty("player_heads", "true"));
                STATE.playerHeadsMode = legacyPlayerHeads ? 3 : 0;
            }
            STATE.hideOffhandMap = Boolean.parseBoolean(p.getProperty("hide_offhand_map", "false"));
            STATE.scoreboardX = Integer.parseInt(p.getProperty("scoreboard_x", "-1"));
            STATE.scoreboardY = Integer.parseInt(p.getProperty("scoreboard_y", "-1"));
            STATE.scoreboardW = Integer.parseInt(p.getProperty("scoreboard_w", Integer.toString(156)));
            STATE.scoreboardH = Integer.parseInt(p.getProperty("scoreboard_h", Integer.toString(18)));
            STATE.sliderPanelX = Integer.parseInt(p.getProperty("slider_x", "10"));
            STATE.sliderPanelY = Integer.parseInt(p.getProperty("slider_y", "-1"));
            STATE.sliderPanelW = Integer.parseInt(p.getProperty("slider_w", "128"));
            STATE.sliderPanelH = Integer.parseInt(p.getProperty("slider_h", "42"));
            // Entries are separated by ';' to match saveLayout. They are trimmed, and empty tokens
            // are dropped.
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
            // Both keys are written, so a reader of player_heads alone still gets a value; any
            // non-zero mode counts as true.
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

    private static void requestSearch(Minecraft mc, boolean force) {
        if (mc.player == null || mc.player.connection == null) return;
        // Unless forced, requests within the 10-tick cooldown set below are dropped.
        if (!force && STATE.requestCooldown > 0) return;

        STATE.awaitingSearch = true;
        // Capture and chat suppression both start at 200 ticks. The parse count starts at 0, so
        // the first non-empty parse can always replace the card.
        STATE.captureTicksRemaining = 200;
        STATE.stableTicks = 0;
        STATE.markerSeen = false;

        STATE.searchBestParsedCount = 0;
        STATE.searchChatSuppressTicks = 200;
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

        STATE.requestCooldown = 10;
        mc.player.connection.sendCommand("search");
    }

    private static void finalizeSearchCapture(boolean lockCardContents) {
        BingoOverlaySearchOrderSupport.applyFinalSearchCapture();
        STATE.awaitingSearch = false;
        // An empty capture leaves the card unlocked, so the next search can still fill it.
        if (lockCardContents && !STATE.items.isEmpty()) {
            STATE.cardContentsLocked = true;
        }
        // Fallback lockout handling runs only when opponent blocks are still pending and their
        // scan window has ended.
        if (STATE.pendingOpponentBlocks > 0 && STATE.opponentBlockScanTicks <= 0) {
            applyFallbackPendingLockoutBlocks(Minecraft.getInstance());
        }
        STATE.allowCardRescanReplace = false;
        STATE.initialSearchDelayTicks = 0;
    }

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
        STATE.recipeTooltipCache.clear();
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
     * Lines are compared by text and count, not by position. Identical lines that were in chat
     * before the search are skipped by subtracting their baseline count.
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
            // Each copy of a line beyond the baseline is handled once. A copy already handled in
            // an earlier poll is not handled again. Example: baseline 2, now 4 in chat, consumed 1
            // gives available 2, so one more call is made.
            for (int i = consumed; i < available; i++) {
                handleBufferedLine(line);
            }
            // Consumed is recorded only for lines with new copies, so lines still at or below
            // their baseline never get an entry.
            if (available > 0) {
                STATE.searchChatConsumedCounts.put(line, available);
            }
        }
    }

    private static void handleBufferedLine(String plain) {
        boolean looksSearchResponse = isLikelySearchResponseLine(plain);

        if (!looksSearchResponse) {
            return;
        }

        // A header line sets markerSeen, but the line is buffered either way.
        if (isSearchHeaderLine(plain)) STATE.markerSeen = true;
        STATE.searchBuffer.append('\n').append(plain);

        // Parsing the accumulated buffer rather than the single line lets entries split across
        // chat lines parse.
        List<Item> parsed = parseItemsFromText(STATE.searchBuffer.toString());
        maybeReplaceCardItemsFromSearch(parsed);
    }

    private static void maybeReplaceCardItemsFromSearch(List<Item> parsed) {
        if (parsed == null || parsed.isEmpty()) {
            return;
        }

        int parsedCount = parsed.size();
        // The buffer is re-parsed whole after every line, so a later parse can yield fewer items.
        // Once the card has items, such a shorter result is ignored and cannot shrink the card.
        if (parsedCount < STATE.searchBestParsedCount && !STATE.items.isEmpty()) {
            return;
        }

        // A locked card is replaced only while a rescan is explicitly allowed. An identical list
        // never resets stableTicks.
        boolean shouldReplace = !STATE.cardContentsLocked || STATE.allowCardRescanReplace;
        if (shouldReplace && !parsed.equals(STATE.items)) {
            STATE.stableTicks = 0;
            replaceCardItems(parsed);
        }

        if (parsedCount > STATE.searchBestParsedCount) {
            STATE.searchBestParsedCount = parsedCount;
        }
    }

    private static void replaceCardItems(List<Item> parsedItems) {
        STATE.items.clear();
        STATE.items.addAll(parsedItems);
        // Slot indices below are computed after reordering. All slot-keyed state is rebuilt from
        // the item-keyed sets, because old indices no longer point at the same items.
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
        STATE.recipeTooltipCache.clear();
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

    private static void resetScoreboard() {
        STATE.playerScores.clear();
        STATE.scoreboardAnimRows.clear();
        STATE.scoreChatLineCounts.clear();
        STATE.lastScoreLine = "";
        // Sets the last score tick far in the past, so the next score line is not treated as a
        // recent one.
        STATE.lastScoreLineTick = -1000L;
    }
}
