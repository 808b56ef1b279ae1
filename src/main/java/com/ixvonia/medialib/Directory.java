/*
 * Directory node of the device's media library, filled by Read from a binary record and linked to
 * its parent, next sibling, files and subdirectories. Read walks the record in a fixed order,
 * where each field is an ASCII tag followed by its value. A tag that does not match leaves its
 * value bytes unread, so later tags are tested at shifted offsets. Any exception ends parsing
 * silently, leaving the remaining fields at their defaults.
 */
package com.ixvonia.medialib;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

public class Directory extends Item {

    public int No;
    public Directory Parent;
    public Directory Next = null;
    public long index;

    public long clus = 0;
    public long subclus = 0;
    public int Page;

    public ArrayList<File> Files;
    public ArrayList<Directory> SubDirectories;

    public int Size;

    Directory() {
        type=ItemType.Directory;
        Files =new ArrayList<File>();
        SubDirectories=new ArrayList<Directory>();
    }

    public void Read(byte[] data) {
        byte[] buf=new byte[512];
        ByteArrayInputStream reader=new ByteArrayInputStream(data);
        reader.skip(3);

        try {

            reader.read(buf,0,4);
            if( new String(buf,0,4).equals("CLU="))
            {
                reader.read(buf,0,4);
                // Four bytes, little-endian; for example, 01 02 00 00 gives 1 + 2*256 = 513.
                clus=(buf[0]&0xFF)+(buf[1]&0xFF)*256+(buf[2]&0xFF)*256*256+(buf[3]&0xFF)*256*256*256;
            }

            reader.read(buf,0,4);
            if( new String(buf,0,4).equals("IND="))
            {
                reader.read(buf,0,4);
                index=(buf[0]&0xFF)+(buf[1]&0xFF)*256+(buf[2]&0xFF)*256*256+(buf[3]&0xFF)*256*256*256;
            }

            reader.read(buf,0,4);
            if( new String(buf,0,4).equals("NAM="))
            {
                reader.read(buf,0,127);
                Name=getString(buf,0,127);
            }

            reader.read(buf,0,3);
            if( new String(buf,0,3).equals("pg="))
            {
                reader.read(buf,0,2);
                // Only the first of the two bytes is kept, as a signed value, so bytes above 127
                // come out negative.
                Page=buf[0];
            }


            reader.read(buf,0,8);
            //subcluc
            if( new String(buf,0,8).equals("subcluc="))
            {
                reader.read(buf,0,4);
                subclus=(buf[0]&0xFF)+(buf[1]&0xFF)*256+(buf[2]&0xFF)*256*256+(buf[3]&0xFF)*256*256*256;
            }

            reader.skip(337);
            reader.read(buf,0,3);

            if( new String(buf,0,3).equals("end"))
            {
                return;
            }
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Decodes 16-bit little-endian code units and stops at the first zero unit; for example, 41 00
     * 42 00 00 00 gives AB.
     */
    private String getString(byte[] array,int pos,int len)
    {
        StringBuffer result = new StringBuffer();
        int ch;
        for( int c=pos; c<pos+len; c=c+2 )
        {
            ch = (array[c+1]&0xFF)*256 + (array[c]&0xFF);
            if( ch==0 )
                break;
            result.append((char)ch);
        }
        return (result.toString());
    }

}
