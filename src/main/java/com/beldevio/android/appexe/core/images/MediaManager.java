/*
 * Keeps MediaPlayer instances in static maps and plays short sound effects. init must run first,
 * because the maps start as null. createPagePlayer records one player per page, and the audio-box
 * methods walk those entries, find each id's view on the page, and restart or reset MobAudioBox
 * views. Players from getMediaPlayer are named by id; the stop methods act on them, and the video
 * methods check them before rebuilding video boxes. playSound reuses one shared player and,
 * through its listener, runs the success or error list of ActionMgr.mediaResultAction.
 */
package com.beldevio.android.appexe.core.images;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.View;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSString;

import com.beldevio.android.appexe.Actions.ActionRunner;
import com.beldevio.android.appexe.UIParts.MobAlertDialog;
import com.beldevio.android.appexe.UIParts.MobAudioBox;
import com.beldevio.android.appexe.UIParts.MobVideoBox;
import com.beldevio.android.appexe.UIParts.MobVideoView;
import com.beldevio.android.appexe.UIParts.variables.TemplateResolver;
import com.beldevio.android.appexe.core.ActionMgr;
import com.beldevio.android.appexe.core.AppMgr;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.pages.DataPageLayout;
import com.beldevio.android.appexe.utils.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Manages MediaPlayer instances for sound and video playback.
 *
 */
public class MediaManager {     

	/**
	 * One map for all pages. createPagePlayer stores this same map object under every id, so each
	 * entry in playersByName reaches every page player.
	 */
	private static HashMap<DataPageLayout, MediaPlayer> pagePlayers;
    private static HashMap<String, HashMap<DataPageLayout, MediaPlayer>> playersByName;
    
    /**
     * A repeated id replaces the earlier player, which is then no longer stopped by this class.
     */
    private static HashMap<String, MediaPlayer> namedPlayers;
    /**
     * The sound-effect player used by playSound and failSound; it is null after a release until
     * the next playSound creates one.
     */
    private static MediaPlayer player;	
	private static boolean enabled;	
	
    private static final MediaManager instance = new MediaManager();
    
    /**
     * A second call for the same page replaces that page's player in the shared map.
     */
    public static MediaPlayer createPagePlayer(String id, DataPageLayout cf) {
    	MediaPlayer player = new MediaPlayer();
    	pagePlayers.put(cf, player);
    	playersByName.put(id, pagePlayers);
    	return player;
    }
    
    public static MediaManager getInstance() {
    	return instance;
    }
    
    public static MediaPlayer getMediaPlayer(String id) {
    	MediaPlayer player = new MediaPlayer();
    	namedPlayers.put(id, player);
    	return player;
    }
    
    /**
     * Replaces the maps, dropping references to existing players without stopping or releasing
     * them.
     */
    public static void init() {
    	enabled = false;
    	pagePlayers = new HashMap<DataPageLayout, MediaPlayer>();
    	new ArrayList<MediaPlayer>();
    	namedPlayers = new HashMap<String, MediaPlayer>();
    	playersByName = new HashMap<String, HashMap<DataPageLayout, MediaPlayer>>();
    }
    
    public static boolean isEnabled() {
    	return enabled;
    }
    
    public static void setEnabled(boolean enabled) {
    	MediaManager.enabled = enabled;
    }
    
    /**
     * Despite the name, this calls autoStartIfNeeded on MobAudioBox views. The inner loop matches
     * ids ignoring case, so each id visits every page player at least once. It needs a current
     * page, since its name is read for each entry.
     */
    public void pauseAudioBoxes() {
    	if (pagePlayers.size() <= 0)
    		return;

    	for (String key : playersByName.keySet()) {
    		for (Map.Entry<String, HashMap<DataPageLayout, MediaPlayer>> entry : playersByName.entrySet()) {
    			if (entry.getKey().equalsIgnoreCase(key)) {
    				for (Map.Entry<DataPageLayout, MediaPlayer> playerDrop : entry.getValue().entrySet()) {
    					DataPageLayout drop = playerDrop.getKey();
    					if (drop == null)
    						continue;
    					// Only views on the page whose name matches the current page, ignoring
    					// case, are touched.
    					if (drop.getPageName().equalsIgnoreCase(PageUtils.getCurrentPage().getPageName())) {
    						int viewId = PageUtils.getViewId(key);
    						View view = drop.findViewById(viewId);
    						if (view != null && view.getClass().equals(MobAudioBox.class))
    							((MobAudioBox)view).autoStartIfNeeded();
    					}
    				}
    			}
    		}
    	}
    }
    
