package dev.mcmod.hdfv.design;

import dev.mcmod.aerocore.api.vehicle.PartDesign;

import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * A {@link PartDesign} that carries an editable list of items, each shown on its own page named
 * after the list with a one-based index. Every structural edit returns a new design.
 */
public interface ListedDesign extends PartDesign {
    /**
     * List names that listOf recognises. No name may be a prefix of another, since Set.of
     * iteration order is unspecified.
     */
    Set<String> LISTS = Set.of("module", "station");

    String listName();

    int items();

    default int minItems() {
        return 1;
    }

    /** Kinds offered when adding an item. */
    List<? extends Enum<?>> itemKinds();

    Enum<?> itemKind(int index);

    default String kindKey(Enum<?> kind) {
        // Locale.ROOT keeps keys the same under any default locale.
        return "hdfv.choice." + listName() + ".kind." + kind.name().toLowerCase(Locale.ROOT);
    }

    ListedDesign added(int index, Enum<?> kind);

    ListedDesign removed(int index);

    ListedDesign moved(int from, int to);

    ListedDesign duplicated(int index);

    /** Replaces the item record shown on one page. */
    ListedDesign withPage(String page, Record item);

    default String listPage(int index) {
        // Pages are one-based: index 0 of "module" is "module1".
        return listName() + (index + 1);
    }

    default int listIndex(String page) {
        return index(listName(), page);
    }

    static int index(String list, String page) {
        // A bare list name, a null or a foreign prefix gives -1. "module0" also gives -1, and
        // "module-2" gives -3, so callers test for ≥ 0.
        if (page == null || !page.startsWith(list) || page.length() == list.length()) return -1;
        try {
            return Integer.parseInt(page.substring(list.length())) - 1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    static String listOf(String page) {
        for (String list : LISTS) if (index(list, page) >= 0) return list;
        // Null when the page belongs to no known list.
        return null;
    }
}
