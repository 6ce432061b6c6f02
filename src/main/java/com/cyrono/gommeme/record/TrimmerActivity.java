/*
 * Plays a recorded video in a loop between a start and an end position picked on a timeline. Once
 * the player is prepared, the range covers the whole video and a handler message starts a poll
 * that reruns handleMessage every 100 ms, seeking back to the start whenever playback reaches the
 * end. The timeline listener updates the shared startPosition and endPosition fields, taps on the
 * video toggle playback, and onDestroy releases the player and stops the poll.
 */
package com.cyrono.gommeme.record;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.cyrono.gommeme.R;
import com.cyrono.gommeme.util.Logger;
import com.cyrono.gommeme.util.ShareUtils;
import com.cyrono.gommeme.util.WeakCallbackHandler;
import com.cyrono.gommeme.views.TextureVideoView;
import com.cyrono.gommeme.views.TimeLineView;

import java.io.File;
import java.util.Comparator;

public class TrimmerActivity extends AppCompatActivity implements Handler.Callback, View.OnClickListener {

	private final static String TAG = "TrimmerActivity";

	/**
	 * Built with this activity as its callback; it carries MSG_ID_UPDATE_PLAYER messages to
	 * handleMessage.
	 */
	private WeakCallbackHandler<TrimmerActivity> handler = new WeakCallbackHandler<>(this);
	private static final int MSG_ID_UPDATE_PLAYER = 1000;

	private ImageButton closeButton;
	private Button completeButton;

	private TextureVideoView videoView;
	private ImageView playIcon;
	private TimeLineView timeLineView;

	private String videoPath;
	/**
	 * Trim range in milliseconds, set when the player is prepared and on every timeline change.
	 */
	private int startPosition;
	private int endPosition;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_trimmer);
		if (getIntent() != null) {
			// The video's file path comes from the "data" extra.
			videoPath = getIntent().getStringExtra("data");
			initViews();
		} else {
			finish();
		}
	}

	protected void initViews() {
		closeButton = (ImageButton) findViewById(R.id.btn_close);
		completeButton = (Button) findViewById(R.id.btn_complete);
		closeButton.setOnClickListener(this);
		completeButton.setOnClickListener(this);

		videoView = (TextureVideoView) findViewById(R.id.videoView);
		playIcon = (ImageView) findViewById(R.id.icon_video_play);
		// The player gets a provider URI built by ShareUtils, while the timeline reads the raw
		// path.
		videoView.setVideoURI(ShareUtils.getProviderUri(this, new File(videoPath)));
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// Starts with the whole video selected, from 0 to its duration.
				startPosition = 0;
				endPosition = mp.getDuration();
				// This first message starts the polling loop; handleMessage reschedules it from
				// then on.
				handler.sendEmptyMessage(MSG_ID_UPDATE_PLAYER);
				Logger.logVerbose(TAG, "SeekTo:" + startPosition + " SeekFrom:" + endPosition);
				// Looping covers the file's real end; the poll covers the trim end.
				mp.setLooping(true);

				startPlayback();
			}
		});

		timeLineView = (TimeLineView) findViewById(R.id.timeline);
		timeLineView.setVideo(videoPath);

		final GestureDetector gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				Logger.logVerbose(TAG, "onSingleTapConfirmed:" + e);
				togglePlayback();
				return true;
			}
		});

		videoView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true consumes every touch, so only the detector's single tap acts on
				// the video.
				gestureDetector.onTouchEvent(event);
				return true;
			}
		});

		timeLineView.setOnTimeLineChangeListener(new TimeLineView.OnTimeLineChangeListener() {
			@Override
			public void onTimeLineChanged(int startTime, int endTime) {
				startPosition = startTime;
				endPosition = endTime;
				// Jumps to the new start so the preview follows the edited range at once.
				videoView.seekTo(startTime);
			}
		});

		findViewById(R.id.btn_funtion_rotate).setOnClickListener(this);
	}

	private void togglePlayback() {
		if (videoView.isPlaying()) {
			pausePlayback();
		} else {
			startPlayback();
		}
	}

	private void startPlayback() {
		playIcon.setVisibility(View.GONE);
		videoView.start();
		// Playback resumes in place only inside [startPosition, endPosition); with a range of
		// 2000..5000 and a position of 5200 it seeks back to 2000.
		if (videoView.getCurrentPosition() < startPosition || videoView.getCurrentPosition() >= endPosition) {
			videoView.seekTo(startPosition);
		}
	}

	private void pausePlayback() {
		playIcon.setVisibility(View.VISIBLE);
		videoView.pause();
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Loops playback back to the trim start once the trim end is reached
		if (videoView.isPlaying() && videoView.getCurrentPosition() >= endPosition) {
			videoView.seekTo(startPosition);

		}

		// Reschedules itself every 100 ms whatever the state, so the end can be overshot by about
		// that much; with an end of 5000, a poll seeing 5060 seeks back to the start.
		handler.sendEmptyMessageDelayed(MSG_ID_UPDATE_PLAYER, 100);
		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_close:
				finish();
				break;

			case R.id.btn_funtion_rotate:
				// Each tap adds 90 degrees to the view's current rotation over 100 ms.
				videoView.animate().rotationBy(90).setDuration(100).start();
				break;

			default:
				break;

		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		videoView.release();
		// Pending poll messages are cleared so that none runs against the released view.
		handler.removeMessages(MSG_ID_UPDATE_PLAYER);
	}

	/**
	 * Orders files by the number before the first underscore, so "3_a.mp4" sorts before
	 * "10_b.mp4"; a name without a numeric prefix, such as "clip.mp4", counts as 1.
	 */
	private Comparator<? super File> fileOrderComparator = new Comparator() {
		@Override
		public int compare(Object o1, Object o2) {
			return compareByIndex((File) o1, (File) o2);
		}

		public int compareByIndex(File f1, File f2) {
			return parseIndexPrefix(f1.getName()) - parseIndexPrefix(f2.getName());
		}

		private int parseIndexPrefix(String fileName) {
			int index = 1;
			try {
				index = Integer.parseInt(fileName.split("_")[0]);
			} catch (Exception e) {
			}
			return index;
		}
	};
}
