/*
 * Plays the video at mediaPath on a SurfaceView with MediaPlayer, for one pager page. A cover
 * loaded by ImageLoader stays visible until the player reports info. initViews creates the
 * main-thread handler, wires the buttons, builds the player and loads the cover; the surface
 * callback attaches the display once the surface exists. playState goes to 1 when prepared, 2 on
 * pause, back to 1 on resume, 3 on stop while playing and 4 on release. The play button resumes
 * from state 2 and otherwise prepares the file again; the hosting activity calls stopPlayback when
 * its page is left.
 */
package com.syrenex.app.ui.picker.imagepicker.preview;

import lib.common.core.image.ImageLoader;
import lib.common.core.image.listener.ImageLoadListener;
import lib.core.common.log.Logger;

import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;

import cn.xyouxi.cysh.R;

import com.syrenex.app.databinding.FragmentPreviewVideoBinding;
import com.syrenex.app.ui.base.BaseFragment;

public class VideoPreviewFragment extends BaseFragment implements SurfaceHolder.Callback {
    private FragmentPreviewVideoBinding binding;
    private String mediaPath;
    /**
     * Position in the pager, used only in log lines.
     */
    private int index;

    private Handler handler;
    private MediaPlayer mediaPlayer;
    private int playState; //播放状态: 0:初始;1:播放;2:暂停;3:停止;4:销毁
    // 隐藏控制条的消息
    private final int controlsHideDelay = 1200;

