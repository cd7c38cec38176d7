package net.fabricmc.fabric.api.client.rendering.v1.hud;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/** Stand-in for one Fabric HUD layer (see README); the stand-in game keeps no frame timing. */
public interface HudElement {
    void extractRenderState(GuiGraphicsExtractor graphics, Object tickCounter);
}
