/*
 * Plays one video full screen and hands control back to the caller when the controller's button is
 * tapped. onCreate reads the start position, source kind and file name from the launching intent
 * and points the VideoView at that source. It then installs a FullScreenMediaController whose
 * listener writes the current playback position to MobVideoView.fullScreenOwner, sets RESULT_OK
 * and finishes. Playback itself starts only from the prepared listener, after any seek completes.
 */
package com.beldevio.android.appexe.fullvideos;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.beldevio.android.appexe.UIParts.MobVideoView;
import com.beldevio.android.appexe.core.AppExeMain;
import com.tsl.tfpdev.R;

public class VideoFullActivity extends AppCompatActivity {
    private VideoView videoView;
    private int seekPosition;
    private String fileName;
    private String srcLocation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features have to be requested before setContentView, so this order matters.
        requestWindowFeature(Window.FEATURE_NO_TITLE);//Remove title bar
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_full_video);

        videoView = (VideoView) findViewById(R.id.videoView);
        seekPosition = getIntent().getIntExtra("currentPosition", 0);
        srcLocation = getIntent().getStringExtra("srcLocation");
        fileName = getIntent().getStringExtra("fileName");

        if (fileName != null) {
            if(srcLocation.equalsIgnoreCase("bundle")){
                videoView.setVideoPath("content://" + AppExeMain.getInstance().getPackageName() + "/" + fileName);
            } else{
                videoView.setVideoURI(Uri.parse(fileName));
            }
        }

        FullScreenMediaController mediaController = new FullScreenMediaController(this, new FullScreenMediaController.OnFullScreenListener() {
            @Override
            public void onToggle(boolean fullScreen) {
                // MobVideoView.fullScreenOwner must be set before this activity is shown, since
                // the position is written straight onto it.
                MobVideoView.fullScreenOwner.currentPosition = videoView.getCurrentPosition();
                Intent intent = new Intent();
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        }, R.drawable.full_minimize);

        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
            }
        });

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // A missing extra defaults to 0, so playback starts at the beginning, and start
                // waits for the seek to finish.
                if(seekPosition>=0) {
                    videoView.seekTo(seekPosition);
                    mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                        @Override
                        public void onSeekComplete(MediaPlayer mp) {
                            videoView.start();
                        }

                    });
                }  else if(seekPosition == -1){
                    mp.seekTo(videoView.getDuration());
                    videoView.pause();
                }
            }
        });
    }
}
