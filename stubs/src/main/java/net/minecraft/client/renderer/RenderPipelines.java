package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderPipeline;

/** Stand-in for the game's render pipelines (see README). */
public final class RenderPipelines {
    public static final RenderPipeline GUI_TEXTURED = new RenderPipeline("gui_textured");

    private RenderPipelines() {
    }
}
