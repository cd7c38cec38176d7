package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the game's mutable chat text (see README): own text, style and children. */
public final class MutableComponent implements Component {
    private final String text;
    private final Style style;
    private final List<Component> siblings = new ArrayList<>();

    MutableComponent(String text, Style style) {
        this.text = text;
        this.style = style;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    /**
     * Returns a new component carrying the given style and leaves this one unchanged, whereas the
     * game sets the style on this component and returns it.
     */
    public MutableComponent withStyle(Style newStyle) {
        MutableComponent copy = new MutableComponent(text, newStyle);
        copy.siblings.addAll(siblings);
        return copy;
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder(text);
        for (Component sibling : siblings) {
            out.append(sibling.getString());
        }
        return out.toString();
    }

    @Override
    public Style getStyle() {
        return style;
    }

    @Override
    public List<Component> toFlatList() {
        List<Component> out = new ArrayList<>();
        if (!text.isEmpty()) {
            out.add(new MutableComponent(text, style));
        }
        for (Component sibling : siblings) {
            for (Component part : sibling.toFlatList()) {
                out.add(new MutableComponent(part.getString(), part.getStyle().applyTo(style)));
            }
        }
        return out;
    }

    @Override
    public String toString() {
        return getString();
    }
}
