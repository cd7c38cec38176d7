/*
 * Keeps static, client-side animation state for a bingo card display. sync compares each new card
 * snapshot with the previous one. It timestamps newly finished slots, finds slots that would
 * complete a line or the full card, records completed lines, and plays a sound on a fresh win.
 * slot, pop and lines read those timestamps against now() to draw pops, pulsing borders, bursts
 * and line sweeps. row and scorePulse ease string-keyed rows and flag score rises. All state is
 * shared by every caller until reset, so sync should run for a card before its slots are drawn.
 */
package net.oblanor.overlay;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

/** Client-side presentation timing for overlay motion and temporary highlights. */
public final class OverlayPresentation {
    /**
     * Maps a slot to the time it became done. These entries drive only fresh animations, and sync
     * drops any older than 2 seconds.
     */
    private static final Map<Integer, Double> obtained = new HashMap<>();
    private static Set<Integer> done = Set.of();
    private static Set<Integer> winning = Set.of();
    /**
     * Maps a line index to its completion time. For size n, indexes 0..n-1 are rows, n..2n-1 are
     * columns, 2n is the main diagonal, 2n+1 is the anti-diagonal, and -1 is the full card. A time
     * of -100 marks a completion that was already present when the card was first seen, so it
     * never animates.
     */
    private static final Map<Integer, Double> lines = new HashMap<>();
    private static final Map<String, Double> rowY = new HashMap<>();
    private static final Map<String, Double> scoreAt = new HashMap<>();
    private static final Map<String, Integer> scores = new HashMap<>();
    private static List<?> card = List.of();
    private static String mode = "";
    /**
     * Stays false until the first sync after reset, so an empty first card cannot count as
     * matching the empty default.
     */
    private static boolean initialized;
    private static double lastRowTime;

    /** Maps a win-condition label to "full", "line" or an empty string. */
    public static String parseWinMode(String label) {
        // Lower-casing happens before the section-sign colour codes are stripped, so upper-case
        // codes are removed too. Example: "§AFull Card (Teams)" gives "full", "Line" gives "line",
        // and any other label gives "".
        String normalized = label.toLowerCase(Locale.ROOT).replaceAll("§[0-9a-fk-or]", "").trim();
        if (normalized.matches("full\\s+card(?:\\s*\\(teams\\))?")) {
            return "full";
        }
        if (normalized.matches("line(?:\\s*\\(teams\\))?")) {
            return "line";
        }
        return "";
    }

    static double now() {
        // Seconds from the monotonic nanoTime clock; only differences between two readings mean
        // anything.
        return System.nanoTime() / 1.0E9;
    }

    static double ease(double value) {
        value = Math.clamp(value, 0.0, 1.0);
        // Smootherstep curve 6t^5 - 15t^4 + 10t^3, flat at both ends. ease(0) = 0, ease(0.5) =
        // 0.5, ease(1) = 1.
        return value * value * value * (value * (value * 6.0 - 15.0) + 10.0);
    }

    public static void reset() {
        mode = "";
        obtained.clear();
        done = Set.of();
        winning = Set.of();
        lines.clear();
        card = List.of();
        initialized = false;
        rowY.clear();
        scores.clear();
        scoreAt.clear();
    }

    public static void sound(String id, float pitch) {
        Minecraft minecraft = Minecraft.getInstance();
        // Without a player nothing plays; volume is fixed at 0.55.
        if (minecraft.player != null) {
            minecraft.player.playSound(
                    SoundEvent.createVariableRangeEvent(Identifier.parse(id)), 0.55f, pitch);
        }
    }

