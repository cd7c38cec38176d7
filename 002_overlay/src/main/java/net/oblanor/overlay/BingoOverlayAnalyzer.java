/*
 * Reads the map held in the main hand, or else the off hand, and guesses which item icon sits in
 * each cell of a 5×5 grid drawn on it. The map's 128×128 packed colors go through a background
 * estimate, a foreground mask and per-row and per-column profiles to find five column bands and
 * five row bands. A fixed grid is used instead when either axis does not yield exactly five. Each
 * cell is resampled to a 16×16 color array and compared, by mean squared RGB difference, against
 * templates built once from every registered item's sprite, snapped to the map palette and shared
 * across calls.
 */
package net.oblanor.overlay;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.MapItem;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

public final class BingoOverlayAnalyzer {
    private static final int GRID_SIZE = 5;
    private static final int ICON_SIZE = 16;
    private static final int MAP_SIZE = 128;

    /**
     * Inclusive bounds of the square used for background estimation and band detection; the outer
     * rows and columns 0..5 and 122..127 are ignored there.
     */
    private static final int SEARCH_MIN = 6;
    private static final int SEARCH_MAX = 121;

    /**
     * Built lazily by ensureTemplates and published through this volatile field so other threads
     * see the finished list; null until the first analysis.
     */
    private static volatile List<ItemTemplate> templates;

    private BingoOverlayAnalyzer() {
    }

    /**
     * Returns null when neither hand holds a map item or the map's saved data lacks a full 128×128
     * color array; otherwise every one of the 25 cells is filled. Expects mc.player and mc.level
     * to be set, and the first call also pays for building all item templates.
     */
    public static Analysis analyzeHeldMap(Minecraft mc) {
        ItemStack mapStack = mc.player.getMainHandItem();
        if (!(mapStack.getItem() instanceof MapItem)) {
            mapStack = mc.player.getOffhandItem();
        }
        if (!(mapStack.getItem() instanceof MapItem)) {
            return null;
        }

        MapItemSavedData data = MapItem.getSavedData(mapStack, mc.level);
        if (data == null || data.colors == null || data.colors.length < MAP_SIZE * MAP_SIZE) {
            return null;
        }

        List<ItemTemplate> localTemplates = ensureTemplates(mc);
        CellResult[][] cells = new CellResult[GRID_SIZE][GRID_SIZE];

        // The layout is computed once per call and reused for all 25 cells; its foreground mask is
        // all false when the fixed fallback grid is used.
        GridLayout layout = detectLayout(data.colors);

        for (int row = 0; row < GRID_SIZE; row++) {
            for (int col = 0; col < GRID_SIZE; col++) {
                // Bands are indexed by column for x and by row for y, so cells[row][col] lines up
                // with the map's visual layout.
                int[] mapPixels = sampleCell(data.colors, layout.columns[col], layout.rows[row], layout.foregroundMask);
                Match best = findBestMatch(mapPixels, localTemplates);
                cells[row][col] = new CellResult(row, col, mapPixels, best.itemStack, best.distance, best.displayName);
            }
        }

        return new Analysis(cells);
    }

