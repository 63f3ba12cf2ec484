/*
 * Starts PlaybackActivity through Robolectric's full setup with no extras and checks that its
 * content's first child is exactly a FrameLayout, compared by class so that a subclass fails.
 */
package com.jalvivia.xm_p2p_live;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.jalvivia.xm_p2p_live.actiivty.PlaybackActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaybackActivityTest {

    @Test
    public void opensWithItsLayout() {
        PlaybackActivity activity = Robolectric.buildActivity(PlaybackActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertEquals(FrameLayout.class, content.getChildAt(0).getClass());
    }
}
