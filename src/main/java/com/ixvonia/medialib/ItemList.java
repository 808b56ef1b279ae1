package com.ixvonia.medialib;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

/**
 * List of library entries with the search and sort the media screens use.
 */
public class ItemList<T extends Item> extends ArrayList<T> {

    public enum SortType {
        Default
    }

    /**
     * Keeps only the items whose shown name contains keyword, ignoring case. Files match on their
     * title (or file name) and on their file name.
     */
    public void Search(String keyword) {
        // A null keyword leaves the list unchanged; an empty one keeps every item whose name is
        // not null.
        if (keyword == null)
            return;
        // Locale.ROOT keeps lowercasing the same whatever the device language, so Turkish dotted
        // and dotless i cannot break a match.
        String key = keyword.toLowerCase(Locale.ROOT);
        // Walks from the end so remove(i) never shifts an item that is still to be checked.
        for (int i = size() - 1; i >= 0; i--) {
            Item item = get(i);
            boolean found;
            if (item instanceof File) {
                found = contains(((File) item).getName(), key) || contains(item.Name, key);
            } else {
                found = contains(item.Name, key);
            }
            if (!found)
                remove(i);
        }
    }

    private static boolean contains(String text, String key) {
        return text != null && text.toLowerCase(Locale.ROOT).contains(key);
    }

    /**
     * Button rows first, then folders and groups, then files; each part by name, ignoring case.
     * The sort is stable, so equal names keep their order.
     */
    public void sort(SortType sortType) {
        Collections.sort(this, new Comparator<Item>() {
            @Override
            public int compare(Item a, Item b) {
                int ra = rank(a);
                int rb = rank(b);
                if (ra != rb)
                    return ra < rb ? -1 : 1;
                String na = a.Name == null ? "" : a.Name;
                String nb = b.Name == null ? "" : b.Name;
                return na.compareToIgnoreCase(nb);
            }
        });
    }

    /**
     * Depends on type alone: every type but Button and File shares rank 1.
     */
    private static int rank(Item item) {
        if (item.type == Item.ItemType.Button)
            return 0;
        if (item.type == Item.ItemType.File)
            return 2;
        return 1;
    }
}