    /**
     * Shrinks the cell to the bounding box of its foreground pixels plus a one-pixel border,
     * clamped to the map, so the icon fills the 16×16 output even when the band is wider than the
     * drawing. With no foreground pixel in the band, which is always the case for the fallback
     * mask, the band itself is sampled.
     */
    private static int[] sampleCell(byte[] colors, Band columnBand, Band rowBand, boolean[] foreground) {
        Band sampleX = columnBand;
        Band sampleY = rowBand;

        // The box starts inverted so that the first foreground pixel sets both of its ends.
        int minX = columnBand.end;
        int minY = rowBand.end;
        int maxX = columnBand.start;
        int maxY = rowBand.start;
        boolean found = false;

        for (int y = rowBand.start; y <= rowBand.end; y++) {
            for (int x = columnBand.start; x <= columnBand.end; x++) {
                if (foreground[y * MAP_SIZE + x]) {
                    found = true;
                    if (x < minX) minX = x;
                    if (x > maxX) maxX = x;
                    if (y < minY) minY = y;
                    if (y > maxY) maxY = y;
                }
            }
        }

        if (found) {
            sampleX = new Band(clamp(minX - 1, 0, MAP_SIZE - 1), clamp(maxX + 1, 0, MAP_SIZE - 1));
            sampleY = new Band(clamp(minY - 1, 0, MAP_SIZE - 1), clamp(maxY + 1, 0, MAP_SIZE - 1));
        }

        int[] out = new int[ICON_SIZE * ICON_SIZE];

        for (int y = 0; y < ICON_SIZE; y++) {
            // Nearest-pixel resampling maps output index 0 to the first sampled row and 15 to the
            // last; for a band 14..29 of length 16, y=1 gives 14+15/15=15 and y=15 gives 29.
            // Longer bands skip pixels and shorter ones repeat them.
            int mapY = sampleY.start + (y * Math.max(1, sampleY.length() - 1)) / Math.max(1, ICON_SIZE - 1);
            mapY = clamp(mapY, 0, MAP_SIZE - 1);
            for (int x = 0; x < ICON_SIZE; x++) {
                int mapX = sampleX.start + (x * Math.max(1, sampleX.length() - 1)) / Math.max(1, ICON_SIZE - 1);
                mapX = clamp(mapX, 0, MAP_SIZE - 1);
                // Masking with 255 turns the signed byte into a packed id from 0 to 255, so ids
                // above 127 do not become negative.
                int packed = colors[mapY * MAP_SIZE + mapX] & 255;
                out[y * ICON_SIZE + x] = MapColor.getColorFromPackedId(packed);
            }
        }

        return out;
    }

    /**
     * Detected bands are used only when both axes yield exactly five; any other count on either
     * axis switches to the fixed grid and drops the detected mask as well.
     */
    private static GridLayout detectLayout(byte[] colors) {
        int bgColor = estimateBackgroundColor(colors);
        boolean[] foreground = buildForegroundMask(colors, bgColor);

        List<Band> cols = detectBands(foreground, true);
        List<Band> rows = detectBands(foreground, false);

        if (cols.size() == GRID_SIZE && rows.size() == GRID_SIZE) {
            return new GridLayout(cols.toArray(Band[]::new), rows.toArray(Band[]::new), foreground);
        }

        return GridLayout.fallback();
    }

    /**
     * Takes the most frequent packed id inside the search square as the background; on a tie the
     * lower id stays, because only a strictly larger count replaces the best.
     */
    private static int estimateBackgroundColor(byte[] colors) {
        int[] freq = new int[256];
        for (int y = SEARCH_MIN; y <= SEARCH_MAX; y++) {
            for (int x = SEARCH_MIN; x <= SEARCH_MAX; x++) {
                int packed = colors[y * MAP_SIZE + x] & 255;
                freq[packed]++;
            }
        }

        int best = 0;
        for (int i = 1; i < freq.length; i++) {
            if (freq[i] > freq[best]) best = i;
        }
        return MapColor.getColorFromPackedId(best);
    }

    /**
     * Marks a pixel as foreground when its squared RGB distance to the background exceeds 1700. A
     * difference of 30 on each channel gives 2700 and counts, while 20 on each gives 1200 and does
     * not. Channels are read with red in the low byte, as elsewhere in this class.
     */
    private static boolean[] buildForegroundMask(byte[] colors, int bgColor) {
        boolean[] mask = new boolean[MAP_SIZE * MAP_SIZE];
        int br = bgColor & 255;
        int bg = (bgColor >> 8) & 255;
        int bb = (bgColor >> 16) & 255;

        for (int y = 0; y < MAP_SIZE; y++) {
            for (int x = 0; x < MAP_SIZE; x++) {
                int packed = colors[y * MAP_SIZE + x] & 255;
                int color = MapColor.getColorFromPackedId(packed);
                int r = color & 255;
                int g = (color >> 8) & 255;
                int b = (color >> 16) & 255;

                int dr = r - br;
                int dg = g - bg;
                int db = b - bb;
                int distSq = dr * dr + dg * dg + db * db;
                mask[y * MAP_SIZE + x] = distSq > 1700;
            }
        }

        return mask;
    }

