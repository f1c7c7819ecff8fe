/*
 * Checks the ad activity's close-confirmation dialog: its texts in the default English and in a
 * Chinese locale, and how its panel turns with the device. The first test reaches the dialog and
 * the orientation listener through a presented ad; the second builds the dialog on a plain
 * activity.
 */
package com.cysarel.activity;

import android.app.Activity;
import android.view.View;

import com.cysarel.SdkTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

public class ConfirmDialogTest extends SdkTestCase {

    @Test
    public void englishDialogTurnsWithTheDevice() throws Exception {
        PlayableADActivity activity = present(preload(SERVED));
        activity.mConfirmDialog.show();
        View root = activity.mConfirmDialog.getWindow().getDecorView();
        for (String text : new String[]{"Closing ad will lose reward, still close?", "Close", "Continue"}) {
            find(root, text);
        }
        // The panel is the grandparent of the Note label.
        View panel = (View) find(root, "Note").getParent().getParent();

        // Sensor degrees paired with panel rotation: 90 gives 270, 180 stays 180, 270 gives 90,
        // and 10 or 45 leave the panel at 0.
        int[][] degreesToRotation = {{90, 270}, {180, 180}, {270, 90}, {10, 0}, {45, 0}};
        for (int[] turn : degreesToRotation) {
            activity.mOrientationListener.onOrientationChanged(turn[0]);
            assertEquals(turn[1], panel.getRotation(), 0f);
        }
    }

    @Test
    @Config(qualifiers = "zh")
    public void chineseDeviceGetsChineseText() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ConfirmDialog dialog = new ConfirmDialog(host);
        dialog.changeOrientation(ConfirmDialog.UPSIDE_DOWN); // not created yet: nothing to turn
        dialog.show();
        View root = dialog.getWindow().getDecorView();
        for (String text : new String[]{"注意", "跳过广告将失去奖励，是否跳过？", "跳过", "取消"}) {
            find(root, text);
        }
        assertEquals(0f, ((View) find(root, "注意").getParent().getParent()).getRotation(), 0f);
    }
}
