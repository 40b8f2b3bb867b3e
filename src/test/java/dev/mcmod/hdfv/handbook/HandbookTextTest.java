/*
 * Checks that HandbookText.parse reads a page made of a header between two --- lines followed by
 * text blocks, brace directives and inline spans, and that it throws IllegalArgumentException on
 * malformed input. structure() flattens a parsed entry into strings: header values first, with the
 * section upper-cased, then block kinds and directives in page order, then the inline spans.
 */
package dev.mcmod.hdfv.handbook;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class HandbookTextTest {

    /**
     * Uses every header field once and every block kind and directive once, so a single parse
     * exercises them all.
     */
    static final String PAGE = """
            ---
            id: first_car
            section: main
            order: 3
            title: Your first car
            icon: hdfv:design_table
            advancement: hdfv:tutorial/first_car
            ---
            ## Building **fast**
            Press {key key.hdfv.design} at the
            {item hdfv:design_table} to start.
            - a **bold** bullet
            {items hdfv:engine hdfv:wheel}
            {image garage}
            {recipe hdfv:steel_ingot}
            {design sample_car}
            {see engines}
            """;

    @Test
    void parsesEveryKindOfBlockAndSpan() {
        var e = HandbookText.parse(PAGE);
        assertEquals("Your first car", e.title());
        assertEquals(List.of("first_car", "MAIN", "3", "hdfv:design_table", "hdfv:tutorial/first_car",
                "heading", "paragraph", "bullet", "items hdfv:engine hdfv:wheel", "image garage",
                "recipe hdfv:steel_ingot", "design sample_car", "see engines",
                "item hdfv:design_table", "key key.hdfv.design"), HandbookText.structure(e));
        // The ** markers split the heading into a plain span and a bold span, and the markers
        // themselves are dropped.
        assertEquals(List.of(new HandbookText.Text("Building ", false), new HandbookText.Text("fast", true)),
                ((HandbookText.Heading) e.blocks().get(0)).spans());
        // consecutive lines join into one paragraph with a space
        assertEquals(List.of(new HandbookText.Text("Press ", false), new HandbookText.Key("key.hdfv.design"),
                        new HandbookText.Text(" at the ", false), new HandbookText.ItemName("hdfv:design_table"),
                        new HandbookText.Text(" to start.", false)),
                ((HandbookText.Paragraph) e.blocks().get(1)).spans());
        // a text line may begin and end with a span
        var spanned = HandbookText.parse(PAGE.replace("{see engines}", "{item hdfv:engine} turns the {key key.jump}"));
        assertEquals(List.of(new HandbookText.ItemName("hdfv:engine"), new HandbookText.Text(" turns the ", false),
                        new HandbookText.Key("key.jump")),
                ((HandbookText.Paragraph) spanned.blocks().getLast()).spans());
    }

    @Test
    void joinsCjkLinesWithoutASpace() {
        // Lines of CJK text are joined with no space between them, and the lower-case section name
        // maps to its enum constant.
        var e = HandbookText.parse("---\nid: a\nsection: branch\norder: 1\ntitle: t\nicon: hdfv:x\n---\n車を\n作る\n");
        assertEquals(List.of(new HandbookText.Text("車を作る", false)),
                ((HandbookText.Paragraph) e.blocks().getFirst()).spans());
        assertEquals(HandbookText.Section.BRANCH, e.section());
    }

    @Test
    void refusesMalformedPages() {
        String head = "---\nid: a\nsection: main\norder: 1\ntitle: t\nicon: hdfv:x\n---\n";
        // Each input breaks one rule; the input itself is passed as the assertion message, so a
        // failure names its case.
        for (String bad : List.of(
                "no header",
                "---\nid: a\n",                                          // no closing ---
                head.replace("id: a", "id: A"),                           // bad id
                head.replace("section: main", "section: side"),
                head.replace("order: 1", "order: one"),
                head.replace("icon: hdfv:x", "icon: x"),
                head.replace("title: t", "colour: red"),                  // unknown header, and no title
                head + "{video intro}",                                   // unknown directive
                head + "{items hdfv:a notanid}",
                head + "{recipe a b}",
                head + "text with {item nope}",
                head + "unclosed **bold")) {
            assertThrows(IllegalArgumentException.class, () -> HandbookText.parse(bad), bad);
        }
    }
}
