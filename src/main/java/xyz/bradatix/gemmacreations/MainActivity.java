/*
 * Shows the shop's site in a full-screen WebView: links that AppSettings counts as internal load
 * in the view, and all others go to an outside app. onCreate builds the view, asks for
 * notification permission on API 33 and above, and then refreshes the settings. show runs as the
 * refresh callback. It sets the title, then either blocks with a maintenance dialog or loads the
 * launch route or home page. After loading, it offers an update when a newer version is published.
 */
package xyz.bradatix.gemmacreations;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** The launcher: refreshes the remote settings, then shows the shop's site in a WebView. */
public class MainActivity extends Activity {
    /**
     * Assigned before the settings refresh starts, because show loads pages into it.
     */
    private WebView web;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load the link itself; returning true cancels
                // that load after open has handed the link to another app.
                if (AppSettings.internal(MainActivity.this, Uri.parse(url))) return false;
                open(url);
                return true;
            }
        });
        setContentView(web);
        // Notifications need this runtime permission from API 33 on.
        if (Build.VERSION.SDK_INT >= 33)
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
        // show reads the refreshed values; MainActivityTest expects a page to load even when the
        // fetch fails, using kept or default values.
        AppSettings.refresh(this, this::show);
    }

    private void show() {
        setTitle(AppSettings.welcome(this));
        if (AppSettings.maintenance(this)) {
            new AlertDialog.Builder(this).setMessage(AppSettings.maintenanceMessage(this)).setCancelable(false)
                    .setPositiveButton("Support", (d, w) -> open(AppSettings.support(this))).show();
            // Returning here leaves the WebView empty and skips the update offer; the dialog
            // cannot be cancelled, so Support is its only button.
            return;
        }
        // The launch intent's data, such as a notification's route, loads only when internal;
        // otherwise the home page loads.
        Uri route = getIntent().getData();
        web.loadUrl(route != null && AppSettings.internal(this, route) ? route.toString() : AppSettings.home(this));
        // Stays 0 if the package lookup fails, so any published version above 0 is then offered.
        int own = 0;
        try {
            own = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException ignored) {}
        // All three must hold: updates are enabled, the published code is strictly above the
        // installed one, and there is a download URL.
        if (AppSettings.updates(this) && AppSettings.latestVersion(this) > own && !AppSettings.apkUrl(this).isEmpty())
            new AlertDialog.Builder(this).setMessage("Version " + AppSettings.latestName(this) + " is available.")
                    .setPositiveButton("Update", (d, w) -> open(AppSettings.apkUrl(this))).show();
    }

    private void open(String url) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
