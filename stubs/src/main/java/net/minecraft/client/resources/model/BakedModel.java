package net.minecraft.client.resources.model;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

/** Stand-in for the older generation's item model (see README): its particle sprite. */
public record BakedModel(TextureAtlasSprite particle) {
    public TextureAtlasSprite getParticleIcon() {
        return particle;
    }
}
