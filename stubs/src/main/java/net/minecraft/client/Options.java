/*
 * Only three options, unlike the game's much larger Options.
 */
package net.minecraft.client;

/** Stand-in for the game options the mod reads (see README). */
public final class Options {
    public boolean hideGui;
    public final KeyMapping keyInventory = new KeyMapping("key.inventory", 69, "key.categories.inventory");
    private final OptionInstance<Integer> menuBackgroundBlurriness = new OptionInstance<>("menuBackgroundBlurriness", 5);

    public OptionInstance<Integer> menuBackgroundBlurriness() {
        return menuBackgroundBlurriness;
    }

    public int getMenuBackgroundBlurriness() {
        return menuBackgroundBlurriness.get();
    }
}