    /**
     * Same walk as pauseAudioBoxes but over every recorded page, turning each matching audio box's
     * playback button off.
     */
    public void resetPlayback() {
    	if (pagePlayers.size() <= 0)
    		return;

    	for (String key : playersByName.keySet()) {
    		for (Map.Entry<String, HashMap<DataPageLayout, MediaPlayer>> entry : playersByName.entrySet()) {
    			if (entry.getKey().equalsIgnoreCase(key)) {
    				for (Map.Entry<DataPageLayout, MediaPlayer> playerDrop : entry.getValue().entrySet()) {
    					DataPageLayout drop = playerDrop.getKey();
    					if (drop == null)
    						continue;
    					int viewId = PageUtils.getViewId(key);
    					View view = drop.findViewById(viewId);
    					if (view != null && view.getClass().equals(MobAudioBox.class))
    						((MobAudioBox)view).setPlayBackButton(false);
    				}
    			}
    		}
    	}
    }  

    
    /**
     * The shared sound-effect player is not touched here.
     */
    public void stopAll() { 
    	resetPlayback();
    	stopNamedPlayers();
    }  
    
    /**
     * Players stay in the map after stopping. IllegalStateException from a released or unprepared
     * player is ignored so the loop goes on.
     */
    public void stopNamedPlayers() {
        for(String key : namedPlayers.keySet()) {
            try {
                if (namedPlayers.get(key).isPlaying())
                    namedPlayers.get(key).stop();
            } catch (IllegalStateException e) {
                // the player is not in a state that can be stopped
            }                   
        }    	
    }
    
    /**
     * Names with no registered player are skipped.
     */
    public void stopPlayers(Set<String> playerNames) {
    	for (String playerName : playerNames) {
    		try {
                if (namedPlayers.containsKey(playerName))
                    if (namedPlayers.get(playerName).isPlaying())
                        namedPlayers.get(playerName).stop();
            } catch (IllegalStateException e) {
                // the player is not in a state that can be stopped
            }                     		
    	}
    }

