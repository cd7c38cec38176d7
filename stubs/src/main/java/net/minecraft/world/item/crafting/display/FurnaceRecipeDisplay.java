package net.minecraft.world.item.crafting.display;

/** Stand-in for a cooking recipe's display (see README). */
public record FurnaceRecipeDisplay(SlotDisplay ingredient, SlotDisplay result) implements RecipeDisplay {
}
