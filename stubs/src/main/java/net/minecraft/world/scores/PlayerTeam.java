package net.minecraft.world.scores;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** Stand-in for a scoreboard team (see README): a prefix and suffix around member names. */
public final class PlayerTeam {
    private final Component prefix;
    private final Component suffix;

    public PlayerTeam(Component prefix, Component suffix) {
        this.prefix = prefix;
        this.suffix = suffix;
    }

    /**
     * Unlike the game's team, this applies no team colour to the name.
     */
    public static MutableComponent formatNameForTeam(PlayerTeam team, Component name) {
        MutableComponent out = Component.literal("");
        if (team != null) {
            out.append(team.prefix);
        }
        out.append(name);
        if (team != null) {
            out.append(team.suffix);
        }
        return out;
    }
}