    public static void sync(List<?> cells, Set<Integer> finished, Set<Integer> locked, String winMode) {
        double time = now();
        // Done slots are the finished ones minus locked ones, with indexes outside the card
        // ignored.
        Set<Integer> nextDone = new HashSet<>(finished);
        nextDone.removeAll(locked);
        nextDone.removeIf(i -> i < 0 || i >= cells.size());
        boolean sameCard = card.equals(cells) && initialized;
        boolean sameMode = mode.equals(winMode);
        // A new card or win mode clears pending pops and line sweeps, so stale animations never
        // show on a different card.
        if (!sameCard || !sameMode) {
            obtained.clear();
            lines.clear();
        }
        mode = winMode;
        // Pops are stamped only when the card is unchanged. On the first sync of a card, every
        // already-finished slot appears without animation.
        if (sameCard) {
            for (int slot : nextDone) {
                if (!done.contains(slot)) {
                    obtained.put(slot, time);
                }
            }
        }
        // Line checks need a perfect square. With 25 cells, size is 5. With 24 cells, size is 4
        // and 16 != 24, so lines are skipped.
        int size = (int) Math.sqrt(cells.size());
        Set<Integer> nextWinning = new HashSet<>();
        boolean won = false;
        if (winMode.equals("line") && size > 1 && size * size == cells.size()) {
            for (int line = 0; line < size * 2 + 2; line++) {
                int missing = -1;
                int remaining = 0;
                boolean blocked = false;
                for (int j = 0; j < size; j++) {
                    int slot = line < size
                            ? line * size + j
                            : line < size * 2 ? j * size + line - size
                            : line == size * 2 ? j * size + j : j * size + size - 1 - j;
                    if (locked.contains(slot)) {
                        blocked = true;
                    }
                    if (!nextDone.contains(slot)) {
                        missing = slot;
                        remaining++;
                    }
                }
                // A line missing exactly one slot, with no locked slot on it, marks that slot as
                // the winning move. Locked slots never count as done, so a blocked line can never
                // reach zero.
                if (remaining == 1 && !blocked) {
                    nextWinning.add(missing);
                }
                // A completed line is recorded once and keeps its time until the card or mode
                // changes. Only a completion seen on an unchanged card triggers the win sound.
                if (remaining == 0 && !lines.containsKey(line)) {
                    lines.put(line, sameCard && sameMode ? time : -100.0);
                    if (sameCard && sameMode) {
                        won = true;
                    }
                }
            }
        }
        // Full-card mode is checked only when nothing is locked. With 24 of 25 done, the one
        // remaining slot becomes the winning slot.
        if (winMode.equals("full") && !cells.isEmpty() && locked.isEmpty()) {
            if (nextDone.size() == cells.size() - 1) {
                for (int slot = 0; slot < cells.size(); slot++) {
                    if (!nextDone.contains(slot)) {
                        nextWinning.add(slot);
                    }
                }
            }
            if (nextDone.size() == cells.size() && !lines.containsKey(-1)) {
                lines.put(-1, sameCard && sameMode ? time : -100.0);
                if (sameCard && sameMode) {
                    won = true;
                }
            }
        }
        if (won) {
            sound("minecraft:ui.toast.challenge_complete", 1.15f);
        }
        done = Set.copyOf(nextDone);
        winning = nextWinning;
        card = List.copyOf(cells);
        initialized = true;
        // Pops last 0.55 s and bursts 1.6 s, so entries older than 2 s are no longer read.
        obtained.entrySet().removeIf(e -> time - e.getValue() > 2.0);
    }

    public static float pop(int slot) {
        double age = now() - obtained.getOrDefault(slot, -100.0);
        // A damped bump. At age 0.275 the result is 1 + 0.19 * sin(pi/2) * e^-0.825, about 1.083.
        // It returns exactly 1 at or after 0.55 s, or when the slot has no stamp.
        return age < 0.55
                ? (float) (1.0 + 0.19 * Math.sin(Math.PI * age / 0.55) * Math.exp(-age * 3.0))
                : 1.0f;
    }

    static void frame(GuiGraphicsExtractor graphics, int x, int y, int width, int height, int color) {
        // Skipping anything under 2 pixels keeps shrinking insets from drawing inverted edges.
        if (width < 2 || height < 2) {
            return;
        }
        graphics.fill(x, y, x + width, y + 1, color);
        graphics.fill(x, y + height - 1, x + width, y + height, color);
        graphics.fill(x, y, x + 1, y + height, color);
        graphics.fill(x + width - 1, y, x + width, y + height, color);
    }

