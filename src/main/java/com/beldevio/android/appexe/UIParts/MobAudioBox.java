/*
 * Builds an audio strip for a data page from a plist dictionary: a play toggle, a remaining-time
 * counter, a seek bar, a caption and an optional record toggle, all sized as fixed fractions of
 * the frame width. The constructor reads properties, lets gadget entries override them, settles
 * fileName and only then builds the views, so every later method relies on those views existing.
 * Playback is prepared lazily: the play button, startPlayback or startPlayer picks a source (app
 * asset, URL or external-storage file) while prepared is false, and onCompletion or a new
 * recording clears it again. Two runnables on the box's Handler tick once a second, one showing
 * remaining time and seek progress, the other counting recording time and enforcing the timeout.
 * State changes fire the matching configured action lists through ActionMgr, and the static
 * uploadAudio posts a recorded file and routes the server reply to page values and success or
 * error actions.
 */
package com.beldevio.android.appexe.UIParts;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSString;

import com.beldevio.android.appexe.Actions.ActionRunner;
import com.beldevio.android.appexe.Actions.ElementAction;
import com.beldevio.android.appexe.MyApplication;
import com.beldevio.android.appexe.UIParts.actions.ViewAttributes;
import com.beldevio.android.appexe.UIParts.variables.TemplateResolver;
import com.beldevio.android.appexe.core.ActionMgr;
import com.beldevio.android.appexe.core.AppMgr;
import com.beldevio.android.appexe.core.CommServerProtocol.CommMgrUtil;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.images.MediaManager;
import com.beldevio.android.appexe.core.pages.DataPageLayout;
import com.beldevio.android.appexe.utils.Logger;
import com.tsl.tfpdev.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MobAudioBox extends FrameLayout implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnBufferingUpdateListener, SeekBar.OnSeekBarChangeListener {
    private Context context;

    private MediaRecorder recorder = null;
    /**
     * True when srcLocation is "bundle": preparation then opens fileName as an app asset, adding
     * ".mp3" when it is missing. startRecording clears it.
     */
    private boolean fromBundle = false;

    private String soundUrl;
    private String fileName;
    private String soundName;

    /**
     * Set only when no file name was configured and the constructor built one from the box name
     * and the current time in seconds; stopRecording then builds a fresh timestamped name.
     */
    private boolean generatedFileName = false;

    /**
     * True once the current MediaPlayer has a source and is prepared; while false, the next play
     * request prepares again. onCompletion and a started recording reset it to false.
     */
    private boolean prepared = false;

    /**
     * True when srcLocation is "local": fileName is then read from the root of external storage.
     */
    private boolean fromLocal = false;

    /**
     * Set by a FileNotFoundException during preparation; the play button consumes it by showing
     * the play icon instead of starting, then clears it.
     */
    private boolean fileMissing = false;
    /**
     * elapsedRealtime of the latest play, pause or record action, 0 when idle; progressUpdater
     * clears it once more than 3000 ms have passed.
     */
    private long lastActionTime = 0L;
    private MediaPlayer player;


    /**
     * Static, so one flag is shared by every audio box in the process: while any box records,
     * another box's record click takes the stop path and its recordTimer keeps counting.
     */
    private static boolean isRecording = false;
    /**
     * currentPosition mirrors the player position in ms, bufferPercent is the last buffering
     * percentage (0 to 100), and secondaryProgress is that percentage scaled to the seek bar's
     * maximum.
     */
    private int currentPosition, bufferPercent, secondaryProgress;
    private SeekBar seekBar;
    private ToggleButton playButton, recordButton;
    /**
     * Also static; a box sets it only when its properties or gadget entries carry a usable
     * recording value, otherwise it keeps whatever the previous box left.
     */
    private static boolean recordingEnabled = false;
    private RelativeLayout layout;
    private TextView timerText, fileNameText;
    private BaseProperties baseProperties;

    private DataPageLayout page;

    /**
     * Lists read from the did...Sound keys; each stays null when its key is absent, and the
     * matching fire method then does nothing.
     */
    private NSArray pausePlayActions = null;
    private NSArray startPlayActions = null;
    private NSArray stopPlayActions = null;
    private NSArray finishPlayActions = null;
    private NSArray pauseRecordActions = null;
    private NSArray finishRecordActions = null;
    private NSArray stopRecordActions = null;
    private NSArray startRecordActions = null;

    /**
     * Set from "autoplay", or from a gadget "startPlay"/"autoplay" entry; when true the
     * constructor presses the play button right after building the layout.
     */
    private boolean autoPlay = false;
    /**
     * Recording limit in whole seconds, kept as the configured text and parsed on each recordTimer
     * tick; null means recording runs until stopped.
     */
    private String timeout = null;

    /**
     * Runs one second after playback starts and re-posts itself while playing, updating the
     * remaining-time label and the seek bar from the player.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {

            // Clears lastActionTime once more than 3000 ms have passed since the last action.
            if ((lastActionTime > 0) && (SystemClock.elapsedRealtime() - lastActionTime) > 3000) {
                lastActionTime = 0L;
            }
            try {

                if (player != null) {
                    // Remaining time, not elapsed: duration 125000 ms at position 5000 ms leaves
                    // 120000 ms, giving 2 minutes 0 seconds and the text "02:00"; 650000 ms left
                    // gives "10:50" with no leading zero on minutes.
                    int minutes = (player.getDuration() - player.getCurrentPosition()) / 1000 / 60;
                    int seconds = (player.getDuration() - player.getCurrentPosition()) / 1000 % 60;
                    if (minutes >= 10) {
                        if (seconds < 10) {
                            timerText.setText(minutes + ":" + "0" + seconds);
                        } else {
                            timerText.setText(minutes + ":" + seconds);
                        }
                    } else {
                        if (seconds < 10) {
                            timerText.setText("0" + minutes + ":" + "0" + seconds);
                        } else {
                            timerText.setText("0" + minutes + ":" + seconds);
                        }
                    }
                }


                // Seek bar values are milliseconds because onPrepared sets the maximum to the
                // duration.
                if (player != null && player.isPlaying()) {
                    // Scales the buffered percentage to the seek bar range: 40 percent of a 200000
                    // ms maximum gives 80000.
                    secondaryProgress = ((bufferPercent * seekBar.getMax()) / 100);
                    seekBar.setSecondaryProgress(secondaryProgress);
                    currentPosition = player.getCurrentPosition();
                    seekBar.setProgress(currentPosition);
                }

                // Re-posts only while playing, so a pause or completion ends the chain; each start
                // path posts it again.
                if (player.isPlaying())
                    handler.postDelayed(progressUpdater, 1000);
            } catch (IllegalStateException ise) {
            }
        }
    };

    /**
     * Toggles playback, preparing a player first when prepared is false, and swaps the play or
     * pause icon to match.
     */
    private View.OnClickListener playClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // setDataSource works only on an idle MediaPlayer, so a fresh player is created for
            // each preparation and the old one released.
            if (!prepared) {
                FileInputStream fis = null;
                try {
                    if (player != null) {
                        player.release();
                    }

                    player = null;

                    if (player == null) {
                        player = new MediaPlayer();
                    }
                    // Bundled sound: open fileName from the app assets, appending ".mp3" when
                    // absent, e.g. "intro" becomes "intro.mp3".
                    if (fromBundle) {
                        if (!fileName.endsWith(".mp3")) {
                            fileName += ".mp3";
                        }
                        AssetFileDescriptor afd = context.getAssets().openFd(fileName);
                        player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                        afd.close();
                    } else if (!fromLocal) {
                        if (TemplateResolver.isDynamic(soundUrl)) {
                            soundUrl = TemplateResolver.resolve(soundUrl, null);
                        }
                        // A null URL, or one whose text contains "not found", falls back to
                        // fileName: a name starting with "http" is streamed, any other name is an
                        // asset with ".mp3" added when absent.
                        if (soundUrl == null || soundUrl.contains("not found")) {
                            if (fileName.startsWith("http")) {
                                player.setDataSource(fileName);
                            } else {
                                if (!fileName.endsWith(".mp3")) {
                                    fileName += ".mp3";
                                }
                                AssetFileDescriptor afd = context.getAssets().openFd(fileName);
                                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                                afd.close();
                            }
                        } else {
                            player.setDataSource(soundUrl);
                        }

                    } else {
                        // Local source: the file is read from the root of external storage through
                        // a stream that the finally block closes after preparation.
                        File file = new File(Environment.getExternalStorageDirectory(), fileName);
                        fis = new FileInputStream(file);
                        player.setDataSource(fis.getFD());
                        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    }
                    // prepare() is synchronous, so the player is ready before the listeners are
                    // attached and prepared is set.
                    player.prepare();
                    player.setOnCompletionListener(MobAudioBox.this);
                    player.setOnPreparedListener(MobAudioBox.this);
                    player.setOnBufferingUpdateListener(MobAudioBox.this);
                    prepared = true;
                } catch (FileNotFoundException e) {
                    fileMissing = true;
                } catch (Exception exception) {
                    Logger.logException(exception);
                    return;
                } finally {
                    if (fis != null) {
                        try {
                            fis.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            // Recorded on every press that gets past preparation, whether it starts or pauses.
            lastActionTime = SystemClock.elapsedRealtime();

            if (player != null) {
                if (player.isPlaying()) {
                    player.pause();
                    firePausePlay();
                    // Pausing from the button fires both the pause and the stop action lists, in
                    // that order.
                    fireStopPlay();
                    if (silverStyle) {
                        playButton.setBackgroundResource(R.drawable.sboxplaysilver);
                    } else {
                        playButton.setBackgroundResource(R.drawable.sboxplayblack);
                    }
                } else {
                    // A source that could not be found is not started; the flag is cleared so the
                    // next press retries preparation.
                    if (!fileMissing) {
                        handler.postDelayed(progressUpdater, 1000);
                        player.start();
                        if (silverStyle) {
                            playButton.setBackgroundResource(R.drawable.sboxpausesilver);
                        } else {
                            playButton.setBackgroundResource(R.drawable.sboxpauseblack);
                        }
                        fireStartPlay();
                    } else {
                        fileMissing = false;
                        if (silverStyle) {
                            playButton.setBackgroundResource(R.drawable.sboxplaysilver);
                        } else {
                            playButton.setBackgroundResource(R.drawable.sboxplayblack);
                        }
                    }
                }
            }
        }
    };

    /**
     * Toggles recording, hiding the seek bar and caption while recording and restoring them
     * afterwards, then stores fileName on the current page under this box's name.
     */
    private View.OnClickListener recordClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                ActionMgr.getInstance().setMediaType(4);
                lastActionTime = SystemClock.elapsedRealtime();
                // Checks the static flag, so a recording begun by any box is stopped here.
                if (isRecording) {
                    stopRecording();
                    seekBar.setVisibility(View.VISIBLE);
                    fileNameText.setVisibility(View.VISIBLE);
                    if (silverStyle)
                        playButton.setBackgroundResource(R.drawable.sboxplaysilver);
                    else
                        playButton.setBackgroundResource(R.drawable.sboxplayblack);
                } else {
                    // A failed start returns before the page value is written or the controls are
                    // hidden.
                    if (startRecording() != 1) {
                        return;
                    }
                    seekBar.setVisibility(View.GONE);
                    fileNameText.setVisibility(View.GONE);
                    if (silverStyle)
                        playButton.setBackgroundResource(R.drawable.sboxpausesilver);
                    else
                        playButton.setBackgroundResource(R.drawable.sboxpauseblack);
                    // Clearing prepared makes the next play prepare again, so it reads the newly
                    // recorded file rather than the old source.
                    prepared = false;
                }

                PageUtils.putPageValue(PageUtils.getCurrentPage(), name, new NSString(fileName));
            } catch (Exception exception) {
                Logger.logException(exception);
            }

        }
    };
    /**
     * Configured "name"; it keys the page value, the view id and the media type entry.
     */
    private String name;
    /**
     * Selects the silver drawables and black text instead of the black drawables and white text.
     */
    private boolean silverStyle;
    /**
     * Created on the constructing thread; progressUpdater and recordTimer are posted to it.
     */
    private Handler handler;

    /**
     * Order matters: setProperties and the gadget overrides decide fileName, style and flags
     * before buildLayout reads them, and autoplay waits until playButton exists.
     */
    public MobAudioBox(Context context, NSDictionary args, DataPageLayout row) {
        super(context);
        baseProperties = new BaseProperties(row);
        MobUIProperty.applyBaseProperties(baseProperties, args, 1);

        this.page = row;
        this.context = context;

        silverStyle = false;

        name = PageUtils.getStringValue(args, "name");
        // Uses the same name-to-id mapping that uploadAudio uses to find a view by name.
        setId(PageUtils.getViewId(name));

        handler = new Handler();

        // set and parse properties
        setProperties(args);
        MobUIProperty.applyViewProperties(this, args, row);
        // Gadget entries run after setProperties, so they override file name, URL, style,
        // recording and autoplay.
        applyGadgetProperties(row, args);

        // Placeholders are resolved against the page data; otherwise a name not containing "http"
        // gets ".mp3" appended without checking for an existing extension.
        if (fileName != null && !fileName.equalsIgnoreCase("")) {
            if (PageUtils.containsPlaceholder(fileName)) {
                String resolvedFileName = PageUtils.resolveExpression(row.getPageData(), fileName, args);
                fileName = resolvedFileName;
            } else if (!fileName.contains("http")) {
                fileName += ".mp3";
            }
        } else {
            // No file name configured: one is built from the box name and epoch seconds, e.g. name
            // "memo" at 1234 s gives "memo_1234.mp3".
            generatedFileName = true;

            Long tsLong = System.currentTimeMillis() / 1000;
            String timeStamp = tsLong.toString();


            fileName = name + "_" + timeStamp + ".mp3";
        }

        // Publishes the initial file name as the page value under this box's name.
        PageUtils.putPageValue(row, name, (fileName == null) ? new NSString(fileName) : new NSString(fileName));
        // The player built here is released and replaced by the first preparation from the play
        // button or startPlayer.
        player = MediaManager.createPagePlayer(name, row);
        row.putMediaType(name, "audio");

        // set actions for screen events
        setActionsV2(args);
        // Builds the views only after the action lists are read, so an autoplay click can fire
        // start actions.
        buildLayout();
        if (autoPlay) {
            playButton.performClick();
        }

    }

    /**
     * MobGadget keeps parallel lists of object names, property names and values; each index whose
     * object name matches this box's name, ignoring case, applies one property, and later matches
     * overwrite earlier ones.
     */
    private void applyGadgetProperties(DataPageLayout row, NSDictionary args) {
        if (MobGadget.objectNames != null) {
            for (int i = 0; i < MobGadget.objectNames.size(); ++i) {
                String gObjectName = MobGadget.objectNames.get(i);
                // Object names may hold placeholders and are resolved against the page data before
                // comparison.
                if (PageUtils.containsPlaceholder(gObjectName)) {
                    String resolvedObjectName = PageUtils.resolveExpression(row.getPageData(), gObjectName, null);
                    gObjectName = resolvedObjectName;
                }
                // This box's "name" entry is cast to NSString here, so it must be present whenever
                // gadget names exist.
                if (((NSString) args.objectForKey("name")).toString().equalsIgnoreCase(gObjectName)) {
                    if ("filename.soundName".equalsIgnoreCase(MobGadget.propertyNames.get(i))) {
                        fileName = MobGadget.propertyValues.get(i);
                    }

                    if ("filename.soundURL".equalsIgnoreCase(MobGadget.propertyNames.get(i))) {
                        soundUrl = MobGadget.propertyValues.get(i);
                    }

                    if ("style".equalsIgnoreCase(MobGadget.propertyNames.get(i))) {
                        if (MobGadget.propertyValues.get(i).equalsIgnoreCase("Silver")) {
                            silverStyle = true;
                        }
                    }

                    if ("recording".equalsIgnoreCase(MobGadget.propertyNames.get(i))) {
                        // parseBoolean yields true only for "true" in any case; any other text, or
                        // none, gives false.
                        recordingEnabled = Boolean.parseBoolean(MobGadget.propertyValues.get(i));
                    }
                    if ("filename.filename".equalsIgnoreCase(MobGadget.propertyNames.get(i))) {
                        fileName = MobGadget.propertyValues.get(i);
                    }
                    // parseBoolean does not throw, so any value other than "true" turns autoplay
                    // off.
                    if ("startPlay".equalsIgnoreCase(MobGadget.propertyNames.get(i)) || "autoplay".equalsIgnoreCase(MobGadget.propertyNames.get(i))) {
                        try {
                            autoPlay = Boolean.parseBoolean(MobGadget.propertyValues.get(i));
                        } catch (Exception exp) { }
                    }
                }
            }
        }
    }

    /**
     * Inflates the strip and places each control by left margins computed from the frame width,
     * then adds it as the only child.
     */
    private void buildLayout() {
        int width = (int) (baseProperties.getFrame().width);
        // Forces the frame height to a tenth of the width. Example, width 600: height 60, padding
        // 18, play button 30 wide, timer 96, seek bar 216 by 20, caption 120, record button 45.
        baseProperties.getFrame().height = width / 10;
        int height = baseProperties.getFrame().height;

        int padding_in_px = (int) (0.03d * width);

        LayoutInflater inflater = (LayoutInflater) AppMgr.getInstance().getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layout = (RelativeLayout) inflater.inflate(R.layout.soundbox, null);
        layout.setBackgroundResource((silverStyle ? R.drawable.sboxbgsilver : R.drawable.sboxbgblack));

        playButton = (ToggleButton) layout.findViewById(R.id.sboxbtnPlay);

        playButton.setBackgroundResource((silverStyle ? R.drawable.sboxplaysilver : R.drawable.sboxplayblack));

        // Each width is a fixed share of the frame width; with 600 the play button is 30 px and
        // fills the height minus 7 px margins top and bottom.
        int playWidth = (int) (0.05d * width);

        RelativeLayout.LayoutParams playLayoutParams = new RelativeLayout.LayoutParams(playWidth, LayoutParams.FILL_PARENT);
        playLayoutParams.setMargins(padding_in_px, 7, 0, 7);
        playButton.setLayoutParams(playLayoutParams);

        playButton.setOnClickListener(playClickListener);
        playButton.setTextOn("");
        playButton.setTextOff("");
        playButton.setText("");

        timerText = (TextView) layout.findViewById(R.id.sboxtimer);
        timerText.setBackgroundColor(Color.TRANSPARENT);

        int timeWidth = (int) (0.16d * width);

        if (silverStyle) {
            timerText.setTextColor(Color.BLACK);
        } else {
            timerText.setTextColor(Color.WHITE);
        }

        RelativeLayout.LayoutParams timeLayoutParams = new RelativeLayout.LayoutParams(timeWidth, LayoutParams.FILL_PARENT);
        // Timer left edge is the play width plus two paddings: 30 + 18 + 18 = 66 with width 600.
        timeLayoutParams.setMargins((playWidth + padding_in_px
                + padding_in_px), 0, 0, 0);
        timerText.setLayoutParams(timeLayoutParams);
        // Integer division, so a 60 px high strip gets text size 15, in scaled pixels as
        // setTextSize(float) uses by default.
        timerText.setTextSize(height / 4);
        timerText.setGravity(Gravity.CENTER_HORIZONTAL
                | Gravity.CENTER_VERTICAL);
        timerText.setShadowLayer(1f, 0.5f, 0.5f, Color.GRAY);
        timerText.setSingleLine();

        seekBar = (SeekBar) layout.findViewById(R.id.sboxseekbar);

        int seekWidth = (int) (0.36d * width);

        int seekHeight = height / 3;
        RelativeLayout.LayoutParams seekLayoutParams = new RelativeLayout.LayoutParams(seekWidth, seekHeight);
        // Seek bar left edge is play plus timer width plus three paddings: 30 + 96 + 54 = 180 with
        // width 600.
        int seekMarginLeft = playWidth + timeWidth
                + padding_in_px + padding_in_px
                + padding_in_px;
        seekLayoutParams.setMargins(seekMarginLeft, 5, 0, 5);
        seekLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);

        seekBar.setLayoutParams(seekLayoutParams);
        GradientDrawable radial1 = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{Color.GRAY,
                Color.WHITE, Color.GRAY});


        GradientDrawable radial2 = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{Color.GRAY,
                Color.BLACK, Color.BLACK, Color.WHITE});


        radial1.setCornerRadius(0);
        radial2.setCornerRadius(0);
        // The progress level is passed down to both layers; only the ClipDrawable reacts,
        // revealing the dark gradient from the left over the light track in proportion to
        // progress.
        Drawable[] sliderDrawables = new Drawable[]{radial1,
                new ClipDrawable(radial2, Gravity.LEFT,
                        ClipDrawable.HORIZONTAL)};
        LayerDrawable layerDrawable = new LayerDrawable(sliderDrawables);
        seekBar.setProgressDrawable(layerDrawable);

        Drawable rectShapeDrawable = context.getResources().getDrawable(R.drawable.sboxindicatorblack);
        // The thumb is scaled to a square as tall as the seek bar.
        rectShapeDrawable = PageUtils.scaleDrawable(rectShapeDrawable, seekHeight, seekHeight);
        seekBar.setThumb(rectShapeDrawable);


        fileNameText = (TextView) layout.findViewById(R.id.sboxfilename);
        fileNameText.setBackgroundColor(Color.TRANSPARENT);

        int fileNameWidth = (int) (0.2d * width);
        RelativeLayout.LayoutParams fileNameLayoutParams = new RelativeLayout.LayoutParams(fileNameWidth, LayoutParams.FILL_PARENT);
        if (silverStyle) {
            fileNameText.setTextColor(Color.BLACK);
        } else {
            fileNameText.setTextColor(Color.WHITE);
        }
        // Caption starts one padding after the seek bar: 180 + 216 + 18 = 414 with width 600.
        fileNameLayoutParams.setMargins((seekMarginLeft + seekWidth
                + padding_in_px), 0, 0, 0);
        fileNameText.setLayoutParams(fileNameLayoutParams);
        fileNameText.setTextSize(height / 4);
        // soundName is never null after setProperties unless placeholder resolution returns null,
        // so the URL is shown only in that case.
        String displayName = soundName;
        if (displayName == null) {
            displayName = soundUrl;
        }

        fileNameText.setText(displayName);
        fileNameText.setSingleLine();
        fileNameText.setGravity(Gravity.CENTER_HORIZONTAL
                | Gravity.CENTER_VERTICAL);
        fileNameText.setShadowLayer(1f, 0.5f, 0.5f, Color.GRAY);

        recordButton = (ToggleButton) layout.findViewById(R.id.sboxbtnRecord);
        recordButton.setBackgroundResource(R.drawable.ic_media_off_rec);
        // Reads the static flag at build time, so the value left by the most recently configured
        // box decides visibility.
        if (recordingEnabled)
            recordButton.setVisibility(View.VISIBLE);
        else
            recordButton.setVisibility(View.GONE);

        // 15 px wider than the play button; with width 600 it is 45 px and starts at 414 + 120 =
        // 534.
        int recWidth = playWidth + 15;
        RelativeLayout.LayoutParams recordLayoutParams = new RelativeLayout.LayoutParams(recWidth, LayoutParams.FILL_PARENT);

        recordLayoutParams.setMargins((seekMarginLeft + seekWidth
                + padding_in_px + fileNameWidth), 7, 0, 7);
        recordButton.setLayoutParams(recordLayoutParams);

        recordButton.setOnClickListener(recordClickListener);
        recordButton.setTextOn("");
        recordButton.setTextOff("");
        recordButton.setText("");

        this.addView(layout);
    }

    /**
     * Stores whatever ViewAttributes.getAction returns for each of the eight sound events; a null
     * result leaves that event silent.
     */
    private void setActionsV2(NSDictionary properties) {
        pausePlayActions = ViewAttributes.getAction(properties, "didPausePlaySound");
        startPlayActions = ViewAttributes.getAction(properties, "didStartPlaySound");
        stopPlayActions = ViewAttributes.getAction(properties, "didStopPlaySound");
        finishPlayActions = ViewAttributes.getAction(properties, "didFinishPlaySound");
        startRecordActions = ViewAttributes.getAction(properties, "didStartRecordSound");
        pauseRecordActions = ViewAttributes.getAction(properties, "didPauseRecordSound");
        finishRecordActions = ViewAttributes.getAction(properties, "didFinishRecordSound");
        stopRecordActions = ViewAttributes.getAction(properties, "didStopRecordSound");
    }

    /**
     * Reads the "filename" dictionary and flags from the page description; the dictionary and its
     * "srcLocation" string must exist, or the exception escapes the constructor.
     */
    private void setProperties(NSDictionary properties) {
        NSDictionary mh = (NSDictionary) properties.objectForKey("filename");
        this.soundUrl = PageUtils.buildFileUrl(context, mh);
        // fileName starts as the dictionary's "filename" entry and may be replaced below for URL
        // sources, by gadget entries or by the constructor.
        this.fileName = PageUtils.getStringValue(mh, "filename");

        soundName = PageUtils.getStringValue(mh, "soundName");
        // An absent soundName becomes empty text, so the caption shows nothing rather than the
        // URL.
        if (soundName == null)
            soundName = "";

        if (PageUtils.containsPlaceholder(soundName)) {
            String resolvedLabelText = PageUtils.resolveExpression(page.getPageData(), soundName, properties);
            soundName = resolvedLabelText;
        }

        // Compared ignoring case; a value other than bundle, local or url leaves both flags false,
        // so the source is chosen from soundUrl at play time.
        String located = ((NSString) mh.objectForKey("srcLocation")).toString();
        if ("bundle".equalsIgnoreCase(located)) {
            this.fromBundle = true;
        }

        if ("local".equalsIgnoreCase(located)) {
            this.fromLocal = true;
        }
        // URL source: fileName becomes the "soundURL" entry with placeholders resolved, and the
        // constructor then skips adding ".mp3" when it contains "http".
        if ("url".equalsIgnoreCase(located)) {
            {
                fileName = (PageUtils.getStringValue(mh, "soundURL"));

                if (PageUtils.containsPlaceholder(fileName)) {
                    String resolvedLabelText = PageUtils.resolveExpression(page.getPageData(), fileName, properties);
                    fileName = resolvedLabelText;
                }
            }
        }

        // A missing or non-numeric "recording" entry throws inside the try and leaves the static
        // flag unchanged.
        try {
            recordingEnabled = ((NSNumber) properties.objectForKey("recording")).boolValue();
        } catch (Exception exec) { }

        // INVISIBLE keeps the strip's space in the layout while hiding it.
        if (ViewAttributes.isHidden(properties)) {
            setVisibility(View.INVISIBLE);
        }

        // When present, "autoplay" and "styleLight" must be NSNumber values; any other type throws
        // out of the constructor.
        if (properties.containsKey("autoplay")) {
            autoPlay = ((NSNumber) properties.objectForKey("autoplay")).boolValue();
        }

        if (properties.containsKey("styleLight")) {
            silverStyle = ((NSNumber) properties.objectForKey("styleLight")).boolValue();
        }

        if (properties.containsKey("timeout"))
            timeout = PageUtils.getStringValue(properties, "timeout");

    }

    /**
     * Each fire method passes its list to ActionMgr.sendActionMessage with second argument 1 and
     * does nothing for a null list; the play and record paths decide which fire and in what order.
     */
    public void firePlayFinished() {
        if (finishPlayActions != null)
            ActionMgr.getInstance().sendActionMessage(finishPlayActions, 1);
    }

    public void fireRecordFinished() {
        if (finishRecordActions != null)
            ActionMgr.getInstance().sendActionMessage(finishRecordActions, 1);
    }

    public void firePausePlay() {
        if (pausePlayActions != null)
            ActionMgr.getInstance().sendActionMessage(pausePlayActions, 1);
    }

    public void firePauseRecord() {
        if (pauseRecordActions != null)
            ActionMgr.getInstance().sendActionMessage(pauseRecordActions, 1);
    }

    public void fireStartPlay() {
        if (startPlayActions != null)
            ActionMgr.getInstance().sendActionMessage(startPlayActions, 1);
    }

    public void fireStartRecord() {
        if (startRecordActions != null)
            ActionMgr.getInstance().sendActionMessage(startRecordActions, 1);
    }

    public void fireStopPlay() {
        if (stopPlayActions != null)
            ActionMgr.getInstance().sendActionMessage(stopPlayActions, 1);
    }

    public void fireStopRecord() {
        if (stopRecordActions != null)
            ActionMgr.getInstance().sendActionMessage(stopRecordActions, 1);
    }

    /**
     * Posts the delayed success actions from startPlayer; no code in this class cancels them.
     */
    final Handler completionHandler = new Handler();
    /**
     * Recording counters changed only by recordTimer and zeroed by startRecording.
     */
    int recordSeconds = 0;
    int recordMinutes = 0;

    /**
     * Ticks once a second while a recording is active: counts seconds with a carry into minutes,
     * stops the recording on timeout and re-posts itself; when none is active it zeroes both
     * counters and stops.
     */
    private Runnable recordTimer = new Runnable() {
        public void run() {
            if (isRecording) {
                recordSeconds += 1;
                // Carry: after 59 seconds the next tick makes the counters 1 minute, 0 seconds.
                if (recordSeconds == 60) {
                    recordMinutes += 1;
                    recordSeconds = 0;
                }
                if (timeout != null) {
                    // The timeout is compared with the total seconds recorded. For
                    // example, "5" stops recording on the fifth tick.
                    if (recordMinutes * 60 + recordSeconds == Integer.parseInt(timeout)) {
                        stopRecording();
                    }
                }
                // Still re-posted on the tick that stopped the recording; that next run sees no
                // recording, zeroes the counters and ends.
                handler.postDelayed(recordTimer, 1000);
            } else {
                recordMinutes = 0;
                recordSeconds = 0;
            }
            // Minutes stay unpadded and seconds use two digits, e.g. 1 minute 5 seconds shows
            // "1:05".
            timerText.setText(recordMinutes + ":" + String.format("%02d", recordSeconds));
        }
    };


    /**
     * MediaRecorder requires this order: audio source, output format, encoder, output file, then
     * prepare. Failures are only logged, so the start that follows throws and startRecording
     * releases the recorder.
     */
    public void prepareRecorder() {
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            // The file goes to the root of external storage under fileName; its content is MPEG-4
            // with AAC whatever extension the name carries.
            String filePath = Environment.getExternalStorageDirectory().getPath() + "/" + fileName;
            recorder.setOutputFile(filePath);

            recorder.prepare();
        } catch (Exception e) { Logger.logException(e); }
    }


    /**
     * Sets both soundUrl and fileName to the path, or to empty text for null, and stores the same
     * value on the page. prepared is untouched, so the path is used at the next preparation.
     */
    public void setSoundPath(DataPageLayout page, String urlPath) {
        this.soundUrl = (urlPath != null) ? urlPath : "";
        this.fileName = (urlPath != null) ? urlPath : "";
        if (urlPath == null) {
            PageUtils.putPageValue(page, name, new NSString(""));
        } else
            PageUtils.putPageValue(page, name, new NSString(urlPath));
    }

    /**
     * Returns 1 when playback starts and -1 on a preparation failure or when the player is already
     * playing. It reuses an existing player instead of releasing it.
     */
    public int startPlayback(String filePath) {

        if (!prepared) {
            FileInputStream fis = null;
            try {
                if (player == null) {
                    player = new MediaPlayer();
                }
                if (fromBundle) {
                    // A bundled path without ".mp3" is replaced by fileName plus ".mp3", e.g. path
                    // "intro" with fileName "theme" opens "theme.mp3". filePath must be non-null
                    // here.
                    if (!filePath.endsWith(".mp3")) {
                        filePath = fileName + ".mp3";
                    }
                    AssetFileDescriptor afd = context.getAssets().openFd(filePath);
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    afd.close();
                } else if (filePath == null || filePath.contains("not found")) {
                    File file = new File(Environment.getExternalStorageDirectory(), "//acme_" + name + ".mp3");
                    fis = new FileInputStream(file);
                    player.setDataSource(fis.getFD());
                    player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                } else {
                    player.setDataSource(filePath);
                }
                player.prepare();
                player.setOnCompletionListener(this);
                player.setOnPreparedListener(this);
                player.setOnBufferingUpdateListener(this);
                prepared = true;
            } catch (Exception exception) {
                Logger.logException(exception);
                return -1;
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        lastActionTime = SystemClock.elapsedRealtime();

        if (player != null) {
            // Already playing: nothing changes and the method falls through to -1.
            if (player.isPlaying()) {
            } else {
                handler.postDelayed(progressUpdater, 1000);
                player.start();
                fireStartPlay();
                return 1;
            }
        }

        return -1;
    }


    /**
     * Returns true when playback starts and false on failure or when already playing. Source
     * order: bundle asset, local file, fallback when soundUrl is missing or says "not found",
     * otherwise soundUrl is streamed.
     */
    public boolean startPlayer() {

        if (!prepared) {
            FileInputStream fis = null;
            try {
                // The old player is released and a new one created, since setDataSource works only
                // on an idle MediaPlayer.
                if (player != null) {
                    player.release();
                }
                player = null;

                if (player == null) {
                    player = new MediaPlayer();
                }
                if (fromBundle) {
                    if (!fileName.endsWith(".mp3")) {
                        fileName += ".mp3";
                    }
                    AssetFileDescriptor afd = context.getAssets().openFd(fileName);
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    afd.close();
                } else if (fromLocal) {
                    File file = new File(Environment.getExternalStorageDirectory(), fileName);
                    fis = new FileInputStream(file);
                    player.setDataSource(fis.getFD());
                    player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                } else if (soundUrl == null || soundUrl.contains("not found")) {
                    // Names not starting with "acme_" are bundled assets, and get ".mp3" appended
                    // only when missing. Names starting with it read one fixed recording file.
                    if (!fileName.startsWith("acme_")) {
                        if (!fileName.endsWith(".mp3")) {
                            fileName += ".mp3";
                        }
                        AssetFileDescriptor afd = context.getAssets().openFd(fileName);
                        player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                        afd.close();
                    } else {
                        File file = new File(Environment.getExternalStorageDirectory(), "//acme_voice_record_file.mp3");
                        fis = new FileInputStream(file);
                        player.setDataSource(fis.getFD());
                        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    }
                } else {
                    player.setDataSource(soundUrl);
                }
                player.prepare();
                player.setOnCompletionListener(this);
                player.setOnPreparedListener(this);
                player.setOnBufferingUpdateListener(this);
                prepared = true;
            } catch (FileNotFoundException e) {
                fileMissing = true;
                return false;
            } catch (Exception exception) {
                Logger.logException(exception);
                return false;
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        lastActionTime = SystemClock.elapsedRealtime();

        // Requires playButton, so it can be called only after the constructor built the layout.
        if (player != null && !player.isPlaying()) {

            if (silverStyle) {
                playButton.setBackgroundResource(R.drawable.sboxpausesilver);
            } else {
                playButton.setBackgroundResource(R.drawable.sboxpauseblack);
            }
            handler.postDelayed(progressUpdater, 1000);
            player.start();

            // run the media result's success actions once the audio duration has elapsed
            final int audioDuration = player.getDuration();
            // The delay is the duration in ms captured at start, so pausing or seeking does not
            // move it. A missing mediaResultAction or actions entry throws inside the runnable and
            // is silently ignored.
            completionHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        NSDictionary actions = (NSDictionary) ActionMgr.mediaResultAction.objectForKey("actions");
                        NSArray successList = (NSArray) actions.objectForKey("success");
                        ActionRunner ac = new ActionRunner(successList);
                        ac.runAll();
                    } catch (Exception execution) { }
                }
            }, audioDuration);

            // fileMissing can still be set by an earlier failed press of the play button; it is
            // cleared here and the play icon replaces the pause icon even though playback has
            // started.
            if (fileMissing) {
                fileMissing = false;
                if (silverStyle) {
                    playButton.setBackgroundResource(R.drawable.sboxplaysilver);
                } else {
                    playButton.setBackgroundResource(R.drawable.sboxplayblack);
                }
            }

            fireStartPlay();
            return true;
        }
        return false;
    }


    /**
     * Returns 1 once recording starts and -1 when a recording is already active or setup fails.
     */
    public int startRecording() {
        try {
            // Cleared so later preparations no longer open an asset.
            fromBundle = false;
            if (isRecording) {

            } else {
                if (recorder == null)
                    recorder = new MediaRecorder();
                prepareRecorder();
                recorder.start();
                isRecording = true;
                recordButton.setBackgroundResource(R.drawable.ic_media_rec);
                // Removing pending ticks first keeps a restart from running two timer chains at
                // once.
                handler.removeCallbacks(recordTimer);
                recordSeconds = 0;
                recordMinutes = 0;
                handler.postDelayed(recordTimer, 1000);
                fireStartRecord();
                return 1;
            }
        } catch (Exception e) { Logger.logException(e);}
        // A failed setup releases the recorder, so the next start builds a new one.
        if (!isRecording && recorder != null) {
            recorder.release();
            recorder = null;
        }
        return -1;
    }


    /**
     * Pauses and rewinds to 0 but keeps prepared, so the next start replays the same player from
     * the beginning. Returns false only when there is no player.
     */
    public boolean stopPlayback() {
        if (player != null) {
            player.pause();
            player.seekTo(0);
            // With no recording active, the posted recordTimer zeroes the counters and shows
            // "0:00" a second later.
            handler.postDelayed(recordTimer, 1000);
            firePausePlay();
            lastActionTime = 0L;
            currentPosition = 0;
            seekBar.setProgress(0);
            if (silverStyle) {
                playButton.setBackgroundResource(R.drawable.sboxplaysilver);
            } else {
                playButton.setBackgroundResource(R.drawable.sboxplayblack);
            }
            return true;
        }
        return false;
    }


    /**
     * Refreshes lastActionTime even when nothing is playing; returns true only if a playing player
     * was paused, and fires only the pause list.
     */
    public boolean pausePlayback() {
        lastActionTime = SystemClock.elapsedRealtime();
        if (player != null) {
            if (player.isPlaying()) {
                player.pause();
                firePausePlay();
                return true;
            }
        }
        return false;
    }


    /**
     * Returns -1 when no recording is active and 1 once the stop branch runs; any exception is
     * logged and gives -1.
     */
    public int stopRecording() {
        try {
            if (!isRecording) {
                return -1;
            } else {
                //stop the recording
                if (recorder != null) {
                    try {
                        // stop throws a RuntimeException when no valid audio was captured, such as
                        // right after start; it is logged so the reset and release still run.
                        recorder.stop();
                    } catch (RuntimeException e) {
                        Logger.logException(e);
                    }
                    recorder.reset();
                    recorder.release();
                    recorder = null;
                    // Cleared after release; the next recordTimer tick then zeroes the counters.
                    isRecording = false;
                    handler.postDelayed(recordTimer, 1000);
                    recordButton.setBackgroundResource(R.drawable.ic_media_off_rec);
                    // Fires pause, finish and stop record lists in that order.
                    firePauseRecord();
                    fireRecordFinished();
                    fireStopRecord();

                    Long tsLong = System.currentTimeMillis() / 1000;
                    String timeStamp = tsLong.toString();
                    // A generated name is refreshed with the current epoch seconds before being
                    // stored on the current page; a configured name is stored unchanged.
                    if (generatedFileName) {
                        fileName = name + "_" + timeStamp + ".mp3";
                        PageUtils.putPageValue(PageUtils.getCurrentPage(), name, new NSString(fileName));
                    } else {
                        PageUtils.putPageValue(PageUtils.getCurrentPage(), name, new NSString(fileName));
                    }

                }
                return 1;
            }
        } catch (Exception e) { Logger.logException(e); }

        return -1;
    }

    /**
     * Drives the same path as a tap on the record button; returns false only when performClick
     * throws.
     */
    public boolean clickRecordButton() {
        try {
            recordButton.performClick();
        } catch (Exception exception) { return false; }
        return true;
    }

    /**
     * Presses play when autoplay is set; if the constructor's autoplay press left the player
     * running, this press pauses it.
     */
    public void autoStartIfNeeded() {
        if (autoPlay) {
            //Triggering the onClick, invoking the click.
            playButton.performClick();
        }
    }


    public BaseProperties getBaseProperties() {
        return baseProperties;
    }

    public String getName() {
        return name;
    }

    /**
     * Sizes the buffer from the file length and fills it from one read; a missing file has length
     * 0, so an empty array is returned after the open failure is logged.
     */
    static byte[] readFileBytes(String filePath) {
        File file = null;
        FileInputStream fileInputStream = null;
        byte fileBytes[] = null;

        try {
            file = new File(filePath);
            fileBytes = new byte[(int) file.length()];
            fileInputStream = new FileInputStream(file);
            fileInputStream.read(fileBytes);
        } catch (IOException ioException) { Logger.logException(ioException); } finally {
            try {
                if (fileInputStream != null) {
                    fileInputStream.close();
                }
            } catch (IOException ioException) { Logger.logException(ioException); }
        }

        return fileBytes;
    }

    /**
     * Posts the file at filePath as a multipart part and then runs one of the actions lists from
     * properties, which must hold an "actions" dictionary with "success" and "error" lists.
     */
    public static void uploadAudio(final String filePath, String url, final NSDictionary properties, final String fileName, final NSDictionary attributes) {

        Request<NetworkResponse> multipartRequest = new VolleyMultipartRequest(
                Request.Method.POST, url, new Response.Listener<NetworkResponse>() {
            @Override
            public void onResponse(NetworkResponse response) {
                // Converts the body with the platform default charset.
                String resultResponse = new String(response.data);
                View updateView = null;
                Logger.debug("upload Answer : ", resultResponse);
                // When attributes name a view, it is looked up by id on the page given by
                // "targetPage".
                if (attributes.containsKey("name")) {
                    String name = PageUtils.getStringValue(attributes, "name");
                    int value_id = PageUtils.getViewId(name);
                    String targetPage = PageUtils.getStringValue(attributes, "targetPage");
                    DataPageLayout target = PageUtils.getPageByKey(targetPage);
                    updateView = target.getPageView().findViewById(value_id);
                }
                try {
                    JSONObject result = new JSONObject(resultResponse);
                    NSDictionary resultProperties = CommMgrUtil.jsonToMap(result);
                    if (resultProperties != null) {
                        // Takes the first key of the outer dictionary, whose value must be a
                        // dictionary, and the string under its first key, e.g.
                        // {"data":{"id":"42"}} yields "42".
                        String[] key = resultProperties.allKeys();
                        NSDictionary updateInfo = (NSDictionary) resultProperties.objectForKey(key[0]);
                        String[] key1 = updateInfo.allKeys();
                        String value = PageUtils.getStringValue(updateInfo, key1[0]);
                        // The value is stored on the current page under MobCamera.targetName.
                        PageUtils.putPageValue(PageUtils.getCurrentPage(), MobCamera.targetName, new NSString(value));
                        // Without a target view, the value becomes the image id and is applied to
                        // each page data entry whose value contains MobCamera.targetName; keys
                        // starting with "__" are skipped.
                        if (updateView == null) {
                            MobCamera.imageInfo.put("imageid", new NSString(value));
                            for (String key2 : PageUtils.getCurrentPage().getPageData().allKeys()) {
                                if (key2.startsWith("__")) {
                                    continue;
                                }
                                if (PageUtils.getStringValue(PageUtils.getCurrentPage().getPageData(), key2).contains(MobCamera.targetName)) {
                                    NSDictionary map1 = new NSDictionary();
                                    map1.put("image", MobCamera.imageInfo);
                                    ElementAction action = new ElementAction(PageUtils.getCurrentPage(), map1, key2);
                                    action.applyImage();
                                }
                            }
                        } else {
                            // Class equality is exact, so subclasses of these three types, and any
                            // other view type, are left unchanged.
                            if (updateView.getClass().equals(MobLabelView.class)) {
                                ((MobLabelView) updateView).updateText(value, PageUtils.getCurrentPage());
                            } else if (updateView.getClass().equals(MobEditText.class)) {
                                ((MobEditText) updateView).setTextValue(value, PageUtils.getCurrentPage());
                            } else if (updateView.getClass().equals(MobButton.class)) {
                                ((MobButton) updateView).setTextValue(value, PageUtils.getCurrentPage());
                            }
                        }
                    }
                    // Matches "ret" anywhere in the body text, not only as a key.
                    if (resultResponse.contains("ret")) {
                        JSONObject jsonobject = new JSONObject(resultResponse);
                        String resultstatus = jsonobject.getString("ret");
                        NSArray actionList;
                        if (attributes != null) {
                            // When showprogress is "true", the view named by refProgressUI is set
                            // to "1".
                            if (PageUtils.getStringValue(attributes, "showprogress") != null && PageUtils.getStringValue(attributes, "showprogress").equalsIgnoreCase("true")) {
                                int value_id1 = PageUtils.getViewId(PageUtils.getStringValue(attributes, "refProgressUI"));
                                MobProgressBar targetView = ((MobProgressBar) PageUtils.getCurrentPage().findViewById(value_id1));
                                targetView.setProgressValue("1", PageUtils.getCurrentPage());
                            }
                        }
                        // "ACK" in any case with a non-empty "file" object runs the success list;
                        // an empty "file" object or any other ret value runs the error list.
                        if (resultstatus.equalsIgnoreCase("ACK")) {
                            JSONObject filejsonobject = jsonobject.getJSONObject("file");
                            if (filejsonobject.length() > 0) {
                                NSDictionary actions = (NSDictionary) properties.objectForKey("actions");
                                actionList = (NSArray) actions.objectForKey("success");
                            } else {
                                NSDictionary actions = (NSDictionary) properties.objectForKey("actions");
                                actionList = (NSArray) actions.objectForKey("error");
                            }
                        } else {
                            NSDictionary actions = (NSDictionary) properties.objectForKey("actions");
                            actionList = (NSArray) actions.objectForKey("error");
                        }
                        ActionRunner ac = new ActionRunner(actionList);
                        ac.runAll();
                    } else {
                        // A body without "ret" always runs the error list.
                        NSDictionary actions = (NSDictionary) properties.objectForKey("actions");
                        NSArray errorList = (NSArray) actions.objectForKey("error");
                        ActionRunner ac = new ActionRunner(errorList);
                        ac.runAll();
                    }
                } catch (Exception exception) {
                    // Any exception above, including one thrown while running the chosen list,
                    // runs the error list.
                    NSDictionary actions = (NSDictionary) properties.objectForKey("actions");
                    NSArray errorList = (NSArray) actions.objectForKey("error");
                    ActionRunner ac = new ActionRunner(errorList);
                    ac.runAll();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The message is only logged; every failure still ends in the error list below.
                String errorMessage = "Unknown error";
                NetworkResponse networkResponse = error.networkResponse;
                if (networkResponse == null) {
                    if (error.getClass().equals(TimeoutError.class)) {
                        errorMessage = "Request timeout";
                    } else if (error.getClass().equals(NoConnectionError.class)) {
                        errorMessage = "Failed to connect server";
                    }
                } else {
                    String result = new String(networkResponse.data);
                    try {
                        JSONObject response = new JSONObject(result);
                        // Reading "status" only checks it exists; a body lacking status or message
                        // throws here and the message stays "Unknown error".
                        response.getString("status");
                        String message = response.getString("message");
                        // Only 404, 401, 400 and 500 change the message, and 404 ignores the
                        // server text.
                        if (networkResponse.statusCode == 404) {
                            errorMessage = "Resource not found";
                        } else if (networkResponse.statusCode == 401) {
                            errorMessage = message + " Please login again";
                        } else if (networkResponse.statusCode == 400) {
                            errorMessage = message + " Check your inputs";
                        } else if (networkResponse.statusCode == 500) {
                            errorMessage = message + " Something is getting wrong";
                        }
                    } catch (JSONException e) {
                        Logger.logException(e);
                    }
                }
                Logger.error("Volley Error", errorMessage);
                error.printStackTrace();
                NSDictionary actions = (NSDictionary) properties.objectForKey("actions");
                NSArray errorList = (NSArray) actions.objectForKey("error");
                ActionRunner ac = new ActionRunner(errorList);
                ac.runAll();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // No text fields are sent, only the file part.
                Map<String, String> params = new HashMap<String, String>();
                return params;
            }

            @Override
            protected Map<String, VolleyMultipartRequest.DataPart> getFileParts() {
                Map<String, VolleyMultipartRequest.DataPart> params = new HashMap<>();
                // One part named "filename", labelled with fileName and type audio/mpeg.
                params.put("filename", new DataPart(fileName, readFileBytes(filePath), "audio/mpeg"));
                return params;
            }

        };

        // Zero retries, so a single failed attempt goes straight to the error listener.
        multipartRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
        MyApplication.getInstance().addToRequestQueue(multipartRequest);
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
        // Stored for progressUpdater, which draws it as the seek bar's secondary progress.
        bufferPercent = percent;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Playback ended: progress and lastActionTime reset and the play icon shown.
        lastActionTime = 0L;
        currentPosition = 0;
        seekBar.setProgress(0);
        if (silverStyle) {
            playButton.setBackgroundResource(R.drawable.sboxplaysilver);
        } else {
            playButton.setBackgroundResource(R.drawable.sboxplayblack);
        }
        // Cleared so the next play request prepares a new player.
        prepared = false;
        firePlayFinished();
    }


    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Setting the maximum to the duration makes every seek bar value a position in ms.
        currentPosition = 0;
        bufferPercent = 0;
        secondaryProgress = 0;
        seekBar.setMax(player.getDuration());
        seekBar.setProgress(currentPosition);
        seekBar.setSecondaryProgress(secondaryProgress);
        seekBar.setOnSeekBarChangeListener(this);
        // Starts playback as soon as preparation reports ready and schedules the first progress
        // update.
        player.start();
        lastActionTime = SystemClock.elapsedRealtime();
        handler.postDelayed(progressUpdater, 1000);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
                                  boolean fromUser) {
        // Only drags by the user seek; the updater's own setProgress calls are ignored.
        if (fromUser)
            player.seekTo(progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Seeks once more to the final position when the drag ends.
        player.seekTo(seekBar.getProgress());
    }


    /**
     * Sets the toggle's checked state, pauses and shows the play icon without firing any action
     * list; player must be non-null.
     */
    public void setPlayBackButton(boolean testing) {

        playButton.setChecked(testing);
        player.pause();

        if (silverStyle) {
            playButton.setBackgroundResource(R.drawable.sboxplaysilver);
        } else {
            playButton.setBackgroundResource(R.drawable.sboxplayblack);
        }
    }

}
