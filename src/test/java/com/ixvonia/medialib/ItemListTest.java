/*
 * Checks ItemList's Search and Default sort on mixed lists of files, folders, groups, playlists
 * and buttons, built with helpers that set each item's name and a file's title.
 */
package com.ixvonia.medialib;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Search and sort of the library lists. */
public class ItemListTest {

    /**
     * Sets the name and returns the same item, so any Item subclass is built and named in one
     * expression.
     */
    private static <T extends Item> T named(T item, String name) {
        item.Name = name;
        return item;
    }

    private static File file(String name, String title) {
        File f = named(new File(), name);
        f.Title = title;
        return f;
    }

    private static List<String> names(ItemList<Item> list) {
        List<String> names = new ArrayList<String>();
        for (Item item : list)
            names.add(item.Name);
        return names;
    }

    @Test
    public void searchMatchesTitleOrFileNameOfFilesAndTheNameOfOthersIgnoringCase() {
        ItemList<Item> list = new ItemList<Item>();
        list.add(file("01 Storm.flac", "Thunder Road"));
        list.add(file("02 thunder.ape", ""));
        list.add(file("03 Calm.ape", "Quiet"));
        list.add(named(new Directory(), "THUNDERSTRUCK"));
        list.add(named(new Album(), "Live"));
        list.add(named(new Artist(), "Thunder Kids"));

        // Search leaves only the matching items in the list itself: a case-insensitive substring
        // of a file's title or file name, or of another item's Name. Storm matches by its title,
        // 02 thunder.ape by its file name as its title is empty; Calm and the album Live drop out.
        list.Search("tHuNdEr");

        assertEquals(Arrays.asList("01 Storm.flac", "02 thunder.ape", "THUNDERSTRUCK", "Thunder Kids"), names(list));

        list.Search("storm.FLAC");
        assertEquals("a titled file also matches its file name", Arrays.asList("01 Storm.flac"), names(list));
    }

    @Test
    public void defaultSortPutsButtonsThenFoldersAndGroupsThenFilesEachByNameIgnoringCase() {
        ItemList<Item> list = new ItemList<Item>();
        list.add(file("b.flac", ""));
        list.add(named(new Directory(), "zeta"));
        list.add(file("A.flac", ""));
        list.add(named(new Playlist(), "Mix"));
        list.add(named(new Button(), "zz button"));
        list.add(named(new Genre(), "alpha"));
        list.add(named(new Album(), "Beta"));

        list.sort(ItemList.SortType.Default);

        // Genre, album, playlist and folder are sorted together: alpha, Beta, Mix, zeta ignoring
        // case, where case-sensitive order would put Beta and Mix before alpha.
        assertEquals(Arrays.asList("zz button", "alpha", "Beta", "Mix", "zeta", "A.flac", "b.flac"), names(list));
    }
}
