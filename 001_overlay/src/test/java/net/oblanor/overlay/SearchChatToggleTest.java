/*
 * Plays a Fabric card game, turns on showing /search replies with the toggle key, lets a reply
 * arrive, then turns showing off again, and checks the "chat-hidden" markers against the toggle
 * messages and the card against Cards.CARD_ITEMS.
 */
package net.oblanor.overlay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;
import standin.GameRun;

/** /search replies are hidden from chat unless the toggle shows them; they are read either way. */
class SearchChatToggleTest {
    private static final String REPLY = "Bingo: the following items: Oak Log, Stick, Diamond, Iron Ingot";

    @Test
    void theToggleShowsAndHidesRepliesWhichAreReadEitherWay() throws Exception {
        List<String> out = new GameRun("fabric").play(Cards.CARD, "key key.bingooverlay.toggle_search_chat", "tick",
                "chat Bingo » Alex has found an item!", "tick", "system " + REPLY, "tick 12", "render",
                "key key.bingooverlay.toggle_search_chat", "tick");

        // A hidden copy of the reply must be printed before the toggle message.
        assertTrue(out.indexOf("chat-hidden " + REPLY) < out.indexOf("overlay /search shown"), "hidden at first");
        // No hidden copy may follow the toggle message, so the reply sent after it reaches chat.
        assertFalse(out.lastIndexOf("chat-hidden " + REPLY) > out.indexOf("overlay /search shown"), "shown after the toggle");
        assertEquals(Cards.CARD_ITEMS, Cards.lastFrameItems(out));
        // The second press comes after the last render and must switch the replies back to hidden.
        assertTrue(out.indexOf("overlay /search hidden") > out.lastIndexOf("frame"));
    }
}
