package net.minecraft.client;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.screens.recipebook.RecipeCollection;
import net.minecraft.world.item.crafting.display.RecipeDisplayEntry;

/** Stand-in for the player's recipe book (see README): the known recipes, one collection each. */
public class ClientRecipeBook {
    private final Map<Integer, RecipeDisplayEntry> known = new LinkedHashMap<>();

    public void add(RecipeDisplayEntry entry) {
        known.put(known.size(), entry);
    }

    /**
     * One collection per known recipe here, unlike the game, which groups related recipes
     * together.
     */
    public List<RecipeCollection> getCollections() {
        List<RecipeCollection> out = new ArrayList<>();
        for (RecipeDisplayEntry entry : known.values()) {
            out.add(new RecipeCollection(List.of(entry)));
        }
        return out;
    }
}
