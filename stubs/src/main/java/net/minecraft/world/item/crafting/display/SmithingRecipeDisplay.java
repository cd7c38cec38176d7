package net.minecraft.world.item.crafting.display;

/** Stand-in for a smithing recipe's display (see README). */
public record SmithingRecipeDisplay(SlotDisplay template, SlotDisplay base, SlotDisplay addition, SlotDisplay result) implements RecipeDisplay {
}
