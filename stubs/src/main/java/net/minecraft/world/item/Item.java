package net.minecraft.world.item;

import java.util.Locale;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/**
 * Stand-in for the game's item (see README). Its display name is made from its id:
 * minecraft:oak_log is "Oak Log".
 */
public class Item {
    public ItemStack getDefaultInstance() {
        return new ItemStack(this);
    }

    /**
     * Takes no stack and gives plain text built from the id, where the game returns a translated
     * Component.
     */
    public String getName() {
        Identifier id = BuiltInRegistries.ITEM.getKey(this);
        if (id == null) {
            return "Unknown";
        }
        StringBuilder out = new StringBuilder();
        for (String word : id.getPath().replace('/', '_').split("_")) {
            if (word.isEmpty()) {
                continue;
            }
            if (out.length() > 0) {
                out.append(' ');
            }
            out.append(word.substring(0, 1).toUpperCase(Locale.ROOT)).append(word.substring(1));
        }
        return out.toString();
    }

    @Override
    public String toString() {
        Identifier id = BuiltInRegistries.ITEM.getKey(this);
        return id == null ? "unregistered" : id.toString();
    }
}
