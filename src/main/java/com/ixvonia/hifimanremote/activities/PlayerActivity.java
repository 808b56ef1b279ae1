/*
 * Shows the track that App.PlayingList marks as playing on App.ConnectedDevice, and turns button
 * presses into device commands or changes to shared App state. Two self-rescheduling loops on
 * mTimerHandler drive the screen: RefreshView every 500 ms redraws text, the seek bar and icons,
 * and RefreshAnim every 10 ms swings the stick and spins the cover. When RefreshView sees that the
 * playing file differs from mFile, it calls InitView to rebind the buttons and reset the cover,
 * then calls onWindowFocusChanged, which scales the artwork and crops it to a circle. Two popup
 * lists share one container, and dispatchTouchEvent closes the open one when a touch lands above
 * it. Both loops stop through the mIsPaused flag, and onResume starts them again.
 */
package com.ixvonia.hifimanremote.activities;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.ixvonia.devices.Device;
import com.ixvonia.hifimanremote.R;
import com.ixvonia.hifimanremote.views.AddToPlaylistView;
import com.ixvonia.hifimanremote.views.PlayinglistView;
import com.ixvonia.medialib.File;
import com.ixvonia.utils.App;
import com.ixvonia.utils.NotificationUtil;
import com.ixvonia.utils.Util;

import org.json.JSONException;

/**
 * Listeners read App.PlayingList, App.ConnectedDevice and App.playMode when they fire, not when
 * they are created. So what a button acts on is the shared state at click time, not the file held
 * in mFile.
 */
public class PlayerActivity extends ServiceActivity {
    /**
     * Holds the activity itself, because inside the anonymous listeners below "this" would be the
     * listener rather than a Context.
     */
    private final Context context = this;
    /**
     * Created with the no-argument constructor during construction, so it posts to the main
     * thread. InitView replaces it with a new Handler whenever a playing file is found.
     */
    Handler mTimerHandler = new Handler();
    /**
     * The file the screen was last built for. RefreshView compares it with the playing file to
     * detect a track change, and it stays null until InitView finds a playing file.
     */
    File mFile;
    private WindowManager wManager;
    /**
     * Created anew on each press of the add-to-playlist button. dispatchTouchEvent reads its
     * window position only while Add2PlaylistShowing is true.
     */
    private AddToPlaylistView Add2PlaylistsView;
    /**
     * Created anew on each press of the playing-list button and read by dispatchTouchEvent only
     * while playlistShowing is true, so it is non-null whenever it is used.
     */
    private PlayinglistView playlistView;
    /**
     * The refresh tick that RefreshView posts at 500 ms intervals and onPause removes.
     */
    private final Runnable mtimerCountRunable = new Runnable() {
        public void run() {
            RefreshView();
        }
    };
    /**
     * Set when a popup is added to the container and cleared by its close listener or by a touch
     * above it. Both flags guard the position checks in dispatchTouchEvent.
     */
    private boolean playlistShowing = false;
    private boolean Add2PlaylistShowing = false;

    /**
     * Zeroes both animation counters so the stick starts in its lifted position, attaches the seek
     * listener, then builds the screen once with InitView.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        anim_counter_stick = 0;
        anim_counter_spin = 0;
        ((SeekBar) this.findViewById(R.id.player_sb_main))
                .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    // The bar's progress is relative to the track's StartTime, because RefreshView
                    // sets it as play time minus StartTime. The value is shifted back before
                    // seeking: with StartTime 120 and progress 30, the device seeks to 150. APE
                    // files are skipped entirely, and the next refresh snaps the bar back to the
                    // real play time.
                    @Override
                    public void onStopTrackingTouch(final SeekBar seekBar) {
                        final File currentFile = App.PlayingList.GetPlayingFile();
                        if (!currentFile.getExt().equals("APE")) {
                            App.PlayingList.PlayingFilePlayTime = seekBar
                                    .getProgress()
                                    + currentFile.StartTime;
                            App.ConnectedDevice.Seek(seekBar.getProgress()
                                    + currentFile.StartTime);
                            // Sets seeking and zeroes seekingWait. RefreshView then counts 0→1→2→3
                            // on its next three ticks and clears seeking on the fourth, roughly
                            // two seconds after release.
                            App.ConnectedDevice.seeking = true;
                            seekingWait = 0;
                            App.PlayingList.PlayingFilePlayTime = seekBar
                                    .getProgress()
                                    + currentFile.StartTime;
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(final SeekBar seekBar,
                                                  final int progress, final boolean fromUser) {
                    }
                });
        // Runs after the listener is attached. If no file is playing, InitView returns and the
        // buttons stay unbound until a refresh finds one.
        InitView();
    }

    /**
     * Counts refresh ticks since the last seek. RefreshView stops counting at 3 and then keeps
     * clearing the device's seeking flag.
     */
    private int seekingWait;
    /**
     * Checked at the start of RefreshAnim, InitView and RefreshView, so both loops stop
     * rescheduling while the activity is paused.
     */
    private boolean mIsPaused = false;

