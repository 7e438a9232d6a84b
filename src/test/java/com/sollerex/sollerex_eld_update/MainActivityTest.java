package com.sollerex.sollerex_eld_update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    private MainActivity activity;

    @Before
    public void setUp() throws Exception
    {
        // as Android starts the app: the launcher activity of the manifest
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.sollerex.sollerex_eld_update");
        activity = (MainActivity)Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
    }

    @Test
    public void startShowsTheUpdateScreen()
    {
        assertEquals("Status", text(R.id.status_text_label));
        assertEquals("Installed version", text(R.id.installed_version_text_label));
        assertEquals("Available version", text(R.id.available_version_text_label));
        assertEquals("Source", text(R.id.source_text_label));
        assertEquals("Press Update to check for a new version", text(R.id.status_textView));
        assertEquals("-", text(R.id.installed_version_text_view));
        assertEquals("-", text(R.id.available_version_text_view));
        assertEquals("https://updates.example/elog/apollo/apollo-release.apk", text(R.id.source_editText));
        assertEquals("Update", text(R.id.update_eld_button));
        assertTrue(activity.findViewById(R.id.update_eld_button).hasFocus());
        ProgressBar progressBar = activity.findViewById(R.id.progressBar);
        assertEquals(100, progressBar.getMax());
        assertFalse(progressBar.isIndeterminate());
    }

    private String text(int id)
    {
        return ((TextView)activity.findViewById(id)).getText().toString();
    }
}
