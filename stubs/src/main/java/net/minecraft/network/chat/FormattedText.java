package net.minecraft.network.chat;

import java.util.Optional;

/** Stand-in for the game's styled text visitor (see README). */
public interface FormattedText {
    interface StyledContentConsumer<T> {
        Optional<T> accept(Style style, String text);
    }
}
