/*
 * Tests the photo page at pager position 0. pick() taps the add button and checks that a
 * GET_CONTENT picker was started for a result, then feeds a chosen result back to the activity.
 * Assertions then read AmemApp.imagesFiles, the ImagesCount and ImageN preferences, and the count
 * of reload broadcasts. Each test starts from TestSupport's reset state with its own PageHost,
 * which is closed afterwards.
 */
package com.weltedex.activity;

import android.app.Activity;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;

import com.beldeza.AmemApp;
import com.beldeza.R;
import com.beldeza.TestSupport;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PhotoFragmentTest {

    private PageHost host;
    private PhotoFragment photos;

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
        host = new PageHost();
        photos = host.page(0);
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Several picked items come back in the intent's ClipData rather than its data URI, so this
     * wraps a multi-selection that way.
     */
    private static Intent clip(ClipData clip) {
        Intent data = new Intent();
        data.setClipData(clip);
        return data;
    }

    private void pick(int resultCode, Intent data) {
        photos.getView().findViewById(R.id.addPhotosButton).performClick();
        ShadowActivity shadow = shadowOf(host.activity);
        // Taking the started intent also removes it from the shadow's queue, so the next pick()
        // sees its own request.
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // receiveResult matches the intent to the started request and delivers onActivityResult
        // with that request's code.
        shadow.receiveResult(picker, resultCode, data);
        PageHost.idle();
    }

    /**
     * Robolectric keeps every broadcast sent during the test, so this count is cumulative; e.g.
     * one pick then one removal gives 2.
     */
    private long reloads() {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> PhotoFragment.ACTION_RELOAD.equals(i.getAction())).count();
    }

    @Test
    public void pickedPicturesAreAddedSavedAnnouncedAndRemovable() throws Exception {
        File a = TestSupport.picture("DCIM/a.png", 40, 30);
        File b = TestSupport.picture("DCIM/b.png", 30, 40);
        // The label is empty and a is item 0; b is added as item 1, so the picked order is a then
        // b.
        ClipData clip = ClipData.newRawUri("", Uri.fromFile(a));
        clip.addItem(new ClipData.Item(Uri.fromFile(b)));
        pick(Activity.RESULT_OK, clip(clip));

        // Both files are kept in picked order, ImagesCount is 2, and Image0 holds a's path.
        assertEquals(Arrays.asList(a, b), AmemApp.imagesFiles);
        assertEquals(2, host.prefs().getInt("ImagesCount", 0));
        assertEquals(a.getPath(), host.prefs().getString("Image0", ""));
        // One reload broadcast for the whole pick, not one per picture.
        assertEquals(1, reloads());
        GridView grid = (GridView) photos.getView().findViewById(R.id.photosGridView);
        assertEquals(2, grid.getAdapter().getCount());
        // The empty-state text is hidden once the grid has items.
        assertEquals(View.GONE, photos.getView().findViewById(R.id.photosEmptyText).getVisibility());

        // Long-pressing position 0, which is a, asks for confirmation; the positive button removes
        // it.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        PageHost.click(PageHost.latest(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Collections.singletonList(b), AmemApp.imagesFiles);
        assertEquals(1, host.prefs().getInt("ImagesCount", 0));
        // The remaining picture moves down to Image0, so stored keys stay numbered from 0.
        assertEquals(b.getPath(), host.prefs().getString("Image0", ""));
        assertEquals(2, reloads());
    }

    @Test
    public void cancelledMissingUnknownOrRepeatedPicturesChangeNothing() throws Exception {
        File a = TestSupport.picture("DCIM/a.png", 40, 30);
        // This first pick stores a and sends the only reload the test expects.
        pick(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(a)));
        // A cancelled result is ignored even though it carries a readable picture.
        pick(Activity.RESULT_CANCELED, new Intent().setData(Uri.fromFile(TestSupport.picture("DCIM/b.png", 40, 30))));
        // An OK result with no data adds nothing.
        pick(Activity.RESULT_OK, null);
        // The clip mixes a repeat of a, a file that does not exist, and a content URI. None of
        // them may be added.
        ClipData clip = ClipData.newRawUri("", Uri.fromFile(a));
        clip.addItem(new ClipData.Item(Uri.fromFile(new File(a.getParentFile(), "gone.png"))));
        clip.addItem(new ClipData.Item(Uri.parse("content://media/external/images/media/7")));
        pick(Activity.RESULT_OK, clip(clip));

        assertEquals(Collections.singletonList(a), AmemApp.imagesFiles);
        // Still one reload, so picks that add nothing send no broadcast.
        assertEquals(1, reloads());
        assertFalse(host.prefs().contains("Image1"));
    }
}
