package net.oblanor.overlay;
import com.mojang.logging.LogUtils;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.scores.DisplaySlot;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.PlayerScoreEntry;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;

import org.slf4j.Logger;

/**
 * Static helpers over one shared CardState; every method here reads or mutates STATE directly, so
 * call order between them matters.
 */
public class BingoOverlayCore {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final CardState STATE = new CardState();

    /**
     * Seconds from the first sidebar line matching the time pattern, e.g. "Time: 12:05" gives 725.
     * Returns -1 when none match; later lines are not tried after a match.
     */
    private static int readSidebarTimeSeconds(Minecraft mc) {
        for (String line : readSidebarLines(mc)) {
            Matcher m = SIDEBAR_TIME_PATTERN.matcher(line);
            if (m.find()) {
                try {
                    int minutes = Integer.parseInt(m.group(1));
                    int seconds = Integer.parseInt(m.group(2));
                    return minutes * 60 + seconds;
                } catch (NumberFormatException ignored) {
                    return -1;
                }
            }
        }
        return -1;
    }

    /**
     * Uses team-formatted names so prefixes and suffixes are included; blank lines are skipped,
     * and the list is empty with no level or sidebar objective.
     */
    private static List<String> readSidebarLines(Minecraft mc) {
        List<String> lines = new ArrayList<>();
        if (mc.level == null) return lines;
        Scoreboard scoreboard = mc.level.getScoreboard();
        Objective objective = scoreboard.getDisplayObjective(DisplaySlot.SIDEBAR);
        if (objective == null) return lines;
        for (PlayerScoreEntry entry : scoreboard.listPlayerScores(objective)) {
            MutableComponent text = PlayerTeam.formatNameForTeam(scoreboard.getPlayersTeam(entry.owner()), entry.ownerName());
            if (!text.getString().isBlank()) {
                lines.add(text.getString());
            }
        }
        return lines;
    }

    /**
     * Any reflective failure or missing sidebar objective yields "".
     */
    private static String readSidebarTitle(Minecraft mc) {
        try {
            Object scoreboard = mc.level.getScoreboard();
            java.lang.reflect.Method getDisplayObjective = scoreboard.getClass()
                    .getMethod("getDisplayObjective", DisplaySlot.class);
            Object objective = getDisplayObjective.invoke(scoreboard, DisplaySlot.SIDEBAR);
            if (objective == null) {
                return "";
            }
            java.lang.reflect.Method displayName = objective.getClass().getMethod("getDisplayName");
            Object componentValue = displayName.invoke(objective);
            return componentValue instanceof Component c ? c.getString() : "";
        } catch (ReflectiveOperationException ignored) {
            return "";
        }
    }

    /**
     * "" when there is no tab-list display name; the team comes only from a bracket tag after the
     * name.
     */
    private static String extractTeamName(PlayerInfo info) {
        if (info == null) {
            return "";
        }
        Component display = info.getTabListDisplayName();
        if (display == null) {
            return "";
        }

        String visible = display.getString();
        String fromVisible = extractTeamNameFromVisibleText(visible, info.getProfile().name());
        return !fromVisible.isEmpty() ? fromVisible : "";
    }

    /**
     * Matches the first case-insensitive occurrence of the name; the tag must follow it with only
     * whitespace between. "Steve [Red]" gives "Red".
     */
    private static String extractTeamNameFromVisibleText(String visible, String playerName) {
        if (visible == null || visible.isBlank() || playerName == null || playerName.isBlank()) {
            return "";
        }
        int nameIdx = visible.toLowerCase(Locale.ROOT).indexOf(playerName.toLowerCase(Locale.ROOT));
        if (nameIdx < 0) {
            return "";
        }

        // Only accept bracket tags that appear AFTER the player's own name.
        String suffix = visible.substring(nameIdx + playerName.length());
        java.util.regex.Matcher bracketMatcher = Pattern.compile("^\\s*\\[([^\\]]+)\\]").matcher(suffix);
        if (bracketMatcher.find()) {
            String candidate = cleanTeamName(bracketMatcher.group(1));
            if (!candidate.isEmpty()) return candidate;
        }
        return "";
    }