    /**
     * Play or preview a sound effect
     *
     * @param param MobSoundEffect paramaters
     * @return 3 once playback has been set up, or -1 if the sound file was not found
     */
    public int playSound(NSDictionary param) {

        // The path is built first, then placeholders resolve against the current page's data, then
        // templates resolve.
        String soundFile = PageUtils.buildFileUrl(AppMgr.getInstance().getContext(), param);
        
        if (PageUtils.containsPlaceholder(soundFile)) {
        	soundFile = PageUtils.resolveExpression(PageUtils.getCurrentPage().getPageData(), 
            		soundFile, null);
        }
        if (TemplateResolver.isDynamic(soundFile)) {
        	soundFile = TemplateResolver.resolve(soundFile, null);
        }

        // srcLocation must be an NSString; any other type throws here, outside the try below.
        String sourceLocation = ((NSString) param.objectForKey("srcLocation")).toString();        
        
        // Created on the calling thread, which must have a Looper; the delayed success actions run
        // on that thread.
        final Handler handler = new Handler();
        
        // URL sources skip this check because their address is read from soundURL below.
        if (!sourceLocation.equalsIgnoreCase("url") && soundFile.equalsIgnoreCase("file not found!"))
        	return -1;
        	
        // Reusing the player means reset stops any sound still playing before the new source is
        // set.
        if (player == null) {
            player = new MediaPlayer();
        } else {
            player.reset();
        }                      
        try {
        	if (sourceLocation.contains("url")) {
        		soundFile = ((NSString) param.objectForKey("soundURL")).toString();
        		if (PageUtils.containsPlaceholder(soundFile)) {
                    soundFile = PageUtils.resolveExpression(PageUtils.getCurrentPage().getPageData(), 
                    		soundFile, null);
                }
        		if (TemplateResolver.isDynamic(soundFile)) {
                	soundFile = TemplateResolver.resolve(soundFile, null);
                }
        		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        		player.setDataSource(soundFile);
        		// prepare is synchronous, so for a network URL this call blocks until the stream
        		// is ready.
        		player.prepare();
        	} else {
                // The asset is matched against the root asset list ignoring case but opened with
                // the listed name. With no match, no data source is set.
                String[] list = AppMgr.getInstance().getContext().getAssets().list("");
                for (String item : Arrays.asList(list)) {
                     if (item.equalsIgnoreCase(soundFile)) {
                    	 AssetFileDescriptor afd = AppMgr.getInstance().getContext().getAssets().openFd(item);
                         player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()); 
                         afd.close();
                         player.prepare();
                     }
                }                 
        	}
        }  catch (IllegalArgumentException e) {
            Logger.logException(e);
            return failSound();
        } catch (SecurityException e) {
            Logger.logException(e);
            return failSound();
        } catch (IllegalStateException e) {
            Logger.logException(e);
            return failSound();
        } catch (IOException e) {
            Logger.logException(e);
            return failSound();
        }   
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
            	// Integer division truncates, so 10,900 ms counts as 10 seconds and plays, while
            	// 11,000 ms counts as 11 and is rejected.
            	int duration = mediaPlayer.getDuration() / 1000;
            	if (duration <= 10) {
    	        	mediaPlayer.start();
    	        	final int dur = mediaPlayer.getDuration();
    	        	// The success list runs after a delay equal to the sound's length, independent
    	        	// of the completion listener.
    	        	handler.postDelayed(new Runnable() {
    	        		 public void run() {
    	        			 NSArray mediaSuccess = (NSArray)((NSDictionary)ActionMgr.mediaResultAction.objectForKey("actions")).objectForKey("success");
    	        			 ActionRunner  actionProcessor = new ActionRunner(mediaSuccess);
    	        			 actionProcessor.runAll();
    	        		 }}, dur);
    	        	// The player is released when playback completes; the thread is not held meanwhile.
    	        	mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
    	        		@Override
    	        		public void onCompletion(MediaPlayer done) {
    	        			player.release();
    	        			player = null;
    	        		}
    	        	});
            	} else {
            		// An over-long sound shows this dialog, releases the player and runs the error
            		// list instead of playing.
            		MobAlertDialog dialog = new MobAlertDialog(AppMgr.getInstance().getContext(),
                    		"AppexeBuilder Error",
                    		"Duration of sound effect must be less than or equal to 10 seconds. Your file  duration : " + duration + " seconds");
            		dialog.show();
            		player.release();
    	        	player = null;
    	        	NSArray mediaSuccess = (NSArray)((NSDictionary)ActionMgr.mediaResultAction.objectForKey("actions")).objectForKey("error");
   			    	ActionRunner  actionProcessor = new ActionRunner(mediaSuccess);
   			    	actionProcessor.runAll();
            	}
            }
        });
        // Returns 3 once setup is reached without a data source or prepare failure.
        return 3;
    }

    // The player is released; the -1 makes the action's error list run.
    private int failSound() {
        player.release();
        player = null;
        return -1;
    }
	
    /**
     * Does nothing with no current page or no video ids. Boxes are rebuilt only when some named
     * player exists, and any exception is logged.
     */
    public void refreshVideoPlayers() {
    	try {
    		DataPageLayout currentPage = PageUtils.getCurrentPage();
			if (currentPage == null)
				return;
			if (currentPage.getVideoPlayers().size() <= 0)
				return;		
			
			HashMap<String, String> videoPlayers = currentPage.getVideoPlayers();			
			
			if (namedPlayers != null && namedPlayers.size() > 0) {				
    			restoreVideoBoxes(currentPage, videoPlayers.keySet());   				    		
			}
    	} catch (Exception e) {
    		Logger.logException(e);
    	}
    }
    
	/**
	 * Stops the named players whose ids match this page's video ids, then rebuilds the page's
	 * video boxes.
	 */
	public void releaseVideos(DataPageLayout page) {    	    	    	
    	HashMap<String, String> videoPlayers = page.getVideoPlayers();
    	   	    	    	
		if (namedPlayers != null && namedPlayers.size() > 0) {
			stopPlayers(videoPlayers.keySet());		
			restoreVideoBoxes(page, videoPlayers.keySet());
		}
	}
	
	/**
	 * Each video view is paused if playing, and its media controller is detached either way. An id
	 * with no registered view throws, and that entry is skipped.
	 */
	public void pausePage(DataPageLayout page) {
		HashMap<String, String> videoPlayers = page.getVideoPlayers();
		if (videoPlayers != null && videoPlayers.size() > 0) {			
			for (Map.Entry<String, String> entry : videoPlayers.entrySet()) {
    			try {
    				if (MobVideoView.videoViews.get(entry.getKey()).isPlaying()) {
    					MobVideoView.videoViews.get(entry.getKey()).pause();		
    					MobVideoView.videoViews.get(entry.getKey()).setMediaController(null);
    				} else {
    					MobVideoView.videoViews.get(entry.getKey()).setMediaController(null);
    				}
        		} catch (Exception e) {
        			continue;
        		}
    		}
		}
	}
	
	public void disable() {
		enabled = false;
	}
	
	/**
	 * For each id whose view is exactly a MobVideoBox, a new box is built from the same main
	 * dictionary and page. The new boxes are passed to PageUtils.removeVideoBoxes; the existing
	 * views are not changed here.
	 */
	public void restoreVideoBoxes(DataPageLayout page, Set<String> videoPlayerIds) {
		if (namedPlayers.size() > 0) { 
			boolean videoFound = false;
    		ArrayList<Object> videoBoxes = new ArrayList<Object>();	    	
		    
		    for (String videoPlayerId : videoPlayerIds) {
			    int viewId = PageUtils.getViewId(videoPlayerId);
			    View view = page.findViewById(viewId);
			    if (view != null && view.getClass().equals(MobVideoBox.class)) {
			    	MobVideoBox mvb = (MobVideoBox)view;
			    	MobVideoBox vbb = new MobVideoBox(AppMgr.getInstance().getContext(), mvb.getMainDictionary(), page);
			    	videoBoxes.add(vbb);
			    	videoFound = true;
			    } 
		    }
		    if (videoFound)
	  		    PageUtils.removeVideoBoxes(videoBoxes, page);
		}		
	}
}
