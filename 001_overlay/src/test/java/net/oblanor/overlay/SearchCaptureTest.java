/*
 * Drives a scripted Fabric game through GameRun and reads the printed lines to check when the mod
 * sends /search after a card map appears and how the server's reply becomes card items. Each test
 * plays events such as ticks, renders, key presses and system messages, then compares the
 * positions of marker lines ("command search", "frame", "item ...") to fix the order of events.
 * cardIds wraps one reply case: it plays the world script and 25 ticks, then the reply lines, 12
 * ticks and one render, and keeps only the item ids of the last frame.
 */
package net.oblanor.overlay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;
import standin.GameRun;

/** A new card map makes the mod ask the server with /search and read the reply. */
class SearchCaptureTest {
    @Test
    void aNewMapAsksAfterADelayAndTheReplyFillsTheCardOnceItIsStable() throws Exception {
        // Ticks add up as follows: 15 before the first render, so no ask yet; the reply comes at
        // tick 25; a render follows 9 ticks after it; and 2 more ticks make 11 before the last
        // render.
        List<String> out = new GameRun("fabric").play(Cards.WORLD, "tick 15", "render", "tick 10",
                "system Bingo: the following items: Oak Log, Stick, Diamond, Iron Ingot", "tick 9", "render", "tick 2", "render");

        assertTrue(out.indexOf("command search") > out.indexOf("frame"), "asked only after the delay");
        // The slice from just after the first frame marker up to the last one holds the first two
        // renders, and both come before the reply has been stable for 10 ticks.
        assertEquals(List.of(), out.subList(out.indexOf("frame") + 1, out.lastIndexOf("frame")).stream()
                .filter(line -> line.startsWith("item ")).toList(), "nothing before the reply has been stable for 10 ticks");
        assertEquals(Cards.CARD_ITEMS, Cards.lastFrameItems(out));
    }

    @Test
    void replyFormats() throws Exception {
        // An empty reply leaves the card empty; ids win over names in a line; an unknown name is skipped.
        assertEquals(List.of(), cardIds("system Bingo: the following items:"));
        // A header holding two markers is skipped whole.
        assertEquals(List.of("minecraft:oak_log", "minecraft:stick"), cardIds("system Your bingo card: the following items: Oak Log, Stick"));
        // This line holds ids, so the name Oak Log beside them is dropped.
        assertEquals(List.of("minecraft:stick", "minecraft:diamond"), cardIds(
                "system Bingo: the following items: Oak Log, minecraft:stick, minecraft:diamond"));
        // Spider Eye is not a known name, so only the other two become items.
        assertEquals(List.of("minecraft:oak_log", "minecraft:iron_ingot"), cardIds(
                "system Bingo: the following items: Oak Log, Spider Eye, Iron Ingot"));
        // A list split over lines is read whole, and two columns split by "|" are read column by column.
        assertEquals(List.of("minecraft:oak_log", "minecraft:stick", "minecraft:diamond", "minecraft:iron_ingot"), cardIds(
                "system Bingo: the following items: Oak Log, Stick,", "system Diamond, Iron Ingot"));
        // With two columns, the left column is read top to bottom before the right one, so Diamond
        // comes before Stick.
        assertEquals(List.of("minecraft:oak_log", "minecraft:diamond", "minecraft:stick", "minecraft:iron_ingot"), cardIds(
                "system Your bingo items:", "system Oak Log | Stick", "system Diamond | Iron Ingot"));
    }

    @Test
    void aReplyShownInChatIsReadOnce() throws Exception {
        List<String> out = new GameRun("fabric").play(Cards.WORLD, "key key.bingooverlay.toggle_search_chat", "tick 25",
                "system Bingo: the following items: minecraft:oak_log, minecraft:stick", "tick 12", "render");

        // The last frame must hold exactly these two item lines, so showing the reply in chat
        // neither loses it nor adds its items a second time.
        assertEquals(List.of("item 26 19 42 minecraft:oak_log", "item 91 19 42 minecraft:stick"), Cards.lastFrameItems(out));
    }

    @Test
    void withoutAReplyTheCaptureEndsAfter200TicksAndAsksAgain() throws Exception {
        List<String> out = new GameRun("fabric").play(Cards.WORLD, "tick 215", "render", "tick 10", "render", "tick 20");

        // Only one /search is sent before the first render at tick 215.
        assertEquals(1, out.subList(0, out.indexOf("frame")).stream().filter("command search"::equals).count());
        // A second /search must appear in the final 20 ticks, after the render at tick 225.
        assertTrue(out.subList(out.lastIndexOf("frame"), out.size()).contains("command search"));
    }

    @Test
    void anUnknownCommandReplyClearsTheCard() throws Exception {
        List<String> out = new GameRun("fabric").play(Cards.CARD, "render", "chat Bingo » Alex has found an item!",
                "system Unknown command: search", "render");

        // A /search goes out after the first render, and the unknown-command reply to it leaves
        // the last frame without items.
        assertTrue(out.subList(out.indexOf("frame"), out.size()).contains("command search"));
        assertEquals(List.of(), Cards.lastFrameItems(out));
    }

    /** The ids on the card after the server answers /search with these lines. */
    private static List<String> cardIds(String... reply) throws Exception {
        List<String> script = Cards.with(Cards.WORLD, "tick 25");
        List<String> out = new GameRun("fabric").play(Cards.with(script, reply), "tick 12", "render");
        // The id is the text after the last space, e.g. "item 26 19 42 minecraft:oak_log" gives
        // minecraft:oak_log.
        return Cards.lastFrameItems(out).stream().map(line -> line.substring(line.lastIndexOf(' ') + 1)).toList();
    }
}
