/*
 * Draws a live standings panel and animates it. Each draw call first compares the team list with
 * the scores from the previous call. It keeps per-team Motion state for a counting score, a brief
 * gain or rank caption and a sliding row position. Rows follow list order, and consecutive equal
 * scores share a place. State is static and shared until clear. clock supplies all timing. width
 * and height give the panel size the rows need.
 */
package net.oblanor.overlay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.DoubleSupplier;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/** Overlay-local scoreboard model with client-side motion timing. */
public final class OverlayScoreboard {
    /**
     * members maps a player name to that player's points. Only the low 24 bits of rgb are used for
     * colours.
     */
    public record Team(String name, int score, int rgb, Map<String, Integer> members) {}

    public interface Head {
        void draw(String player, int x, int y);
    }

    /**
     * Replaceable time source in seconds, used for every animation here.
     */
    static DoubleSupplier clock = OverlayPresentation::now;
    private static final Map<String, Motion> motions = new HashMap<>();
    /**
     * Scores by team name from the previous update. These are compared against the next list to
     * detect changes.
     */
    private static Map<String, Integer> scores = Map.of();

    private static class Motion {
        double from;
        /**
         * at is the time of the last score change. Starting at -100 means a team that first
         * appears shows no caption or pulse.
         */
        double at = -100;
        double y;
        double frame;
        int target;
        int gain;
        int members;
        boolean positioned;
        String event = "";
    }

    public static void clear() {
        motions.clear();
        scores = Map.of();
    }

    /**
     * Ties share a rank: with scores 10, 10 and 5, both tens rank 1 and the five ranks 3.
     */
    private static int rank(Map<String, Integer> values, String team) {
        return 1
                + (int)
                        values.values().stream()
                                .filter(score -> score > values.get(team))
                                .count();
    }

    private static void update(List<Team> teams) {
        double now = clock.getAsDouble();
        Map<String, Integer> next = new HashMap<>();
        for (Team team : teams) {
            next.put(team.name, team.score);
        }
        // If a team joined or left, or a member count changed, all rows snap to their new
        // positions on the next draw instead of sliding. Rank captions are also suppressed for
        // that update.
        boolean membershipChanged =
                !scores.keySet().equals(next.keySet())
                        || teams.stream()
                                .anyMatch(team ->
                                        motions.containsKey(team.name)
                                                && motions.get(team.name).members != team.members.size());
        if (membershipChanged) {
            motions.values().forEach(motion -> motion.positioned = false);
        }
        for (Team team : teams) {
            Motion motion = motions.computeIfAbsent(team.name, ignored -> new Motion());
            motion.members = team.members.size();
            Integer old = scores.get(team.name);
            if (old == null) {
                // A team seen for the first time shows its score at once, with no count-up.
                motion.from = motion.target = team.score;
                continue;
            }
            if (old != team.score) {
                // Counting restarts from the number currently on screen, so a change during an
                // animation continues smoothly.
                motion.from = displayed(team.name);
                motion.target = team.score;
                int change = team.score - old;
                // Gains arriving within 1.5 seconds of the last change are added together.
                motion.gain = change > 0 ? change + (now - motion.at < 1.5 ? Math.max(0, motion.gain) : 0) : change;
                motion.event = "";
                // True when another team was ahead of this team's old score and is now below its
                // new one. Teams missing from the new list count as Integer.MAX_VALUE, so they
                // never match.
                boolean overtook =
                        scores.entrySet().stream()
                                .anyMatch(entry -> !entry.getKey().equals(team.name)
                                        && entry.getValue() > old
                                        && team.score > next.getOrDefault(entry.getKey(), Integer.MAX_VALUE));
                if (!membershipChanged && change > 0 && overtook && rank(next, team.name) < rank(scores, team.name)) {
                    int places = rank(scores, team.name) - rank(next, team.name);
                    boolean takesLead = rank(next, team.name) == 1
                            && next.values().stream().filter(score -> score == team.score).count() == 1;
                    // Example: moving from rank 3 to a sole rank 1 gives "TAKES THE LEAD", and
                    // moving from 3 to 2 gives "UP 1 PLACE". Sharing first place counts as moving
                    // up, not taking the lead.
                    motion.event = takesLead ? "TAKES THE LEAD" : "UP " + places + (places == 1 ? " PLACE" : " PLACES");
                }
                motion.at = now;
            }
        }
        // Drops motion state for teams no longer listed.
        motions.keySet().retainAll(next.keySet());
        scores = Map.copyOf(next);
    }

    private static int displayed(String team) {
        Motion motion = motions.get(team);
        if (motion == null) {
            return 0;
        }
        double t = Math.clamp((clock.getAsDouble() - motion.at) / 0.65, 0.0, 1.0);
        // Cubic ease-out over 0.65 s. Counting from 10 to 18, at t = 0.5 it has covered 0.875 of
        // the gap and shows 17.
        return (int) Math.round(motion.from + (motion.target - motion.from) * (1.0 - Math.pow(1.0 - t, 3.0)));
    }

    public static int width(Font font, List<Team> teams) {
        int width = 220;
        for (Team team : teams) {
            // At least 220 pixels wide. "#100 " reserves room for a three-digit place.
            width = Math.max(width, font.width("#100 " + team.name) + font.width(team.score + " PTS") + 32);
            for (Map.Entry<String, Integer> member : team.members.entrySet()) {
                width = Math.max(
                        width,
                        font.width(member.getKey())
                                + font.width(" " + member.getValue())
                                + 50);
            }
        }
        return width;
    }

