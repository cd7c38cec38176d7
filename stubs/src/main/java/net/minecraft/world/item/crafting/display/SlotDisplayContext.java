package net.minecraft.world.item.crafting.display;

import net.minecraft.util.context.ContextMap;
import net.minecraft.world.level.Level;

/** Stand-in for building a recipe slot context (see README). */
public final class SlotDisplayContext {
    private SlotDisplayContext() {
    }

    public static ContextMap fromLevel(Level level) {
        return new ContextMap();
    }
}
