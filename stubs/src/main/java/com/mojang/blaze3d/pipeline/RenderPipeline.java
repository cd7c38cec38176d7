package com.mojang.blaze3d.pipeline;

/** Stand-in for the game's render pipeline (see README): only its name. */
public record RenderPipeline(String name) {
}
