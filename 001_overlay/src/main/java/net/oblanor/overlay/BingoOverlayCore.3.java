package net.oblanor.overlay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

// Drawing of the bingo card and scoreboard, tracking of which player completed each slot,
// and the team and player score calculations.
public class BingoOverlayCore {
    private static final CardState STATE = new CardState();

    /**
     * Totals for one team plus each member's score, in insertion order.
     */
    private static class TeamProgress {
        final String teamName;
        int totalScore = 0;
        final Map<String, Integer> playerScores = new LinkedHashMap<>();

        private TeamProgress(String teamName) {
            this.teamName = teamName;
        }
    }

    private static void reconcileCompletedHeads(Minecraft mc) {
        if (mc.player == null) return;
        // The card counts as solo either by confirmed solo mode without team tags, or when team
        // tags exist but every listed member canonicalizes to the local player. Solo cards credit
        // every auto-completed slot to the local player.
        boolean soloCard = STATE.confirmedSoloMode && !hasDetectedTeams();
        String localOnly = canonicalPlayerName(mc.player.getGameProfile().name());
        boolean knownSolo = hasDetectedTeams()
                && !STATE.localTeamName.isBlank()
                && !STATE.teamMembers.isEmpty()
                && STATE.teamMembers.stream().allMatch(p -> canonicalPlayerName(p).equals(localOnly));
        soloCard = soloCard || knownSolo;
        for (int slot : STATE.autoCompletedSlots) {
            // Out-of-range indices and blocked slots earn no credit.
            if (slot < 0 || slot >= STATE.items.size() || STATE.blockedSlots.contains(slot)) continue;
            Item item = STATE.items.get(slot);
            String currentCollector = STATE.itemCollectors.get(item);
            if (soloCard) {
                currentCollector = mc.player.getGameProfile().name();
            }
            // A null or blank collector leaves any existing attribution for the slot untouched.
            if (currentCollector != null && !currentCollector.isBlank()) {
                STATE.completedSlotPlayers.put(slot, currentCollector);
                STATE.itemCollectors.put(item, currentCollector);
            }
        }
    }

    private static void attributeSharedSlot(int slot, Set<Integer> beforeSharedSlots) {
        if (slot < 0 || slot >= STATE.items.size()) return;
        Item item = STATE.items.get(slot);
        String collector = STATE.itemCollectors.get(item);
        // Candidates older than 240 client ticks are dropped before any attribution is attempted.
        STATE.pendingCollectors.removeIf(entry -> STATE.clientTick - entry.tick() > 240L);
        // A collector is guessed only in the unambiguous case: the item has no known collector,
        // exactly one shared slot existed before and exactly one candidate is pending. Otherwise
        // the slot stays unattributed.
        if (collector == null && beforeSharedSlots.size() == 1 && STATE.pendingCollectors.size() == 1) {
            collector = STATE.pendingCollectors.removeFirst().player();
            STATE.itemCollectors.put(item, collector);
        }
        // putIfAbsent keeps an earlier attribution for this slot.
        if (collector != null) STATE.completedSlotPlayers.putIfAbsent(slot, collector);
    }

    private static int cardBackgroundColor(int argb) {
        // Alpha is scaled by the remaining opacity, so 0% transparency keeps the colour as is. For
        // example 0xB0 (176) at 25% transparency gives round(176 * 75 / 100) = 132.
        int alpha = Math.round((argb >>> 24) * (100 - STATE.cardTransparencyPercent) / 100.0f);
        return (argb & 0x00FFFFFF) | (alpha << 24);
    }

    private static void drawSlotBackground(GuiGraphicsExtractor g, int x, int y, int x2, int y2, int boxX0, int boxY0, int boxX1, int boxY1) {
        // Fully transparent cards draw no backing at all.
        if (STATE.cardTransparencyPercent >= 100) return;
        // The frame percent grows the dark backing outward from the cell toward the box edge. Ceil
        // makes any nonzero share of a gap cover at least one pixel: x = 20, boxX0 = 17, 50% gives
        // ceil(1.5) = 2, so fx0 = 18.
        float frame = STATE.cardFramePercent / 100.0f;
        int fx0 = x - (int) Math.ceil((x - boxX0) * frame);
        int fy0 = y - (int) Math.ceil((y - boxY0) * frame);
        int fx1 = x2 + (int) Math.ceil((boxX1 - x2) * frame);
        int fy1 = y2 + (int) Math.ceil((boxY1 - y2) * frame);
        g.fill(fx0, fy0, fx1, fy1, cardBackgroundColor(0xB0101010));
        g.fill(fx0, fy0, fx1, fy1, cardBackgroundColor(0x80202020));
        g.fill(x, y, x2, y2, cardBackgroundColor(0x90292929));
    }