    /**
     * Counts foreground pixels per column (vertical) or per row inside the search square, then
     * smooths with a five-wide average whose window repeats the edge values at 6 and 121. Five
     * well-separated peaks define bands split at the midpoints between neighbouring centers.
     * Otherwise contiguous runs above a threshold are used, so the result may hold fewer or more
     * than five bands before trimming.
     */
    private static List<Band> detectBands(boolean[] foreground, boolean vertical) {
        int axisSize = MAP_SIZE;
        int[] profile = new int[axisSize];

        for (int axis = SEARCH_MIN; axis <= SEARCH_MAX; axis++) {
            int hits = 0;
            for (int cross = SEARCH_MIN; cross <= SEARCH_MAX; cross++) {
                int x = vertical ? axis : cross;
                int y = vertical ? cross : axis;
                if (foreground[y * MAP_SIZE + x]) hits++;
            }
            profile[axis] = hits;
        }

        int[] smooth = new int[axisSize];
        for (int i = SEARCH_MIN; i <= SEARCH_MAX; i++) {
            int a = profile[Math.max(SEARCH_MIN, i - 2)];
            int b = profile[Math.max(SEARCH_MIN, i - 1)];
            int c = profile[i];
            int d = profile[Math.min(SEARCH_MAX, i + 1)];
            int e = profile[Math.min(SEARCH_MAX, i + 2)];
            smooth[i] = (a + b + c + d + e) / 5;
        }

        List<Integer> centers = pickPeakCenters(smooth);
        if (centers.size() == GRID_SIZE) {
            centers.sort(Integer::compareTo);
            List<Band> bands = new ArrayList<>();
            for (int i = 0; i < GRID_SIZE; i++) {
                // Neighbouring bands meet without overlap: centers 20 and 40 give a boundary at
                // 30, so the first band ends at 30 and the next starts at 31. The outer bands
                // stretch to the edges of the search square.
                int left = i == 0 ? SEARCH_MIN : (centers.get(i - 1) + centers.get(i)) / 2 + 1;
                int right = i == GRID_SIZE - 1 ? SEARCH_MAX : (centers.get(i) + centers.get(i + 1)) / 2;
                bands.add(new Band(clamp(left, SEARCH_MIN, SEARCH_MAX), clamp(right, SEARCH_MIN, SEARCH_MAX)));
            }
            return bands;
        }

        List<Band> raw = new ArrayList<>();
        // Runs are stretches where the smoothed count is at least 4; a run still open at 121 is
        // closed after the loop.
        int threshold = 4;
        int start = -1;

        for (int i = SEARCH_MIN; i <= SEARCH_MAX; i++) {
            boolean active = smooth[i] >= threshold;
            if (active && start < 0) start = i;
            else if (!active && start >= 0) {
                raw.add(new Band(start, i - 1));
                start = -1;
            }
        }

        if (start >= 0) raw.add(new Band(start, SEARCH_MAX));

        // Gaps of up to two pixels are bridged before filtering, then runs shorter than six pixels
        // are dropped.
        raw = mergeCloseBands(raw, 2);
        if (raw.size() == GRID_SIZE) return raw;

        List<Band> filtered = new ArrayList<>();
        for (Band band : raw) {
            if (band.length() >= 6) filtered.add(band);
        }

        if (filtered.size() == GRID_SIZE) return filtered;

        // With too many runs the five longest are kept, then put back in start order so that index
        // matches position on the map. Fewer than five are returned as they are, and detectLayout
        // then uses the fallback grid.
        if (filtered.size() > GRID_SIZE) {
            filtered.sort((a, b) -> Integer.compare(b.length(), a.length()));
            filtered = new ArrayList<>(filtered.subList(0, GRID_SIZE));
            filtered.sort((a, b) -> Integer.compare(a.start, b.start));
            return filtered;
        }

        return filtered;
    }

    /**
     * Collects local maxima with a smoothed value of at least 3 (a plateau gives several), then
     * takes them greedily from highest down, skipping any within 10 of one already taken. Returns
     * an empty list unless exactly five are chosen.
     */
    private static List<Integer> pickPeakCenters(int[] smooth) {
        List<Integer> maxima = new ArrayList<>();

        for (int i = SEARCH_MIN + 1; i <= SEARCH_MAX - 1; i++) {
            if (smooth[i] >= smooth[i - 1] && smooth[i] >= smooth[i + 1] && smooth[i] >= 3) {
                maxima.add(i);
            }
        }

        maxima.sort((a, b) -> Integer.compare(smooth[b], smooth[a]));

        List<Integer> selected = new ArrayList<>();
        int minSeparation = 10;
        for (int peak : maxima) {
            boolean tooClose = false;
            for (int existing : selected) {
                if (Math.abs(existing - peak) < minSeparation) {
                    tooClose = true;
                    break;
                }
            }
            if (!tooClose) {
                selected.add(peak);
                if (selected.size() == GRID_SIZE) break;
            }
        }

        if (selected.size() != GRID_SIZE) return List.of();
        return selected;
    }

