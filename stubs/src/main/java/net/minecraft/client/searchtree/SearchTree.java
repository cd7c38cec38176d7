package net.minecraft.client.searchtree;

import java.util.List;

/** Stand-in for the game's search tree (see README). */
public interface SearchTree<T> {
    List<T> search(String query);
}
