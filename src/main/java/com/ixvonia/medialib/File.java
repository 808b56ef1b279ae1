/*
 * Audio file node of the media library, filled by Read from a binary record laid out like the
 * directory record: one leading byte, a 16-bit id, then tagged fields for location, name, tags,
 * times, page and art index. A missing tag shifts the later fields. An exception stops parsing and
 * leaves the remaining fields at their defaults. Two files are equal when Name, clus and index
 * match, and getFile uses that rule to find the shared instance in App.fp.FileList.
 */
package com.ixvonia.medialib;

import com.ixvonia.utils.App;

import java.io.ByteArrayInputStream;

public  class File extends Item {
    public int id;

    public long clus;
    public long index;
    public Directory Parent;
    public File Next = null;
    public int Page;
    public int No;

    public String MTR;
    public String NTR;
    public String Year;
    public int bitRate=0;
    public int sampleRate=0;
    public int bit=0;
    public boolean Favorate=false;
    public int ArtIndex;
    public int Size;
    public String Ext=null;
    public String Title="";
    public String ArtistName="";
    public String AlbumName="";
    public String GenreName="";
    public int StartTime=0;
    public int EndTime=0;
    public int getStartTime() {return StartTime;}
    public int getEndTime() {return EndTime;}
    public boolean Played=false;
    public Artist Artist=null;
    public Album Album=null;
    public Genre Genre=null;


    File() {
        type= ItemType.File;
    }

    public void Read(byte[] data) {

        byte[] buf=new byte[1024];

        ByteArrayInputStream reader=new ByteArrayInputStream(data);

        reader.skip(1);

        reader.read(buf,0,2);
        id=(buf[0]&0xFF)+buf[1]*256;
        // Masks to 16 bits, since the signed high byte makes the sum negative for values of 128
        // and up, e.g. bytes 00 FF give -256, masked to 65280.
        id=id&0xFFFF;

        reader.read(buf,0,4);

        try {

            if( new String(buf,0,4).equals("CLU="))
            {
                reader.read(buf,0,4);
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
                reader.read(buf,0,256);
                // The 256 bytes hold up to 128 UTF-16 characters; shorter names end at the first
                // zero unit.
                Name=getString(buf,0,256);
            }

            reader.read(buf,0,4);
            if( new String(buf,0,4).equals("MTR="))
            {
                reader.read(buf,0,8);
                MTR=getString(buf,0,8);
            }

            reader.read(buf,0,4);
            if( new String(buf,0,4).equals("NTR="))
            {
                reader.read(buf,0,8);
                NTR=getString(buf,0,8);
            }

            reader.read(buf,0,4);
            if( new String(buf,0,4).equals("YEA="))
            {
                reader.read(buf,0,80);
                Year=getString(buf,0,80);
            }

            reader.read(buf,0,4);
            if( new String(buf,0,4).equals("TIT="))
            {
                reader.read(buf,0,128);
                Title=getString(buf,0,128);
            }

            reader.read(buf,0,4);
            if( new String(buf,0,4).equals("SIN="))
            {
                reader.read(buf,0,128);
                ArtistName=getString(buf,0,128);
            }

            reader.read(buf,0,4);
            if( new String(buf,0,4).equals("ALB="))
            {
                reader.read(buf,0,128);
                AlbumName=getString(buf,0,128);
            }
            reader.read(buf,0,4);
            if( new String(buf,0,4).equals("GEN="))
            {
                reader.read(buf,0,128);
                GenreName=getString(buf,0,128);
            }

            reader.read(buf,0,3);
            if( new String(buf,0,3).equals("ST="))
            {
                reader.read(buf,0,8);
                // The eight bytes are ASCII decimal digits; for example, 31 32 33 34 00 gives
                // 1234. Any other character makes parseInt throw, and the catch then leaves
                // EndTime, Page and ArtIndex unread.
                StartTime=getInt(buf,0,8);
            }

            reader.read(buf,0,3);
            if( new String(buf,0,3).equals("ET="))
            {
                reader.read(buf,0,8);
                EndTime=getInt(buf,0,8);
            }

            reader.skip(5);


            reader.read(buf,0,3);
            if( new String(buf,0,3).equals("pg="))
            {
                reader.read(buf,0,2);
                // Only the first byte is kept, as a signed value; for example, C8 gives -56.
                Page=buf[0];
            }


            reader.read(buf,0,4);
            if( new String(buf,0,4).equals("ART="))
            {
                reader.read(buf,0,2);
                ArtIndex=buf[0];
            }
        }
        catch (Exception ex)
        {
        }
    }


    /**
     * Computed once and cached in Ext, so later changes to Name are not reflected. It takes the
     * text after the last dot and upper-cases it; for example, song.live.flac gives FLAC. A name
     * with no dot is returned whole, with its case unchanged.
     */
    public String getExt() {

        if(Ext==null)
        {
            Ext =Name;
            if (Ext.contains(".")) {
                while (Ext.contains(".")) {
                    Ext = Ext.substring(Ext.indexOf(".") + 1);
                }
                Ext = Ext.toUpperCase();
            }
        }
        return Ext;
    }


    public String getName() {
        // Falls back to the file name when the Title tag is empty or only whitespace.
        if (Title.trim().equals("")) {
            return Name;
        } else
            return Title;
    }

    /**
     * Uses the same 16-bit little-endian decoding as Directory, stopping at the first zero unit.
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

    /**
     * Reads ASCII characters until the first zero byte or the end of len bytes. An empty result
     * gives 0 rather than a parse error.
     */
    private int getInt(byte[] array,int pos,int len)
    {
        String num="";
        StringBuffer result = new StringBuffer();
        char ch;
        for( int c=pos; c<pos+len; c=c+1 )
        {
            ch = (char)(array[c]&0xFF);
            if( ch==0 )
                break;
            num=num+ch;
            result.append(ch);
        }

        if(num.equals(""))
            return 0;
        return Integer.parseInt(result.toString());
    }

    @Override
    public boolean equals(Object obj) {

        // Compares Name, clus and index only; the id, page and tag fields play no part.
        if(obj instanceof File)
        {
            File f=(File)obj;
            if(f.Name.equals(Name) && f.clus==clus && f.index==index)
                return true;
            else
                return false;
        }

        return false;
    }


    /**
     * Builds a probe with the given name, clus and index, then scans App.fp.FileList in order. It
     * returns the list's own instance on the first equal entry, or null when none matches.
     */
    public static File getFile(String name,int No,long clus ,long index) {
        File f=new File();
        f.Name=name;
        f.clus=clus;
        f.index=index;
        for(int i=0;i<App.fp.FileList.size();i++)
        {
            if(App.fp.FileList.get(i).equals(f))
                return App.fp.FileList.get(i);
        }
        return null;
    }


}