    /**
     * True for null or blank, fixed rank words, or letters followed by one or two plus signs such
     * as "mvp++".
     */
    private static boolean looksLikeRankTag(String candidate) {
        if (candidate == null || candidate.isBlank()) {
            return true;
        }
        String lower = candidate.toLowerCase(Locale.ROOT);
        return lower.equals("player")
                || lower.equals("pro")
                || lower.equals("vip")
                || lower.equals("mvp")
                || lower.equals("rank")
                || lower.matches("^[a-z]+\\+{1,2}$");
    }

    /**
     * Strips matching wrapper pairs repeatedly: "[(Red  Team)]" gives "Red Team". Placeholder
     * names map to "".
     */
    private static String cleanTeamName(String raw) {
        if (raw == null) {
            return "";
        }
        String out = raw.trim();
        while ((out.startsWith("[") && out.endsWith("]")) || (out.startsWith("(") && out.endsWith(")")) || (out.startsWith("{") && out.endsWith("}"))) {
            out = out.substring(1, out.length() - 1).trim();
        }
        out = out.replaceAll("\\s+", " ").trim();
        if (out.equalsIgnoreCase("unassigned") || out.equalsIgnoreCase("unknown team")) {
            return "";
        }
        return out;
    }

    /**
     * Lowercases, drops bracket tags, turns other characters into spaces and keeps the last word,
     * e.g. "[VIP] Steve_1" gives "steve_1".
     */
    private static String canonicalPlayerName(String raw) {
        if (raw == null) {
            return "";
        }
        String out = raw.toLowerCase(Locale.ROOT);
        out = out.replaceAll("\\[[^\\]]+]\\s*", " ");
        out = out.replaceAll("[^a-z0-9_]", " ").trim();
        String[] parts = out.split("\\s+");
        return parts.length == 0 ? out : parts[parts.length - 1];
    }

    /**
     * Folds into an existing key with the same canonical name, so the same player shown with
     * different prefixes accumulates into one entry. The first match in key iteration order wins;
     * a new key uses the display name.
     */
    private static void recordContribution(String player, int amount) {
        String display = displayNameForScorePlayer(player);
        String canonical = canonicalPlayerName(display);
        String existing = "";
        for (String key : STATE.playerScores.keySet()) {
            if (canonicalPlayerName(key).equals(canonical)) {
                existing = key;
                break;
            }
        }
        STATE.playerScores.merge(existing.isBlank() ? display : existing, amount, Integer::sum);
    }

    /**
     * Roster match first, then case-insensitive team name equality. A blank local team or "Unknown
     * Team" for the player never counts.
     */
    private static boolean isLocalTeammate(String player) {
        if (player == null || player.isBlank()) return false;
        String playerKey = canonicalPlayerName(player);
        boolean isTeamMember = STATE.teamMembers.stream()
                .anyMatch(m -> canonicalPlayerName(m).equals(playerKey));
        if (isTeamMember) return true;

        String localTeam = currentLocalTeamName(Minecraft.getInstance());
        String playerTeam = teamNameForScorePlayer(player);
        return !localTeam.isBlank() && !"Unknown Team".equals(playerTeam) && localTeam.equalsIgnoreCase(playerTeam);
    }

