/*
 * Robolectric tests that start MainActivity the way the launcher does, press its Update button and
 * check the screen texts, the alert dialogs and the installer intent it starts. Before each test,
 * an HTTPS server is started over a fresh temporary folder. The serve and serveApk helpers write
 * the version file and the APK into that folder at the paths the app requests. The install helper
 * puts a fake package "apollo.hos" with a chosen version into the shadow package manager.
 * clickUpdate then runs the main looper until the app's background work has re-enabled the button,
 * so the assertions after it see the final state.
 */
package com.sollerex.sollerex_eld_update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Random;

import updates.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    /**
     * The root of this folder is what the server serves, so a file written at
     * elog/apollo/version.txt answers the request path /elog/apollo/version.txt; JUnit gives each
     * test a new folder and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder served = new TemporaryFolder();

    private HttpsServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception
    {
        // FileProvider keeps its paths in a static cache, and each test here has a files folder of its own
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // The sCache field is private, so reflection must open it; clearing it before the activity
        // is built makes FileProvider read its paths again for this test's files folder.
        cache.setAccessible(true);
        ((Map<?, ?>)cache.get(null)).clear();
        server = UpdateServer.start(served.getRoot().toPath(),
                System.getProperty("javax.net.ssl.trustStore"), System.getProperty("javax.net.ssl.trustStorePassword"));
        // as Android starts the app: the launcher activity of the manifest
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.sollerex.sollerex_eld_update");
        // Fails early if the manifest's launcher activity is anything other than MainActivity.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, so its views exist and are
        // shown before any test looks them up.
        activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    @After
    public void tearDown()
    {
        // Stops with no delay; the test that stops the server itself calls stop a second time
        // here.
        server.stop(0);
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

    @Test
    public void updateInstallsTheAppWhenItIsMissing() throws Exception
    {
        byte[] apk = serveApk();
        clickUpdate();
        // Only the APK is served in this test, with no version.txt, and the installer is still
        // expected to start.
        assertEquals("App not found; proceed with installing app...", text(R.id.installed_version_text_view));
        assertInstallerStarted(apk);
    }

    @Test
    public void updateSaysWhenTheInstalledVersionIsTheLatest() throws Exception
    {
        install("2.1.0");
        serve("elog/apollo/version.txt", "2.1.0\n".getBytes(StandardCharsets.UTF_8));
        clickUpdate();
        assertEquals("2.1.0", text(R.id.installed_version_text_view));
        // The served file ends with a newline, so the shown text is trimmed before comparing.
        assertEquals("2.1.0", text(R.id.available_version_text_view).trim());
        assertEquals("No new update available at this time", text(R.id.status_textView));
        assertTrue(activity.findViewById(R.id.update_eld_button).isEnabled());
        // No activity started means no installer intent was sent.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void updateDownloadsAndInstallsAnotherVersion() throws Exception
    {
        install("2.0.0");
        serve("elog/apollo/version.txt", "2.1.0\n".getBytes(StandardCharsets.UTF_8));
        byte[] apk = serveApk();
        clickUpdate();
        assertEquals("2.1.0", text(R.id.available_version_text_view).trim());
        assertInstallerStarted(apk);
    }

    @Test
    public void updateSaysWhenTheServerCannotBeReached() throws Exception
    {
        // the download from a source address that the server doesn't have
        serveApk();
        ((EditText)activity.findViewById(R.id.source_editText)).setText("https://updates.example/elog/apollo/missing.apk");
        // The server answers 404 for missing.apk, and the app reports that with the same alert as
        // a lost connection.
        clickUpdate();
        assertNoInternetAlert();

        // the version check with the server down
        install("2.0.0");
        // With the server stopped, the version request cannot connect.
        server.stop(0);
        clickUpdate();
        assertNoInternetAlert();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void updateSaysWhenTheDownloadOrTheInstallerFails() throws Exception
    {
        // a source field that holds no address
        serveApk();
        EditText source = activity.findViewById(R.id.source_editText);
        source.setText("");
        clickUpdate();
        // An empty URL string has no scheme, so the exception text ends right after "no protocol:
        // ".
        assertAlert("Error: java.net.MalformedURLException: no protocol: ", "Correct source input and try again");

        // the APK that can't be written to the app's files
        source.setText("https://updates.example/elog/apollo/apollo-release.apk");
        File apk = new File(activity.getFilesDir(), "apollo-release.apk");
        // A directory at the APK's path keeps the download from being written; it is removed
        // afterwards so the next click can save the file.
        assertTrue(apk.mkdir());
        clickUpdate();
        assertNoInternetAlert();
        assertTrue(apk.delete());

        // no installer on the device
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        clickUpdate();
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertTrue(message(alert).startsWith("Failed to install: android.content.ActivityNotFoundException"));
        assertTrue(activity.findViewById(R.id.update_eld_button).isEnabled());
    }

    private void assertNoInternetAlert()
    {
        assertAlert("Error: No internet connection available", "Check internet connection and try again");
    }

    private void assertAlert(String message, String status)
    {
        // The alert checked is the dialog shown most recently.
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals(message, message(alert));
        alert.dismiss();
        assertEquals(status, text(R.id.status_textView));
        Button button = activity.findViewById(R.id.update_eld_button);
        assertTrue(button.isEnabled());
        assertTrue(button.hasFocus());
    }

    private void assertInstallerStarted(byte[] apk) throws Exception
    {
        // Byte-for-byte equality with the served data shows the whole download was saved under the
        // app's files folder.
        assertArrayEquals(apk, Files.readAllBytes(new File(activity.getFilesDir(), "apollo-release.apk").toPath()));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, intent.getAction());
        assertEquals("content", intent.getData().getScheme());
        // The authority must match the FileProvider declared for the app, and the read flag lets
        // the installer open the content URI.
        assertEquals("com.sollerex.sollerex_eld_update.fileprovider", intent.getData().getAuthority());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("Installation initiated", text(R.id.status_textView));
        assertTrue(activity.findViewById(R.id.update_eld_button).isEnabled());
    }

    private void clickUpdate() throws InterruptedException
    {
        Button button = activity.findViewById(R.id.update_eld_button);
        button.performClick();
        // the app's threads post their results to the main looper; the button is enabled again at the end
        long deadline = System.currentTimeMillis() + 20000;
        while (!button.isEnabled() && System.currentTimeMillis() < deadline)
        {
            Thread.sleep(20);
            // The sleep gives the app's threads time to post, and idle runs whatever they posted
            // to the main looper.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void install(String versionName)
    {
        PackageInfo info = new PackageInfo();
        // The tests register the app under this package name, and the screen shows its versionName
        // as the installed version.
        info.packageName = "apollo.hos";
        info.versionName = versionName;
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    private byte[] serveApk() throws Exception
    {
        // The random bytes come from a fixed seed, so the data is the same on every run, and any
        // truncated or changed download fails the array comparison.
        byte[] apk = new byte[300000];
        new Random(1).nextBytes(apk);
        return serve("elog/apollo/apollo-release.apk", apk);
    }

    private byte[] serve(String path, byte[] data) throws Exception
    {
        Path file = served.getRoot().toPath().resolve(path);
        // Creates the elog/apollo folders the first time a file is written under them.
        Files.createDirectories(file.getParent());
        Files.write(file, data);
        return data;
    }

    private String message(Dialog alert)
    {
        // android.R.id.message is the view that holds an AlertDialog's message text.
        return ((TextView)alert.findViewById(android.R.id.message)).getText().toString();
    }

    private String text(int id)
    {
        return ((TextView)activity.findViewById(id)).getText().toString();
    }
}
