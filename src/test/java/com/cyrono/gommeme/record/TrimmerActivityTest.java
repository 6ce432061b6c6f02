/*
 * Checks the trim screen's preview on generated green clips. Playback must loop inside the range
 * chosen by dragging the timeline's ends, and a tap on the video must pause and resume it. The
 * timeline's frame strip must redraw with the right count after a resize and after being taken out
 * and put back. Each test first registers the clip's length, and its frames where needed, with the
 * shadow media player and retriever, because those shadows know nothing of the real file.
 * framesDrawn counts frames by drawing the timeline onto a canvas that collects its bitmaps.
 */
package com.cyrono.gommeme.record;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.MediaMetadataRetriever;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.cyrono.gommeme.R;
import com.cyrono.gommeme.TestMedia;
import com.cyrono.gommeme.config.AppConstants;
import com.cyrono.gommeme.util.ShareUtils;
import com.cyrono.gommeme.views.TextureVideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static com.cyrono.gommeme.TestUi.drag;
import static com.cyrono.gommeme.TestUi.idle;
import static com.cyrono.gommeme.TestUi.touch;
import static com.cyrono.gommeme.TestUi.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The trimmer preview on a real clip, its length registered with Robolectric's media player and retriever.
 */
@RunWith(RobolectricTestRunner.class)
public class TrimmerActivityTest {

    @Test
    public void loopsTheChosenRangeAndTapTogglesPlayback() throws Exception {
        File video = TestMedia.video(new File(AppConstants.rootChromakeyDir, "clip.mp4"), 5, "green", false);
        // The length is in whole milliseconds: for example, 5.02 s gives 5020.
        int length = (int) Math.round(TestMedia.duration(video) * 1000);
        // The player shadow is keyed by the content URI the screen plays, the retriever below by
        // the plain path. Each shadow answers only for the exact source it was given.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), ShareUtils.getProviderUri(RuntimeEnvironment.getApplication(), video)), new ShadowMediaPlayer.MediaInfo(length, 0));
        ShadowMediaMetadataRetriever.addMetadata(video.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(length));

        TrimmerActivity trimmer = Robolectric.buildActivity(TrimmerActivity.class, new Intent().putExtra("data", video.getAbsolutePath())).setup().get();
        // Gives the player time to prepare and start.
        idle(300);
        TextureVideoView player = trimmer.findViewById(R.id.videoView);
        View play = trimmer.findViewById(R.id.icon_video_play);
        assertTrue(player.isPlaying());

        View timeline = trimmer.findViewById(R.id.timeline);
        // 29 dp in pixels, used as the width of each handle at the strip's ends.
        int thumb = Math.round(29 * timeline.getResources().getDisplayMetrics().density);
        // Pixels per second of clip across the span between the handles. A 1000 px timeline at
        // density 1 over a 5000 ms clip gives (1000 - 58) / 5 = 188.4.
        float perSecond = (timeline.getWidth() - 2 * thumb) / (length / 1000f);
        // Drags the start handle one second right from its centre, and then the end handle one
        // second left, leaving a range of 1 s to length - 1 s.
        drag(timeline, thumb / 2f, thumb / 2f + perSecond);
        drag(timeline, timeline.getWidth() - thumb / 2f, timeline.getWidth() - thumb / 2f - perSecond);
        // Samples the position every 50 ms over 8 s, long enough for more than one pass of the
        // roughly 3 s range, keeping the lowest and highest seen.
        int lowest = Integer.MAX_VALUE, highest = 0;
        for (int t = 0; t < 8000; t += 50) {
            idle(50);
            lowest = Math.min(lowest, player.getCurrentPosition());
            highest = Math.max(highest, player.getCurrentPosition());
        }
        // Looping must keep playback inside the range, give or take the 50 ms sampling step and
        // seek rounding.
        assertEquals(1000, lowest, 100);
        assertEquals(length - 1000, highest, 200);

        // A tap is a down and an up at the same point.
        touch(player, MotionEvent.ACTION_DOWN, 10);
        touch(player, MotionEvent.ACTION_UP, 10);
        idle(400);
        assertFalse(player.isPlaying());
        assertEquals(View.VISIBLE, play.getVisibility());
        touch(player, MotionEvent.ACTION_DOWN, 10);
        touch(player, MotionEvent.ACTION_UP, 10);
        idle(400);
        assertTrue(player.isPlaying());
        assertEquals(View.GONE, play.getVisibility());
    }

    @Test
    public void timelineFramesFollowAResizeAndAReattach() throws Exception {
        File video = TestMedia.video(new File(AppConstants.rootChromakeyDir, "strip.mp4"), 5, "green", false);
        int length = (int) Math.round(TestMedia.duration(video) * 1000);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), ShareUtils.getProviderUri(RuntimeEnvironment.getApplication(), video)), new ShadowMediaPlayer.MediaInfo(length, 0));
        ShadowMediaMetadataRetriever.addMetadata(video.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(length));
        // One blank bitmap serves as every frame, since the count below needs only bitmaps, not
        // real pictures.
        Bitmap frame = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        // The shadow retriever answers only for exact times, given here in microseconds. So a
        // frame is registered at every whole millisecond: 5001 entries for a 5000 ms clip.
        for (long ms = 0; ms <= length; ms++) {
            ShadowMediaMetadataRetriever.addFrame(video.getAbsolutePath(), ms * 1000, frame);
        }
        TrimmerActivity trimmer = Robolectric.buildActivity(TrimmerActivity.class, new Intent().putExtra("data", video.getAbsolutePath())).setup().get();
        View timeline = trimmer.findViewById(R.id.timeline);
        int thumb = Math.round(29 * timeline.getResources().getDisplayMetrics().density);
        // Frames arrive later, so this polls until more than three are drawn.
        until(() -> framesDrawn(timeline).size() > 3);
        // The first frame's width stands for every frame's width in the count below.
        int frameWidth = framesDrawn(timeline).get(0).getWidth();

        // A narrower strip holds fewer frames: those of the wider one must not stay behind.
        timeline.setLayoutParams(new LinearLayout.LayoutParams(timeline.getWidth() / 2, timeline.getHeight()));
        idle(100);
        // The frames needed to cover the span between the handles, rounded up. A 500 px strip at
        // density 1 with 60 px frames gives ceil(442 / 60) = 8.
        int strip = (int) Math.ceil((timeline.getWidth() - 2 * thumb) / (float) frameWidth);
        until(() -> framesDrawn(timeline).size() >= strip);
        // Equality, not at least: frames kept from the wider strip would push the count past
        // strip.
        assertEquals(strip, framesDrawn(timeline).size());

        ViewGroup row = (ViewGroup) timeline.getParent();
        row.removeView(timeline);
        row.addView(timeline);
        // After the view is detached and attached again, the strip must refill to the same count.
        until(() -> framesDrawn(timeline).size() == strip);
    }

    /** The video frames that the timeline draws, checked to be drawable. */
    private static List<Bitmap> framesDrawn(View timeline) {
        final List<Bitmap> frames = new ArrayList<>();
        // Only this drawBitmap overload is intercepted; bitmaps drawn through the other overloads
        // are not counted.
        timeline.draw(new Canvas() {
            @Override
            public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
                // Fails the test if a frame that has already been recycled is still drawn.
                assertFalse(bitmap.isRecycled());
                frames.add(bitmap);
            }
        });
        return frames;
    }
}
