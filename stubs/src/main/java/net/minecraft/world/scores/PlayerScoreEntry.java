package net.minecraft.world.scores;

import net.minecraft.network.chat.Component;

/** Stand-in for one scoreboard line (see README): its owner and shown name. */
public record PlayerScoreEntry(String owner, Component ownerName) {
}
