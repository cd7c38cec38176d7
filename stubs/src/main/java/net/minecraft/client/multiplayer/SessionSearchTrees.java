package net.minecraft.client.multiplayer;

import java.util.Locale;

import net.minecraft.client.ClientRecipeBook;
import net.minecraft.client.gui.screens.recipebook.RecipeCollection;
import net.minecraft.client.searchtree.SearchTree;
import net.minecraft.world.item.ItemStack;
import net.minecraft.util.context.ContextMap;

/** Stand-in for the session's search trees (see README): recipe collections by result name. */
public final class SessionSearchTrees {
    private final ClientRecipeBook recipeBook;

    SessionSearchTrees(ClientRecipeBook recipeBook) {
        this.recipeBook = recipeBook;
    }

    public SearchTree<RecipeCollection> recipes() {
        return query -> recipeBook.getCollections().stream()
                .filter(collection -> collection.getRecipes().stream().anyMatch(entry -> {
                    ItemStack result = entry.display().result().resolveForFirstStack(new ContextMap());
                    return result.getHoverName().getString().toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT));
                }))
                .toList();
    }
}
