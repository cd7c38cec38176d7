/*
 * Reads the colour bytes of the map held in either hand, locates a five-by-five grid of icons on
 * it, and guesses which item each icon shows. A background colour is taken as the most common
 * palette entry, and a foreground mask marks pixels far from it. Foreground counts per column and
 * per row are turned into five bands on each axis, found by peaks or by runs; a fixed grid is used
 * when that fails. Each cell is cropped to its foreground, resampled to 16x16 and compared with
 * templates built once from every registered item's particle sprite, requantized to the map
 * palette, keeping the lowest mean squared colour distance.
 */
package net.oblanor.overlay;

import com.mojang.blaze3d.platform.NativeImage;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.MapItem;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

public final class BingoOverlayAnalyzer {
    private static final int GRID_SIZE = 5;
    private static final int ICON_SIZE = 16;
    private static final int MAP_SIZE = 128;
    /**
     * Searches skip the map border: indices 6 through 121 inclusive, 116 pixels per axis.
     */
    private static final int SEARCH_MIN = 6;
    private static final int SEARCH_MAX = MAP_SIZE - 7;

    /**
     * Built once under the class lock and then shared by all callers; being volatile lets the
     * unlocked read in ensureTemplates see a fully built list.
     */
    private static volatile List<ItemTemplate> templates;

    private BingoOverlayAnalyzer() {
    }

    /**
     * Prefers the main hand and tries the offhand only when the main hand holds no map. Returns
     * null when neither hand holds one or the map data is absent or shorter than 128x128. Needs
     * mc.player to be set.
     */
    public static Analysis analyzeHeldMap(Minecraft mc) {
        ItemStack stack = mc.player.getMainHandItem();
        if (!(stack.getItem() instanceof MapItem)) {
            stack = mc.player.getOffhandItem();
        }
        if (!(stack.getItem() instanceof MapItem)) {
            return null;
        }

        MapItemSavedData data = MapItem.getSavedData(stack, mc.level);
        if (data == null || data.colors == null || data.colors.length < MAP_SIZE * MAP_SIZE) {
            return null;
        }

        // On the first call this builds every template on the calling thread, which is the slow
        // step.
        List<ItemTemplate> localTemplates = ensureTemplates(mc);
        CellResult[][] cells = new CellResult[GRID_SIZE][GRID_SIZE];
        // One layout and one foreground mask serve all 25 cells.
        GridLayout layout = detectLayout(data.colors);

        for (int row = 0; row < GRID_SIZE; row++) {
            for (int col = 0; col < GRID_SIZE; col++) {
                int[] mapPixels = sampleCell(data.colors, layout.columns()[col], layout.rows()[row], layout.foregroundMask());
                Match best = findBestMatch(mapPixels, localTemplates);
                cells[row][col] = new CellResult(row, col, mapPixels, best.itemStack(), best.distance(), best.displayName());
            }
        }
        return new Analysis(cells);
    }

    /**
     * Shrinks the cell's band to the bounding box of its foreground pixels plus one pixel on each
     * side, then takes a nearest-neighbour 16x16 sample. With no foreground in the band, which is
     * always the case for the all-false fallback mask, the whole band is sampled.
     */
    private static int[] sampleCell(byte[] colors, Band columnBand, Band rowBand, boolean[] foreground) {
        Band sampleX = columnBand;
        Band sampleY = rowBand;
        // Minimums start at the band end and maximums at the band start, so the first foreground
        // pixel overwrites all four.
        int minX = columnBand.end;
        int minY = rowBand.end;
        int maxX = columnBand.start;
        int maxY = rowBand.start;
        boolean found = false;

        for (int y = rowBand.start; y <= rowBand.end; y++) {
            for (int x = columnBand.start; x <= columnBand.end; x++) {
                if (foreground[y * MAP_SIZE + x]) {
                    found = true;
                    minX = Math.min(minX, x);
                    maxX = Math.max(maxX, x);
                    minY = Math.min(minY, y);
                    maxY = Math.max(maxY, y);
                }
            }
        }

        if (found) {
            sampleX = new Band(clamp(minX - 1, 0, MAP_SIZE - 1), clamp(maxX + 1, 0, MAP_SIZE - 1));
            sampleY = new Band(clamp(minY - 1, 0, MAP_SIZE - 1), clamp(maxY + 1, 0, MAP_SIZE - 1));
        }

        int[] out = new int[ICON_SIZE * ICON_SIZE];
        for (int y = 0; y < ICON_SIZE; y++) {
            // Integer division spreads 16 samples from start to end inclusive: for an 18-pixel
            // band 20..37 the offset is y*17/15, giving 20 at y=0 and 37 at y=15; a 16-pixel band
            // maps y straight to start+y.
            int mapY = sampleY.start() + y * Math.max(1, sampleY.length() - 1) / Math.max(1, ICON_SIZE - 1);
            mapY = clamp(mapY, 0, MAP_SIZE - 1);
            for (int x = 0; x < ICON_SIZE; x++) {
                int mapX = sampleX.start() + x * Math.max(1, sampleX.length() - 1) / Math.max(1, ICON_SIZE - 1);
                mapX = clamp(mapX, 0, MAP_SIZE - 1);
                // Masking with 255 reads the signed byte as an unsigned palette id from 0 to 255.
                int packed = colors[mapY * MAP_SIZE + mapX] & 255;
                out[y * ICON_SIZE + x] = MapColor.getColorFromPackedId(packed);
            }
        }
        return out;
    }

