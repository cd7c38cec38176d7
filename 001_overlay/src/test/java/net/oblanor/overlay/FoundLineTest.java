package net.oblanor.overlay;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;
import standin.GameRun;

/** Found-item chat lines score players and teams and credit the own team's slots. */
class FoundLineTest {
    @Test
    void foundLinesScoreByTeamAndCreditOwnTeamSlotsWithTheFindersHead() throws Exception {
        List<String> out = new GameRun("fabric").play(Cards.CARD, "render", "chat Bingo » Alex has found Oak Log", "tick",
                "chat Bingo » Bob has found Diamond", "tick", "render");

        List<String> frame = out.subList(out.lastIndexOf("frame"), out.size());
        assertTrue(out.subList(out.indexOf("frame"), out.lastIndexOf("frame")).contains("command search"), "a new search is asked");
        assertTrue(frame.stream().anyMatch(line -> line.startsWith("blit 60 20 ") && line.endsWith("skins/alex")), String.join("\n", frame));
        assertTrue(frame.stream().noneMatch(line -> line.endsWith("skins/bob") && !line.startsWith("blit 16 ")), "no head on Bob's item");
        // Both teams share first place with a point each: Bob's for Team Blue, Alex's for Team Red.
        assertTrue(frame.containsAll(List.of("text 16 162 #FFF1F1F1 *0.63 #1 Team Blue", "text 23 176 #FFDCE4EF *0.63 Bob",
                "text 142 176 #FFF1F1F1 *0.63 1", "text 16 186 #FFF1F1F1 *0.63 #1 Team Red", "text 23 200 #FFDCE4EF *0.63 Alex",
                "text 142 200 #FFF1F1F1 *0.63 1")));
    }

    @Test
    void finderNames() throws Exception {
        List<String> out = new GameRun("fabric").play(Cards.CARD,
                "chat Bingo » Carl has found Stick", "tick",
                "chat [Bingo] » Ivy has found Stick", "tick",
                "chat [Bingo] Eve found Stick", "tick",
                "chat [Bingo]:Fay found Stick", "tick",
                "chat Bingo » [VIP] Bob has found Diamond", "tick",
                "chat Bingo » Alex has found an item!", "tick", "render");

        // Carl, Ivy, Eve and Fay are not in the tab list: their names come from the line's shape.
        // Bob's comes from the tab list, and Alex scores for an unnamed item.
        List<String> names = out.subList(out.lastIndexOf("frame"), out.size()).stream()
                .filter(line -> line.startsWith("text 23 ")).map(line -> line.split(" ", 6)[5]).toList();
        assertTrue(names.containsAll(List.of("Carl", "Ivy", "Eve", "Fay", "Bob", "Alex")), names.toString());
    }
}
