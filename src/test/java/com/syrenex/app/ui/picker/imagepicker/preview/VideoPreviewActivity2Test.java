/*
 * Tests VideoPreviewActivity2 over a two-video group, covering the duration limit on selection and
 * the play and stop cycle of each page's VideoPreviewFragment. setUp configures SelectionManager
 * through configureWithCamera, loads the group into PickerManager's video groups and builds the
 * activity on page 0, so every test starts from the same state.
 */
package com.syrenex.app.ui.picker.imagepicker.preview;

import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.syrenex.app.ui.picker.imagepicker.ImageItem;
import com.syrenex.app.ui.picker.imagepicker.PickerGroup;
import com.syrenex.app.ui.picker.imagepicker.PickerManager;
import com.syrenex.app.ui.picker.imagepicker.SelectionManager;
import com.syrenex.app.ui.picker.imagepicker.config.PickerOptions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import cn.xyouxi.cysh.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoPreviewActivity2Test {

    private VideoPreviewActivity2 preview;
    private ViewPager pager;

    @Before
    public void setUp() {
        PickerOptions options = new PickerOptions();
        options.minCount = 2;
        // The limit is in seconds, while item durations are in milliseconds.
        options.maxVideoDuration = 60;
        SelectionManager.getInstance().reset();
        SelectionManager.getInstance().configureWithCamera(options);
        PickerGroup group = new PickerGroup();
        // 61000 ms is 61 whole seconds, which is over 60, while 60999 ms truncates to 60 and is
        // accepted.
        group.items.add(video("/a.mp4", 61000));
        group.items.add(video("/b.mp4", 60999));
        PickerManager.getInstance().getVideoGroups().clear();
        PickerManager.getInstance().getVideoGroups().add(group);
        // Only /a.mp4 gets media info, a 5000 ms duration with no preparation delay, because only
        // the first page is played.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/a.mp4"), new ShadowMediaPlayer.MediaInfo(5000, 0));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPreviewActivity2.class)
                .putExtra("groupIndex", 0).putExtra("index", 0);
        preview = Robolectric.buildActivity(VideoPreviewActivity2.class, intent).setup().get();
        pager = preview.findViewById(R.id.viewPager);
    }

    @Test
    public void durationLimitCountsWholeSeconds() {
        preview.findViewById(R.id.selectedRL).performClick();
        assertEquals("视频超过60秒，不支持上传", ShadowToast.getTextOfLatestToast());
        pager.setCurrentItem(1);
        preview.findViewById(R.id.selectedRL).performClick();
        // Only the second video was accepted, so the count is 1.
        assertEquals(1, SelectionManager.getInstance().getSelectedCount());
    }

    @Test
    public void playsFromThePlayButtonStopsWhenThePageChangesAndPlaysAgainOnReturn() {
        VideoPreviewFragment first = (VideoPreviewFragment) preview.getSupportFragmentManager().getFragments().get(0);
        View play = first.getView().findViewById(R.id.playBtn);
        play.performClick();
        // Idling the main looper runs the work queued by the click, so playback has started before
        // it is checked.
        ShadowLooper.idleMainLooper();
        // The fragment's mediaPlayer field is read by reflection so its state can be inspected
        // directly.
        MediaPlayer player = ReflectionHelpers.getField(first, "mediaPlayer");
        assertTrue(player.isPlaying());
        pager.setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        assertFalse(player.isPlaying());
        // Leaving the page stops the player instead of pausing it, and the cover image shows
        // again.
        assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(player).getState());
        assertEquals(View.VISIBLE, first.getView().findViewById(R.id.coverImage).getVisibility());

        // Back on page 0 the controls are reset: the play button shows and the pause button is
        // hidden.
        pager.setCurrentItem(0);
        assertEquals(View.VISIBLE, play.getVisibility());
        assertEquals(View.INVISIBLE, first.getView().findViewById(R.id.pauseBtn).getVisibility());
        play.performClick();
        ShadowLooper.idleMainLooper();
        // A stopped MediaPlayer must be prepared again before it can start, so playing here shows
        // that the fragment restarts the same player instance.
        assertTrue(player.isPlaying());
    }

    private static ImageItem video(String path, long duration) {
        ImageItem item = new ImageItem();
        item.path = path;
        item.duration = duration;
        return item;
    }
}
