/*
 * Shows a video described by a property-list dictionary inside a frame, with a tappable surface
 * and a bottom control bar holding a play button and a seek bar. The constructor works out the
 * source, whether it is a bundled asset or a path or URL, the autoplay flag and the action arrays,
 * then builds the views. play, startPlayer and togglePlayback each set up the MediaPlayer when
 * sourceSet is false and call prepareAsync; startPlayback runs only after both onPrepared and a
 * non-zero onVideoSizeChanged have arrived. While playing, progressUpdater re-runs every second to
 * move the seek bar and to hide idle controls. surfaceDestroyed releases the player and clears
 * sourceSet, so the next play call prepares from scratch.
 */
package com.beldevio.android.appexe.UIParts;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSString;

import com.beldevio.android.appexe.UIParts.actions.ViewAttributes;
import com.beldevio.android.appexe.UIParts.variables.TemplateResolver;
import com.beldevio.android.appexe.core.ActionMgr;
import com.beldevio.android.appexe.core.AppMgr;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.pages.DataPageLayout;
import com.beldevio.android.appexe.core.images.MediaManager;
import com.beldevio.android.appexe.utils.Logger;

import java.io.IOException;

/**
 * One instance is registered as every MediaPlayer, seek bar and surface callback it needs, so all
 * of them read and write the same fields.
 */
