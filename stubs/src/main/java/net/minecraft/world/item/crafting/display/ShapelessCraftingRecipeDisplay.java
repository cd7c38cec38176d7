package net.minecraft.world.item.crafting.display;

import java.util.List;

/** Stand-in for a shapeless crafting recipe's display (see README). */
public record ShapelessCraftingRecipeDisplay(List<SlotDisplay> ingredients, SlotDisplay result) implements RecipeDisplay {
}