    @Override
    protected void onPause() {
        // Only the refresh tick is removed here. A queued animation tick still runs once, sees
        // mIsPaused, and returns without posting another.
        super.onPause();
        mIsPaused = true;
        mTimerHandler.removeCallbacks(mtimerCountRunable);
    }

    @Override
    protected void onResume() {
        // Each call restarts a loop, since both methods post their own next tick. RefreshView runs
        // first, so a changed track is rebuilt before animation resumes.
        super.onResume();
        mIsPaused = false;
        RefreshView();
        RefreshAnim();
        Log.d("xxx", "show notify2");
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        // Starts the animation loop as soon as the activity is created. Because RefreshAnim
        // removes any queued tick before posting, the later call from onResume still leaves one
        // chain.
        super.onPostCreate(savedInstanceState);

        // hide ActionBar
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.hide();
        RefreshAnim();
    }

    @Override
    public boolean dispatchTouchEvent(final MotionEvent ev) {
        if (playlistShowing) {
            final int[] location = {0, 0};
            playlistView.getLocationInWindow(location);
            if (ev.getY() < location[1]) {
                ((LinearLayout) this.findViewById(R.id.player_popuplist_container))
                        .removeAllViews();
                playlistShowing = false;
                return false;
            }
        }
        // Handles the add-to-playlist popup the same way as the playing list, checking its top
        // edge separately, since both can share the container.
        if (Add2PlaylistShowing) {
            final int[] location = {0, 0};
            Add2PlaylistsView.getLocationInWindow(location);
            if (ev.getY() < location[1]) {
                ((LinearLayout) this.findViewById(R.id.player_popuplist_container))
                        .removeAllViews();
                Add2PlaylistShowing = false;
                return false;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Spin steps run from 0 to 2879 and stick steps from 0 to 50. Both keep their values across
     * pauses, so animation resumes from the same angles.
     */
    int anim_counter_spin = 0;
    int anim_counter_stick = 0;
    /**
     * Posted every 10 ms by RefreshAnim. This is separate from the 500 ms refresh runnable, and
     * onPause does not remove it directly.
     */
    private final Runnable mAnimRunnable = new Runnable() {
        @Override
        public void run() {
            RefreshAnim();
        }
    };

    // While playing, swing the stick onto the disc first, then spin the cover; swing it back when stopped.
    private void RefreshAnim() {
        if (mIsPaused)
            return;
        if (App.ConnectedDevice == null)
            return;
        // The playing branch needs the device to report playing and more than 1 unit left between
        // total and play time. Near the end of a track, or when both are 0, the stick swings back
        // even if playing is still true.
        if ((App.PlayingList.PlayingFileTotalTime - App.PlayingList.PlayingFilePlayTime) > 1
                && App.ConnectedDevice.playing) {
            if (anim_counter_stick < 50) {
                // The pivot is recomputed on every step from the stick's current position and
                // size, so it follows any layout change between ticks.
                findViewById(R.id.player_iv_disc_stick).setPivotX(findViewById(R.id.player_iv_disc_stick).getX() + findViewById(R.id.player_iv_disc_stick).getWidth() * 0.5f);
                findViewById(R.id.player_iv_disc_stick).setPivotY(findViewById(R.id.player_iv_disc_stick).getY() + findViewById(R.id.player_iv_disc_stick).getHeight() * 0.11f);
                anim_counter_stick += 1;
                // Each step adds 0.5 degrees. At 50 steps the stick rests at 25 degrees, nominally
                // after 50 ticks, or about half a second.
                findViewById(R.id.player_iv_disc_stick).setRotation(anim_counter_stick * 180f / 360);
            } else {
                anim_counter_spin += 1;
                // At 0.125 degrees per step, 2880 steps make one full 360-degree turn. Wrapping to
                // 0 there keeps the counter bounded without a visible jump.
                if (anim_counter_spin >= 2880)
                    anim_counter_spin = 0;
                findViewById(R.id.player_iv_cover).setRotation(anim_counter_spin * 180f / 1440);
            }
        } else if (anim_counter_stick > 0) {
            findViewById(R.id.player_iv_disc_stick).setPivotX(findViewById(R.id.player_iv_disc_stick).getX() + findViewById(R.id.player_iv_disc_stick).getWidth() * 0.5f);
            findViewById(R.id.player_iv_disc_stick).setPivotY(findViewById(R.id.player_iv_disc_stick).getY() + findViewById(R.id.player_iv_disc_stick).getHeight() * 0.11f);
            anim_counter_stick--;
            findViewById(R.id.player_iv_disc_stick).setRotation(anim_counter_stick * 180f / 360);
        }
        // RefreshAnim reschedules itself on every call, replacing a tick already queued, so one
        // chain runs. The chain stops only through the early returns, when the activity is paused
        // or no device is connected.
        mTimerHandler.removeCallbacks(mAnimRunnable);
        // Each 10 ms tick moves by one step, so actual speed depends on how promptly the main
        // thread runs the posts.
        mTimerHandler.postDelayed(mAnimRunnable, 10);
    }

    /**
     * Binds every button listener and resets the cover image. RefreshView calls it again on each
     * track change, replacing the listeners bound before. It returns early while paused or when no
     * file is playing, leaving the previous listeners in place.
     */
    private void InitView() {
        if (mIsPaused)
            return;
        mFile = App.PlayingList.GetPlayingFile();

        // InitView returns early when there is no playing file, and mTimerHandler keeps the
        // handler it has in that case.
        if (mFile == null || mFile.equals(null))
            return;

        mTimerHandler = new Handler();

        // Clears PlayedFiles, then cycles Shuffle → PlayList → One → Shuffle, and any other mode
        // goes to Shuffle. The new icon appears on the next refresh.
        findViewById(R.id.player_ib_shuffle).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(final View v) {
                        App.PlayingList.PlayedFiles.clear();
                        if (App.playMode == App.PlayMode.Shuffle) {
                            App.playMode = App.PlayMode.PlayList;
                        } else if (App.playMode == App.PlayMode.PlayList) {
                            App.playMode = App.PlayMode.One;
                        } else {
                            App.playMode = App.PlayMode.Shuffle;
                        }
                        // The mode is stored as its enum ordinal in string form, so reordering
                        // App.PlayMode would change what a saved value means.
                        App.Settings.Update("play_mode",
                                Integer.toString(App.playMode.ordinal()));
                    }
                });
        // Toggles the playing file's membership in the first playlist of App.fp and saves. A
        // JSONException is only printed, so the in-memory change and the icon stay updated even if
        // saving failed. A notification is then sent in both cases.
        findViewById(R.id.player_ib_fav).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(final View v) {
                        if (App.fp.Playlists.get(0).Files.contains(App.PlayingList
                                .GetPlayingFile())) {
                            App.fp.Playlists.get(0).Files
                                    .remove(App.PlayingList.GetPlayingFile());
                            try {
                                App.fp.SaveData(context);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            findViewById(R.id.player_ib_fav)
                                    .setBackgroundResource(
                                            R.drawable.player_btn_fav_off);
                        } else {
                            App.fp.Playlists.get(0).Files.add(App.PlayingList
                                    .GetPlayingFile());
                            try {
                                App.fp.SaveData(context);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            findViewById(R.id.player_ib_fav)
                                    .setBackgroundResource(
                                            R.drawable.player_btn_fav_on);
                        }
                        new NotificationUtil(PlayerActivity.this.context).sendNotification();
                    }
                });

        findViewById(R.id.player_ib_playpause).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(final View v) {
                        // Before the first start, powerOnResume is false. The first press then
                        // plays from the stored play time and total time, sets seeking, and flips
                        // powerOnResume. After that, each press toggles Pause or Resume according
                        // to the device's playing flag.
                        if (App.powerOnResume) {
                            if (App.ConnectedDevice.playing)
                                App.ConnectedDevice.Pause(context);
                            else
                                App.ConnectedDevice.Resume(context);
                        } else {
                            App.ConnectedDevice.seeking = true;
                            App.ConnectedDevice.Play(context,
                                    App.PlayingList.PlayingFilePlayTime,
                                    App.PlayingList.PlayingFileTotalTime);
                            App.powerOnResume = true;
                            // The cast holds because context is this activity.
                            Device.NotifyPlayState(((Activity) context));
                        }
                    }
                });

