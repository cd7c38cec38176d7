package net.minecraft.util;

import java.util.ArrayList;

/** Stand-in for the game's list-backed deque (see README). */
public class ArrayListDeque<T> extends ArrayList<T> {
}
