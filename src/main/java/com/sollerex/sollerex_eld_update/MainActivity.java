/*
 * Checks the installed versionName of the package apollo.hos against a version text fetched over
 * HTTPS. When the two differ, or the package is missing, it downloads an APK into app-internal
 * storage and passes it to the system installer. The button handler runs on the UI thread and
 * starts a worker thread for CheckELDVersion or DownloadELD. CheckELDVersion may in turn start
 * DownloadELD on a further thread. Results pass between threads through the instance fields at the
 * bottom of the class, and most view changes go back to the main thread through mHandler.
 */
package com.sollerex.sollerex_eld_update;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class MainActivity extends AppCompatActivity
{
    /**
     * The activity is constructed on the main thread, so the no-argument constructor binds this
     * handler to the main looper. Runnables posted from worker threads therefore run where views
     * may be changed.
     */
    private Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Button button = findViewById(R.id.update_eld_button);
        // Making the button focusable in touch mode and requesting focus lets it start focused, so
        // a key or D-pad press can trigger it without a touch first.
        button.setFocusable(true);
        button.setFocusableInTouchMode(true);
        button.requestFocus();
    }

    /**
     * Takes the clicked View, as a click handler does. It resets the status, version and progress
     * views and keeps the button disabled until a later step re-enables it. It reads the installed
     * versionName here on the UI thread, then runs the network step on a new thread, because
     * network access is not allowed on the main thread.
     */
    public void update_eld_button_click(View view) throws PackageManager.NameNotFoundException
    {
        TextView status_view = findViewById(R.id.status_textView);
        TextView installed_view = findViewById(R.id.installed_version_text_view);
        TextView available_view = findViewById(R.id.available_version_text_view);
        Button button = findViewById(R.id.update_eld_button);

        status_view.setText("Checking version...");
        installed_view.setText("...");
        available_view.setText("...");
        button.setEnabled(false);
        ProgressBar progressBar = findViewById(R.id.progressBar);
        progressBar.setProgress(0);

        // need_to_update is used as a 0/1 flag. Clearing it here stops a value left by an earlier
        // run from carrying over.
        need_to_update = 0;
        try
        {
            pkg_info_version = getPackageManager().getPackageInfo("apollo.hos", 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // The message is stored in pkg_info_version, so the installed-version view shows it.
            // Setting need_to_update = 1 skips the version check entirely.
            pkg_info_version = "App not found; proceed with installing app...";
            need_to_update = 1;
        }
        installed_view.setText(pkg_info_version);

        if(need_to_update == 1)
        {
            status_view.setText("Downloading...");
            button.setEnabled(false);
            progressBar.setProgress(0);

            // With nothing installed there is no version to compare, so the download starts at
            // once.
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    DownloadELD();
                }
            }).start();
        }
        else
        {
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    CheckELDVersion();
                }
            }).start();
        }
    }

    /**
     * Runs on a worker thread. It fetches the published version text and shows it, then compares
     * it with the versionName the click handler captured. A match re-enables the button. A
     * mismatch starts DownloadELD on another new thread. An I/O failure is reported as a lost
     * connection.
     */
    public void CheckELDVersion()
    {
        URL u;
        final String available_version_txt;
        try
        {
            u = new URL("https", "updates.example", "/elog/apollo/version.txt");
            try
            {
                // u.openStream() below opens its own connection, which is well-known URL
                // behaviour. This connect therefore acts as a reachability check, and its failure
                // lands in the IOException handler.
                URLConnection ucon = u.openConnection();
                ucon.connect();
                InputStream is = u.openStream();
                BufferedInputStream bis = new BufferedInputStream(is, 8192);

                // A single read into the 1000-byte version_data buffer. It returns at most 1000
                // bytes, possibly fewer than the body holds, and returns -1 on an empty body.
                // Math.max then turns -1 into length 0, which gives an empty string.
                int version_length = bis.read(version_data);
                bis.close();

                // available_version_txt is a final copy that the posted runnable can capture. The
                // field available_version keeps the same text for the comparison below.
                available_version_txt = available_version = new String(version_data, 0, Math.max(version_length, 0), "UTF-8");

                mHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        TextView available_version_view = findViewById(R.id.available_version_text_view);
                        available_version_view.setText(available_version_txt);
                    }
                });

                // Trimming both sides lets a body such as "2.1.0\n" match an installed "2.1.0".
                // Any other difference counts as an update, including a published version lower
                // than the installed one.
                if (available_version.trim().equals(pkg_info_version.trim()))
                {
                    need_to_update = 0;
                    mHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            TextView status_view = findViewById(R.id.status_textView);
                            status_view.setText("No new update available at this time");

                            Button button = findViewById(R.id.update_eld_button);
                            button.setEnabled(true);

                            ProgressBar progressBar = findViewById(R.id.progressBar);
                            progressBar.setProgress(0);
                        }
                    });
                }
                else
                {
                    need_to_update = 1;

                    // DownloadELD runs on yet another thread rather than inline, and this worker
                    // then ends.
                    new Thread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            DownloadELD();
                        }
                    }).start();
                }
            }
            catch (IOException e)
            {
                // Any failure to connect or read is reported as a missing connection. The reset of
                // status, button and progress is posted from inside the dialog runnable, so it
                // runs after the dialog has been shown.
                e.printStackTrace();
                mHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
                        alertDialog.setTitle("Alert");
                        alertDialog.setMessage("Error: No internet connection available");
                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                            }
                        });
                        alertDialog.show();

                        mHandler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                TextView status_view = findViewById(R.id.status_textView);
                                status_view.setText("Check internet connection and try again");

                                Button button = findViewById(R.id.update_eld_button);
                                button.setEnabled(true);

                                ProgressBar progressBar = findViewById(R.id.progressBar);
                                progressBar.setProgress(0);

                                button.setFocusable(true);
                                button.setFocusableInTouchMode(true);
                                button.requestFocus();
                            }
                        });
                    }
                });

            }
        }
        catch (MalformedURLException e)
        {
            // Only the URL constructor before the inner try can reach this handler.
            // MalformedURLException is an IOException, so one raised inside the inner try goes to
            // that inner handler instead.
            e.printStackTrace();
            AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
            alertDialog.setTitle("Alert");
            alertDialog.setMessage("Error: " + e);
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                }
            });
            alertDialog.show();
            mHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    TextView status_view = findViewById(R.id.status_textView);
                    status_view.setText("Correct source input and try again");

                    Button button = findViewById(R.id.update_eld_button);
                    button.setEnabled(true);

                    ProgressBar progressBar = findViewById(R.id.progressBar);
                    progressBar.setProgress(0);

                    button.setFocusable(true);
                    button.setFocusableInTouchMode(true);
                    button.requestFocus();
                }
            });
        }
    }

    /**
     * Runs on a worker thread. It streams the APK named by the path of the source field into the
     * app-internal file apollo-release.apk and posts progress as it goes. It then starts the
     * installer with a file or content Uri, depending on the Android version. Network and
     * local-file failures both end with the connection-error message. A source text that cannot be
     * parsed ends with the source-input message.
     */
    public void DownloadELD()
    {

        FileOutputStream downloaded_file;
        URL u;
        int downloading;
        boolean isAPKLowerThanN;
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
        {
            isAPKLowerThanN = true;
        }
        else
        {
            isAPKLowerThanN = false;
        }

        // Sets the downloading state again because this method is also reached through
        // CheckELDVersion. On that path the status still reads "Checking version...".
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                TextView status_view = findViewById(R.id.status_textView);
                status_view.setText("Downloading...");

                Button button = findViewById(R.id.update_eld_button);
                button.setEnabled(false);

                ProgressBar progressBar = findViewById(R.id.progressBar);
                progressBar.setProgress(0);
            }
        });
        try
        {
            EditText source_edit_text = findViewById(R.id.source_editText);
            u = new URL("https", "updates.example", new URL(source_edit_text.getText().toString()).getFile());
            try
            {
                URLConnection ucon = u.openConnection();
                ucon.connect();
                // getContentLength returns -1 when the server gives no usable length. The progress
                // runnable below skips updates in that case.
                lenghtOfFile = ucon.getContentLength();
                InputStream is = u.openStream();
                BufferedInputStream bis = new BufferedInputStream(is, 8192);

                // A 22,000,000-byte read buffer. Each read fills only part of it, up to what the
                // stream has ready, so it limits the chunk size, not the file size.
                byte data[] = new byte[22000000];
                try
                {
                    // Before Android N the installer reads the file directly, so it must be world-readable
                    if(isAPKLowerThanN)
                    {
                        downloaded_file = openFileOutput("apollo-release.apk", Context.MODE_WORLD_READABLE);
                    }
                    else
                    {
                        // From N on, MODE_WORLD_READABLE throws a SecurityException. The file
                        // therefore stays private, and the installer reads it through the content
                        // Uri granted below.
                        downloaded_file = openFileOutput("apollo-release.apk", Context.MODE_PRIVATE);
                    }

                    // Copy loop: reads until -1 (end of stream), adds each chunk's byte count to
                    // totalBytes, and writes exactly that many bytes.
                    downloading = bis.read(data);
                    while (downloading != -1)
                    {
                        totalBytes += downloading;

                        // The runnable reads totalBytes and lenghtOfFile when it runs on the main
                        // thread, not when it is posted, so it shows the latest count.
                        // totalBytes*100L is computed as a long because 22,000,000 * 100 =
                        // 2,200,000,000 would overflow an int. Example: 5,000,000 of 20,000,000
                        // bytes gives 25.
                        mHandler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                ProgressBar progressBar = findViewById(R.id.progressBar);
                                if (lenghtOfFile > 0)
                                {
                                    progressBar.setProgress((int)((totalBytes*100L)/lenghtOfFile));
                                }
                            }
                        });
                        downloaded_file.write(data, 0, downloading);
                        downloading = bis.read(data);
                    }
                    // Reset for the next download. Progress runnables still queued then compute 0,
                    // but the "Installing..." runnable posted below is queued after them and sets
                    // 100.
                    totalBytes = 0;
                    downloaded_file.flush();
                    downloaded_file.close();
                    bis.close();
                    mHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            TextView status_view = findViewById(R.id.status_textView);
                            status_view.setText("Installing...");

                            Button button = findViewById(R.id.update_eld_button);
                            button.setEnabled(false);

                            ProgressBar progressBar = findViewById(R.id.progressBar);
                            progressBar.setProgress(100);
                        }
                    });
                    // Download Finished; launch installer...
                    try
                    {
                        // Same name and folder as openFileOutput above, which writes into
                        // getFilesDir().
                        File toInstall = new File(getFilesDir(), "apollo-release.apk");
                        Intent intent = new Intent();
                        // Before N, the installer is started with ACTION_VIEW and the NEW_TASK
                        // flag. From N on, it uses ACTION_INSTALL_PACKAGE with a read grant so it
                        // can open the content Uri.
                        if(isAPKLowerThanN)
                        {
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        }
                        else
                        {
                            intent.setAction(Intent.ACTION_INSTALL_PACKAGE);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }
                        if(isAPKLowerThanN)
                        {
                            Uri apkUri = Uri.fromFile(toInstall);
                            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                        }
                        else
                        {
                            // The authority string has to equal the one the provider is declared
                            // with. getUriForFile throws IllegalArgumentException for a file
                            // outside the provider's configured paths.
                            Uri apkUri = FileProvider.getUriForFile(MainActivity.this,
                                            "com.sollerex.sollerex_eld_update.fileprovider",
                                            toInstall);
                            intent.setData(apkUri);
                        }
                        try
                        {
                            // The button is re-enabled once the installer activity starts. This
                            // activity gets no result telling it whether installation succeeded.
                            startActivity(intent);
                            mHandler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    TextView status_view = findViewById(R.id.status_textView);
                                    status_view.setText("Installation initiated");

                                    Button button = findViewById(R.id.update_eld_button);
                                    button.setEnabled(true);

                                    ProgressBar progressBar = findViewById(R.id.progressBar);
                                    progressBar.setProgress(0);
                                }
                            });
                        }
                        catch (Error e)
                        {
                            AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
                            alertDialog.setTitle("Alert");
                            alertDialog.setMessage("Failed to install: " + e);
                            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    dialog.dismiss();
                                }
                            });
                            alertDialog.show();
                            // Errors, as distinct from Exceptions, thrown while starting the
                            // installer are logged under the tag promptInstall.
                            Log.e("promptInstall", "Error::::" + e);
                        }
                        catch (final Exception e)
                        {
                            mHandler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
                                    alertDialog.setTitle("Alert");
                                    alertDialog.setMessage("Failed to install: " + e);
                                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener()
                                    {
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            dialog.dismiss();
                                        }
                                    });
                                    alertDialog.show();

                                    Button button = findViewById(R.id.update_eld_button);
                                    button.setEnabled(true);
                                }
                            });
                            Log.e("promptInstall", "Exception::::" + e);
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
                        alertDialog.setTitle("Alert");
                        alertDialog.setMessage("Failed to install: " + e);
                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                            }
                        });
                        alertDialog.show();
                        Log.e("promptInstall", "Exception (Outer)::::" + e);
                    }
                }
                catch (FileNotFoundException e)
                {
                    // Rethrown to the outer IOException handler. A failure opening or writing the
                    // local file is therefore reported with the same connection-error message as a
                    // network failure.
                    throw e;
                }
                catch (IOException e)
                {
                    throw e;
                }
            }
            catch(IOException e)
            {
                // Reached from connect, openStream, any read or write in the copy loop, or the
                // rethrows above.
                e.printStackTrace();
                mHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
                        alertDialog.setTitle("Alert");
                        alertDialog.setMessage("Error: No internet connection available");
                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                            }
                        });
                        alertDialog.show();

                        mHandler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                TextView status_view = findViewById(R.id.status_textView);
                                status_view.setText("Check internet connection and try again");

                                Button button = findViewById(R.id.update_eld_button);
                                button.setEnabled(true);

                                ProgressBar progressBar = findViewById(R.id.progressBar);
                                progressBar.setProgress(0);

                                button.setFocusable(true);
                                button.setFocusableInTouchMode(true);
                                button.requestFocus();
                            }
                        });
                    }
                });
            }
        }
        catch (final MalformedURLException e)
        {
            // Reached when the source field text cannot be parsed as a URL. The dialog and the
            // view reset are posted as two runnables, which run in the order they were posted.
            e.printStackTrace();
            mHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
                    alertDialog.setTitle("Alert");
                    alertDialog.setMessage("Error: " + e);
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    });
                    alertDialog.show();
                }
            });
            mHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    TextView status_view = findViewById(R.id.status_textView);
                    status_view.setText("Correct source input and try again");

                    Button button = findViewById(R.id.update_eld_button);
                    button.setEnabled(true);

                    ProgressBar progressBar = findViewById(R.id.progressBar);
                    progressBar.setProgress(0);

                    button.setFocusable(true);
                    button.setFocusableInTouchMode(true);
                    button.requestFocus();
                }
            });
        }
    }

    /**
     * Shared between the download worker and the progress runnables it posts. lenghtOfFile holds
     * the length from the latest connection, -1 when unknown.
     */
    int lenghtOfFile = 0;
    int totalBytes = 0;

    /**
     * Set by the click handler on the UI thread and read by CheckELDVersion on a worker thread. It
     * holds the not-found message when the package is missing.
     */
    String pkg_info_version = "";
    String available_version = "";
    /**
     * Receives the single read of the version file, so a version text longer than 1000 bytes is
     * cut to 1000.
     */
    byte[] version_data = new byte[1000];
    int timeout_counter = 0;
    /**
     * Holds 0 or 1 and is written on both the UI thread and worker threads.
     */
    int need_to_update = 0;
}
