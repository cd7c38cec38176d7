package standin;

import java.util.List;
import java.util.Locale;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/** Prints the stand-in game's draw calls, one line each, in screen (GUI) coordinates. */
public final class Draw {
    private Draw() {
    }

    public static void fill(float x0, float y0, float x1, float y1, int color) {
        Game.print(String.format(Locale.ROOT, "fill %d %d %d %d #%08X", Math.round(x0), Math.round(y0), Math.round(x1), Math.round(y1), color));
    }

    public static void text(float x, float y, float scale, int color, String text) {
        String size = Math.abs(scale - 1.0F) < 0.005F ? "" : String.format(Locale.ROOT, " *%.2f", scale);
        Game.print(String.format(Locale.ROOT, "text %d %d #%08X%s %s", Math.round(x), Math.round(y), color, size, text));
    }

    public static void item(float x, float y, float scale, ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return;
        }
        Game.print(String.format(Locale.ROOT, "item %d %d %d %s", Math.round(x), Math.round(y), Math.round(16 * scale),
                BuiltInRegistries.ITEM.getKey(stack.getItem())));
    }

    public static void blit(float x, float y, float w, float h, Object texture) {
        Game.print(String.format(Locale.ROOT, "blit %d %d %d %d %s", Math.round(x), Math.round(y), Math.round(w), Math.round(h), texture));
    }

    public static void tooltip(int x, int y, List<? extends Component> lines) {
        StringBuilder out = new StringBuilder("tooltip " + x + " " + y);
        for (int i = 0; i < lines.size(); i++) {
            out.append(i == 0 ? " " : " | ").append(lines.get(i).getString());
        }
        Game.print(out.toString());
    }
}
