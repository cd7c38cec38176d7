package net.minecraft.world.scores;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;

/**
 * Stand-in for the level's scoreboard (see README): objectives by display slot and their lines in
 * shown order. The script gives each sidebar line whole, so no line belongs to a team.
 */
public class Scoreboard {
    private final Map<DisplaySlot, Objective> displayed = new EnumMap<>(DisplaySlot.class);
    private final Map<Objective, List<PlayerScoreEntry>> scores = new HashMap<>();

    public Objective getDisplayObjective(DisplaySlot slot) {
        return displayed.get(slot);
    }

    public void setDisplayObjective(DisplaySlot slot, Objective objective) {
        displayed.put(slot, objective);
    }

    public Collection<PlayerScoreEntry> listPlayerScores(Objective objective) {
        return scores.getOrDefault(objective, List.of());
    }

    public void addScore(Objective objective, String owner, Component shownName) {
        scores.computeIfAbsent(objective, ignored -> new ArrayList<>()).add(new PlayerScoreEntry(owner, shownName));
    }

    public void clearScores(Objective objective) {
        scores.remove(objective);
    }

    public PlayerTeam getPlayersTeam(String member) {
        return null;
    }
}
