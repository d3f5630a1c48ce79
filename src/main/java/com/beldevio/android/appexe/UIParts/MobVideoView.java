/*
 * Builds a video player view from a plist dictionary, working out the file or URL to play from
 * either a "filename" or a "video" entry. The constructor resolves the path (bundle content path
 * or URL), records it in the row's page data, inflates the player, attaches listeners and starts
 * playback after a one-second delay. Action arrays from the "actions" entry are sent to ActionMgr
 * when playback starts, pauses, finishes or is stopped through pause(). The static map and
 * full-screen owner are shared across all instances, and currentPosition carries the playback
 * position into and out of full screen.
 */
package com.beldevio.android.appexe.UIParts;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSString;

import com.beldevio.android.appexe.UIParts.actions.ViewAttributes;
import com.beldevio.android.appexe.UIParts.variables.TemplateResolver;
import com.beldevio.android.appexe.core.ActionMgr;
import com.beldevio.android.appexe.core.AppExeMain;
import com.beldevio.android.appexe.core.AppMgr;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.pages.DataPageLayout;
import com.beldevio.android.appexe.core.images.MediaManager;
import com.beldevio.android.appexe.fullvideos.FullScreenMediaController;
import com.beldevio.android.appexe.fullvideos.VideoFullActivity;
import com.beldevio.android.appexe.utils.Logger;
import com.tsl.tfpdev.R;

import java.util.HashMap;

public class MobVideoView extends FrameLayout {

	private BaseProperties baseProperties;
	/**
	 * Created by initView, so it is null until the constructor reaches that call.
	 */
	public CustomVideoView videoView;
	private String videoName;
	private String idName;
	private String srcLocation;
	private String fileName;
	private Handler handler;
	private String fileExt;
	private NSArray startAction = null;
	private NSArray finishAction = null;
	private NSArray pauseAction = null;
	private NSArray stopAction = null;
	private MediaPlayer mediaPlayer;
	/**
	 * Position in milliseconds to seek to once the player is prepared; set to -1 on completion, so
	 * a finished video restarts from the beginning.
	 */
	public int currentPosition;
	/**
	 * Shared across all instances and keyed by the plist "name"; a second view with the same name
	 * replaces the earlier entry.
	 */
	public static HashMap<String, VideoView> videoViews = new HashMap<String, VideoView>();
	/**
	 * Set to the view that last opened full screen, before the full-screen activity is launched.
	 */
	public static MobVideoView fullScreenOwner;

