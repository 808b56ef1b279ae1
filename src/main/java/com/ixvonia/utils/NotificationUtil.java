/*
 * Builds and posts an ongoing media-control notification for the file now playing, and handles
 * taps on its buttons. sendNotification picks a builder by SDK level: from API 26 with a silent
 * low-importance channel, from API 24 without a channel; below API 24 nothing is posted. Each
 * builder fills a custom layout with the title, an artist and album line, artwork, device name
 * with battery, playback progress and five buttons. The buttons broadcast to
 * NotificationActionReceiver, which drives the connected device or toggles the favourite. After a
 * favourite change the receiver reposts the notification so its icon updates. Posting and
 * cancelling share the id R.string.app_name.
 */
package com.ixvonia.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.widget.RemoteViews;

import com.ixvonia.hifimanremote.R;
import com.ixvonia.hifimanremote.activities.PlayerActivity;
import com.ixvonia.medialib.File;

import org.json.JSONException;

public class NotificationUtil extends ContextWrapper
{
    /**
     * Channel id: createNotificationChannel and the API 26 builder must both use it, so that
     * notifications land on that channel.
     */
    public static final String sID = "IXVONIA";    
    public static final String sName = "IXVONIA REMOTE";


    /**
     * Filled lazily by getmManager on first use.
     */
    private NotificationManager mManager;
    /**
     * Holds the notification last built by sendNotification and is replaced on every call.
     */
    public Notification notification;


