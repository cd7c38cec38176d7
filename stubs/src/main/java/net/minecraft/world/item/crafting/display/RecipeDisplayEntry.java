package net.minecraft.world.item.crafting.display;

import java.util.List;

import net.minecraft.util.context.ContextMap;
import net.minecraft.world.item.ItemStack;

/** Stand-in for one recipe book entry (see README): its display. */
public record RecipeDisplayEntry(RecipeDisplay display) {
    public List<ItemStack> resultItems(ContextMap context) {
        return List.of(display.result().resolveForFirstStack(context));
    }
}
