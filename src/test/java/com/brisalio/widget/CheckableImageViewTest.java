package com.brisalio.widget;

import android.app.Application;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CheckableImageViewTest {

    @Test
    public void checkedStateSelectsTheCheckedImageOfAStateList() {
        // As ThemedImageView's ImageThemer builds it: a checked image, then the catch-all.
        ColorDrawable checkedImage = new ColorDrawable(0xffff0000), plainImage = new ColorDrawable(0xff0000ff);
        StateListDrawable images = new StateListDrawable();
        images.addState(new int[]{android.R.attr.state_checked}, checkedImage);
        images.addState(new int[]{}, plainImage);

        CheckableImageView view = new CheckableImageView(RuntimeEnvironment.getApplication());
        view.setImageDrawable(images);
        assertSame(plainImage, view.getDrawable().getCurrent());

        view.setChecked(true);
        assertSame(checkedImage, view.getDrawable().getCurrent());

        view.toggle();
        assertSame(plainImage, view.getDrawable().getCurrent());
    }
}