    /**
     * Three stages, each run only when the earlier ones found nothing: namespaced ids, then per
     * comma or pipe segment lookups, then underscore tokens over the whole text. Duplicates are
     * kept in text order.
     */
    private static List<Item> resolveItemsFromTextFragment(String text) {
        List<Item> out = new ArrayList<>();
        if (text == null || text.isBlank()) return out;
        Matcher m = ITEM_ID_PATTERN.matcher(text.toLowerCase(Locale.ROOT));
        while (m.find()) {
            String idText = m.group(1);
            Identifier id = Identifier.tryParse(idText);
            if (id == null) continue;
            Item item = BuiltInRegistries.ITEM.getValue(id);
            if (item == null) continue;
            // Unknown ids resolve to the item registry default, air, so air is dropped rather than
            // added.
            if ("minecraft:air".equals(BuiltInRegistries.ITEM.getKey(item).toString())) continue;
            out.add(item);
        }
        if (!out.isEmpty()) return out;
        String[] parts = text.split("[,|]");
        for (String part : parts) {
            String normalizedPart = normalizeName(part);
            if (normalizedPart.isEmpty()) continue;
            // The chain alias is tried before the index lookups; if it yields null the segment
            // falls through to them.
            if ("chain".equals(normalizedPart) || "iron chain".equals(normalizedPart)) {
                Item alias = resolveChainAliasItem();
                if (alias != null) {
                    out.add(alias);
                    continue;
                }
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
            // PATH_TOKEN_PATTERN needs at least one underscore, so single words such as "diamond"
            // never match here.
            Matcher pathMatcher = PATH_TOKEN_PATTERN.matcher(pathLike);
            while (pathMatcher.find()) {
                String token = pathMatcher.group();
                if ("chain".equals(token) || "iron_chain".equals(token)) {
                    Item alias = resolveChainAliasItem();
                    if (alias != null) {
                        out.add(alias);
                        continue;
                    }
                }
                Item byPathToken = NameIndex.ITEMS_BY_PATH.get(token);
                if (byPathToken != null) out.add(byPathToken);
            }
        }
        if (!out.isEmpty()) return out;

        Matcher tokenMatcher = PATH_TOKEN_PATTERN.matcher(text.toLowerCase(Locale.ROOT));
        while (tokenMatcher.find()) {
            String token = tokenMatcher.group();
            if ("chain".equals(token) || "iron_chain".equals(token)) {
                Item alias = resolveChainAliasItem();
                if (alias != null) {
                    out.add(alias);
                    continue;
                }
            }
            Item byToken = NameIndex.ITEMS_BY_PATH.get(token);
            if (byToken != null) out.add(byToken);
        }
        return out;
    }

    private static void appendStyledSearchState(Component message, String plain) {
        if (message == null) return;
        int skipChars = 0;
        String lower = plain.toLowerCase(Locale.ROOT);
        int markerEnd = findSearchHeaderEnd(lower);
        if (markerEnd >= 0) {
            // A header starts a fresh parse; without one, items append to the lists from earlier
            // messages.
            skipChars = markerEnd;
            STATE.searchParsedItems.clear();
            STATE.searchParsedCompletedSlots.clear();
            STATE.searchParsedCompletedItems.clear();
        }

        for (Component part : message.toFlatList()) {
            String text = part.getString();
            if (text.isEmpty()) continue;
            // skipChars is spent across flattened parts. With a 17-char header split over parts of
            // 10 and 12 chars, the first part is dropped and the second starts at its 8th char.
            // This relies on plain matching the concatenated part text.
            if (skipChars >= text.length()) { skipChars -= text.length(); continue; }
            if (skipChars > 0) { text = text.substring(skipChars); skipChars = 0; }

            for (Item item : resolveItemsFromTextFragment(text)) {
                // index is the position in the parsed search list, not a card slot.
                int index = STATE.searchParsedItems.size();
                STATE.searchParsedItems.add(item);
                if (part.getStyle().isStrikethrough()) {
                    STATE.searchParsedCompletedSlots.add(index);
                    STATE.searchParsedCompletedItems.add(item);
                }
            }
        }
        if (!STATE.searchParsedItems.isEmpty()) {
            if (!BingoOverlaySearchOrderSupport.shouldSkipStyledReplace(STATE.searchParsedItems, STATE.items)) {
                maybeReplaceCardItemsFromSearch(new ArrayList<>(STATE.searchParsedItems));
            }
        }

        Minecraft mc = Minecraft.getInstance();
        // Order matters: pending opponent items are gathered before blocks are applied, then newly
        // blocked, pending-opponent and already blocked items are removed before shared
        // completion. lastSearchCompletedItems still records every struck-through item, blocked
        // ones included.
        Set<Item> completedFromSearch = new HashSet<>(STATE.searchParsedCompletedItems);
        Set<Item> newlyBlockedFromSearch = Collections.emptySet();
        Set<Item> pendingOpponentSearchItems = Collections.emptySet();
        if (STATE.lockoutMode && STATE.pendingOpponentBlocks > 0) {
            pendingOpponentSearchItems = pendingOpponentCompletedSearchItems(completedFromSearch);
            newlyBlockedFromSearch = applyPendingLockoutBlocksFromSearch(completedFromSearch, mc);
            if (!newlyBlockedFromSearch.isEmpty()) {
                completedFromSearch.removeAll(newlyBlockedFromSearch);
            }
        }
        completedFromSearch.removeAll(pendingOpponentSearchItems);
        completedFromSearch.removeAll(STATE.blockedItems);
        applySharedCompletionItems(completedFromSearch, mc);
        STATE.lastSearchCompletedItems.clear();
        STATE.lastSearchCompletedItems.addAll(STATE.searchParsedCompletedItems);
    }

    /**
     * Returns the index just past the first marker found. Colon forms are listed first so the
     * colon is skipped too: "your bingo items: a" gives 17.
     */
    private static int findSearchHeaderEnd(String lower) {
        if (lower == null || lower.isBlank()) return -1;
        String[] markers = new String[] {
                "your bingo items:",
                "your bingo items",
                "your bingo card:",
                "your bingo card",
                "what you need to find:",
                "what you need to find",
                "following items:"
        };
        for (String marker : markers) {
            int idx = lower.indexOf(marker);
            if (idx >= 0) return idx + marker.length();
        }
        return -1;
    }

    /**
     * Blocks only when every candidate fits within the pending count and no team completion is
     * pending; otherwise inference stays pending. The count consumed is the number of slots newly
     * blocked, not the candidate count. Candidates are returned only when at least one slot
     * changed.
     */
    private static Set<Item> applyPendingLockoutBlocksFromSearch(Set<Item> completedFromSearch, Minecraft mc) {
        if (completedFromSearch.isEmpty()) {
            return Collections.emptySet();
        }

        LinkedHashSet<Item> candidates = new LinkedHashSet<>(pendingOpponentCompletedSearchItems(completedFromSearch));
        int maxBlocked = STATE.pendingOpponentBlocks;
        if (candidates.isEmpty()) {
            LOGGER.info("BingoOverlay could not resolve pending lockout block from /search; keeping map inference pending");
            return Collections.emptySet();
        }
        if (candidates.size() > maxBlocked || STATE.pendingTeamCompletionTicks > 0) {
            return Collections.emptySet();
        }

        // pendingOpponentCompletedSearchItems already excluded baseline, completed and blocked items,
        // so the candidates are applied directly.
        int blockedSlotsBefore = STATE.blockedSlots.size();
        applyBlockedItems(candidates, mc);
        int blockedCount = Math.max(0, STATE.blockedSlots.size() - blockedSlotsBefore);
        if (blockedCount > 0) {
            consumePendingOpponentBlocks(blockedCount);
            LOGGER.info("BingoOverlay applied lockout blocks from search count={} pendingAfter={}", blockedCount, STATE.pendingOpponentBlocks);
            return candidates;
        }
        return Collections.emptySet();
    }

    /**
     * Iterates STATE.items, so candidates keep card order. Excludes items done before the opponent
     * block became pending, items already completed and blocked items.
     */
    private static Set<Item> pendingOpponentCompletedSearchItems(Set<Item> completedFromSearch) {
        if (completedFromSearch.isEmpty() || STATE.pendingOpponentBlocks <= 0) {
            return Collections.emptySet();
        }
        LinkedHashSet<Item> candidates = new LinkedHashSet<>();
        for (Item item : STATE.items) {
            if (!completedFromSearch.contains(item)) {
                continue;
            }
            if (STATE.pendingOpponentBaselineCompletedItems.contains(item)
                    || STATE.completedItems.contains(item)
                    || STATE.blockedItems.contains(item)) {
                continue;
            }
            candidates.add(item);
        }
        return candidates;
    }

    /**
     * Marks every slot holding a listed item, so an item placed twice on the card completes both
     * slots.
     */
    private static boolean applySharedCompletionItems(Set<Item> completedItems, Minecraft mc) {
        Set<Integer> completedSlots = new HashSet<>();
        for (int i = 0; i < STATE.items.size(); i++) {
            Item item = STATE.items.get(i);
            if (completedItems.contains(item)) completedSlots.add(i);
        }
        return applySharedCompletionSlots(completedSlots, mc);
    }

    /**
     * delta must be computed before the loop below adds to completedItems, otherwise every slot
     * would look already completed and no new-item sound or highlight would fire.
     */
    private static boolean applySharedCompletionSlots(Set<Integer> newCompletedSlots, Minecraft mc) {
        Set<Integer> delta = new HashSet<>(newCompletedSlots);
        delta.removeIf(slot -> slot < 0
                || slot >= STATE.items.size()
                || STATE.completedItems.contains(STATE.items.get(slot)));

        // sharedCompletedSlots is replaced wholesale by each call, not merged, so it always
        // mirrors the latest shared set.
        STATE.sharedCompletedSlots.clear();
        STATE.sharedCompletedSlots.addAll(newCompletedSlots);

        boolean foundNewItem = false;
        boolean attributedPendingPlayer = false;
        for (Integer slot : newCompletedSlots) {
            if (isPendingTeamCompletionSlot(slot)) {
                attributeSharedSlot(slot, delta);
                attributedPendingPlayer = true;
            }
            if (slot >= 0 && slot < STATE.items.size() && !STATE.blockedSlots.contains(slot)) {
                if (STATE.autoCompletedSlots.add(slot)) {
                    STATE.completedItems.add(STATE.items.get(slot));
                    STATE.highlightedSlots.add(slot);
                }
            }
        }

        for (Integer slot : delta) {
            if (slot < 0 || slot >= STATE.items.size() || STATE.blockedSlots.contains(slot)) continue;
            STATE.highlightedSlots.add(slot);
            STATE.announcedSharedCompletedSlots.add(slot);
            if (isPendingTeamCompletionSlot(slot)) {
                attributeSharedSlot(slot, delta);
                attributedPendingPlayer = true;
            }
            foundNewItem = true;
        }

        if (foundNewItem && mc != null) {
            playCompleteSlotSound(mc);
        }
        // Pending team completion is cleared only after both loops, so every slot in this call is
        // checked against the same pending player and baseline.
        if (attributedPendingPlayer) {
            clearPendingTeamCompletion();
        }
        return attributedPendingPlayer;
    }

    /**
     * Eligible only when in range, unblocked, a pending player is set, the slot has no recorded
     * player yet and its item was not in the baseline.
     */
    private static boolean isPendingTeamCompletionSlot(Integer slot) {
        if (slot == null || slot < 0 || slot >= STATE.items.size() || STATE.blockedSlots.contains(slot)) {
            return false;
        }
        if (STATE.pendingTeamCompletionPlayer.isBlank()) {
            return false;
        }
        if (STATE.completedSlotPlayers.containsKey(slot)) {
            return false;
        }
        Item item = STATE.items.get(slot);
        return !STATE.pendingTeamCompletionBaselineItems.contains(item);
    }

    /**
     * Sums every slot the inventory reports, not just the hotbar.
     */
    private static int countHeldItem(Minecraft mc, Item target) {
        if (mc.player == null) return 0;
        int total = 0;
        Inventory inv = mc.player.getInventory();
        for (int slot = 0; slot < inv.getContainerSize(); slot++) {
            ItemStack stack = inv.getItem(slot);
            if (!stack.isEmpty() && stack.getItem() == target) {
                total += stack.getCount();
            }
        }
        return total;
    }

    private static void playCompleteSlotSound(Minecraft mc) {
        if (mc.player == null) {
            return;
        }
        Identifier soundId = Identifier.tryParse("bingooverlay:complete_slot");
        if (soundId == null) {
            return;
        }
        SoundEvent event = SoundEvent.createVariableRangeEvent(soundId);
        mc.player.playSound(event, 0.9F, 1.0f);
    }

    private static void playFilterSuccessBell(Minecraft mc) {
        if (mc.player == null) return;
        Identifier soundId = Identifier.tryParse("minecraft:block.note_block.bell");
        if (soundId == null) return;
        SoundEvent event = SoundEvent.createVariableRangeEvent(soundId);
        mc.player.playSound(event, 8.0f, 1.0f);
    }

    private static void playBlockedSlotSound(Minecraft mc) {
        if (mc.player == null) return;
        Identifier soundId = Identifier.tryParse("minecraft:block.note_block.didgeridoo");
        if (soundId == null) return;
        SoundEvent event = SoundEvent.createVariableRangeEvent(soundId);
        mc.player.playSound(event, 1.0f, 0.8f);
    }

    /**
     * Up to three lines; charsWidth is in unscaled font units, so width 50 at scale 0.5 gives 96.
     * The third line is cut with "..." when text remains, reserving 3 units.
     */
    private static void drawTinyWrappedLabel(GuiGraphicsExtractor g, Minecraft mc, String text, int x, int y, int width, int height, float scale) {
        if (width < 4 || height < 4 || scale <= 0.01f) return;
        int charsWidth = Math.max(2, (int) ((width - 2) / scale));
        List<String> lines = new ArrayList<>();
        String remaining = text;
        for (int i = 0; i < 3 && !remaining.isBlank(); i++) {
            String line = mc.font.plainSubstrByWidth(remaining, charsWidth);
            if (line.isEmpty()) break;
            if (i == 2 && line.length() < remaining.length()) {
                line = mc.font.plainSubstrByWidth(remaining, Math.max(1, charsWidth - 3)) + "...";
                lines.add(line);
                break;
            } else {
                lines.add(line);
                // Assumes plainSubstrByWidth returns a prefix of remaining.
                remaining = remaining.substring(Math.min(remaining.length(), line.length())).trim();
            }
        }
        // Line height is 8 font units times scale, rounded up, at least 1.
        int lineHeightScaled = Math.max(1, (int) Math.ceil(8.0f * scale));
        int totalHeight = lines.size() * lineHeightScaled;
        int startY = y + Math.max(0, (height - totalHeight) / 2);
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            int textWidth = mc.font.width(line);
            float drawX = x + (width - textWidth * scale) / 2.0f;
            float drawY = startY + (i * lineHeightScaled);
            g.pose().pushMatrix();
            g.pose().translate(drawX, drawY);
            g.pose().scale(scale, scale);
            g.text(mc.font, line, 0, 0, 0xFFD0D0D0, false);
            g.pose().popMatrix();
        }
    }

