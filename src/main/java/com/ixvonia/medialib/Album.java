/*
 * Library node for an album, linking to its artist and holding its files.
 */
package com.ixvonia.medialib;

import java.util.ArrayList;

public class Album extends Item {
     public Artist Artist;
     public int Id;
     Album() {
         type= ItemType.Album;
         Files = new ArrayList<File>();
     }

     public ArrayList<File> Files;
}
