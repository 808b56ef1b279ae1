/*
 * A tab strip for choosing which media type the library lists. It inflates a layout with five
 * buttons (Folder, Artist, Album, Genre and Playlist) and keeps the chosen type in the public
 * mMediaType. Each button sets mMediaType and runs refreshList only when the type actually
 * changes, so tapping the current tab does nothing. The constructor stores the starting type
 * before init runs, so init can paint the matching tab as selected. That highlight is set once, in
 * init, and later clicks change only mMediaType.
 */
package com.ixvonia.hifimanremote.views;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ixvonia.hifimanremote.R;
import com.ixvonia.hifimanremote.activities.MediaLibActivity;

public class MedialibTypeSelectorView extends RelativeLayout {
    private final Context context;
    public MediaLibActivity.MediaType mMediaType= MediaLibActivity.MediaType.Folder;
    /**
     * Callback the owner supplies to reload the list after mMediaType changes. It is run with no
     * null check, so it must be set before any tab other than the current one is tapped.
     */
    public Runnable refreshList;

    public MedialibTypeSelectorView(Context context, MediaLibActivity.MediaType mtype) {
        super(context);
        this.context = context;
        // Assigned before init because init reads mMediaType to choose the highlighted tab; this
        // overwrites the field initializer's Folder value.
        this.mMediaType = mtype;
        init();
    }

    private void init() {
        addView(View.inflate(context, R.layout.view_medialib_typetab, null), new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        findViewById(R.id.medialib_selector_ib_folder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All five listeners use the same guard: a tap on the tab already in effect skips
                // the refresh.
                if(mMediaType!= MediaLibActivity.MediaType.Folder)
                {
                    mMediaType= MediaLibActivity.MediaType.Folder;
                    refreshList.run();
                }
            }
        });
        findViewById(R.id.medialib_selector_ib_artist).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mMediaType!= MediaLibActivity.MediaType.Artist)
                {
                    mMediaType= MediaLibActivity.MediaType.Artist;
                    refreshList.run();
                }
            }
        });
        findViewById(R.id.medialib_selector_ib_album).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mMediaType!= MediaLibActivity.MediaType.Album)
                {
                    mMediaType= MediaLibActivity.MediaType.Album;
                    refreshList.run();
                }
            }
        });
        findViewById(R.id.medialib_selector_ib_genre).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mMediaType!= MediaLibActivity.MediaType.Genre)
                {
                    mMediaType= MediaLibActivity.MediaType.Genre;
                    refreshList.run();
                }
            }
        });
        findViewById(R.id.medialib_selector_ib_playlist).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mMediaType!= MediaLibActivity.MediaType.Playlist)
                {
                    mMediaType= MediaLibActivity.MediaType.Playlist;
                    refreshList.run();
                }
            }
        });

        //set default selected item
        LinearLayout ll=null;
        // Maps the starting type to its tab container; for example, Album picks layout_album,
        // whose background then becomes the selected drawable.
        switch (mMediaType)
        {
            case Folder:
                ll=(LinearLayout)findViewById(R.id.layout_folder);
                break;
            case Artist:
                ll=(LinearLayout)findViewById(R.id.layout_artist);
                break;
            case Album:
                ll=(LinearLayout)findViewById(R.id.layout_album);
                break;
            case Genre:
                ll=(LinearLayout)findViewById(R.id.layout_genre);
                break;
            case Playlist:
                ll=(LinearLayout)findViewById(R.id.layout_playlist);
                break;
             default:break;
        }
        ll.setBackgroundResource(R.drawable.medialib_selecter_bg_selected);
    }
}