    /**
     * Both axes must yield exactly five bands; otherwise the fixed layout is used, and its empty
     * mask makes sampleCell read whole bands.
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
     * Takes the most frequent palette id inside the search window; the strict comparison means a
     * tie goes to the lower id.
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
            if (freq[i] > freq[best]) {
                best = i;
            }
        }
        return MapColor.getColorFromPackedId(best);
    }

    /**
     * A pixel counts as foreground when its squared RGB distance from the background exceeds 1700:
     * a difference of 24 in each channel gives 1728 and counts, while 23 in each gives 1587 and
     * does not. Alpha is ignored.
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
     * With vertical true the profile is indexed by x and counts foreground pixels down each column
     * inside the window; with false it is indexed by y and counts across each row.
     */
    private static List<Band> detectBands(boolean[] foreground, boolean vertical) {
        int axisSize = MAP_SIZE;
        int[] profile = new int[axisSize];

        for (int axis = SEARCH_MIN; axis <= SEARCH_MAX; axis++) {
            int hits = 0;
            for (int cross = SEARCH_MIN; cross <= SEARCH_MAX; cross++) {
                int x = vertical ? axis : cross;
                int y = vertical ? cross : axis;
                if (foreground[y * MAP_SIZE + x]) {
                    hits++;
                }
            }
            profile[axis] = hits;
        }

        int[] smooth = new int[axisSize];
        // Five-point moving average; neighbours past the window edge repeat the edge value, and
        // integer division truncates.
        for (int i = SEARCH_MIN; i <= SEARCH_MAX; i++) {
            int a = profile[Math.max(SEARCH_MIN, i - 2)];
            int b = profile[Math.max(SEARCH_MIN, i - 1)];
            int c = profile[i];
            int d = profile[Math.min(SEARCH_MAX, i + 1)];
            int e = profile[Math.min(SEARCH_MAX, i + 2)];
            smooth[i] = (a + b + c + d + e) / 5;
        }

        // First strategy: five well-separated peaks become band centres.
        List<Integer> centers = pickPeakCenters(smooth);
        if (centers.size() == GRID_SIZE) {
            centers.sort(Integer::compareTo);
            List<Band> bands = new ArrayList<>();
            for (int i = 0; i < GRID_SIZE; i++) {
                // Boundaries fall at midpoints between neighbouring centres, and the outer bands
                // reach the window edges: centres 20 and 44 give a split at 32, so one band ends
                // at 32 and the next starts at 33.
                int left = i == 0 ? SEARCH_MIN : (centers.get(i - 1) + centers.get(i)) / 2 + 1;
                int right = i == GRID_SIZE - 1 ? SEARCH_MAX : (centers.get(i) + centers.get(i + 1)) / 2;
                bands.add(new Band(clamp(left, SEARCH_MIN, SEARCH_MAX), clamp(right, SEARCH_MIN, SEARCH_MAX)));
            }
            return bands;
        }

        // Second strategy: runs where the smoothed count is at least 4.
        List<Band> raw = new ArrayList<>();
        int threshold = 4;
        int start = -1;
        for (int i = SEARCH_MIN; i <= SEARCH_MAX; i++) {
            boolean active = smooth[i] >= threshold;
            if (active && start < 0) {
                start = i;
            } else if (!active && start >= 0) {
                raw.add(new Band(start, i - 1));
                start = -1;
            }
        }
        // Closes a run that is still open at the window end.
        if (start >= 0) {
            raw.add(new Band(start, SEARCH_MAX));
        }

        // Joins runs whose start is at most two past the previous end, that is, separated by at
        // most one inactive index.
        raw = mergeCloseBands(raw, 2);
        if (raw.size() == GRID_SIZE) {
            return raw;
        }

        // Discards runs shorter than six pixels.
        List<Band> filtered = new ArrayList<>();
        for (Band band : raw) {
            if (band.length() >= 6) {
                filtered.add(band);
            }
        }
        if (filtered.size() == GRID_SIZE) {
            return filtered;
        }

        // Keeps the five longest runs and restores their order by start; fewer than five are
        // returned as they are, which makes detectLayout fall back.
        if (filtered.size() > GRID_SIZE) {
            filtered.sort((a, b) -> Integer.compare(b.length(), a.length()));
            filtered = new ArrayList<>(filtered.subList(0, GRID_SIZE));
            filtered.sort((a, b) -> Integer.compare(a.start, b.start));
            return filtered;
        }
        return filtered;
    }

