package net.minecraft.world.item.crafting.display;

/** Stand-in for a stonecutting recipe's display (see README). */
public record StonecutterRecipeDisplay(SlotDisplay input, SlotDisplay result) implements RecipeDisplay {
}