    /**
     * Expects bands ordered by start, as the scan produces them; with gap 2, 10..20 and 22..30
     * merge into 10..30, while 10..20 and 23..30 stay apart.
     */
    private static List<Band> mergeCloseBands(List<Band> in, int gap) {
        if (in.isEmpty()) return in;

        List<Band> out = new ArrayList<>();
        Band current = in.get(0);

        for (int i = 1; i < in.size(); i++) {
            Band next = in.get(i);
            if (next.start - current.end <= gap) {
                current = new Band(current.start, Math.max(current.end, next.end));
            } else {
                out.add(current);
                current = next;
            }
        }

        out.add(current);
        return out;
    }

    /**
     * Scans every template linearly; on equal distance the earlier template in registry order
     * wins. If no template scores below Double.MAX_VALUE, the cell stays empty, named Unknown, at
     * distance Double.MAX_VALUE.
     */
    private static Match findBestMatch(int[] mapPixels, List<ItemTemplate> localTemplates) {
        ItemStack bestStack = ItemStack.EMPTY;
        String bestName = "Unknown";
        double bestDistance = Double.MAX_VALUE;

        for (ItemTemplate template : localTemplates) {
            double distance = templateDistance(mapPixels, template);
            if (distance < bestDistance) {
                bestDistance = distance;
                bestStack = template.stack;
                bestName = template.displayName;
            }
        }

        return new Match(bestStack, bestName, bestDistance);
    }

    /**
     * Mean squared RGB difference over the template's opaque pixels only, so transparent parts of
     * the icon do not count; per pixel it lies between 0 and 3×255² = 195075. A template with no
     * opaque pixel scores Double.MAX_VALUE and so is never chosen.
     */
    private static double templateDistance(int[] mapPixels, ItemTemplate template) {
        long sum = 0L;
        int count = 0;

        for (int i = 0; i < mapPixels.length; i++) {
            if (!template.opaqueMask[i]) continue;

            int map = mapPixels[i];
            int tpl = template.mapPalettePixels[i];

            int mr = map & 255;
            int mg = (map >> 8) & 255;
            int mb = (map >> 16) & 255;

            int tr = tpl & 255;
            int tg = (tpl >> 8) & 255;
            int tb = (tpl >> 16) & 255;

            int dr = mr - tr;
            int dg = mg - tg;
            int db = mb - tb;

            sum += (long) dr * dr + (long) dg * dg + (long) db * db;
            count++;
        }

        if (count == 0) return Double.MAX_VALUE;
        return (double) sum / count;
    }

    /**
     * Double-checked lazy build: the volatile read serves later calls without locking, and the
     * second check inside the lock stops two threads from building the list twice. Each item model
     * is resolved with mc.level and mc.player, so this runs while a world is loaded.
     */
    private static List<ItemTemplate> ensureTemplates(Minecraft mc) {
        List<ItemTemplate> existing = templates;
        if (existing != null) return existing;

        synchronized (BingoOverlayAnalyzer.class) {
            if (templates != null) return templates;

            ItemRenderer itemRenderer = mc.getItemRenderer();
            List<ItemTemplate> created = new ArrayList<>();

            for (Item item : BuiltInRegistries.ITEM) {
                ItemStack stack = new ItemStack(item);
                if (stack.isEmpty()) continue;

                // Only the model's particle sprite is sampled, not a fully rendered item.
                TextureAtlasSprite sprite = itemRenderer.getModel(stack, mc.level, mc.player, 0).getParticleIcon();
                if (sprite == null) continue;

                int[] pixels = new int[ICON_SIZE * ICON_SIZE];
                boolean[] mask = new boolean[ICON_SIZE * ICON_SIZE];

                int spriteWidth = Math.max(1, sprite.contents().width());
                int spriteHeight = Math.max(1, sprite.contents().height());

                for (int y = 0; y < ICON_SIZE; y++) {
                    // Nearest-neighbour scaling to 16×16: for a 32-pixel sprite, x=5 reads source
                    // column floor(160/16)=10, while smaller sprites repeat pixels.
                    int sy = (int) Math.floor((y * spriteHeight) / (double) ICON_SIZE);
                    sy = clamp(sy, 0, spriteHeight - 1);
                    for (int x = 0; x < ICON_SIZE; x++) {
                        int sx = (int) Math.floor((x * spriteWidth) / (double) ICON_SIZE);
                        sx = clamp(sx, 0, spriteWidth - 1);

                        // Reads animation frame 0.
                        int abgr = sprite.getPixelRGBA(0, sx, sy);
                        int alpha = (abgr >>> 24) & 255;
                        int idx = y * ICON_SIZE + x;

                        // Pixels with alpha below 20 count as transparent and are left out of
                        // matching through the mask.
                        if (alpha < 20) {
                            pixels[idx] = 0;
                            mask[idx] = false;
                            continue;
                        }

                        int rgb = abgrToRgbInt(abgr);
                        // Template colors are snapped to the map palette so they compare like for
                        // like with map pixels, which come from that palette.
                        pixels[idx] = quantizeToMapPalette(rgb);
                        mask[idx] = true;
                    }
                }

                ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
                String displayName = stack.getHoverName().getString();
                created.add(new ItemTemplate(stack, id.toString(), displayName, pixels, mask));
            }

            templates = created;
            return created;
        }
    }

