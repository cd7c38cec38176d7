package net.minecraft.world.scores;

import net.minecraft.network.chat.Component;

/** Stand-in for a scoreboard objective (see README): its shown title. */
public final class Objective {
    private Component displayName;

    public Objective(Component displayName) {
        this.displayName = displayName;
    }

    public Component getDisplayName() {
        return displayName;
    }

    public void setDisplayName(Component newName) {
        displayName = newName;
    }
}