	public MobVideoView(Context context, NSDictionary params,
			final DataPageLayout rowTag) {
		super(context);
		baseProperties = new BaseProperties(rowTag);
		videoName = PageUtils.getStringValue(params, "name") != null ? PageUtils
				.getStringValue(params, "name") : "";
		// Registers this name as a video with the row before any value is stored under it.
		rowTag.putMediaType(videoName, "video");

		idName = ViewAttributes.getName(params);
		setId(PageUtils.getViewId(idName));
		handler = new Handler();
		if (params.get("filename") != null) {
			NSDictionary fileNameParam = (NSDictionary) params.get("filename");
			String fileNameStr = PageUtils.getStringValue(fileNameParam, "filename");
			fileNameStr = fileNameStr != null ? fileNameStr : "";

			if (fileNameStr != null) {
				if (PageUtils.containsPlaceholder(fileNameStr)) {
					String fileNameValue = null;
					// for Data binding
					NSDictionary pageParamsMap = rowTag.getPageData();
					if (pageParamsMap != null && pageParamsMap.count() > 0) {
						// Strips the brackets so that a placeholder like "[movieFile]" is looked
						// up as the key "movieFile" in the page data.
						fileNameValue = PageUtils.getStringValue(pageParamsMap, fileNameStr
								.replace("[", "").replace("]", ""));
						this.fileName = fileNameValue;
						fileNameValue = fileNameValue != null ? fileNameValue : "";
						this.fileName = fileNameValue;
					}
				} else {
					// Without a placeholder, the file URL is built from the whole "filename"
					// dictionary.
					String filenameTemplateResolved = PageUtils.buildFileUrl(context, fileNameParam);
					this.fileName = filenameTemplateResolved;
				}
				if (rowTag != null) {
					try{
						// Stores the resolved file under the video's name in the row's page data;
						// any failure here is ignored.
						PageUtils.putPageValue(rowTag, videoName, new NSString(fileName));
					} catch (Exception e){
					}
				}
			}

			NSString lvValue = (NSString) fileNameParam
					.get("srcLocation");
			srcLocation = lvValue.toString();
			if (srcLocation.equalsIgnoreCase("bundle")) {
			}
		} else {
			NSDictionary videoParam = (NSDictionary) params.get("video");
			NSString lvValue = (NSString) videoParam
					.get("srcLocation");
			srcLocation = lvValue.toString();

			if (srcLocation.equalsIgnoreCase("bundle")) {
				if (videoParam.containsKey("fileext"))
					fileExt = ((NSString) videoParam.get("fileext"))
							.toString();
				// With no "fileext" entry, the extension comes from the filename itself, and
				// ".mp4" is appended when there is no dot, so "clip" becomes "clip.mp4".
				if (fileExt == null) {
					String fileNameStr = PageUtils.getStringValue(videoParam, "filename");
					fileNameStr = fileNameStr != null ? fileNameStr : "";
					if (fileNameStr != null) {
						if (PageUtils.containsPlaceholder(fileNameStr)) {
							fileNameStr = PageUtils.resolveExpression(rowTag.getPageData(), fileNameStr, null);
						}
						if (!fileNameStr.contains("."))
							fileNameStr += ".mp4";
						if (rowTag != null) {
							try{
							PageUtils.putPageValue(rowTag, videoName, new NSString(
									fileNameStr));
							} catch (Exception e){
							}
						}
					}
					fileName = fileNameStr;
				} else {
					try {
						fileName = ((NSString) videoParam
								.get("filename")).toString();
						// The name and extension are joined with a dot, so filename "intro" and
						// fileext "mp4" give "intro.mp4".
						fileName += "." + fileExt;
						if (rowTag != null) {
							PageUtils.putPageValue(rowTag, videoName, new NSString(
									fileName));
						}
					} catch (Exception e) {
						// Reached when "filename" is not an NSString; the entry's string form is
						// used instead.
						fileName = videoParam
								.get("filename") + "." + fileExt;
						if (rowTag != null) {
							PageUtils.putPageValue(rowTag, videoName, new NSString(
									fileName));
						}
					}
				}
			} else if (srcLocation.equalsIgnoreCase("url")) {
				try {
					fileName = ((NSString) videoParam
							.get("videoName")).toString();

					if (TemplateResolver.isDynamic(fileName)) {
						fileName = TemplateResolver.resolve(fileName, null);
					}

					if (rowTag != null) {
						PageUtils.putPageValue(rowTag, videoName, new NSString(
								fileName));
					}

					// A name still wrapped in brackets after template resolution is taken as
					// unresolved, so the "filename" entry is resolved against page data instead.
					if (fileName.startsWith("[") && fileName.endsWith("]")) {
						String fileNameStr = PageUtils.getStringValue(videoParam, "filename");
						fileNameStr = fileNameStr != null ? fileNameStr : "";
						if (fileNameStr != null) {
							if (PageUtils.containsPlaceholder(fileNameStr)) {
								fileNameStr = PageUtils.resolveExpression(rowTag.getPageData(), fileNameStr, null);
							}
							if (!fileNameStr.contains("."))
								fileNameStr += ".mp4";
							if (rowTag != null) {
								try{
								PageUtils.putPageValue(rowTag, videoName, new NSString(
										fileNameStr));
								} catch (Exception e) {

								}
							}
						}
						fileName = fileNameStr;
					}

				} catch (Exception e) {
					Logger.log("MobVideoView", "Video URL config could not be read: " + e);
				}
			}

		}

		// initView must run before the view properties and the video path are applied, because it
		// creates videoView.
		MobUIProperty.applyBaseProperties(baseProperties, params, 1);
		initView();
		// Setting the other properties of the video view
		MobUIProperty.applyViewProperties(this, params, rowTag);
		setActions(params);
		baseProperties.applyHiddenState(this, params);
		if (fileName != null) {
			if (srcLocation.equalsIgnoreCase("bundle")) {
				videoView.setVideoPath("content://"
						+ AppExeMain.getInstance().getPackageName()
						+ "/" + fileName);
			} else {
				videoView.setVideoURI(Uri.parse(fileName));
			}
			setFileName(fileName);
			videoView.requestFocus();
			// Autostart needs a dot and non-blank text before the first dot: "intro.mp4" starts
			// after 1000 ms, while ".mp4" splits to an empty first part and does not start.
			if (fileName != null && fileName.contains(".") && !fileName.split("\\.")[0].trim().equalsIgnoreCase("")) {
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						videoView.start();
					}
				}, 1000);
			}
		}
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				// -1 fails the greater-than-zero check in onPrepared, so the next preparation does
				// not seek back to the old position.
				currentPosition = -1;
				if (finishAction != null)
					ActionMgr.getInstance().sendActionMessage(
							finishAction, 1);
			}
		});
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Logger.log("API123", "What " + what + " extra " + extra);
				// Returning true marks the error as handled, so MediaPlayer does not go on to call
				// the completion listener, and finishAction is not sent for a failed video.
				return true;
			}
		});
		videoViews.put(videoName, videoView);
		// Only a starting value; onPrepared replaces it with the player that is actually used.
		mediaPlayer = MediaManager.getMediaPlayer(videoName);

	}

	/**
	 * Copies the didStartPlayMovie, didFinishPlayMovie, didPausePlayMovie and didStopPlayMovie
	 * arrays into the matching fields. The listeners read those fields when events fire, so
	 * running this after initView still takes effect.
	 */
	private void setActions(NSDictionary params) {
		if (params.containsKey("actions")) {
			NSDictionary mobModuleAction = (NSDictionary) params
					.get("actions");
			if (mobModuleAction != null) {

				if (mobModuleAction.containsKey("didStartPlayMovie")) {
					if (mobModuleAction
							.get("didStartPlayMovie") != null
							|| ((NSArray) mobModuleAction
									.get("didStartPlayMovie"))
									.count() > 0) {
						startAction = (NSArray) mobModuleAction
								.get("didStartPlayMovie");
					}
				}

				if (mobModuleAction.containsKey("didFinishPlayMovie")) {
					if (mobModuleAction
							.get("didFinishPlayMovie") != null
							|| ((NSArray) mobModuleAction
									.get("didFinishPlayMovie"))
									.count() > 0) {
						finishAction = (NSArray) mobModuleAction
								.get("didFinishPlayMovie");
					}
				}

				if (mobModuleAction.containsKey("didPausePlayMovie")) {
					if (mobModuleAction
							.get("didPausePlayMovie") != null
							|| ((NSArray) mobModuleAction
									.get("didPausePlayMovie"))
									.count() > 0) {
						pauseAction = (NSArray) mobModuleAction
								.get("didPausePlayMovie");
					}
				}

				if (mobModuleAction.containsKey("didStopPlayMovie")) {
					if (mobModuleAction
							.get("didStopPlayMovie") != null
							|| ((NSArray) mobModuleAction
									.get("didStopPlayMovie"))
									.count() > 0) {
						stopAction = (NSArray) mobModuleAction
								.get("didStopPlayMovie");
					}
				}
			}
		}
	}

	public void initView() {
		LayoutInflater inflator = (LayoutInflater) AppMgr
				.getInstance().getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflates R.layout.video_view directly into this FrameLayout; the layout must contain a
		// CustomVideoView with the id videoView.
		View view = inflator.inflate(R.layout.video_view, this);
		videoView = (CustomVideoView) view.findViewById(R.id.videoView);
		videoView
				.setPlayPauseListener(new CustomVideoView.PlayPauseListener() {

					@Override
					public void onPlay() {
						if (startAction != null)
							ActionMgr.getInstance()
									.sendActionMessage(startAction, 1);
					}

					@Override
					public void onPause() {
						if (pauseAction != null)
							ActionMgr.getInstance()
									.sendActionMessage(pauseAction, 1);
					}
				});
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				mediaPlayer = mp;
				// Resumes from a stored position, such as the one saved when full screen opened;
				// zero and -1 leave playback at the start.
				if (currentPosition > 0)
					videoView.seekTo(currentPosition);
			}

		});
		
		// The full-screen toggle saves the current position and passes it, with srcLocation and
		// fileName, as extras to VideoFullActivity, started for result with request code 19876.
		FullScreenMediaController mediaController = new FullScreenMediaController(AppExeMain.getInstance(), new FullScreenMediaController.OnFullScreenListener() {
			
			@Override
			public void onToggle(boolean isFullScreen) {
				fullScreenOwner = MobVideoView.this;
				Intent fullVideoIntent = new Intent(AppExeMain.getInstance(), VideoFullActivity.class);
				currentPosition = videoView.getCurrentPosition();
				fullVideoIntent.putExtra("currentPosition", currentPosition);
				fullVideoIntent.putExtra("srcLocation", srcLocation);
				fullVideoIntent.putExtra("fileName", fileName);
				AppExeMain.getInstance().startActivityForResult(fullVideoIntent, 19876);
			}
		},R.drawable.full_maximize);
		mediaController.setAnchorView(videoView);
		videoView.setMediaController(mediaController);
	}

	public BaseProperties getBaseProperties() {
		return baseProperties;
	}

	public String getFileName() {
		return fileName;
	}

	public void play() {
		videoView.start();
	}

	/**
	 * Pauses, then seeks back to 0 and sends stopAction, so it acts as a stop. It returns true
	 * only when the video was playing; otherwise it does nothing and returns false.
	 */
	public boolean pause() {
		boolean isPaused = false;
		if (videoView != null) {
			if (videoView.isPlaying()) {
				mediaPlayer.pause();
				videoView.seekTo(0);
				isPaused = true;
				if (stopAction != null)
					ActionMgr.getInstance().sendActionMessage(stopAction, 1);
			}
		}
		return isPaused;
	}

	/**
	 * Changes only the stored name; the path already given to videoView is not reloaded.
	 */
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

}