    /**
     * Non-alphanumerics become spaces and a leading count is dropped: "64 Oak-Logs" gives "oak
     * logs".
     */
    private static String normalizeName(String raw) {
        String s = raw.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9 ]", " ").trim();
        s = s.replaceAll("\\s+", " ");
        if (s.matches("^\\d+\\s+.*")) {
            s = s.replaceFirst("^\\d+\\s+", "");
        }
        return s;
    }

    /**
     * Converts window pixels to GUI coordinates and clamps; Math.max(1.0, w) avoids division by
     * zero on a zero-size window.
     */
    private static int scaledMouseX(Minecraft mc) {
        double x = mc.mouseHandler.xpos();
        double w = mc.getWindow().getScreenWidth();
        return (int) Mth.clamp(x * mc.getWindow().getGuiScaledWidth() / Math.max(1.0, w), 0.0, mc.getWindow().getGuiScaledWidth());
    }

    private static int scaledMouseY(Minecraft mc) {
        double y = mc.mouseHandler.ypos();
        double h = mc.getWindow().getScreenHeight();
        return (int) Mth.clamp(y * mc.getWindow().getGuiScaledHeight() / Math.max(1.0, h), 0.0, mc.getWindow().getGuiScaledHeight());
    }

    /**
     * Bitmask: 1 inside, 2 left, 4 right, 8 top, 16 bottom, with edges within 6 px on either side.
     * Corners combine, e.g. 10 is top-left, and edge bits take precedence over inside.
     */
    private static int hitTest(int mouseX, int mouseY) {
        int x = STATE.panelX, y = STATE.panelY, w = STATE.panelW, h = STATE.panelH;
        boolean nearLeft = Math.abs(mouseX - x) <= 6;
        boolean nearRight = Math.abs(mouseX - (x + w)) <= 6;
        boolean nearTop = Math.abs(mouseY - y) <= 6;
        boolean nearBottom = Math.abs(mouseY - (y + h)) <= 6;
        boolean inside = mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h;
        int mode = 0;
        if (nearLeft) mode |= 2;
        if (nearRight) mode |= 4;
        if (nearTop) mode |= 8;
        if (nearBottom) mode |= 16;
        if (mode == 0 && inside) mode = 1;
        return mode;
    }

    /**
     * ITEM_ID_PATTERN matches namespace:path, PATH_TOKEN_PATTERN only underscore-joined words,
     * SIDEBAR_TIME_PATTERN a case-insensitive "time" with an optional colon and m:ss.
     */
    private static final Pattern ITEM_ID_PATTERN = Pattern.compile("([a-z0-9_.-]+:[a-z0-9_./-]+)");
    private static final Pattern PATH_TOKEN_PATTERN = Pattern.compile("\\b[a-z0-9]+(?:_[a-z0-9]+)+\\b");
    private static final Pattern SIDEBAR_TIME_PATTERN = Pattern.compile("(?i)time\\s*:?\\s*(\\d{1,2}):(\\d{2})");
}
