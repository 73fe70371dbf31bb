package com.velbevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import com.velbevik.guides.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApplicationTest {
    @Test
    public void manifestStartsTheAppWithItsResources() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MtripApplication);
        assertEquals("Guides", app.getString(R.string.app_name));
    }
}
