package com.att.rs;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppResourcesTest {

    @Test
    public void applicationStartsAndReadsItsResources() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("com.att.rs", app.getPackageName());
        assertEquals("Remote Support", app.getString(R.string.app_name));
    }
}