    /**
     * Local maxima are points at least as high as both neighbours, so every point of a flat top
     * qualifies, and they must reach 3. They are taken greedily from tallest down, skipping any
     * within 10 of one already chosen; the stable sort keeps equal heights in position order.
     * Anything other than exactly five picks yields an empty list.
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
                if (selected.size() == GRID_SIZE) {
                    break;
                }
            }
        }
        return selected.size() == GRID_SIZE ? selected : List.of();
    }

    /**
     * Expects bands ordered by start, as the run scan produces them; an empty input is returned as
     * the same list.
     */
    private static List<Band> mergeCloseBands(List<Band> in, int gap) {
        if (in.isEmpty()) {
            return in;
        }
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
     * Scans every template; the strict comparison keeps the earliest one on ties. With no
     * templates the result is the empty stack, "Unknown" and Double.MAX_VALUE.
     */
    private static Match findBestMatch(int[] mapPixels, List<ItemTemplate> localTemplates) {
        ItemStack bestStack = ItemStack.EMPTY;
        String bestName = "Unknown";
        double bestDistance = Double.MAX_VALUE;

        for (ItemTemplate template : localTemplates) {
            double distance = templateDistance(mapPixels, template);
            if (distance < bestDistance) {
                bestDistance = distance;
                bestStack = template.stack();
                bestName = template.displayName();
            }
        }
        return new Match(bestStack, bestName, bestDistance);
    }

    /**
     * Mean squared RGB distance over the template's opaque pixels only, summed in a long. A
     * template with no opaque pixel scores Double.MAX_VALUE, which can never beat the starting
     * value in findBestMatch.
     */
    private static double templateDistance(int[] mapPixels, ItemTemplate template) {
        long sum = 0L;
        int count = 0;
        for (int i = 0; i < mapPixels.length; i++) {
            if (!template.opaqueMask()[i]) {
                continue;
            }
            int map = mapPixels[i];
            int tpl = template.mapPalettePixels()[i];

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
        if (count == 0) {
            return Double.MAX_VALUE;
        }
        return (double) sum / count;
    }

    /**
     * Double-checked locking: the volatile field is read once without the lock, then checked again
     * inside it, so at most one thread builds the list.
     */
    private static List<ItemTemplate> ensureTemplates(Minecraft mc) {
        List<ItemTemplate> existing = templates;
        if (existing != null) {
            return existing;
        }

        synchronized (BingoOverlayAnalyzer.class) {
            if (templates != null) {
                return templates;
            }

            ItemModelResolver itemModelResolver = mc.getItemModelResolver();
            List<ItemTemplate> created = new ArrayList<>();
            // A fixed seed makes the particle material chosen for each item the same on every
            // build.
            RandomSource random = RandomSource.create(0L);

            for (Item item : BuiltInRegistries.ITEM) {
                ItemStack stack = new ItemStack(item);
                // Items whose stack is empty are skipped, as are those lacking a particle
                // material, sprite or readable image.
                if (stack.isEmpty()) {
                    continue;
                }

                ItemStackRenderState state = new ItemStackRenderState();
                itemModelResolver.updateForTopItem(state, stack, ItemDisplayContext.GUI, mc.level, mc.player, 0);
                Material.Baked material = state.pickParticleMaterial(random);
                if (material == null) {
                    continue;
                }

                TextureAtlasSprite sprite = material.sprite();
                if (sprite == null) {
                    continue;
                }

                NativeImage spriteImage = extractSpriteImage(sprite);
                if (spriteImage == null) {
                    continue;
                }

                int[] pixels = new int[ICON_SIZE * ICON_SIZE];
                boolean[] mask = new boolean[ICON_SIZE * ICON_SIZE];
                // Guards against a zero dimension so the scaling and the clamp bounds stay valid.
                int spriteWidth = Math.max(1, sprite.contents().width());
                int spriteHeight = Math.max(1, sprite.contents().height());

                for (int y = 0; y < ICON_SIZE; y++) {
                    // Nearest-neighbour downscale: a 32-pixel sprite gives sy = 2y, and a 16-pixel
                    // one gives sy = y.
                    int sy = (int) Math.floor(y * (double) spriteHeight / ICON_SIZE);
                    sy = clamp(sy, 0, spriteHeight - 1);
                    for (int x = 0; x < ICON_SIZE; x++) {
                        int sx = (int) Math.floor(x * (double) spriteWidth / ICON_SIZE);
                        sx = clamp(sx, 0, spriteWidth - 1);
                        int abgr = spriteImage.getPixel(sx, sy);
                        int alpha = (abgr >>> 24) & 255;
                        int idx = y * ICON_SIZE + x;
                        // Pixels with alpha under 20 leave the mask and are ignored by
                        // templateDistance.
                        if (alpha < 20) {
                            pixels[idx] = 0;
                            mask[idx] = false;
                        } else {
                            int rgb = abgrToRgbInt(abgr);
                            // Snaps to the nearest map palette colour so templates are compared in
                            // the same colours a map can show.
                            pixels[idx] = quantizeToMapPalette(rgb);
                            mask[idx] = true;
                        }
                    }
                }

                Identifier id = BuiltInRegistries.ITEM.getKey(item);
                String displayName = stack.getHoverName().getString();
                created.add(new ItemTemplate(stack, id.toString(), displayName, pixels, mask));
            }

            // The list is published only once complete.
            templates = created;
            return created;
        }
    }

    /**
     * Nearest palette colour by squared RGB distance over all 256 ids, skipping colours with alpha
     * under 10; ties keep the lower id, and the colour for id 0 is the default if no entry
     * qualifies.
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
            if (a < 10) {
                continue;
            }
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
     * Leaves the three channels in place, red in the low byte, and forces alpha to 0xFF.
     */
    private static int abgrToRgbInt(int abgr) {
        int r = abgr & 255;
        int g = (abgr >> 8) & 255;
        int b = (abgr >> 16) & 255;
        return 0xFF000000 | (b << 16) | (g << 8) | r;
    }

    private static int clamp(int value, int min, int max) {
        if (value < min) {
            return min;
        }
        if (value > max) {
            return max;
        }
        return value;
    }

    /**
     * Reads the sprite contents' private "originalImage" field by reflection; returns null when
     * the field is missing or holds something other than a NativeImage.
     */
    private static NativeImage extractSpriteImage(TextureAtlasSprite sprite) {
        try {
            Field f = sprite.contents().getClass().getDeclaredField("originalImage");
            f.setAccessible(true);
            Object v = f.get(sprite.contents());
            return v instanceof NativeImage nativeImage ? nativeImage : null;
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    /**
     * Both ends are inclusive, so length is end - start + 1.
     */
    private record Band(int start, int end) {
        int length() {
            return end - start + 1;
        }
    }

    private record GridLayout(Band[] columns, Band[] rows, boolean[] foregroundMask) {
        /**
         * Five 16-pixel bands 20 apart on each axis: 14..29, 34..49, 54..69, 74..89 and 94..109.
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

    private record ItemTemplate(ItemStack stack, String id, String displayName, int[] mapPalettePixels, boolean[] opaqueMask) {
    }

    private record Match(ItemStack itemStack, String displayName, double distance) {
    }

    /**
     * The distance is the mean squared RGB distance of the chosen template, or Double.MAX_VALUE
     * when none matched.
     */
    public record CellResult(int row, int col, int[] mapPixels, ItemStack guessedItem, double distance, String guessedName) {
    }

    public record Analysis(CellResult[][] cells) {
    }
}