    public static void slot(
            GuiGraphicsExtractor graphics,
            int slot,
            int x,
            int y,
            int width,
            int height,
            int teamRgb) {
        double time = now();
        double age = time - obtained.getOrDefault(slot, -100.0);
        // Moves each channel halfway to white. Masking off each low bit before the shift stops
        // bits spilling into the next channel. For example, 0xFF0000 becomes 0x7F0000 + 0x7F7F7F =
        // 0xFE7F7F.
        int light = ((teamRgb & 0xFEFEFE) >>> 1) + 0x7F7F7F;
        if (winning.contains(slot) && !done.contains(slot)) {
            // pulse swings between 0 and 1 at 0.8 cycles per second, so the inner border's alpha
            // moves between 70 and 170.
            double pulse = 0.5 + 0.5 * Math.sin(time * Math.PI * 1.6);
            frame(graphics, x, y, width, height, 0xFFFFD36A);
            frame(graphics, x + 1, y + 1, width - 2, height - 2,
                    (int) (70.0 + 100.0 * pulse) << 24 | 0xFFD36A);
            // Counts each border pixel once. A 10 by 8 slot gives 2 * (10 + 8 - 2) = 32.
            int length = 2 * (width + height - 2);
            int traveller = (int) (time * 55.0) % Math.max(1, length);
            for (int trail = 0; trail < 8; trail++) {
                int point = Math.floorMod(traveller - trail, length);
                int px;
                int py;
                // Walks the border clockwise. With width 10, height 8 and length 32: point 10 is
                // (9, 1) on the right edge, point 17 is (8, 7) on the bottom edge, and point 26 is
                // (0, 6) on the left edge.
                if (point < width) {
                    px = point;
                    py = 0;
                } else if (point < width + height - 1) {
                    px = width - 1;
                    py = point - width + 1;
                } else if (point < 2 * width + height - 2) {
                    px = 2 * width + height - 3 - point;
                    py = height - 1;
                } else {
                    px = 0;
                    py = length - point;
                }
                // The eight trail pixels fade from alpha 0xF0 down by 25 each. The shift binds
                // after the subtraction.
                graphics.fill(x + px, y + py, x + px + 1, y + py + 1, 0xF0 - trail * 25 << 24 | 0xFFF2BD);
            }
        }
        if (!done.contains(slot)) {
            return;
        }
        // A frame and check badge mark every done slot. The burst plays only in its first 1.6
        // seconds.
        frame(graphics, x, y, width, height, 0xE0000000 | teamRgb);
        if (age >= 0.0 && age < 1.6) {
            for (int ring = 0; ring < 2; ring++) {
                double t = (age - ring * 0.16) / 0.7;
                if (t < 0.0 || t > 1.0) {
                    continue;
                }
                // inset starts at half the smaller side minus 2 and falls to 0, so each ring grows
                // from the centre to the edge over 0.7 s. For a 20 by 20 slot, it goes from a 4 by
                // 4 box to the full border.
                int inset = (int) ((Math.min(width, height) / 2 - 2) * (1.0 - ease(t)));
                frame(graphics, x + inset, y + inset, width - inset * 2, height - inset * 2,
                        (int) (220.0 * (1.0 - t)) << 24 | light);
            }
            for (int point = 0; point < 12; point++) {
                // Twelve sparks, 30 degrees apart, move from 13% to 42% of the smaller side over
                // 0.7 s and fade over 1.6 s.
                double angle = point * Math.PI / 6.0 + 0.25;
                double distance = Math.min(width, height) * (0.13 + 0.29 * ease(age / 0.7));
                int px = x + width / 2 + (int) (Math.cos(angle) * distance);
                int py = y + height / 2 + (int) (Math.sin(angle) * distance);
                graphics.fill(px, py, px + 1, py + 1,
                        (int) (220.0 * (1.0 - ease(age / 1.6))) << 24 | light);
            }
        }
        // A 6 by 6 dark box in the bottom-right corner, with a check mark drawn pixel by pixel.
        int mx = x + width - 7;
        int my = y + height - 7;
        graphics.fill(mx, my, mx + 6, my + 6, 0xD0101820);
        graphics.fill(mx + 1, my + 3, mx + 2, my + 4, 0xFFFFFFFF);
        graphics.fill(mx + 2, my + 4, mx + 3, my + 5, 0xFFFFFFFF);
        graphics.fill(mx + 3, my + 2, mx + 4, my + 4, 0xFFFFFFFF);
        graphics.fill(mx + 4, my + 1, mx + 5, my + 3, 0xFFFFFFFF);
    }