    private static void renderCard(GuiGraphicsExtractor g, Minecraft mc, int mouseX, int mouseY, boolean editorOpen) {
        if (BingoOverlayFullscreenSupport.shouldHideCard()) {
            renderScoreboard(g, mc, editorOpen);
            return;
        }
        int total = STATE.items.size();
        // Smallest square grid that fits every item: 25 items give side 5, 26 give side 6 with 36
        // cells, the last 10 drawn empty. An empty card still draws one cell.
        int side = Math.max(1, (int) Math.ceil(Math.sqrt(Math.max(1, total))));
        int cellCount = side * side;
        ensurePanelBounds(mc, side);
        int drawX = STATE.panelX;
        int drawY = STATE.panelY;
        int drawW = STATE.panelW;
        int drawH = STATE.panelH;
        int[] drawBounds = BingoOverlayFullscreenSupport.drawBounds(drawX, drawY, drawW, drawH);
        drawX = drawBounds[0];
        drawY = drawBounds[1];
        drawW = drawBounds[2];
        drawH = drawBounds[3];

        if (BingoOverlayFullscreenSupport.editorChrome(editorOpen)) {
            int rx1 = drawX + drawW - 4;
            int ry0 = drawY + 4;
            int rx0 = rx1 - 12;
            int ry1 = ry0 + 12;
            STATE.rescanButtonX0 = rx0;
            STATE.rescanButtonY0 = ry0;
            STATE.rescanButtonX1 = rx1;
            STATE.rescanButtonY1 = ry1;
            boolean hover = mouseX >= rx0 && mouseX <= rx1 && mouseY >= ry0 && mouseY <= ry1;
            g.fill(rx0, ry0, rx1, ry1, hover ? 0xFF3A5A3A : 0xFF2A3A2A);
            g.fill(rx0 + 1, ry0 + 1, rx1 - 1, ry1 - 1, hover ? 0xFF4E7A4E : 0xFF355335);
            g.text(mc.font, "R", rx0 + 3, ry0 + 2, 0xFFFFFFFF, false);
        }

        // Six pixels of margin on each side, cells at least 4 pixels. A 132-wide panel with side 5
        // gives (132 - 12) / 5 = 24.
        int cellW = Math.max(4, (drawW - 12) / side);
        int cellH = Math.max(4, (drawH - 12) / side);
        int gx = drawX + 6;
        int gy = drawY + 6;
        // Geometry of the grid drawn this frame is kept in STATE for use outside this method.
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
            // Edge cells extend their backing to the panel border. Inner cells stop one pixel into
            // the 2-pixel gap so neighbours meet without overlap.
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
                // The icon may take 56% of the cell height, less 2 pixels. cellH 24 gives iconCap
                // 13 and a base scale of 11 / 16 = 0.6875 before the user percentage and the 0..8
                // clamp.
                int iconCap = Math.max(4, (int) (cellH * 0.56f));
                float maxScaleByHeight = (iconCap - 2) / 16.0f;
                float desiredScale = maxScaleByHeight * (STATE.iconScalePercent / 100.0f);
                float effectiveScale = OverlayPresentation.pop(i) * Mth.clamp(desiredScale, 0.0f, 8.0f);
                float drawedSize = 16f * effectiveScale;
                float itemX = x + (cellW - drawedSize) / 2.0f;
                // The icon keeps at least one pixel from the cell top.
                float itemY = y + Math.max(1.0f, (iconCap - drawedSize) / 2.0f);
                g.pose().pushMatrix();
                g.pose().translate(itemX, itemY);
                g.pose().scale(effectiveScale, effectiveScale);
                g.item(item.getDefaultInstance(), 0, 0);
                g.pose().popMatrix();
                if (STATE.blockedSlots.contains(i)) {
                    // The barrier never shrinks below half size, so it stays visible over very
                    // small icons.
                    float barrierScale = Math.max(0.5f, effectiveScale);
                    float barrierX = x + (cellW - 16f * barrierScale) / 2.0f;
                    float barrierY = y + Math.max(1.0f, (iconCap - 16f * barrierScale) / 2.0f);
                    g.pose().pushMatrix();
                    g.pose().translate(barrierX, barrierY);
                    g.pose().scale(barrierScale, barrierScale);
                    g.item(Items.BARRIER.getDefaultInstance(), 0, 0);
                    g.pose().popMatrix();
                }
                // A text scale of 0 hides the labels.
                if (STATE.textScalePercent > 0) {
                    float textScale = 0.42f * (STATE.textScalePercent / 100.0f);
                    drawTinyWrappedLabel(g, mc, shortLabel(item), x + 1, y + iconCap, cellW - 4, cellH - iconCap - 2, textScale);
                }
                // Blocked slots show who blocked them instead of who completed them.
                String completer = STATE.blockedSlots.contains(i) ? STATE.blockedSlotPlayers.get(i) : STATE.completedSlotPlayers.get(i);
                if (showCardPlayerHeads() && completer != null && !completer.isBlank()) {
                    // Head size is 45% of the drawn icon, capped at a quarter of the smaller cell
                    // side, and never under 4 pixels.
                    int iconHead = Math.max(4, Math.min(Math.max(4, Math.round(drawedSize * 0.45f)), Math.max(4, Math.min(cellW, cellH) / 4)));
                    int hx = x2 - iconHead - 2;
                    int hy = y + 2;
                    drawPlayerHead(g, mc, completer, hx, hy, iconHead);
                }
            }
            OverlayPresentation.slot(g, i, x, y, x2 - x, y2 - y, cardAccent());
            // Half-open bounds leave the 2-pixel gap between cells outside every cell.
            if (mouseX >= x && mouseX < x2 && mouseY >= y && mouseY < y2) hoveredIndex = i;
            if (editorOpen && mouseX >= x && mouseX < x2 && mouseY >= y && mouseY < y2) g.fill(x, y, x2, y2, cardBackgroundColor(0x30FFFFFF));
        }
        OverlayPresentation.lines(g, gx, gy, cellW, cellH, side, cardAccent());

        STATE.lastHoveredCardItem = hoveredIndex >= 0 && hoveredIndex < STATE.items.size() ? STATE.items.get(hoveredIndex) : null;
        if (editorOpen && hoveredIndex >= 0 && hoveredIndex < STATE.items.size()) {
            Item hoveredItem = STATE.items.get(hoveredIndex);
            g.setComponentTooltipForNextFrame(
                    mc.font,
                    buildEditorTooltip(mc, hoveredItem),
                    BingoOverlayFullscreenSupport.adjustedTooltipX(mouseX, mouseY, mc),
                    BingoOverlayFullscreenSupport.adjustedTooltipY(mouseX, mouseY, mc));
            renderRecipePreviewTooltip(g, mc, hoveredItem, mouseX, mouseY);
        }

        if (BingoOverlayFullscreenSupport.editorChrome(editorOpen)) {
            int border = 0xFFE0E0E0;
            g.fill(drawX, drawY, drawX + drawW, drawY + 1, border);
            g.fill(drawX, drawY + drawH - 1, drawX + drawW, drawY + drawH, border);
            g.fill(drawX, drawY, drawX + 1, drawY + drawH, border);
            g.fill(drawX + drawW - 1, drawY, drawX + drawW, drawY + drawH, border);
            int hs = 3;
            g.fill(drawX - 2, drawY - 2, drawX + hs + 1, drawY + hs + 1, 0xFFF0F0F0);
            g.fill(drawX + drawW - hs - 1, drawY - 2, drawX + drawW + 2, drawY + hs + 1, 0xFFF0F0F0);
            g.fill(drawX - 2, drawY + drawH - hs - 1, drawX + hs + 1, drawY + drawH + 2, 0xFFF0F0F0);
            g.fill(drawX + drawW - hs - 1, drawY + drawH - hs - 1, drawX + drawW + 2, drawY + drawH + 2, 0xFFF0F0F0);
            g.text(mc.font, "M: drag/resize", drawX + 4, drawY - 10, 0xFFFFFFFF, true);
        } else {
            // Reset to -1 while the chrome is hidden, so the last drawn button area no longer
            // matches any position.
            STATE.rescanButtonX0 = -1;
            STATE.rescanButtonY0 = -1;
            STATE.rescanButtonX1 = -1;
            STATE.rescanButtonY1 = -1;
        }

        renderScoreboard(g, mc, editorOpen);
    }

    private static void renderScoreboard(GuiGraphicsExtractor g, Minecraft mc, boolean editorOpen) {
        ensureScoreboardBounds(mc);
        // A limit of zero or less hides the scoreboard but still records a minimum height of 18.
        if (STATE.scoreCountLimit <= 0) {
            STATE.scoreboardLastH = 18;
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
            // Without team tags each player becomes a one-member team in the card accent colour.
            for (Map.Entry<String, Integer> entry : topPlayerEntries()) teams.add(new OverlayScoreboard.Team(entry.getKey(), entry.getValue(), 0xFF000000 | cardAccent(), Map.of(entry.getKey(), entry.getValue())));
        }
        int contentW = OverlayScoreboard.width(mc.font, teams);
        // Shrinks or grows the content to fill the box width minus 4 pixels, never below 0.1.
        float scale = Math.max(0.1f, (drawW - 4f) / contentW);
        STATE.scoreboardLastW = drawW;
        drawX = Math.max(0, Math.min(drawX, mc.getWindow().getGuiScaledWidth() - drawW));
        STATE.scoreboardX = drawX;
        int requiredH = Math.max(18, (int) Math.ceil(OverlayScoreboard.height(teams) * scale));
        // The box never gets shorter than the stored height or what the scaled content needs.
        int drawH = Math.max(STATE.scoreboardH, requiredH);
        STATE.scoreboardLastH = drawH;
        g.pose().pushMatrix();
        g.pose().translate(drawX, drawY);
        g.pose().scale(scale, scale);
        // Width is given in unscaled units, because the pose is already scaled.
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
            int hs = 3;
            g.fill(drawX - 2, drawY - 2, drawX + hs + 1, drawY + hs + 1, 0xFFF0F0F0);
            g.fill(drawX + drawW - hs - 1, drawY - 2, drawX + drawW + 2, drawY + hs + 1, 0xFFF0F0F0);
            g.fill(drawX - 2, drawY + drawH - hs - 1, drawX + hs + 1, drawY + drawH + 2, 0xFFF0F0F0);
            g.fill(drawX + drawW - hs - 1, drawY + drawH - hs - 1, drawX + drawW + 2, drawY + drawH + 2, 0xFFF0F0F0);
            g.text(mc.font, "Drag/resize scoreboard", drawX + 4, drawY - 10, 0xFFFFFFFF, true);
        }
        g.pose().popMatrix();
    }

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
            // The local team never shows fewer points than its confirmed, unblocked auto-completed
            // slots.
            progress.totalScore = Math.max(progress.totalScore, confirmed);
        }
        List<TeamProgress> list = new ArrayList<>(merged.values());
        // Highest score first, ties broken by case-insensitive name.
        list.sort((a, b) -> {
            int scoreCmp = Integer.compare(b.totalScore, a.totalScore);
            return scoreCmp != 0 ? scoreCmp : a.teamName.compareToIgnoreCase(b.teamName);
        });
        int limit = Mth.clamp(STATE.scoreCountLimit, 0, 20);
        if (limit > 0 && list.size() > limit) {
            List<TeamProgress> limited = new ArrayList<>(list.subList(0, limit));
            String keepTeam = STATE.localTeamName;
            // If the local team was cut by the limit it is appended, so the list may hold limit +
            // 1 entries.
            if (!keepTeam.isBlank() && limited.stream().noneMatch(team -> team.teamName.equalsIgnoreCase(keepTeam))) {
                list.stream().filter(team -> team.teamName.equalsIgnoreCase(keepTeam)).findFirst().ifPresent(limited::add);
            }
            return limited;
        }
        return list;
    }

    private static boolean hasDetectedTeams() {
        return STATE.explicitTeamTagsDetected;
    }

    private static boolean scorePlayersHaveTeamMatches() {
        // With no scores yet, any known team mapping counts as a match.
        if (STATE.playerScores.isEmpty()) return !STATE.playerTeams.isEmpty();
        for (String player : STATE.playerScores.keySet()) {
            if (!teamNameForScorePlayer(player).equals("Unknown Team")) return true;
        }
        return false;
    }

    /**
     * An exact key wins first, then a case-insensitive or canonical-name match. Players with no
     * mapping fall into "Unknown Team".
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

    private static String currentLocalTeamName(Minecraft mc) {
        // A resolved team name is cached in STATE and returned from then on.
        if (!STATE.localTeamName.isBlank()) return STATE.localTeamName;
        if (mc == null || mc.player == null) return "";
        String local = mc.player.getGameProfile().name();
        String team = teamNameForScorePlayer(local);
        if (team.isBlank() || "Unknown Team".equals(team)) return "";
        STATE.localTeamName = team;
        return team;
    }

    private static List<Map.Entry<String, Integer>> topPlayerEntries() {
        Map<String, Integer> merged = mergedPlayerScores();
        Minecraft mc = Minecraft.getInstance();
        // The local player always appears, with 0 if no score was found.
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

    private static List<Map.Entry<String, Integer>> sortedPlayerEntries(TeamProgress progress) {
        List<Map.Entry<String, Integer>> players = new ArrayList<>(mergeScoreMap(progress.playerScores).entrySet());
        players.sort((a, b) -> {
            int scoreCmp = Integer.compare(b.getValue(), a.getValue());
            return scoreCmp != 0 ? scoreCmp : a.getKey().compareToIgnoreCase(b.getKey());
        });
        return players;
    }

    /**
     * Adds every team member and the local player with 0, so they are listed before scoring.
     */
    private static void includeLocalTeamZeroScores(Map<String, TeamProgress> merged) {
        String localTeam = currentLocalTeamName(Minecraft.getInstance());
        if (localTeam.isBlank()) return;
        TeamProgress progress = merged.computeIfAbsent(localTeam, TeamProgress::new);
        for (String member : STATE.teamMembers) progress.playerScores.putIfAbsent(displayNameForScorePlayer(member), 0);
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) progress.playerScores.putIfAbsent(displayNameForScorePlayer(mc.player.getGameProfile().name()), 0);
        // The total is rebuilt from the merged player map. This discards the sum the caller added
        // for this team, so zero-score members and duplicate spellings cannot distort it.
        progress.totalScore = 0;
        for (int score : mergeScoreMap(progress.playerScores).values()) progress.totalScore += score;
    }

    /**
     * Counts auto-completed, unblocked slots per completer and folds them into the reported scores
     * with max, not sum. A player reported at 3 with 5 credited slots shows 5. Keys are matched by
     * canonical name so spelling variants do not split a score.
     */
    private static Map<String, Integer> mergedPlayerScores() {
        Map<String, Integer> merged = mergeScoreMap(STATE.playerScores);
        Map<String, Integer> completionScores = new HashMap<>();
        Minecraft mc = Minecraft.getInstance();
        for (int slot : STATE.autoCompletedSlots) {
            if (slot < 0 || slot >= STATE.items.size() || STATE.blockedSlots.contains(slot)) continue;
            String player = STATE.completedSlotPlayers.get(slot);
            // Without detected team tags, every completed slot is credited to the local player,
            // whatever completedSlotPlayers holds.
            if (!hasDetectedTeams() && mc.player != null) player = mc.player.getGameProfile().name();
            if (player != null && !player.isBlank()) completionScores.merge(displayNameForScorePlayer(player), 1, Integer::sum);
        }
        for (Map.Entry<String, Integer> entry : completionScores.entrySet()) {
            String key = merged.keySet().stream()
                    .filter(existing -> canonicalPlayerName(existing).equals(canonicalPlayerName(entry.getKey())))
                    .findFirst()
                    .orElse(entry.getKey());
            merged.merge(key, entry.getValue(), Math::max);
        }
        return merged;
    }

}