    public void sendNotification()
    {
        // Both builders call methods on this file, so a null playing file throws there.
        File f = App.PlayingList.GetPlayingFile();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
        {
            createNotificationChannel();
            notification = getNotification_26(f).build();
            // Assignment replaces every flag the builder set, including the auto-cancel flag from
            // setAutoCancel, so FLAG_ONGOING_EVENT is the only one left.
            notification.flags = Notification.FLAG_ONGOING_EVENT ;

            // A fixed id means each call replaces the posted notification rather than adding a
            // second one.
            getmManager().notify(R.string.app_name, notification);
        }
        else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            notification = getNotification_25(f).build();

            notification.flags = Notification.FLAG_ONGOING_EVENT;

            getmManager().notify(R.string.app_name, notification);
        }
    }

    /**
     * Uses the same id as sendNotification, so it removes whichever version was posted last.
     */
    public void cancelNotification() 
    {	
    	Util.log("NotiINFO","Cancel");
    	NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    	notificationManager.cancel(R.string.app_name);
    }

    /**
     * The base context supplies the resources, package name and system services used by the
     * builders.
     */
    public NotificationUtil(Context base) 
    {
        super(base);
    }

    private NotificationManager getmManager() 
    {
        if (mManager == null) 
        {
            mManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return mManager;
    }

    /**
     * Runs before every API 26+ post. Creating a channel whose id already exists is accepted by
     * the platform. A null sound keeps the channel silent.
     */
    public void createNotificationChannel()
    {
        NotificationChannel chan = new NotificationChannel(sID, sName, NotificationManager.IMPORTANCE_LOW);

        chan.setSound(null, null);
        getmManager().createNotificationChannel(chan);
    }

    /**
     * Builds the notification for API 24 and 25 without a channel, using the custom layout only as
     * the expanded view.
     */
    public Notification.Builder getNotification_25(File f) 
    {
        String title = f.getName();
        String artists = f.ArtistName;
        
        Bitmap bm = BitmapFactory.decodeResource(this.getResources(), R.drawable.ico_big);
        if (f.image != null) bm = f.image.bm;
        
        // Artist "A" with album "B" gives "A - B", a blank artist with album "B" gives "B", and
        // when both are blank the text becomes "Unknown Artist".
        String desc = artists;
        if (artists.trim().equals("")) 
        {
            desc += f.AlbumName;
        } 
        else 
        {
            desc += " - " + f.AlbumName;
        }
        
        if (desc.trim().equals("")) 
        {
            desc += "Unknown Artist";
        }
        
        int totalTime = App.PlayingList.PlayingFileTotalTime;
        int playTime = App.PlayingList.PlayingFilePlayTime;
        // For a track cut from a longer file, shows time relative to its own start. As in the API
        // 26 path, an EndTime of 0 means the track runs to the file's end.
        if ((f.StartTime != 0) || (f.EndTime != 0)) 
        {
            // Example: StartTime 60, EndTime 0, total 300, played 90 gives a bar of 240 at 30;
            // with EndTime 180 the total is 120.
            if (f.EndTime == 0) totalTime = totalTime - f.StartTime;
            else totalTime = f.EndTime - f.StartTime;
            playTime = playTime - f.StartTime;
        }
		
        RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.view_notification);
        contentView.setTextViewText(R.id.title, title);
        contentView.setTextViewText(R.id.content, desc);
        contentView.setImageViewBitmap(R.id.iv_notify_logo, bm);
        // Reads the name from the Bluetooth device, drops a fixed prefix and appends the battery
        // level; a battery of 80 gives "name (80%)".
        contentView.setTextViewText(R.id.device, App.ConnectedDevice.btDevice.getName().replace("IXVONIA-", "")+" ("+App.ConnectedDevice.battery+"%)");
        contentView.setProgressBar(R.id.pb_player, totalTime, playTime, false);
        
        Intent startPlay = new Intent(this, NotificationActionReceiver.class);
        Intent startPrev = new Intent(this, NotificationActionReceiver.class);
        Intent startNext = new Intent(this, NotificationActionReceiver.class);
        Intent startClose = new Intent(this, NotificationActionReceiver.class);
        Intent startFav = new Intent(this, NotificationActionReceiver.class);

        // The device's playing flag sets both the icon and the action: while playing, the button
        // shows pause and sends PAUSE_PLAY; otherwise it shows play and sends RESUME_PLAY.
        if(App.ConnectedDevice.playing)
        {
	        startPlay.setAction("PAUSE_PLAY");
	        startPlay.putExtra("IXVONIA", 0);
	        contentView.setImageViewResource(R.id.ib_playpause, R.drawable.notify_btn_pause);
        }
        else
        {
	        startPlay.setAction("RESUME_PLAY");
	        startPlay.putExtra("IXVONIA", 0);
	        contentView.setImageViewResource(R.id.ib_playpause, R.drawable.notify_btn_play);
        }
                
        startNext.setAction("PLAY_NEXT");
        startNext.putExtra("IXVONIA", 0);
        
        startPrev.setAction("PLAY_PREV");
        startPrev.putExtra("IXVONIA", 0);
        
        startClose.setAction("CLOSE");
        startClose.putExtra("IXVONIA", 0);
        
        
        // Playlist 0 acts as the favourites list; while it is not loaded the icon shows not faved.
        if (App.fp != null && App.fp.Playlists.get(0).Files.contains(App.PlayingList.GetPlayingFile()))
        {
        	contentView.setImageViewResource(R.id.ib_isfav, R.drawable.notify_btn_faved);
        }
        else
        {
        	contentView.setImageViewResource(R.id.ib_isfav, R.drawable.notify_btn_notfaved);
        }
        
        startFav.setAction("FAV");
        startFav.putExtra("IXVONIA", 0);

        
        startPlay.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        
        // All five use request code 0, but their actions differ, so the system keeps them as
        // separate PendingIntents, each carrying its own action.
        PendingIntent pendingIntentPlay = PendingIntent.getBroadcast(this, 0, startPlay, 0);
        PendingIntent pendingIntentPrev = PendingIntent.getBroadcast(this, 0, startPrev, 0);
        PendingIntent pendingIntentNext = PendingIntent.getBroadcast(this, 0, startNext, 0);
        PendingIntent pendingIntentClose = PendingIntent.getBroadcast(this, 0, startClose, 0);
        PendingIntent pendingIntentPFav = PendingIntent.getBroadcast(this, 0, startFav, 0);


        contentView.setOnClickPendingIntent(R.id.ib_prev, pendingIntentPrev);
        contentView.setOnClickPendingIntent(R.id.ib_next, pendingIntentNext);
        contentView.setOnClickPendingIntent(R.id.ib_playpause, pendingIntentPlay);
        contentView.setOnClickPendingIntent(R.id.ib_close, pendingIntentClose);
        contentView.setOnClickPendingIntent(R.id.ib_isfav, pendingIntentPFav);

        Notification.MediaStyle style = new Notification.MediaStyle();
        // Tapping the body of the notification opens PlayerActivity.
        PendingIntent pintent = PendingIntent.getActivity(this, 0, new Intent(this, PlayerActivity.class), 0);
        
        // Uses the builder constructor that takes no channel id, which fits the pre-API 26 path
        // that calls this method.
        return new Notification.Builder(getApplicationContext())
	            .setContentTitle(title)
                .setContentText(desc)
                .setContentIntent(pintent)
                .setSmallIcon(R.drawable.app_icon)
	            .setCustomBigContentView(contentView)
	            .setStyle(style)
                .setSound(null)
                .setAutoCancel(true);
    }

    /**
     * Builds the API 26+ notification on channel sID. It uses the custom layout for the collapsed,
     * expanded and heads-up views. Its device label reads ConnectedDevice.Name, where the other
     * builder uses the Bluetooth device name.
     */
    public Notification.Builder getNotification_26(File f) 
    {
		String title = f.getName();
		String artists = f.ArtistName;

		Bitmap bm = BitmapFactory.decodeResource(this.getResources(), R.drawable.ico_big);
        
		if (f.image != null) bm = f.image.bm;
		
		String desc = artists;
        if (artists.trim().equals("")) 
        {
            desc += f.AlbumName;
        } 
        else 
        {
            desc += " - " + f.AlbumName;
        }

        if (desc.trim().equals("")) 
        {
            desc += "Unknown Artist";
        }
		// Same slice adjustment as in getNotification_25: an EndTime of 0 measures the track to
		// the file's end, and progress is shifted by StartTime.
		int totalTime = App.PlayingList.PlayingFileTotalTime;
      int playTime = App.PlayingList.PlayingFilePlayTime;
		if ((f.StartTime != 0) || (f.EndTime != 0)) 
		{
			if (f.EndTime == 0) totalTime = totalTime - f.StartTime;
			else totalTime = f.EndTime - f.StartTime;
			playTime = playTime - f.StartTime;
		}
		
        RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.view_notification);
        contentView.setTextViewText(R.id.title, title);
        contentView.setTextViewText(R.id.content, desc);
        contentView.setImageViewBitmap(R.id.iv_notify_logo, bm);
        contentView.setTextViewText(R.id.device, App.ConnectedDevice.Name.replace("IXVONIA-", "")+" ("+App.ConnectedDevice.battery+"%)");
        
        contentView.setProgressBar(R.id.pb_player, totalTime, playTime, false);
        
        Intent startPlay = new Intent(this, NotificationActionReceiver.class);
        Intent startPrev = new Intent(this, NotificationActionReceiver.class);
        Intent startNext = new Intent(this, NotificationActionReceiver.class);
		Intent startClose = new Intent(this, NotificationActionReceiver.class);
		Intent startFav = new Intent(this, NotificationActionReceiver.class);

		if(App.ConnectedDevice.playing)
        {
	        startPlay.setAction("PAUSE_PLAY");
	        startPlay.putExtra("IXVONIA", 0);
	        contentView.setImageViewResource(R.id.ib_playpause, R.drawable.notify_btn_pause);
        }
        else
        {
	        startPlay.setAction("RESUME_PLAY");
	        startPlay.putExtra("IXVONIA", 0);
	        contentView.setImageViewResource(R.id.ib_playpause, R.drawable.notify_btn_play);
        }
                
        startNext.setAction("PLAY_NEXT");
        startNext.putExtra("IXVONIA", 0);
        
        startPrev.setAction("PLAY_PREV");
        startPrev.putExtra("IXVONIA", 0);
        
        startClose.setAction("CLOSE");
        startClose.putExtra("IXVONIA", 0);

        // Also requires Playlists to be non-null. When either check fails, no favourite icon is
        // set and the layout's own image stays.
        if (App.fp != null && App.fp.Playlists != null)
        {
	        if (App.fp.Playlists.get(0).Files.contains(App.PlayingList.GetPlayingFile()))
	        {
		        contentView.setImageViewResource(R.id.ib_isfav, R.drawable.notify_btn_faved);
	        }
	        else
	        {
		        contentView.setImageViewResource(R.id.ib_isfav, R.drawable.notify_btn_notfaved);
	        }
        }
        startFav.setAction("FAV");
        startFav.putExtra("IXVONIA", 0);
        
        startPlay.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        
        // FLAG_IMMUTABLE gives each PendingIntent an explicit mutability, which apps targeting API
        // 31 or later must declare.
        PendingIntent pendingIntentPlay = PendingIntent.getBroadcast(this, 0, startPlay, PendingIntent.FLAG_IMMUTABLE);
        PendingIntent pendingIntentPrev = PendingIntent.getBroadcast(this, 0, startPrev, PendingIntent.FLAG_IMMUTABLE);
        PendingIntent pendingIntentNext = PendingIntent.getBroadcast(this, 0, startNext, PendingIntent.FLAG_IMMUTABLE);
		PendingIntent pendingIntentClose = PendingIntent.getBroadcast(this, 0, startClose, PendingIntent.FLAG_IMMUTABLE);
		PendingIntent pendingIntentPFav = PendingIntent.getBroadcast(this, 0, startFav, PendingIntent.FLAG_IMMUTABLE);


		contentView.setOnClickPendingIntent(R.id.ib_prev, pendingIntentPrev);
        contentView.setOnClickPendingIntent(R.id.ib_next, pendingIntentNext);
        contentView.setOnClickPendingIntent(R.id.ib_playpause, pendingIntentPlay);
        contentView.setOnClickPendingIntent(R.id.ib_close, pendingIntentClose);
        contentView.setOnClickPendingIntent(R.id.ib_isfav, pendingIntentPFav);

		Notification.MediaStyle style = new Notification.MediaStyle();
        PendingIntent pintent = PendingIntent.getActivity(this, 0, new Intent(this, PlayerActivity.class), PendingIntent.FLAG_IMMUTABLE);
        
        // A vibration pattern of a single zero delay, together with setSound(null), posts the
        // notification without sound or vibration.
        return new Notification.Builder(getApplicationContext(), sID)
	            .setContentTitle(title)
                .setContentText(desc)
                .setContentIntent(pintent)
                .setSmallIcon(R.drawable.app_icon)
	            .setStyle(style)
                .setCustomBigContentView(contentView)
                .setCustomHeadsUpContentView(contentView)
                .setCustomContentView(contentView)
	            .setNumber(1)
                .setSound(null)
	            .setVibrate(new long[] { 0L })
                .setAutoCancel(true);
    }

    /**
     * Declared static so the system can instantiate it when one of the broadcasts fires.
     */
    static public class NotificationActionReceiver extends BroadcastReceiver 
    {
        @Override
        public void onReceive(Context context, Intent intent) 
        {
        	Util.log("XXX","BROADCAST RECEIVCED:"+intent.getAction());
        	// With no device connected, every action is ignored, FAV included.
        	if (App.ConnectedDevice==null) return;
	        // Each action string maps to one device call, and an intent carries one action, so at
	        // most one of these branches runs.
	        if("PAUSE_PLAY".equals(intent.getAction())) App.ConnectedDevice.Pause(context);
	        if("RESUME_PLAY".equals(intent.getAction())) App.ConnectedDevice.Resume(context);
	        if("PLAY_PREV".equals(intent.getAction())) App.ConnectedDevice.PlayPrevious(context);
	        if("PLAY_NEXT".equals(intent.getAction())) App.ConnectedDevice.PlayNext(context);
	        if("CLOSE".equals(intent.getAction())) App.ConnectedDevice.PowerOff(context);
			if("FAV".equals(intent.getAction()) && App.fp != null)
			{
				// Toggles the playing file in playlist 0 and saves it; like the builder, it does
				// nothing while the favourites are not loaded.
				if(App.fp.Playlists.get(0).Files.contains(App.PlayingList.GetPlayingFile()))
				{
					App.fp.Playlists.get(0).Files.remove(App.PlayingList.GetPlayingFile());
					try 
					{
						// A JSONException is only printed, and the in-memory change to the
						// playlist stays in place.
						App.fp.SaveData(context);
					} 
					catch (JSONException e) 
					{
						e.printStackTrace();
					}
				}
				else
				{
					App.fp.Playlists.get(0).Files.add(App.PlayingList.GetPlayingFile());
					try
					{
						App.fp.SaveData(context);
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
				}
				// Only FAV reposts here; after the device actions the notification keeps its old
				// icons until another call to sendNotification.
				new NotificationUtil(context).sendNotification();
			}
        }
    }
}