public class MobVideoBox extends FrameLayout implements 
OnVideoSizeChangedListener, OnPreparedListener, 
OnCompletionListener, OnBufferingUpdateListener, 
OnSeekBarChangeListener, SurfaceHolder.Callback{

	private BaseProperties baseProperties;
	private NSDictionary mainDictionary;
	private String videoName;
	private String srcLocation;
	private String source;
	private String viewName;
	private String fileExtension;
	
	/**
	 * When true, source is an asset path opened with AssetManager.openFd; otherwise source is
	 * passed to setDataSource as it is.
	 */
	private boolean isBundleSource = false;
	/**
	 * True once a data source is set and prepareAsync has been called; stop, setSource and
	 * surfaceDestroyed clear it so the next play call sets the player up again.
	 */
	private boolean sourceSet = false;
	/**
	 * Both this and prepared must be true before startPlayback runs; resetFlags clears both before
	 * each new preparation.
	 */
	private boolean videoSizeKnown = false;
	private boolean prepared = false;
	/**
	 * Read from startPlay, possibly replaced by a MobGadget override; surfaceCreated calls
	 * togglePlayback when it is set.
	 */
	private boolean autoPlay = false;
	
	
	/**
	 * Static, so every instance gives its play button the same id, 255.
	 */
	private static int videoViewId = 255;
	private Handler handler;
	
	private TappableSurfaceView surfaceView;
	private LinearLayout controlBar; 
	private RelativeLayout controlsContainer;
	
	private LinearLayout.LayoutParams controlBarParams;
	private RelativeLayout.LayoutParams controlContainerParams;
	
	private SurfaceHolder surfaceHolder;
	private MediaPlayer mediaPlayer;
	private SeekBar seekBar;
	private ImageButton playButton;
	/**
	 * playPosition is in milliseconds; bufferedPercent is the 0 to 100 value from
	 * onBufferingUpdate; bufferedProgress is that percent scaled to the seek bar range.
	 */
	private int playPosition, bufferedPercent, bufferedProgress;
	
	/**
	 * elapsedRealtime of the last user action; 0 means no hide is pending.
	 */
	private long lastInteractionTime = 0;
	
	
	/**
	 * Action arrays sent through ActionMgr on playback events; each stays null when its key is not
	 * configured.
	 */
	private NSArray didStartAction = null;
	private NSArray didFinishAction = null;
	private NSArray didPauseAction = null;
	private NSArray didStopAction = null;
	
	
	// Hides the controls after three seconds without interaction and refreshes the seek bar while playing.
	private Runnable progressUpdater = new Runnable() 
	{
		@Override
		public void run() 
		{
			if (lastInteractionTime > 0 
					&& SystemClock.elapsedRealtime() - lastInteractionTime > 3000) 
			{
				hideControls();
			}
			if (mediaPlayer != null && mediaPlayer.isPlaying()) 
			{
				// The seek bar max is the duration in milliseconds, so for a 120000 ms clip at 50
				// percent buffered this gives 50 * 120000 / 100 = 60000. Multiplying before
				// dividing keeps the integer result exact.
				bufferedProgress = bufferedPercent * seekBar.getMax() / 100;
				seekBar.setSecondaryProgress(bufferedProgress);
				playPosition = mediaPlayer.getCurrentPosition();
				seekBar.setProgress(playPosition);
				
			}
			// The updater reschedules itself only while the player is playing, so the loop ends on
			// pause or completion; startPlayback and togglePlayback post it again.
			if (mediaPlayer.isPlaying()) 
			{
				handler.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	 * The play button toggles playback; an IllegalStateException from the player is logged and not
	 * passed on.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
		public void onClick(final View view) 
        {
            try {
            	togglePlayback();
            } catch (IllegalStateException e) {
            	Logger.e(e);
            }
        }
    };
	
    /**
     * A tap on the video shows the bar again and records the time, so a still-scheduled updater
     * hides it three seconds after the last interaction.
     */
    private TappableSurfaceView.TapListener tapListener = new TappableSurfaceView.TapListener() 
    {
        @Override
        public void onTap(final MotionEvent e) {
            lastInteractionTime = SystemClock.elapsedRealtime();
            controlBar.setVisibility(View.VISIBLE);
        }
    };
    
	public MobVideoBox(Context context, NSDictionary properties, DataPageLayout obj)
	{
		super(context);
		baseProperties = new BaseProperties(obj);
		String expression = null;
		mainDictionary = properties;
		// A missing name leaves videoName as an empty string, and that value is used as the key
		// for page values and overrides.
		String holder = PageUtils.getStringValue(properties, "name");
		if (holder != null) {
			videoName = PageUtils.getStringValue(properties, "name");
		} else {
			videoName = "";
		}
		
		viewName = ViewAttributes.getName(properties);
		// The view id is derived from the view name so that other code can look this view up by
		// name.
		final int viewId = PageUtils.getViewId(viewName);
		setId(viewId);	
		
		obj.putMediaType(videoName, "video");
		handler = new Handler();

		// A first player comes from MediaManager under the video name; the play methods fetch
		// another one if this becomes null.
		mediaPlayer = MediaManager.getMediaPlayer(videoName);
		// Two layouts are accepted: a filename dictionary, or a video dictionary read in the else
		// branch.
		NSDictionary fileData = (NSDictionary)properties.objectForKey("filename");
		if (fileData != null)
		{
			 String filename = PageUtils.getStringValue(fileData, "filename");
			if (filename == null) {
				filename = "";
			}
			if (filename != null)
			{
				// For a placeholder such as "[clip]" the brackets are stripped and "clip" is
				// looked up in the page data. With empty or absent page data, source stays null.
				if(PageUtils.containsPlaceholder(filename))
				{
					NSDictionary pageData = obj.getPageData();
					if(pageData != null && pageData.count() > 0)
					{
		
						expression = filename.replace("[", "");
						expression = expression.replace("]", "");
						filename = PageUtils.getStringValue(pageData, expression);
						source = filename;
						if (source == null) {
							source = "";
						}
					}
				}
				else 
				{
					// Without a placeholder, the source is built from the whole file dictionary.
					source = PageUtils.buildFileUrl(context, fileData);
				}
				if (obj != null) {
					try{
						// The resolved source is stored in the page values under the video name;
						// any failure here is ignored.
						PageUtils.putPageValue(obj, videoName, new NSString(source));
					} catch (Exception e) {}
				}
				
			} 
			// srcLocation must be present as a string here; "bundle", in any case, marks the
			// source as an asset.
			srcLocation = ((NSString)fileData.objectForKey("srcLocation")).toString();
			if("bundle".equalsIgnoreCase(srcLocation))
			{
				isBundleSource = true;
			}
		}
		else
		{
			NSDictionary videoList = null;
			videoList = (NSDictionary)properties.objectForKey("video");
			srcLocation = ((NSString)videoList.objectForKey("srcLocation")).toString();
			String filename = null;
			if(srcLocation.equalsIgnoreCase("bundle"))
			{
				// With fileext, source becomes filename plus "." plus that extension. Without it,
				// the filename is resolved against the page data, and ".mp4" is added when there
				// is no dot, so "intro" becomes "intro.mp4".
				if(videoList.containsKey("fileext"))
				{
					fileExtension = ((NSString)videoList.objectForKey(("fileext"))).toString();
				}
				isBundleSource = true;
				
				if(fileExtension == null)
				{
					filename = "";
					filename = PageUtils.getStringValue(videoList, "filename");
					if (filename == null) {
						filename = "";
					}
					if (filename != null) {
						if(PageUtils.containsPlaceholder(filename))
						{
							filename = PageUtils.resolveExpression(obj.getPageData(), filename, null);
						}
						
						if(!filename.contains("."))
						{
							filename = filename + ".mp4";
						}
						
						if (obj != null) {
							try {
								PageUtils.putPageValue(obj, videoName, new NSString(filename));
							} catch (Exception e) {}
						}
					}
					this.source = filename;
				} else {
					try {
						this.source = ((NSString)videoList.objectForKey("filename")).toString();
						this.source = source + "." + fileExtension;
						if (obj != null) {
							PageUtils.putPageValue(obj, videoName, new NSString(this.source));
						}
						
					} catch (Exception e) {
						// Reached when the filename entry is not an NSString, so the cast above throws.
						// It is then read as a NSNumber.
						this.source = ((NSNumber)videoList.objectForKey("filename")).toString()+"."+fileExtension;
						if (obj != null) {
							PageUtils.putPageValue(obj, videoName, new NSString(this.source));
						}
					}
				}
			}
			else if(srcLocation.equalsIgnoreCase("url"))
			{
				try {
					source = ((NSString)videoList.objectForKey("videoName")).toString();	//this is url itself
						if (TemplateResolver.isDynamic(source)) {
							source = TemplateResolver.resolve(source, null);
						}	
						if (obj != null) {
							PageUtils.putPageValue(obj, videoName, new NSString(source));
						}
						
					// A url value that is still a bracketed placeholder such as "[x]" falls back
					// to the filename entry, resolved the same way as for bundled files.
					if (source.startsWith("[") && source.endsWith("]")) {
						filename = "";
						filename = PageUtils.getStringValue(videoList, "filename");
						if (filename == null) {
							filename = "";
						}
						if (filename != null) {
							if(PageUtils.containsPlaceholder(filename))
							{
								filename = PageUtils.resolveExpression(obj.getPageData(), filename, null);
							}
							
							if(!filename.contains("."))
							{
								filename = filename + ".mp4";
							}
							
							if (obj != null) {
								try {
									PageUtils.putPageValue(obj, videoName, new NSString(filename));
								} catch (Exception e) {}
							}
						}
						this.source = filename;
					}
				}catch(Exception e){
					Logger.e(e);
				}
			}
		}

		if(properties.containsKey("startPlay"))
		{
			// startPlay is read as an NSNumber boolean, so a key with another type makes the cast
			// throw.
			autoPlay = ((NSNumber)properties.objectForKey("startPlay")).boolValue();
		}
		
		// MobGadget keeps three parallel lists, matched by index. Each entry whose object name,
		// resolved when it is a placeholder, equals videoName ignoring case overrides startPlay,
		// srcLocation or the source.
		if (MobGadget.objectNames != null) 
		{
			for (int i = 0; i < MobGadget.objectNames.size(); i++)
			{
				expression = MobGadget.objectNames.get(i);
				if (PageUtils.containsPlaceholder(expression)){
					expression = PageUtils.resolveExpression(obj.getPageData(), expression, null);
				}
				
				if (videoName.equalsIgnoreCase(expression))
				{
					if("startPlay".equalsIgnoreCase(MobGadget.propertyNames.get(i))) {
						try {
							// parseBoolean gives true only for "true" in any case; any other text
							// turns autoplay off.
							autoPlay = Boolean.parseBoolean(MobGadget.propertyValues.get(i));
						} catch(Exception e) {}
					}
					if("video.srcLocation".equalsIgnoreCase(MobGadget.propertyNames.get(i))) {
						srcLocation = MobGadget.propertyValues.get(i);
					}
					if("video".equalsIgnoreCase(MobGadget.propertyNames.get(i))) {
						source = MobGadget.propertyValues.get(i);
					}
				}
			}
		}
		
		// Base properties are applied before initViews, and the view properties only afterwards,
		// once the child views exist; the hidden state is applied last.
		MobUIProperty.applyBaseProperties(baseProperties, properties, 1);
		initViews();
		MobUIProperty.applyViewProperties(this, properties, obj);
		setActions(properties);
		baseProperties.applyHiddenState(this, properties);
	}
	
	/**
	 * Resetting the time to 0 stops progressUpdater from hiding the bar again on every tick until
	 * a new interaction.
	 */
	private void hideControls()
	{
		lastInteractionTime = 0;
		controlBar.setVisibility(View.GONE);
	}
	
	/**
	 * Called before every new preparation, so startPlayback waits for both callbacks for the new
	 * source.
	 */
	private void resetFlags()
	{
		videoSizeKnown = false;
		prepared = false;
	}
	
	/**
	 * Stores the array for each of the four movie event keys present under actions, for the
	 * playback methods to send.
	 */
	private void setActions(NSDictionary properties)
	{
		if(properties.containsKey("actions"))
		{
			NSDictionary actions = (NSDictionary)properties.objectForKey("actions");
			if (actions != null)
			{
				if(actions.containsKey("didStartPlayMovie"))
				{
					if((actions.objectForKey("didStartPlayMovie") != null) 
							|| 
						(((NSArray)actions.objectForKey("didStartPlayMovie")).count() > 0))
					{
						didStartAction = (NSArray)actions.objectForKey("didStartPlayMovie");
					}
				}
				if(actions.containsKey("didFinishPlayMovie"))
				{
					if((actions.objectForKey("didFinishPlayMovie") != null) 
							|| 
						(((NSArray)actions.objectForKey("didFinishPlayMovie")).count() > 0))
					{
						didFinishAction = (NSArray)actions.objectForKey("didFinishPlayMovie");
					}
				}
				if(actions.containsKey("didPausePlayMovie"))
				{
					if((actions.objectForKey("didPausePlayMovie") != null) 
							|| 
						(((NSArray)actions.objectForKey("didPausePlayMovie")).count() > 0))
					{
						didPauseAction =(NSArray) actions.objectForKey("didPausePlayMovie");
					}
				}
				if(actions.containsKey("didStopPlayMovie"))
				{
					if((actions.objectForKey("didStopPlayMovie") != null) 
							|| 
						(((NSArray)actions.objectForKey("didStopPlayMovie")).count() > 0))
					{
						didStopAction = (NSArray)actions.objectForKey("didStopPlayMovie");
					}
				}
			}
		}

	}
	
	/**
	 * Sets the seek bar max to the duration in milliseconds so that progress equals the play
	 * position. It attaches the seek listener only now, starts the player and schedules the first
	 * updater tick one second later.
	 */
	private void startPlayback() 
	{
		surfaceHolder.setFixedSize(baseProperties.getFrame().width, baseProperties.getFrame().height);
		playPosition = 0;
		bufferedPercent = 0;
		bufferedProgress = 0;
		seekBar.setMax(mediaPlayer.getDuration());
		seekBar.setProgress(playPosition);
		seekBar.setSecondaryProgress(bufferedProgress);
		seekBar.setOnSeekBarChangeListener(this);
		controlBar.setVisibility(View.VISIBLE);

		mediaPlayer.start();
		playButton.setBackgroundResource(android.R.drawable.ic_media_pause);
		lastInteractionTime = SystemClock.elapsedRealtime();
		handler.postDelayed(progressUpdater, 1000);
	}

	public BaseProperties getBaseProperties() {
		return baseProperties;
	}

	public NSDictionary getMainDictionary() {
		return mainDictionary;
	}

	public String getName() {
		return videoName;
	}

	/**
	 * Lays out a centred full-size surface with the control bar pinned to the bottom on top of it.
	 * The surface callback and the tap listener are attached here.
	 */
	public void initViews()
	{
		surfaceView = new TappableSurfaceView(AppMgr.getInstance().getContext());
		surfaceView.addTapListener(tapListener);
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(this);
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		params.gravity = Gravity.CENTER;
		addView(surfaceView, params);
		
		controlsContainer = new RelativeLayout(AppMgr.getInstance().getContext());
		
		controlBar = new LinearLayout(AppMgr.getInstance().getContext());
		controlBar.setOrientation(LinearLayout.HORIZONTAL);
		controlBar.setBackgroundColor(Color.argb(100, 100, 100, 100));
		
		seekBar = new SeekBar(AppMgr.getInstance().getContext());
		controlBarParams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		
		// controlBarParams is one object shared by the seek bar and the button, so the weight of 6
		// set below is what the seek bar lays out with.
		controlBarParams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		controlBarParams.weight = 1.0f;
		controlBarParams.gravity = Gravity.CENTER;
		seekBar.setLayoutParams(controlBarParams);	
		
		seekBar.setPadding(0, 0, 5, 0);
		
		
		playButton = new ImageButton(AppMgr.getInstance().getContext());
		playButton.setBackgroundResource(android.R.drawable.ic_media_play);
		playButton.setLayoutParams(controlBarParams);
		playButton.setId(videoViewId);
		playButton.setOnClickListener(clickListener);
		
		controlBarParams.weight = 6.0f;
		controlBarParams.gravity = Gravity.CENTER;	
		
		// addView with a width and a height gives the button its own fixed 60 by 60 params,
		// replacing the shared ones.
		controlBar.addView(playButton, 60, 60);	
		controlBar.addView(seekBar);	
		controlBar.setVisibility(View.VISIBLE);
		
		
		// The container is pinned to the bottom, with the height returned by floatToInt for 60.
		controlContainerParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, PageUtils.floatToInt(60.0f));
        controlContainerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        controlsContainer.addView(controlBar, controlContainerParams);
        addView(controlsContainer);
	}
	
	/**
	 * Only stored here; progressUpdater applies it to the seek bar on its next tick.
	 */
	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) 
	{
		bufferedPercent = percent;
	}

	@Override
	public void onCompletion(MediaPlayer mp) 
	{
		lastInteractionTime = 0;
		playButton.setBackgroundResource(android.R.drawable.ic_media_play);
		controlBar.setVisibility(View.VISIBLE);
		// The finish action is sent only if the updater recorded a position since startPlayback
		// set it to 0, so a clip that ends before the first one-second tick sends nothing.
		if (playPosition > 0 && didFinishAction != null) 
		{
			ActionMgr.getInstance().sendActionMessage(didFinishAction,1);
		}
	}

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) 
    {
		prepared = true;
        // Either callback may arrive first; whichever finds both flags set starts playback.
        this.mediaPlayer = mediaPlayer;
        if (prepared && videoSizeKnown) 
        {
            startPlayback();
        }
    }

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser)
	{
		// Only user drags seek; the updater's own setProgress calls arrive with fromUser false and
		// are ignored.
		if (mediaPlayer == null || !fromUser)
		{
			return;
		}
		mediaPlayer.seekTo(progress);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) 
	{
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
		if (mediaPlayer == null) {
			return;
		}
		mediaPlayer.seekTo(seekBar.getProgress());
		// Renewing the interaction time keeps the controls shown for three more seconds after a
		// drag.
		lastInteractionTime = SystemClock.elapsedRealtime();
		
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height)
	{
		// A zero size, as reported before the size is known, is ignored, so playback keeps waiting
		// for a real size.
		if (width == 0 || height == 0){
			return;	
		}
		videoSizeKnown = true;
		if (prepared && videoSizeKnown) {
			startPlayback();
		}
	}

	public boolean pause()
	{
		// The interaction time is renewed even when nothing was playing; true is returned only
		// when a pause happened.
		lastInteractionTime = SystemClock.elapsedRealtime();
		if (mediaPlayer != null && mediaPlayer.isPlaying())
		{
			mediaPlayer.pause();
			playButton.setBackgroundResource(android.R.drawable.ic_media_play);
			
			if (didPauseAction != null)
			{
				ActionMgr.getInstance().sendActionMessage(didPauseAction,1);
			}
			return true;
		}
		return false;
	}
	
	public void setSource(DataPageLayout ft, String url) 
	{
		// Clearing sourceSet makes the next play call stop, reset and prepare the player with the
		// new source. A null url is stored as an empty string, and isBundleSource keeps its old
		// value.
		sourceSet = false;
		if(url != null){
			source = url;
		} else {
			source = "";
		}
		if(source == null)
		{
			PageUtils.putPageValue(ft, videoName, new NSString(""));
		}
		else
		{
			PageUtils.putPageValue(ft, videoName, new NSString(source));
		}
	}
	
	/**
	 * Returns 1 when playback was started or set to start once prepared, and -1 when setup failed
	 * or the player was already playing.
	 */
	public int startPlayer(String videoName)
	{
		if (!sourceSet)
		{
			try 
			{
				resetFlags();
				// An existing player is stopped and reset before a new data source is set, since
				// setDataSource needs the reset state.
				if (mediaPlayer == null) {
					mediaPlayer = MediaManager.getMediaPlayer(this.videoName);
					mediaPlayer.setScreenOnWhilePlaying(true);
				} else {
					mediaPlayer.stop();
					mediaPlayer.reset();
				}
				if(isBundleSource){
					// The asset descriptor is closed right after setDataSource.
					AssetFileDescriptor AFDescriptor = AppMgr.getInstance().getContext().getAssets().openFd(source);
					mediaPlayer.setDataSource(AFDescriptor.getFileDescriptor(), AFDescriptor.getStartOffset(), AFDescriptor.getLength());
					AFDescriptor.close();
				}else{
					mediaPlayer.setDataSource(source);
				}
				mediaPlayer.setDisplay(surfaceHolder);
				mediaPlayer.prepareAsync();
				mediaPlayer.setOnCompletionListener(this);
				mediaPlayer.setOnPreparedListener(this);
				mediaPlayer.setOnBufferingUpdateListener(this);
				mediaPlayer.setOnVideoSizeChangedListener(this);
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				
				sourceSet = true;
				
			} catch (Exception e) {
				Logger.e(e);
				return -1;
			} 
		}
		lastInteractionTime = SystemClock.elapsedRealtime();
        if (mediaPlayer != null && !mediaPlayer.isPlaying()) 
        {
        		// When not yet prepared, the start happens in startPlayback once both callbacks
        		// arrive, but the button shows pause at once.
        		if (prepared) {
        			mediaPlayer.start();
        		}
        		playButton.setBackgroundResource(android.R.drawable.ic_media_pause);
        	return 1;
        }
        return -1;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) 
	{
		// surfaceDestroyed removes the tap listener, so a recreated surface adds it again here.
		surfaceView.removeTapListener(tapListener);
		surfaceView.addTapListener(tapListener);
		if(autoPlay){
			try {
				togglePlayback();
			} catch (IllegalStateException e) {
				Logger.e(e);
			}
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) 
	{
		if (mediaPlayer != null) 
		{
			// Setting the player to null and clearing sourceSet makes the next play call fetch a
			// new player from MediaManager and prepare it again; pending updater ticks are also
			// dropped.
			mediaPlayer.release();
			mediaPlayer = null;
			sourceSet = false;
		}
		handler.removeCallbacks(progressUpdater);
		surfaceView.removeTapListener(tapListener);
	}
	
	/**
	 * Returns true when playback was started or set to start once prepared. Setup failures and an
	 * already playing player give
	 * false.
	 */
	public boolean play() 
	{
		if (!sourceSet)
		{
			try 
			{
				resetFlags();
				if (mediaPlayer == null) {
					mediaPlayer = MediaManager.getMediaPlayer(videoName);
					mediaPlayer.setScreenOnWhilePlaying(true);
				} else {
					mediaPlayer.stop();
					mediaPlayer.reset();
				}
				// With a null source no data source is set, so prepareAsync throws
				// IllegalStateException, which is caught and returns false. Only these three
				// exception types are caught here, while startPlayer catches and logs every
				// exception.
				if(source != null)
				{
					if(isBundleSource){
						AssetFileDescriptor AFDescriptor = AppMgr.getInstance().getContext().getAssets().openFd(source);
						mediaPlayer.setDataSource(AFDescriptor.getFileDescriptor(), AFDescriptor.getStartOffset(), AFDescriptor.getLength());
						AFDescriptor.close();
					}else{
						mediaPlayer.setDataSource(source);
					}
				}
				mediaPlayer.setDisplay(surfaceHolder);
				mediaPlayer.prepareAsync();
				mediaPlayer.setOnCompletionListener(this);
				mediaPlayer.setOnPreparedListener(this);
				mediaPlayer.setOnBufferingUpdateListener(this);
				mediaPlayer.setOnVideoSizeChangedListener(this);
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				
				sourceSet = true;
				
			} catch (IOException | IllegalStateException | IllegalArgumentException e) {
			
				return false;
			} 
		}
		lastInteractionTime = SystemClock.elapsedRealtime();
        if (mediaPlayer != null && !mediaPlayer.isPlaying()) 
        {
        	if (prepared) {
        		mediaPlayer.start();
        	}
        	playButton.setBackgroundResource(android.R.drawable.ic_media_pause);
        	return true;
        }
        return false;
	}
	
	public boolean stop()
	{
		lastInteractionTime = SystemClock.elapsedRealtime();
		if (mediaPlayer != null && mediaPlayer.isPlaying())
		{
			
			// stop and reset return the player to the idle state, so sourceSet is cleared and the
			// seek bar goes back to 0. The next play sets the source again.
			mediaPlayer.stop();
			mediaPlayer.reset();
			seekBar.setProgress(0);
			sourceSet=false;
			playButton.setBackgroundResource(android.R.drawable.ic_media_play);
			if (didStopAction != null)
			{
				ActionMgr.getInstance().sendActionMessage(didStopAction, 1);
			}
			return true;
		}
		return false;
	}
	
	public void togglePlayback()
	{
		// Setup is the same as in play, but a failure returns silently without logging.
		if (!sourceSet)
		{
			try 
			{
				resetFlags();
				if (mediaPlayer == null) 
				{
					mediaPlayer = MediaManager.getMediaPlayer(videoName);
					mediaPlayer.setScreenOnWhilePlaying(true);
				}
				else 
				{
					mediaPlayer.stop();
					mediaPlayer.reset();
				}
				
				if(isBundleSource){
					AssetFileDescriptor AFDescriptor = AppMgr.getInstance().getContext().getAssets().openFd(source);
					mediaPlayer.setDataSource(AFDescriptor.getFileDescriptor(), AFDescriptor.getStartOffset(), AFDescriptor.getLength());
					AFDescriptor.close();
				} else{
					mediaPlayer.setDataSource(source);
				}
				
				mediaPlayer.setDisplay(surfaceHolder);
				mediaPlayer.prepareAsync();
				mediaPlayer.setOnCompletionListener(this);
				mediaPlayer.setOnPreparedListener(this);
				mediaPlayer.setOnBufferingUpdateListener(this);
				mediaPlayer.setOnVideoSizeChangedListener(this);
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				
				sourceSet = true;
				
			} catch (IOException | IllegalStateException | IllegalArgumentException e) {
			
				return;
			} 
		}
		lastInteractionTime = SystemClock.elapsedRealtime();
        if (mediaPlayer != null) 
        {
            // Pausing sends the stop action and then the pause action, each only when configured.
            if (mediaPlayer.isPlaying()) {
            	mediaPlayer.pause();
    			playButton.setBackgroundResource(android.R.drawable.ic_media_play);
    			if (didStopAction != null) {
    				ActionMgr.getInstance().sendActionMessage(didStopAction, 1);
    			}
    			if (didPauseAction == null) {
    				return;
    			}
    			ActionMgr.getInstance().sendActionMessage(didPauseAction, 1);
            } else {
            	// The updater is posted here only when already prepared; otherwise startPlayback
            	// posts it once both callbacks have arrived.
            	if (prepared) {
            		handler.postDelayed(progressUpdater, 1000);
            		mediaPlayer.start();
            	}
            	playButton.setBackgroundResource(android.R.drawable.ic_media_pause);
            	if (didStartAction == null) {
            		return;
            	}       
            	ActionMgr.getInstance().sendActionMessage(didStartAction, 1);
            }
        }
    }
	
	
}
