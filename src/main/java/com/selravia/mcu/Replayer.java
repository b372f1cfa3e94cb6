/*
 * Plays back either a local file or a remote media target in a full-screen render view, with a
 * toolbar of checkable buttons and a seek bar. The source is taken from the intent's data URI path
 * or, if there is none, from the "File" serializable extra, and isFileSource() chooses the branch
 * everywhere else. onCreate builds the views through initViews. applyLayout switches between
 * portrait and landscape, both at start and on configuration changes. Helper listener objects get
 * this activity and reach back into its package-private fields and methods, such as stop(),
 * isPlaying() and onPlaybackProgress().
 */
package com.selravia.mcu;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.SeekBar;

import com.selravia.android.fuxin.babyonline.R;
import com.selravia.mcu.render.FrameSizeListener;
import com.selravia.mcu.render.RealtimeRenderView;
import com.selravia.mcu.settings.DeviceUtils;
import app.device.MediaTarget;
import app.view.ErrorListener;
import app.view.Player;

import java.io.File;
import java.io.Serializable;
import java.util.Objects;

public class Replayer extends Activity implements View.OnClickListener{
	
	/**
	 * Starts true; stop() clears it, and onPause stores the value of isPlaying() here.
	 */
	boolean playing = true;
	
	/**
	 * startButton and channel1Button are used for both sources. channel2Button is kept only for a
	 * file source and recordButton only for a media target; initViews removes the other one from
	 * its parent.
	 */
	CheckableImageView startButton, channel1Button, channel2Button, recordButton;
	SeekBar seekBar = null;
	/**
	 * Holds a File for local playback and is cast to MediaTarget otherwise.
	 */
	Serializable source;
	ErrorListener errorListener = new ReplayerPlayerListener(this);
	FrameSizeListener frameSizeListener = null;
	RealtimeRenderView renderView;
	private SurfaceHolder.Callback surfaceCallback;
	
	/**
	 * Posted to the UI thread by onPlaybackProgress once the new position has been stored in the
	 * seek bar's tag.
	 */
	private final Runnable progressUpdater = new ProgressUpdater(this);
	
	private ViewToggleListener checkedListener = new ReplayerClickHandler(this);
		
	/**
	 * State sets for the StateListDrawables built in initViews. EMPTY_STATE matches any state, so
	 * it is always added last.
	 */
	private static final int[] CHECKED_STATE = new int[] {android.R.attr.state_checked};
	private static final int[] PRESSED_STATE = new int[] {android.R.attr.state_pressed};
	private static final int[] EMPTY_STATE = {};
	
	/**
	 * Portrait shows the action bar, replay toolbar and seek bar, clears fullscreen and uses scale
	 * mode 0. Landscape hides all three, goes fullscreen and uses scale mode 1.
	 */
	private void applyLayout(boolean isPortrait){
		int visibility = isPortrait ? View.VISIBLE : View.GONE;
		DeviceUtils.setActionBarVisible(this, isPortrait);
		if(isPortrait)
	        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		else
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        findViewById(R.id.toolbar_replay_render).setVisibility(visibility);
        renderView.setScaleMode(isPortrait ? (byte) 0 : (byte) 1);
        seekBar.setVisibility(visibility);
	}
	
	final boolean isFileSource() {
		return source instanceof File;
	}
	
	/**
	 * Both renderView and seekBar must be looked up here before applyLayout runs, since it uses
	 * them.
	 */
	private void initViews(boolean isPortrait) {
		seekBar = (SeekBar)findViewById(R.id.sb_process);
		seekBar.setEnabled(false);
		renderView = (RealtimeRenderView)findViewById(R.id.realtime_render);
		final String name;
		// Only a media target gets a seek listener and a frame-size listener; in file mode the
		// seek bar has no listener attached here.
		if (!isFileSource()) {
			name = ((MediaTarget)source).name;
			seekBar.setOnSeekBarChangeListener(new SeekListener(this));
			frameSizeListener = new ReplayPlaybackListener(this, Objects.requireNonNull(renderView));
		} else
			name = ((File)source).getName();
		View toolBar = findViewById(R.id.toolbar_replay_render);
		setTitle(name);
		// The realtime toolbar shares this layout and stays hidden for replay.
		findViewById(R.id.toolbar_realtime_render).setVisibility(View.GONE);
		if (isPortrait) {
			toolBar.setVisibility(View.VISIBLE);
		}
		//设置子view的可见性,视频为可见
		renderView.setVisibility(View.VISIBLE);
		renderView.setScaleMode(isPortrait ? (byte) 0 : (byte) 1);
		renderView.setPicturePath("/sdcard/MobileMonitor/Snapshot/");
		renderView.setPictureConfigPath("/sdcard/MobileMonitor/SnapshotConfig/");
		startButton = (CheckableImageView)toolBar.findViewById(R.id.bt_startiv);
        StateListDrawable startDrawable = new StateListDrawable();
        // A StateListDrawable uses the first state set that matches, so the more specific set
        // comes first. Checked and pressed gives stopiv_clk, checked alone gives stopiv, pressed
        // alone gives startiv_clk, and anything else gives startiv.
        startDrawable.addState(new int[]{android.R.attr.state_checked,android.R.attr.state_pressed},getResources().getDrawable(R.drawable.stopiv_clk));
        startDrawable.addState(new int[]{android.R.attr.state_checked},getResources().getDrawable(R.drawable.stopiv));
        startDrawable.addState(PRESSED_STATE,getResources().getDrawable(R.drawable.startiv_clk));
        startDrawable.addState(EMPTY_STATE,getResources().getDrawable(R.drawable.startiv));        
        startButton.setImageDrawable(startDrawable);
        startButton.setOnCheckedChangeListener(checkedListener);
		channel1Button = (CheckableImageView)findViewById(R.id.bt_channel1);
        StateListDrawable channel1Drawable = new StateListDrawable();
        channel1Drawable.addState(CHECKED_STATE, getResources().getDrawable(R.drawable.audio_channel_1_down));
        channel1Drawable.addState(EMPTY_STATE,getResources().getDrawable(R.drawable.audio_channel_1));
        channel1Button.setImageDrawable(channel1Drawable);
		channel1Button.setOnCheckedChangeListener(checkedListener);
		channel2Button = (CheckableImageView)findViewById(R.id.bt_channel2);
		recordButton = (CheckableImageView)toolBar.findViewById(R.id.bt_record);
		applyLayout(isPortrait);
		// For a media target the record button is wired and channel 2 is removed. For a file it is
		// the other way round. stop() touches only the button that matches the mode.
		if (!isFileSource()) {
	        StateListDrawable recordDrawable = new StateListDrawable();
	        recordDrawable.addState(CHECKED_STATE, getResources().getDrawable(R.drawable.record_already));
	        recordDrawable.addState(EMPTY_STATE,getResources().getDrawable(R.drawable.record_unprepared));
			recordButton.setImageDrawable(recordDrawable);
	        recordButton.setOnCheckedChangeListener(checkedListener);
	        ((ViewGroup)channel2Button.getParent()).removeView(channel2Button);
		} else {
	        StateListDrawable channel2Drawable = new StateListDrawable();
	        channel2Drawable.addState(CHECKED_STATE, getResources().getDrawable(R.drawable.audio_channel_2_down));
	        channel2Drawable.addState(EMPTY_STATE,getResources().getDrawable(R.drawable.audio_channel_2));
			channel2Button.setImageDrawable(channel2Drawable);
	        channel2Button.setOnCheckedChangeListener(checkedListener);
			((ViewGroup)recordButton.getParent()).removeView(recordButton);
		}
	}
	
