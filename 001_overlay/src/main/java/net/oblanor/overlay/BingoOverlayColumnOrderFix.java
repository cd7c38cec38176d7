/*
 * Offers a static reorder method whose body leaves the given list as it is.
 */
package net.oblanor.overlay;

import java.util.List;

public final class BingoOverlayColumnOrderFix {
    private BingoOverlayColumnOrderFix() {}

    public static void reorder(List<?> items) {
        // no-op
    }
}
