package net.minecraft.world.item.crafting.display;

/** Stand-in for how a recipe is shown (see README): at least its result slot. */
public interface RecipeDisplay {
    SlotDisplay result();
}