	/**
	 * For a file, playback counts as on when the shared Player for that path is prepared. For a
	 * media target, the render view decides.
	 */
	final boolean isPlaying() {
		return isFileSource() ? Player.getInstance(((File)source).getPath()).isPrepared() :
			renderView.isPlaying();
	}
	
	/**
	 * Unchecks the button for the current mode and, for a file, releases its Player. It then stops
	 * rendering, resets the seek bar to 0 and disables it. The render view is refreshed only while
	 * the activity is not finishing and the view is shown.
	 */
	final void stop() {
		if (isFileSource()) {
			channel2Button.uncheck();
			Player.getInstance(((File)source).getPath()).release();
		} else
			recordButton.uncheck();
		renderView.stop();
		channel1Button.uncheck();
		seekBar.setProgress(0);
		seekBar.setEnabled(false);
		playing = false;
		if (!isFinishing() && renderView.isShown())
			refresh();
	}

    /**
     * Sets the render view to INVISIBLE and back to VISIBLE in one call, so it goes through a
     * visibility change.
     */
    private void refresh() {
    	renderView.setVisibility(View.INVISIBLE);
    	renderView.setVisibility(View.VISIBLE);
	}
    
    /**
     * `position` is the new playback position. Updates are skipped while the user drags the bar,
     * and they happen only after advancing by at least 1% of max. Example: max 10000 gives a step
     * of 100. A max below 100 gives a step of 0, so any forward position updates.
     */
    protected void onPlaybackProgress(int position, int total) {
		// seekBar is null until initViews runs, and no update is made while the user holds the
		// bar.
		if (seekBar != null && !seekBar.isPressed()) {
			int step = seekBar.getMax() / 100;
			// Backward moves never pass this test, because the difference is negative and step is
			// at least 0. Example with max 10000: progress 5000 and position 5050 is skipped,
			// while 5100 updates.
			if (position - seekBar.getProgress() >= step) {
				// runOnUiThread takes no arguments, so the position reaches progressUpdater
				// through the seek bar's tag.
				seekBar.setTag(position);
				runOnUiThread(progressUpdater);
			}
		}
	}
	
    /** Called when a view has been clicked. */
	public void onClick(View v) {
		// Every id falls to the default branch, so a click has no effect.
		switch (v.getId()) {
		default:
			break;
		}
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
        // Orientations other than landscape and portrait leave the layout as it is.
        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
        	applyLayout(false);
        } else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
           	applyLayout(true);       	
        }
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.new_varender);
		// Hidden until initViews makes it visible.
		findViewById(R.id.realtime_render).setVisibility(View.GONE);
        Intent intent = getIntent();
        Uri uri = intent.getData();
        // A data URI wins, and the "File" extra is read only when there is no URI. That extra may
        // hold a File or a MediaTarget.
        if (uri != null) {
            source = new File(uri.getPath());
        }
        if(source == null){
	        source = intent.getSerializableExtra("File");
        }
        boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        initViews(isPortrait);
        // The float-bar placeholder is removed if it has a parent.
        View paddingView = findViewById(R.id.float_bar_ref);
        ViewGroup parentView = (ViewGroup)paddingView.getParent();
        if(parentView != null){
         	parentView.removeView(paddingView); 
        }
        // Registered after initViews, once renderView has been assigned.
        surfaceCallback = new SurfaceCallback(this);
        renderView.getHolder().addCallback(surfaceCallback);
    }
	@Override
	protected void onPause() {
		super.onPause();
		// Records whether playback was active when the activity was paused.
		playing = isPlaying();
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
}
