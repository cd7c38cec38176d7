package net.minecraft.world.entity.player;

import net.minecraft.resources.Identifier;

/** Stand-in for a player's skin (see README): the body texture's id. */
public record PlayerSkin(Texture body) {
    public record Texture(Identifier texturePath) {
    }
}