        findViewById(R.id.player_ib_back).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(final View v) {
                        PlayerActivity.this.finish();

                    }
                });

        // Each press builds a new PlayinglistView and adds it to the container. The close
        // listener, or a touch above the view, empties the whole container.
        findViewById(R.id.player_ib_playlist).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(final View v) {
                        final LinearLayout container = ((LinearLayout) PlayerActivity.this.findViewById(R.id.player_popuplist_container));

                        playlistView = new PlayinglistView(
                                PlayerActivity.this.context);
                        container.addView(playlistView);
                        playlistShowing = true;
                        container.setAnimation(AnimationUtils.loadAnimation(
                                PlayerActivity.this.context,
                                R.anim.bottom2top_in));

                        // Sets the bottom2top_out animation on the container just before removing
                        // its children.
                        playlistView.onCloseClickListener = new View.OnClickListener() {
                            public void onClick(final View vv) {
                                container.setAnimation(AnimationUtils
                                        .loadAnimation(
                                                PlayerActivity.this.context,
                                                R.anim.bottom2top_out));
                                container.removeAllViews();
                                playlistShowing = false;
                            }
                        };
                    }
                });

        // Works like the playing-list button, except it adds an AddToPlaylistView and uses its own
        // flag so dispatchTouchEvent measures this view.
        findViewById(R.id.player_ib_add2playlist).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(final View v) {
                        final LinearLayout container = (LinearLayout) PlayerActivity.this.findViewById(R.id.player_popuplist_container);
                        Add2PlaylistsView = new AddToPlaylistView(
                                PlayerActivity.this.context);
                        container.addView(Add2PlaylistsView);
                        Add2PlaylistShowing = true;
                        container.setAnimation(AnimationUtils.loadAnimation(
                                PlayerActivity.this.context,
                                R.anim.bottom2top_in));

                        Add2PlaylistsView.onCloseClickListener = new View.OnClickListener() {
                            public void onClick(final View vv) {
                                container.setAnimation(AnimationUtils
                                        .loadAnimation(
                                                PlayerActivity.this.context,
                                                R.anim.bottom2top_out));
                                container.removeAllViews();
                                Add2PlaylistShowing = false;
                            }
                        };

                    }
                });

        // autoPowerOffMinutes is used as a step from 0 to 5. Each press advances it by one,
        // wrapping 5 back to 0, and shows that step's toast. A value outside 0–5 matches no case
        // and is sent unchanged. RefreshView maps the same steps to the button icon.
        findViewById(R.id.player_ib_autopoweroff).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(final View v) {
                        switch (App.ConnectedDevice.autoPowerOffMinutes) {
                            case 0:
                                App.ConnectedDevice.autoPowerOffMinutes = 1;
                                Toast.makeText(
                                        context,
                                        context.getString(R.string.msg_auto_poweroff_5m),
                                        Toast.LENGTH_SHORT).show();
                                break;
                            case 1:
                                App.ConnectedDevice.autoPowerOffMinutes = 2;
                                Toast.makeText(
                                        context,
                                        context.getString(R.string.msg_auto_poweroff_10m),
                                        Toast.LENGTH_SHORT).show();
                                break;
                            case 2:
                                App.ConnectedDevice.autoPowerOffMinutes = 3;
                                Toast.makeText(
                                        context,
                                        context.getString(R.string.msg_auto_poweroff_30m),
                                        Toast.LENGTH_SHORT).show();
                                break;
                            case 3:
                                App.ConnectedDevice.autoPowerOffMinutes = 4;
                                Toast.makeText(
                                        context,
                                        context.getString(R.string.msg_auto_poweroff_1h),
                                        Toast.LENGTH_SHORT).show();
                                break;
                            case 4:
                                App.ConnectedDevice.autoPowerOffMinutes = 5;
                                Toast.makeText(
                                        context,
                                        context.getString(R.string.msg_auto_poweroff_2h),
                                        Toast.LENGTH_SHORT).show();
                                break;
                            case 5:
                                App.ConnectedDevice.autoPowerOffMinutes = 0;
                                Toast.makeText(
                                        context,
                                        context.getString(R.string.msg_auto_poweroff_off),
                                        Toast.LENGTH_SHORT).show();
                                break;
                        }
                        // Sends the step value itself, not a converted duration, to the device.
                        App.ConnectedDevice
                                .SetAutoPowerOff(App.ConnectedDevice.autoPowerOffMinutes);
                    }
                });
        // The screen follows the new track only when RefreshView next notices that the playing
        // file differs from mFile.
        findViewById(R.id.player_ib_playprev).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(final View v) {
                        App.ConnectedDevice.PlayPrevious(context, true);
                    }
                });
        findViewById(R.id.player_ib_playnext).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(final View v) {
                        App.ConnectedDevice.PlayNext(context, true);
                    }
                });

        // Scale is reset to 1 in both branches. onWindowFocusChanged treats scale 1 as "not yet
        // cropped", so a new track's artwork is cropped once. The disc drawable is never cropped,
        // because that needs mFile.image.
        if (mFile.image != null) {
            Log.e("Player", "SET IMAGE");
            ((ImageView) findViewById(R.id.player_iv_cover))
                    .setImageBitmap(mFile.image.bm);
            ((ImageView) findViewById(R.id.player_iv_cover)).setScaleX(1f);
            ((ImageView) findViewById(R.id.player_iv_cover)).setScaleY(1f);

        } else {
            ((ImageView) findViewById(R.id.player_iv_cover)).setImageResource(R.drawable.player_disc);
            ((ImageView) findViewById(R.id.player_iv_cover)).setScaleX(1f);
            ((ImageView) findViewById(R.id.player_iv_cover)).setScaleY(1f);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        ImageView disc = ((ImageView) this.findViewById(R.id.player_iv_disc));
        ImageView cover = ((ImageView) this.findViewById(R.id.player_iv_cover));
        ImageView mask = ((ImageView) this.findViewById(R.id.player_iv_disc_mask));
        if (mFile != null && mFile.image != null) {
            // Acts only on an uncropped cover, so later focus changes do not crop the already
            // circular bitmap again, unless the computed scale happens to be exactly 1.
            if (cover.getScaleX() == 1f) {
                Log.d("PLAYER SCALE", cover.getScaleX() + "");
                int disc_h = disc.getHeight();
                int disc_w = disc.getWidth();
                int image_h = mFile.image.bm.getHeight();
                int image_w = mFile.image.bm.getWidth();
                float scale_h = 1f;
                if (disc_h != 0) {
                    scale_h = disc_h / (float) image_h;
                }
                float scale_w = 1f;
                if (disc_w != 0) {
                    scale_w = disc_w / (float) image_w;
                }
                float scale = scale_h;
                if (scale_h > scale_w)
                    scale = scale_w;

                cover.setScaleX(scale);
                cover.setScaleY(scale);

                // Sizes the cover view to the disc so the scaled, cropped bitmap is centred over
                // it.
                ViewGroup.LayoutParams params = cover.getLayoutParams();
                params.width = disc.getWidth();
                params.height = disc.getHeight();
                cover.setLayoutParams(params);

                // Starts from the smaller side of the mask view.
                int startCircle = mask.getHeight();
                if (startCircle > mask.getWidth())
                    startCircle = mask.getWidth();
                Log.d("PLAYER SCALE", startCircle + " ");
                Log.d("PLAYER SCALE", ((double) (mask.getHeight()) ) + "  ");
                Log.d("PLAYER SCALE", ((double) (mask.getWidth()) ) + "  ");
                Log.d("PLAYER SCALE", ((double) (mask.getHeight()) / mask.getWidth()) + "  ");
                Log.d("PLAYER SCALE", ((double) (mask.getHeight()) / mask.getWidth()-0.797) + "  ");
                Log.d("PLAYER SCALE", ((double) (mask.getHeight()) / mask.getWidth()-0.797)*0.286 + "  ");
                // circle size relative to the mask, adjusted for its aspect ratio and the cover scale
                double rate = (0.37-((double) (mask.getHeight()) / mask.getWidth()-0.79)*0.22)*2.7/scale;
                Log.d("PLAYER SCALE", " rate :" +  rate);
                // Compound assignment on an int truncates the result: 400 × 1.986 ≈ 794.45 becomes
                // 794, which is about 397 on screen at scale 0.5.
                startCircle *= rate;
                Log.d("PLAYER SCALE", " radius :" +  startCircle);
                // The cropped bitmap is a new object, and mFile.image.bm itself is left as loaded.
                cover.setImageBitmap(createCircleImage(mFile.image.bm, startCircle));

                Log.d("PLAYER SCALE", startCircle + "-" + disc_h + "-" + disc_w + " " + image_h + "-" + image_w + " " + scale_h + "-" + scale_w + " " + scale + "-" + cover.getHeight() + "-" + cover.getWidth() + "-" + mask.getHeight() + "-" + mask.getWidth());
                Log.d("PLAYER SCALE", cover.getHeight() + "-" + cover.getWidth() + " " + cover.getLeft() + "-" + cover.getTop());
            }
        }
    }
    /**
     * Returns a square bitmap whose side is width, keeping only the source pixels inside the
     * inscribed circle, with the source centred by integer division. With width 794 and a
     * 1000x1200 source, it is drawn at (−103, −203), so its centre is cut out. Bitmap.createBitmap
     * rejects a width of 0 or less.
     */
    private Bitmap createCircleImage(Bitmap source, int width) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Bitmap result = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
        // 创建一个指定大小的画布
        Canvas canvas = new Canvas(result);
        // 画一个圆形
        int radius = width/2;
        canvas.drawCircle(radius, radius, radius, paint);
        // 取两层交集部分
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // 把图片画上
        canvas.drawBitmap(source, radius - source.getWidth()/2,  radius - source.getHeight()/2, paint);
        return result;
    }

    /**
     * The refresh loop body. It first rebuilds on a track change, then updates the screen. Every
     * early return below, including the exception path, skips the reschedule at the end. The loop
     * then continues only if the track-change branch posted a tick.
     */
    private void RefreshView() {

        if (mFile == null || !mFile.equals(App.PlayingList.GetPlayingFile())) {
            InitView();
            // Runs the crop directly with true, because layout may already be done and no new
            // focus event would arrive for the new track.
            onWindowFocusChanged(true);
            mTimerHandler.postDelayed(mtimerCountRunable, 500L);
        }
        if (mIsPaused)
            return;
        if (mFile == null || mFile.equals(null))
            return;


        final String subtitle;
        try {
            // The title is set only when it differs, so an unchanged title is not rewritten every
            // 500 ms.
            if (!mFile.getName().contentEquals(
                    ((TextView) findViewById(R.id.player_tv_title)).getText())) {
                ((TextView) findViewById(R.id.player_tv_title))
                        .setText(mFile.getName());
            }
            // A null artist or album throws here. That is logged, and the method returns before
            // the subtitle and timings are updated.
            subtitle = mFile.ArtistName.trim() + "  -  "
                    + mFile.AlbumName.trim();
        } catch (final Exception ex) {
            Log.e("Player", ex.getMessage());
            return;
        }
        if (findViewById(R.id.player_tv_subtitle) != null) {
            // When both artist and album trim to empty, the subtitle is just "-", and a blank line
            // is shown instead.
            if (subtitle.trim().equals("-")) {
                ((TextView) findViewById(R.id.player_tv_subtitle)).setText( "");
            } else {
                ((TextView) findViewById(R.id.player_tv_subtitle)).setText( subtitle);
            }

        }

        // Position is zero-based, so Position 0 in a 12-file list reads "1 / 12".
        if (findViewById(R.id.player_tv_listposition) != null)
            ((TextView) findViewById(R.id.player_tv_listposition))
                    .setText((App.PlayingList.Position + 1) + " / "
                            + App.PlayingList.Files.size());
        if (mIsPaused)
            return;
        // Reread so the timing below uses the current playing file.
        mFile = App.PlayingList.GetPlayingFile();

        if (mFile == null || mFile.equals(null))
            return;

        final File file = mFile;
        // The rates are shown only when all three are positive. Otherwise each value shows a dash
        // and only the extension is real.
        if (file.sampleRate > 0 && file.bit > 0 && file.bitRate > 0)
            ((TextView) findViewById(R.id.player_tv_extrainfo)).setText(mFile.getExt()+"  |  "+Util.FormatRate(file.sampleRate,1)+"Hz  |  "+Util.FormatRate(file.bit,0)+"bit  |  "+Util.FormatRate(file.bitRate,0)+"bps");
        else
            ((TextView) findViewById(R.id.player_tv_extrainfo)).setText(mFile.getExt()+"  |  - Hz  |  - bit  |  - bps");

        // There are three timing modes. With no start or end, whole-file times are shown. With
        // EndTime set, a segment is shown: for StartTime 120, EndTime 300 and play time 150, the
        // total reads 180, the position reads 30, and the bar is 30 of 180. With only StartTime
        // set, times run from StartTime to the file's total.
        if (file.StartTime <= 0 && file.EndTime <= 0) {
            ((TextView) findViewById(R.id.player_tv_total))
                    .setText(Util.FormatTime(
                            App.PlayingList.PlayingFileTotalTime,
                            App.PlayingList.PlayingFileTotalTime));
            ((TextView) findViewById(R.id.player_tv_position))
                    .setText(Util.FormatTime(
                            App.PlayingList.PlayingFilePlayTime,
                            App.PlayingList.PlayingFileTotalTime));
            ((SeekBar) findViewById(R.id.player_sb_main))
                    .setMax(App.PlayingList.PlayingFileTotalTime);
            ((SeekBar) findViewById(R.id.player_sb_main))
                    .setProgress(App.PlayingList.PlayingFilePlayTime);
        } else if (file.EndTime > 0) {
            ((TextView) findViewById(R.id.player_tv_total))
                    .setText(Util.FormatTime(file.EndTime - file.StartTime,
                            file.EndTime - file.StartTime));
            ((TextView) findViewById(R.id.player_tv_position))
                    .setText(Util.FormatTime(
                            App.PlayingList.PlayingFilePlayTime
                                    - file.StartTime, file.EndTime
                                    - file.StartTime));
            ((SeekBar) findViewById(R.id.player_sb_main))
                    .setProgress(App.PlayingList.PlayingFilePlayTime
                            - file.StartTime);
            ((SeekBar) findViewById(R.id.player_sb_main)).setMax(file.EndTime
                    - file.StartTime);
        } else {
            ((TextView) findViewById(R.id.player_tv_total))
                    .setText(Util
                            .FormatTime(
                                    App.PlayingList.PlayingFileTotalTime
                                            - file.StartTime,
                                    App.PlayingList.PlayingFileTotalTime
                                            - file.StartTime));
            ((TextView) findViewById(R.id.player_tv_position))
                    .setText(Util.FormatTime(
                            App.PlayingList.PlayingFilePlayTime
                                    - file.StartTime, App.PlayingList.PlayingFileTotalTime
                                    - file.StartTime));
            ((SeekBar) findViewById(R.id.player_sb_main))
                    .setProgress(App.PlayingList.PlayingFilePlayTime
                            - file.StartTime);
            ((SeekBar) findViewById(R.id.player_sb_main))
                    .setMax(App.PlayingList.PlayingFileTotalTime
                            - file.StartTime);
        }

        // The fav icon mirrors whether the first playlist contains the playing file, so changes
        // made elsewhere also show here.
        if (!App.fp.Playlists.get(0).Files.contains(App.PlayingList.GetPlayingFile()))
            findViewById(R.id.player_ib_fav)
                    .setBackgroundResource(R.drawable.player_btn_fav_off);
        else
            findViewById(R.id.player_ib_fav)
                    .setBackgroundResource(R.drawable.player_btn_fav_on);

        if (App.ConnectedDevice.playing)
            findViewById(R.id.player_ib_playpause)
                    .setBackgroundResource(R.drawable.player_btn_pause);
        else
            findViewById(R.id.player_ib_playpause)
                    .setBackgroundResource(R.drawable.player_btn_play);
        // A zero total with a positive play time triggers a fresh Play call. Before it, the newest
        // PlayedFiles entry is dropped when the list is not empty.
        if (App.PlayingList.PlayingFileTotalTime == 0 && App.PlayingList.PlayingFilePlayTime > 0) {
            if (App.PlayingList.PlayedFiles.size() > 0)
                App.PlayingList.PlayedFiles.remove(App.PlayingList.PlayedFiles.size() - 1);
            App.ConnectedDevice.Play(this.context);
        }
        if (App.playMode == App.PlayMode.Shuffle)
            findViewById(R.id.player_ib_shuffle)
                    .setBackgroundResource(R.drawable.player_btn_playmode_shuffle);
        else if (App.playMode == App.PlayMode.PlayList)
            findViewById(R.id.player_ib_shuffle)
                    .setBackgroundResource(R.drawable.player_btn_playmode_repeat);
        else
            findViewById(R.id.player_ib_shuffle)
                    .setBackgroundResource(R.drawable.player_btn_playmode_repeatone);

        // Uses the same 0–5 steps as the button. Any other value leaves the icon as it was.
        switch (App.ConnectedDevice.autoPowerOffMinutes) {
            case 0:
                this.findViewById(R.id.player_ib_autopoweroff)
                        .setBackgroundResource(R.drawable.player_btn_autopoweroff_off);
                break;
            case 1:
                this.findViewById(R.id.player_ib_autopoweroff)
                        .setBackgroundResource(R.drawable.player_btn_autopoweroff_5m);
                break;
            case 2:
                this.findViewById(R.id.player_ib_autopoweroff)
                        .setBackgroundResource(R.drawable.player_btn_autopoweroff_10m);
                break;
            case 3:
                this.findViewById(R.id.player_ib_autopoweroff)
                        .setBackgroundResource(R.drawable.player_btn_autopoweroff_30m);
                break;
            case 4:
                this.findViewById(R.id.player_ib_autopoweroff)
                        .setBackgroundResource(R.drawable.player_btn_autopoweroff_1h);
                break;
            case 5:
                this.findViewById(R.id.player_ib_autopoweroff)
                        .setBackgroundResource(R.drawable.player_btn_autopoweroff_2h);
                break;
        }
        // After a seek resets the counter, three ticks count up and the fourth and later ticks
        // clear seeking. Without a seek, this clears it on every tick once the count is at 3.
        if (seekingWait < 3)
            seekingWait += 1;
        else {
            App.ConnectedDevice.seeking = false;
        }
        // Keeps the refresh loop running. onPause removes this pending callback, and onResume
        // restarts the loop by calling RefreshView directly. A refresh already queued, as by the
        // track-change branch above, is replaced, so one loop runs.
        mTimerHandler.removeCallbacks(mtimerCountRunable);
        // This post is the only one that keeps the loop going when no track change happened.
        mTimerHandler.postDelayed(mtimerCountRunable, 500L);

    }
}
