package net.minecraft.network.chat;

import java.util.List;
import java.util.Optional;

/** Stand-in for the game's chat text (see README): plain text pieces, each with a style. */
public interface Component extends FormattedText {
    static MutableComponent literal(String text) {
        return new MutableComponent(text, Style.EMPTY);
    }

    String getString();

    Style getStyle();

    /** Every piece of text in order, each with its style resolved against its parents. */
    List<Component> toFlatList();

    default <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style parentStyle) {
        for (Component part : toFlatList()) {
            Optional<T> result = consumer.accept(part.getStyle().applyTo(parentStyle), part.getString());
            if (result.isPresent()) {
                return result;
            }
        }
        return Optional.empty();
    }
}