    public static void lines(
            GuiGraphicsExtractor graphics,
            int left,
            int top,
            int cellWidth,
            int cellHeight,
            int size,
            int teamRgb) {
        double time = now();
        for (Map.Entry<Integer, Double> entry : lines.entrySet()) {
            double age = time - entry.getValue();
            // Sweeps last 1.8 s. Entries stored as -100 are always far older than that, so they
            // never draw.
            if (age < 0.0 || age > 1.8) {
                continue;
            }
            int line = entry.getKey();
            int alpha = (int) (210.0 * (1.0 - ease(age / 1.8)));
            for (int j = 0; j < (line == -1 ? card.size() : size); j++) {
                int slot = line == -1
                        ? j
                        : line < size
                                ? line * size + j
                                : line < size * 2 ? j * size + line - size
                                : line == size * 2 ? j * size + j : j * size + size - 1 - j;
                // Each position along the line appears 0.06 s after the one before, so the outline
                // travels along the line. The full card walks through every slot in index order.
                if (age >= j * 0.06) {
                    // With size 5, slot 17 is column 17 % 5 = 2 and row 17 / 5 = 3.
                    frame(graphics, left + slot % size * cellWidth, top + slot / size * cellHeight,
                            cellWidth - 2, cellHeight - 2, alpha << 24 | teamRgb);
                }
            }
        }
    }

    public static int row(String key, int targetY, int points) {
        double wall = now();
        // The first call for a key returns targetY at once. Each later call closes 18% of the
        // remaining gap, so going from 100 toward 0 yields 82, then 67, and so on; the speed
        // therefore depends on how often row is called.
        double value = rowY.getOrDefault(key, (double) targetY);
        value += (targetY - value) * 0.18;
        rowY.put(key, value);
        Integer previous = scores.put(key, points);
        // Only a rise over the previous value starts a pulse. The first value seen for a key does
        // not.
        if (previous != null && points > previous) {
            scoreAt.put(key, wall);
        }
        return (int) Math.round(value);
    }

    public static boolean scorePulse(String key) {
        // True for 0.85 seconds after the last score rise for the key.
        return now() - scoreAt.getOrDefault(key, -100.0) < 0.85;
    }

    /** Finds the colour styled on the last occurrence of the team name in the given text. */
    public static Integer teamColor(Component display, String teamName) {
        if (display == null || teamName == null || teamName.isBlank()) {
            return null;
        }
        String line = display.getString().toLowerCase(Locale.ROOT);
        String team = teamName.toLowerCase(Locale.ROOT);
        // The match ignores case, and the last occurrence wins when the name appears more than
        // once.
        int start = line.lastIndexOf(team);
        if (start < 0) {
            return null;
        }
        // Single-element arrays let the visitor lambda update the running offset and the result.
        int[] cursor = {0};
        Integer[] colour = {null};
        display.visit((style, text) -> {
            int end = cursor[0] + text.length();
            // Apply every styled fragment overlapping the team name, so the last colour wins.
            if (end > start && cursor[0] < start + teamName.length() && style.getColor() != null) {
                colour[0] = style.getColor().getValue();
            }
            cursor[0] = end;
            return Optional.empty();
        }, Style.EMPTY);
        // null when no overlapping fragment has a colour.
        return colour[0];
    }
}
