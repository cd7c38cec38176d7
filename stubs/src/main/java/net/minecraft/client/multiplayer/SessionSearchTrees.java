package net.minecraft.client.multiplayer;

import net.minecraft.client.ClientRecipeBook;
import net.minecraft.client.gui.screens.recipebook.RecipeCollection;
import net.minecraft.client.searchtree.SearchTree;

/** Stand-in for the session's search trees (see README): the recipe book's collections as they are. */
public final class SessionSearchTrees {
    private final ClientRecipeBook recipeBook;

    SessionSearchTrees(ClientRecipeBook recipeBook) {
        this.recipeBook = recipeBook;
    }

    public SearchTree<RecipeCollection> recipes() {
        return query -> recipeBook.getCollections();
    }
}
