package net.minecraft.world.item.crafting.display;

import java.util.List;

/** Stand-in for a shaped crafting recipe's display (see README): ingredients row by row. */
public record ShapedCraftingRecipeDisplay(int width, int height, List<SlotDisplay> ingredients, SlotDisplay result) implements RecipeDisplay {
}