    private void prepareVideo(String path) {
        // reset returns the player to idle so it can be prepared again after a stop or completion.
        // prepareAsync hands off to onPrepared, and a failing data source is only logged, leaving
        // the player unprepared.
        mediaPlayer.reset();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try {
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showControls() {
        // Only a playing player shows the pause button; the handler hides it again after the delay
        // unless pausePlayback removes the message first.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            binding.pauseBtn.setVisibility(View.VISIBLE);
            // The message code is 1200, matched in the handler, and the delay is 1200 * 5 / 2 =
            // 3000 ms.
            handler.sendEmptyMessageDelayed(controlsHideDelay, controlsHideDelay * 5 / 2);
        }
    }

    private void pausePlayback() {
        try {
            binding.pauseBtn.setVisibility(View.INVISIBLE);
            binding.playBtn.setVisibility(View.VISIBLE);
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                // Playing
                if (playState == 1) {
                    // Only state 1 moves to 2, which tells resumePlayback later that it can call
                    // start without preparing.
                    mediaPlayer.pause();
                    playState = 2;
                }
            }
            // Cancels a pending hide so it cannot act on the pause button after this.
            handler.removeMessages(controlsHideDelay);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void resumePlayback() {
        try {
            binding.playBtn.setVisibility(View.INVISIBLE);
            // Only a paused player resumes; in other states this call just hides the play button.
            if (mediaPlayer != null && playState == 2) {
                mediaPlayer.start();
                playState = 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 按容器等比缩放封面图
    private void sizeCoverImage(int pictureWidth, int pictureHeight) {
        // The scale is the larger of the two ratios, so the image fits inside the container with
        // its aspect kept and is centered. A 2000 by 1000 picture in a 1000 by 2000 container
        // gives ratios 2 and 0.5, scale 2, size 1000 by 500; a 500 by 250 picture gets scale 0.5
        // and is enlarged to the same size. A container of width 0 makes the scale infinite and
        // the result 0 by 0.
        float scale = 1.0f;
        float width = binding.container.getWidth();
        float height = binding.container.getHeight();
        float xScale = pictureWidth / width;
        float yScale = pictureHeight / height;
        scale = Math.max(xScale, yScale);
        int newWidth = (int) Math.ceil(pictureWidth / scale);
        int newheight = (int) Math.ceil(pictureHeight / scale);
        RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(newWidth, newheight);
        layout.addRule(RelativeLayout.CENTER_IN_PARENT);
        binding.coverImage.setLayoutParams(layout);
    }

    // 按容器等比缩放视频
    private void sizeVideoView(int videoWidth, int videoHeight) {
        // Uses the same fitting as sizeCoverImage, applied to the SurfaceView once the player
        // knows the video size.
        float scale = 1.0f;
        float width = binding.container.getWidth();
        float height = binding.container.getHeight();
        float xScale = videoWidth / width;
        float yScale = videoHeight / height;
        scale = Math.max(xScale, yScale);
        int newWidth = (int) Math.ceil(videoWidth / scale);
        int newheight = (int) Math.ceil(videoHeight / scale);
        RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(newWidth, newheight);
        layout.addRule(RelativeLayout.CENTER_IN_PARENT);
        binding.surfaceView.setLayoutParams(layout);
    }

    public static VideoPreviewFragment newInstance(String mediaPath, int index) {
        // Path and index are stored straight on the instance, which needs them before initViews
        // runs.
        VideoPreviewFragment fragment = new VideoPreviewFragment();
        fragment.mediaPath = mediaPath;
        fragment.index = index;
        return fragment;
    }

    private void initPlayer() {
        // A new player is created for each view; onDestroyView releases it and sets the field to
        // null.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this::onPrepared);
        mediaPlayer.setOnCompletionListener(this::onCompletion);
        mediaPlayer.setOnSeekCompleteListener(mediaPlayer -> {
            Logger.d("tag", "media onSeekComplete");
        });
        // 当视频的宽度或高度变化的时候，这个方法将被调用。如果在视频开始播放之前，SurfaceHolder 的尺寸没有被设置，那么这个方法将会被调用至少一次。
        mediaPlayer.setOnVideoSizeChangedListener((mediaPlayer, width, height) -> {
            Logger.d("tag", "media onVideoSizeChanged");
        });
        mediaPlayer.setOnBufferingUpdateListener((mediaPlayer, percent) -> {
            Logger.d("tag", "media onBufferingUpdate :" + percent);
        });
        mediaPlayer.setOnErrorListener((mediaPlayer, what, extra) -> {
            Logger.d("tag", "media onError");
            // Returning false lets MediaPlayer go on to call onCompletion, which shows the play
            // button again.
            return false;
        });
        mediaPlayer.setOnInfoListener(this::onInfo);
        // The surface may not exist yet, so setDisplay waits for surfaceCreated through this
        // callback.
        SurfaceHolder surfaceHolder = binding.surfaceView.getHolder();
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        // 当使用MediaPlayer播放时调用setKeepScreenOn()，以确保屏幕不会变黑。
        surfaceHolder.setKeepScreenOn(true);
        // 调用addCallback()监听SurfaceHolder中Surface的创建、变化和销毁。
        surfaceHolder.addCallback(this);
    }

    private void onPrepared(MediaPlayer mediaPlayer) {
        // Sizes the surface to the video, then starts and marks state 1 so that pause and stop act
        // on the player.
        sizeVideoView(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight());
        mediaPlayer.start();
        playState = 1;
    }

    private void onCompletion(MediaPlayer mediaPlayer) {
        Logger.d("tag", "media onCompletion");
        // playState stays 1 after completion, so the next play tap goes through startPlayback and
        // prepares the file again from the start.
        binding.playBtn.setVisibility(View.VISIBLE);
        binding.pauseBtn.setVisibility(View.INVISIBLE);
    }

    private boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
        Logger.d("tag", "media onInfo");
        // Any info event hides the cover, whatever its what code.
        binding.coverImage.setVisibility(View.INVISIBLE);
        return false;
    }

    //点击区域
    private void onVideoAreaClick(View view) {
        showControls();
    }

    //暂停
    private void onPauseClick(View view) {
        pausePlayback();
    }

    private void loadCover() {
        // The cover view is resized to the bitmap before the bitmap is set; a failed or null load
        // leaves the view unchanged.
        ImageLoader.loadVideoFrame(mediaPath, binding.coverImage, 0, new ImageLoadListener() {
            @Override
            public void onLoadFailed(String key, View view, String reason) {

            }

            @Override
            public void onLoadComplete(String key, View view, Bitmap bitmap) {
                if (bitmap != null) {
                    sizeCoverImage(bitmap.getWidth(), bitmap.getHeight());
                    binding.coverImage.setImageBitmap(bitmap);
                }
            }
        });
    }

    public void startPlayback() {
        // Always prepares again from the start; playback begins in onPrepared once the
        // asynchronous prepare finishes.
        prepareVideo(mediaPath);
        binding.playBtn.setVisibility(View.INVISIBLE);
    }

    /**
     * Shows the cover and the play button again. Only a playing player is stopped, so a paused
     * one keeps state 2; a stopped one needs startPlayback to play again.
     */
    public void stopPlayback() {
        binding.coverImage.setVisibility(View.VISIBLE);
        binding.playBtn.setVisibility(View.VISIBLE);
        binding.pauseBtn.setVisibility(View.INVISIBLE);
        try {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                playState = 3;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getLayoutId() {
        // The layout is inflated by onCreateView through data binding instead.
        return 0;
    }

    @Override
    public void initViews() {
        // Created before the listeners and the player, since showControls and pausePlayback post
        // to or clear it.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(@NonNull Message msg) {
                super.handleMessage(msg);
                if (msg.what == controlsHideDelay) {
                    binding.pauseBtn.setVisibility(View.INVISIBLE);
                }
            }
        };
        playState = 0;
        binding.pauseBtn.setVisibility(View.INVISIBLE);
        binding.playBtn.setVisibility(View.VISIBLE);
        // With a player present, state 2 resumes in place, while states 0, 1 and 3 prepare the
        // file again.
        binding.playBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mediaPlayer != null) {
                    if (playState == 2) {
                        resumePlayback();
                    } else {
                        startPlayback();
                    }
                }
            }
        });
        binding.videoArea.setOnClickListener(this::onVideoAreaClick);
        binding.pauseBtn.setOnClickListener(this::onPauseClick);
        initPlayer();
        loadCover();
        Logger.log("FragmentVideoPreview initView(): index:" + index);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_preview_video, container, false);
        return binding.getRoot();
    }

    @Override
    public void initData(Bundle savedInstanceState) {

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Logger.log("FragmentVideoPreview onDestroyView(): index:" + index);
        // 释放MediaPlayer
        try {
            // Stopping first resets the cover and buttons. Release then frees the player, and the
            // null field makes later null checks skip it.
            stopPlayback();
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
                playState = 4;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.log("FragmentVideoPreview onResume(): index:" + index);
        // The cover is loaded again each time the page resumes.
        loadCover();
    }

    @Override
    public void onStop() {
        super.onStop();
        Logger.log("FragmentVideoPreview onStop(): index:" + index);
        // Stops a playing video when the fragment stops; a paused one keeps state 2.
        stopPlayback();
    }


    //视频层准备
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        //回调surface创建
        mediaPlayer.setDisplay(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

}