    public static int height(List<Team> teams) {
        // A 16-pixel header plus 28 per team and 10 per member. Each row body is 24 + 10 per
        // member, leaving a 4-pixel gap.
        return 16 + teams.stream().mapToInt(team -> 28 + team.members.size() * 10).sum();
    }

    private static int alpha(int argb, int transparency) {
        // Scales only the alpha byte. Alpha 0xD0 (208) at transparency 25 becomes 156.
        return argb & 0xFFFFFF | Math.round((argb >>> 24) * (100 - transparency) / 100f) << 24;
    }

    public static void draw(
            GuiGraphicsExtractor graphics, Font font, List<Team> teams, int width, int scale, int transparency, Head head) {
        update(teams);
        double now = clock.getAsDouble();
        // Scale 100 gives a 4-pixel outline, 50 gives 2, 10 rounds up to 1, and 0 gives none.
        int outline = scale == 0 ? 0 : (int) Math.ceil(4 * scale / 100.0);
        graphics.text(font, "LIVE STANDINGS", 6, 2, 0xFFE5EDF6, true);
        if (teams.isEmpty()) {
            graphics.text(font, "No points yet", 8, 17, 0xFFB8C4D4, false);
        }
        int measuredY = 16;
        int index = 0;
        int previous = Integer.MAX_VALUE;
        int place = 0;
        for (Team team : teams) {
            index++;
            // Only consecutive equal scores share the earlier place, so 10, 10, 5 in list order
            // shows #1, #1, #3.
            if (team.score != previous) {
                place = index;
            }
            previous = team.score;
            // update has just created a Motion for every listed team, so this lookup finds one.
            Motion motion = motions.get(team.name);
            if (!motion.positioned) {
                motion.y = measuredY;
                motion.positioned = true;
            }
            // Easing based on frame time. The step is clamped to 0.1 s so a pause does not cause a
            // jump, and each frame closes 1 - e^(-11 dt) of the gap, about 17% at 60 frames per
            // second.
            double frameTime = now - motion.frame;
            frameTime = Math.clamp(frameTime, 0.0, 0.1);
            motion.y += (measuredY - motion.y) * (1.0 - Math.exp(-frameTime * 11.0));
            motion.frame = now;
            int y = (int) Math.round(motion.y);
            int height = 24 + team.members.size() * 10;
            int teamRgb = team.rgb & 0xFFFFFF;
            double changeAge = now - motion.at;
            // After a change, background alpha rises by up to 50 and fades back over 1.2 s.
            int pulse = changeAge < 1.2 ? (int) (50.0 * (1.0 - changeAge / 1.2)) : 0;
            if (outline > 0) {
                graphics.fill(6 - outline, y - outline,
                        width - 6 + outline, y + height + outline,
                        alpha(0x30292929, transparency));
            }
            graphics.fill(6, y, width - 6, y + height, alpha((32 + pulse) << 24 | teamRgb, transparency));
            graphics.fill(6, y, 8, y + height, 0xD0000000 | teamRgb);
            int textColor = 0xFF000000 | (((teamRgb & 0xFEFEFE) >> 1) + 0x7F7F7F);
            graphics.text(font, "#" + place + " " + team.name, 12, y + 3, textColor, true);
            String score = displayed(team.name) + " PTS";
            // The score rises up to 2 pixels and settles back over 0.5 s.
            int lift = changeAge < 0.5 ? (int) (2.0 * Math.sin(Math.PI * changeAge / 0.5)) : 0;
            graphics.text(font, score, width - font.width(score) - 8, y + 3 - lift, 0xFFFFFFFF, true);
            // For 2.4 s after a change, the caption is the rank event or a signed gain such as "+5
            // PTS" or "-3 PTS". After that, first place shows "LEADER", or "JOINT LEAD" if another
            // team has the same score.
            String event = changeAge <= 2.4
                    ? motion.event.isEmpty()
                            ? (motion.gain > 0 ? "+" : "") + motion.gain + " PTS"
                            : motion.event
                    : "";
            if (event.isEmpty() && place == 1) {
                event = teams.stream().filter(other -> other.score == team.score).count() > 1 ? "JOINT LEAD" : "LEADER";
            }
            graphics.text(font, event, width - font.width(event) - 8, y + 14, 0xFFFFDB83, true);
            int memberY = y + 25;
            List<Map.Entry<String, Integer>> members = new ArrayList<>(team.members.entrySet());
            // Members are sorted by name, ignoring case, so their order stays the same from frame
            // to frame.
            members.sort(Map.Entry.comparingByKey(String.CASE_INSENSITIVE_ORDER));
            for (Map.Entry<String, Integer> member : members) {
                head.draw(member.getKey(), 12, memberY);
                graphics.text(font, member.getKey(), 23, memberY, 0xFFDCE4EF, false);
                String points = member.getValue().toString();
                graphics.text(font, points, width - font.width(points) - 8, memberY, textColor, false);
                memberY += 10;
            }
            // Advances by the same 28 plus 10 per member that height counts for each team.
            measuredY += 28 + team.members.size() * 10;
        }
    }
}
