/*
 * Library node for an artist, holding its albums and a separate file list.
 */
package com.ixvonia.medialib;

import java.util.ArrayList;

public class Artist extends Item {
     public int Id;
     Artist() {
         type= ItemType.Artist;
         Albums=new ArrayList<Album>();
         Files=new ArrayList<File>();
     }
     public ArrayList<Album> Albums;
     public ArrayList<File> Files;

     /**
      * Sums file counts across Albums only; the artist's own Files list is not counted.
      */
     public int GetSongsCount() {

         int songscount=0;
         for(int i=0;i<Albums.size();i++)
         {
             songscount=songscount+Albums.get(i).Files.size();
         }
         return songscount;
     }
}