    /**
     * Tries all 256 packed ids and skips entries whose alpha is below 10, returning the nearest
     * palette color itself with its alpha. If every entry were skipped, the color for packed id 0
     * would be returned.
     */
    private static int quantizeToMapPalette(int rgb) {
        int r = rgb & 255;
        int g = (rgb >> 8) & 255;
        int b = (rgb >> 16) & 255;

        int bestColor = MapColor.getColorFromPackedId(0);
        long bestDistance = Long.MAX_VALUE;

        for (int packed = 0; packed < 256; packed++) {
            int c = MapColor.getColorFromPackedId(packed);
            int a = (c >>> 24) & 255;
            if (a < 10) continue;

            int cr = c & 255;
            int cg = (c >> 8) & 255;
            int cb = (c >> 16) & 255;

            int dr = r - cr;
            int dg = g - cg;
            int db = b - cb;
            long distance = (long) dr * dr + (long) dg * dg + (long) db * db;

            if (distance < bestDistance) {
                bestDistance = distance;
                bestColor = c;
            }
        }

        return bestColor;
    }

    /**
     * Forces full alpha while keeping red in the low byte, then green and blue, the channel order
     * quantizeToMapPalette reads.
     */
    private static int abgrToRgbInt(int abgr) {
        int r = abgr & 255;
        int g = (abgr >> 8) & 255;
        int b = (abgr >> 16) & 255;
        return (255 << 24) | (b << 16) | (g << 8) | r;
    }

    private static int clamp(int value, int min, int max) {
        if (value < min) return min;
        if (value > max) return max;
        return value;
    }

    public record Analysis(CellResult[][] cells) {
    }

    /**
     * mapPixels holds the 16×16 resampled cell colors row by row; distance is the template score,
     * Double.MAX_VALUE when nothing matched.
     */
    public record CellResult(int row, int col, int[] mapPixels, ItemStack guessedItem, double distance, String guessedName) {
    }

    private record Match(ItemStack itemStack, String displayName, double distance) {
    }

    private record ItemTemplate(ItemStack stack, String id, String displayName, int[] mapPalettePixels, boolean[] opaqueMask) {
    }

    /**
     * Inclusive pixel range on one axis; length counts both ends, so 14..29 has length 16.
     */
    private record Band(int start, int end) {
        int length() {
            return end - start + 1;
        }
    }

    private record GridLayout(Band[] columns, Band[] rows, boolean[] foregroundMask) {
        /**
         * Builds a fixed grid of 16-pixel bands every 20 pixels from 14 on both axes: 14..29,
         * 34..49, 54..69, 74..89 and 94..109. Its empty mask makes sampleCell read each band
         * whole.
         */
        static GridLayout fallback() {
            Band[] cols = new Band[GRID_SIZE];
            Band[] rows = new Band[GRID_SIZE];
            int start = 14;
            int step = 20;
            int width = 16;

            for (int i = 0; i < GRID_SIZE; i++) {
                cols[i] = new Band(start + i * step, start + i * step + width - 1);
                rows[i] = new Band(start + i * step, start + i * step + width - 1);
            }

            return new GridLayout(cols, rows, new boolean[MAP_SIZE * MAP_SIZE]);
        }
    }
}
