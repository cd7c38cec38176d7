package net.oblanor.overlay;

import com.mojang.logging.LogUtils;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.MapColor;

import org.slf4j.Logger;

public class BingoOverlayCore {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final CardState STATE = new CardState();

    /**
     * Inclusive map pixel coordinates on the 128x128 map.
     */
    private record GridBounds(int minX, int maxX, int minY, int maxY) {}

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
        // Every strong red pixel also passes isRedPixel, so it adds 12 in total. Every strong
        // green pixel likewise subtracts 12, so a cell with equal red and green marks scores 0.
        return redPixels * 4 + strongRedPixels * 8 - greenPixels * 4 - strongGreenPixels * 8;
    }

    private static int deltaScore(int[] previous, int[] current) {
        if (previous == null || current == null) {
            return 0;
        }
        int diffPixels = 0;
        int redGainPixels = 0;
        int strongRedGainPixels = 0;
        // Arrays of different length are compared only over their common prefix.
        int len = Math.min(previous.length, current.length);
        for (int i = 0; i < len; ++i) {
            int prev = previous[i];
            int curr = current[i];
            // A squared distance of 3200 is about 57 in RGB Euclidean distance. Smaller shifts are
            // not counted as a change.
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
        // A pixel that changes by more than the distance threshold and goes from non-red to strong
        // red adds 3 + 5 + 8 = 16.
        return diffPixels * 3 + redGainPixels * 5 + strongRedGainPixels * 8;
    }

    /**
     * The 6-pixel border of the 128x128 map is skipped. The most frequent packed colour id is
     * taken as the background, and ties go to the lowest id.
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
     * Colours are read as 0xRRGGBB, and any alpha bits are ignored.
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

    private static boolean isForegroundPixel(int color, int bgColor) {
        int r = BingoOverlayCore.redComponent(color);
        int g = BingoOverlayCore.greenComponent(color);
        int b = BingoOverlayCore.blueComponent(color);
        int dr = r - BingoOverlayCore.redComponent(bgColor);
        int dg = g - BingoOverlayCore.greenComponent(bgColor);
        int db = b - BingoOverlayCore.blueComponent(bgColor);
        // A squared distance of 1400 is about 37 in RGB Euclidean distance from the background.
        return dr * dr + dg * dg + db * db > 1400;
    }

    /**
     * Only columns or rows 6..121 are searched. The fallback is returned when none reaches the
     * threshold.
     */
    private static int findBandStart(int[] hits, int threshold, int fallback) {
        for (int i = 6; i <= 121; ++i) {
            if (hits[i] < threshold) continue;
            return i;
        }
        return fallback;
    }

    private static int findBandEnd(int[] hits, int threshold, int fallback) {
        for (int i = 121; i >= 6; --i) {
            if (hits[i] < threshold) continue;
            return i;
        }
        return fallback;
    }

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
        // The fallback board is inset 12 pixels for side 3 or less, 11 for side 4 and 10
        // otherwise. For example, side 5 falls back to 10..117.
        int fallbackInset = side <= 3 ? 12 : (side == 4 ? 11 : 10);
        // A column or row counts as part of the board once it has at least 4 foreground pixels.
        int minX = BingoOverlayCore.findBandStart(colHits, 4, fallbackInset);
        int maxX = BingoOverlayCore.findBandEnd(colHits, 4, 127 - fallbackInset);
        int minY = BingoOverlayCore.findBandStart(rowHits, 4, fallbackInset);
        int maxY = BingoOverlayCore.findBandEnd(rowHits, 4, 127 - fallbackInset);
        // A detected span narrower than 24 pixels on either axis is treated as a failed detection,
        // and the whole fallback box is used instead.
        if (maxX - minX < 24 || maxY - minY < 24) {
            return new GridBounds(fallbackInset, 127 - fallbackInset, fallbackInset, 127 - fallbackInset);
        }
        return new GridBounds(minX, maxX, minY, maxY);
    }

    /**
     * Samples a fixed 24x24 grid (576 pixels) from cell (row, col), where both must be in
     * 0..side-1. Example: bounds 10..117 with side 5 gives a cell width of 21.6, so col 1 spans x
     * 32..52.
     */
    private static int[] sampleGridCell(byte[] colors, GridBounds bounds, int side, int row, int col) {
        int[] pixels = new int[576];
        double cellWidth = (double)(bounds.maxX - bounds.minX + 1) / side;
        double cellHeight = (double)(bounds.maxY - bounds.minY + 1) / side;
        int cellMinX = (int)Math.round(bounds.minX + col * cellWidth);
        int cellMaxX = (int)Math.round(bounds.minX + (col + 1) * cellWidth) - 1;
        int cellMinY = (int)Math.round(bounds.minY + row * cellHeight);
        int cellMaxY = (int)Math.round(bounds.minY + (row + 1) * cellHeight) - 1;
        // Rounding can push the outermost cell's edge one pixel past the detected board, so
        // samples are clamped back inside the bounds.
        int sampleMinX = Math.max(bounds.minX, cellMinX);
        int sampleMaxX = Math.min(bounds.maxX, cellMaxX);
        int sampleMinY = Math.max(bounds.minY, cellMinY);
        int sampleMaxY = Math.min(bounds.maxY, cellMaxY);
        for (int y = 0; y < 24; ++y) {
            // Integer steps put sample 0 on the cell's first pixel and sample 23 exactly on its
            // last. Math.max(1, ...) keeps one-pixel-wide cells from collapsing every sample onto
            // the same pixel.
            int mapY = sampleMinY + y * Math.max(1, sampleMaxY - sampleMinY) / 23;
            for (int x = 0; x < 24; ++x) {
                int mapX = sampleMinX + x * Math.max(1, sampleMaxX - sampleMinX) / 23;
                pixels[y * 24 + x] = MapColor.getColorFromPackedId(colors[mapY * 128 + mapX] & 0xFF);
            }
        }
        return pixels;
    }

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
                // For size 24 the edge band is x or y below 4 or at 19 and above. The diagonal
                // band below is 3 wide, and the centre is 6..17 on both axes.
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
        // For 576 samples this needs at least 12 red pixels, at least 3 strong red pixels, and an
        // edge+diagonal+centre total of at least 12. A pixel can fall in several regions, so that
        // total may exceed redPixels.
        return redPixels >= Math.max(6, totalPixels / 48) && strongRedPixels >= Math.max(1, totalPixels / 192) && edgeRedPixels + diagonalRedPixels + centerRedPixels >= Math.max(4, totalPixels / 48);
    }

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
        // For 576 samples a tick needs at least 12 green pixels, 3 strong green pixels and 9 green
        // pixels within 3 of a diagonal.
        return greenPixels >= Math.max(6, totalPixels / 48) && strongGreenPixels >= Math.max(1, totalPixels / 192) && diagonalGreenPixels >= Math.max(3, totalPixels / 64);
    }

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
        // This is looser than isCompletedTickCell. With 576 samples it needs 6 green pixels, plus
        // either 1 strong green pixel or 6 green pixels within 4 of a diagonal.
        return greenPixels >= Math.max(3, totalPixels / 96) && (strongGreenPixels >= 1 || diagonalGreenPixels >= Math.max(2, totalPixels / 96));
    }

    private static boolean isNewBlockedCellByDelta(int[] previous, int[] current) {
        int diffPixels = 0;
        int redGainPixels = 0;
        int strongRedGainPixels = 0;
        int centerRedGainPixels = 0;
        int len = Math.min(previous.length, current.length);
        // Pixel positions assume both arrays are square samples, such as the 24x24 output of
        // sampleGridCell.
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
        // The previous and current samples must not be null. For 576 samples a new block needs at
        // least 24 changed pixels, 14 newly red pixels, 3 newly strong red pixels and 6 newly red
        // centre pixels.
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
     * A player whose name matches the local player is never an opponent. Before any team tags are
     * seen, every other player counts as one. "Unknown Team" is never matched against the local
     * team.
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
            // Players without a team tag are left out, so an empty snapshot leaves all earlier
            // team data untouched.
            if (teamName.isEmpty()) continue;
            discoveredTeams.put(playerName, teamName);
            Integer rgb = OverlayPresentation.teamColor(info.getTabListDisplayName(), teamName);
            if (rgb != null) {
                STATE.teamColors.put(teamName.toLowerCase(Locale.ROOT), rgb);
            }
            if (!BingoOverlayCore.canonicalPlayerName(playerName).equals(BingoOverlayCore.canonicalPlayerName(localPlayer))) continue;
            discoveredLocalTeam = teamName;
        }
        if (!discoveredTeams.isEmpty()) {
            STATE.explicitTeamTagsDetected = true;
            // Team assignments build up across snapshots and are not cleared here. Players from
            // earlier snapshots still count toward teamMembers.
            STATE.playerTeams.putAll(discoveredTeams);
            // If the local player is missing from this snapshot, the previously known local team
            // is kept.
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

    private static void refreshGameMode(Minecraft mc) {
        // Leaving the world clears lockout state on every tick, with no throttle.
        if (mc.level == null) {
            BingoOverlayCore.clearLockoutStateForCurrentGame();
            return;
        }
        // The sidebar is read at most once every 20 ticks.
        if (STATE.clientTick - STATE.lastModeCheckTick < 20L) {
            return;
        }
        STATE.lastModeCheckTick = STATE.clientTick;
        String sidebarMode = BingoOverlayCore.readSidebarMode(mc);
        String detectedWinMode = OverlayPresentation.parseWinMode(sidebarMode);
        // The win mode only changes when the sidebar yields a parsable mode. Solo is assumed
        // unless the mode text mentions teams.
        if (!detectedWinMode.isEmpty()) {
            STATE.winMode = detectedWinMode;
            STATE.confirmedSoloMode = !sidebarMode.toLowerCase(Locale.ROOT).contains("teams");
        }
        // Once lockout is configured for this game, the sidebar no longer turns it on or off,
        // until clearLockoutStateForCurrentGame resets the flag.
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
        // A sticky lockout stays on while the title still says bingo, even after the lockout text
        // disappears from the sidebar.
        if (STATE.lockoutSticky && bingo) {
            STATE.lockoutMode = true;
            return;
        }
        String mode = BingoOverlayCore.readSidebarMode(mc);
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

    private static void clearLockoutStateForCurrentGame() {
        STATE.lockoutConfiguredThisGame = false;
        STATE.lockoutMode = false;
        STATE.lockoutSticky = false;
        // -1000 makes the last lockout sighting look long past to any tick-difference check.
        // MIN_VALUE lets the first scored candidate win.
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

    private static void refreshLobbyState(Minecraft mc) {
        // Only inLobby is cleared here. wasInLobby keeps its value so the lobby-to-game transition
        // is still seen after a reconnect.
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
        // Moving from a lobby server line to a different non-lobby one also means a new game is
        // starting.
        if (!STATE.lastServerLine.isBlank() && !serverLine.isBlank() && !STATE.lastServerLine.equalsIgnoreCase(serverLine) && STATE.lastServerLine.toLowerCase(Locale.ROOT).contains("lobby") && !serverLine.toLowerCase(Locale.ROOT).contains("lobby")) {
            STATE.pendingGameReset = true;
        }
        if (STATE.wasInLobby && !lobby) {
            STATE.pendingGameReset = true;
        }
        // The last server line is kept when the sidebar shows none, so the next transition is
        // still compared against it.
        if (!serverLine.isBlank()) {
            STATE.lastServerLine = serverLine;
        }
        STATE.wasInLobby = lobby;
        STATE.inLobby = lobby;
    }

    private static void markLobbyFromSearchError(Minecraft mc) {
        // Reset from a search error at most once every 40 ticks.
        if (STATE.clientTick - STATE.lastLobbyResetTick < 40L) {
            return;
        }
        STATE.lastLobbyResetTick = STATE.clientTick;
        BingoOverlayCore.resetForNewGame();
        STATE.commandTriggeredSearchPending = false;
        BingoOverlayCore.seedScoreChatBaseline(mc);
        STATE.inLobby = true;
        // wasInLobby is set so the next non-lobby sidebar check requests a game reset.
        // pendingGameReset is cleared because the reset has already been done.
        STATE.wasInLobby = true;
        STATE.pendingGameReset = false;
    }

    private static void refreshGameTimerResetState(Minecraft mc) {
        if (mc == null || mc.level == null || STATE.inLobby) {
            // -1 keeps the first reading after the lobby from being compared against a stale time.
            STATE.lastSidebarTimeSeconds = -1;
            return;
        }
        int timeSeconds = BingoOverlayCore.readSidebarTimeSeconds(mc);
        if (timeSeconds < 0) {
            return;
        }
        // A sidebar timer jumping back to the first seconds means a new game started.
        if (STATE.lastSidebarTimeSeconds >= 0 && STATE.lastSidebarTimeSeconds >= 8 && timeSeconds <= 3 && timeSeconds < STATE.lastSidebarTimeSeconds) {
            // The previous time must be at least 8 and the new one 3 or less. Example: 125 then 2
            // resets, while 5 then 2 does not.
            BingoOverlayCore.resetForNewGame();
            STATE.pendingGameReset = false;
            STATE.inLobby = false;
            STATE.wasInLobby = false;
            STATE.commandTriggeredSearchPending = true;
            // At 20 client ticks per second, the search waits 1 second and team discovery runs for
            // 20 seconds.
            STATE.initialSearchDelayTicks = 20;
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

    private static String readSidebarMode(Minecraft mc) {
        for (String line : BingoOverlayCore.readSidebarLines(mc)) {
            int at;
            // Formatting codes are removed before matching. The first line containing "mode:" in
            // any case wins, and "" is returned when no line has it.
            String clean = line.replaceAll("\u00a7[0-9a-fk-orA-FK-OR]", "");
            if ((at = clean.toLowerCase(Locale.ROOT).indexOf("mode:")) < 0) continue;
            return clean.substring(at + "mode:".length()).trim();
        }
        return "";
    }
}
