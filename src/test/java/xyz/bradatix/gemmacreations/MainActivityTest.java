/*
 * Drives MainActivity under Robolectric against Remote Config templates written to temp files. It
 * checks the title and loaded page, the maintenance and update dialogs, which links stay in the
 * WebView, and which launch routes load. Tests expect settings to persist across launches within a
 * test. rejectedValuesAndFailedFetchKeepStoredOnes therefore depends on the order of its launches:
 * values accepted early must survive later bad or failed fetches.
 */
package xyz.bradatix.gemmacreations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity a;
    private WebView web;

    /** Publishes a Remote Config template of "key=value" lines; none at all makes the fetch fail. */
    private static void template(String... lines) throws IOException {
        File f = File.createTempFile("template", ".properties");
        try (FileWriter w = new FileWriter(f)) {
            // The gc_app_ prefix is added here so callers pass short keys.
            for (String line : lines) w.write("gc_app_" + line + "\n");
        }
        // A path to no file makes the fetch fail; an empty file would instead succeed with no
        // values.
        System.setProperty("firebase.remoteconfig.template", lines.length == 0 ? "missing" : f.getPath());
    }

    /** Starts the app, opened at data if given; gives its title and the page loaded. */
    private String launch(String data) {
        // setup runs the activity through resume; a null data gives the intent no route.
        a = Robolectric.buildActivity(MainActivity.class, new Intent().setData(data == null ? null : Uri.parse(data))).setup().get();
        // The WebView is the content frame's only child because onCreate passes it to
        // setContentView.
        web = (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        // getLastLoadedUrl is null when no page was loaded, as during maintenance.
        return a.getTitle() + " " + shadowOf(web).getLastLoadedUrl();
    }

    /** Gives the dialog's message and what its button opens. */
    private String dialog() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs work the click posted to the main looper before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(d).getMessage() + " " + shadowOf(a).getNextStartedActivity().getDataString();
    }

    @Test
    public void startLoadsRemoteHomeWithWelcomeTitle() throws IOException {
        template("base_url=https://shop.example/new", "default_page=catalog.php", "welcome_message=Hi");
        // The base has no trailing slash, yet the expected page is base/catalog.php.
        assertEquals("Hi https://shop.example/new/catalog.php", launch(null));
    }

    @Test
    public void rejectedValuesAndFailedFetchKeepStoredOnes() throws IOException {
        template();
        // The first fetch fails, so defaults apply: the default title and DEFAULT_BASE index.php.
        assertEquals("Alex-Studio " + AppSettings.DEFAULT_BASE + "index.php", launch(null));
        // These values should be accepted: a host with capitals, a page name and version 9.
        template("base_url=https://Shop.example/new", "default_page=alex-gallery.php", "latest_version_code=9");
        launch(null);
        // These values should be refused: another page name, version 0 and an empty welcome; the
        // final assertions show that the earlier page, the version and the default title remain.
        template("default_page=admin.php", "latest_version_code=0", "welcome_message=");
        launch(null);
        // These bases should be refused: plain http, an IP host, a port, user info, a query, dot
        // segments (raw or encoded), and a path ending in a file.
        for (String base : new String[]{"http://shop.example/x/", "https://10.0.0.1/", "https://shop.example:8443/x/",
                "https://u@shop.example/x/", "https://shop.example/x/?q", "https://shop.example/x/../", "https://shop.example/%2e/",
                "https://shop.example/x.php"}) {
            // A non-numeric version code should also be refused.
            template("base_url=" + base, "latest_version_code=x");
            launch(null);
        }
        // A final failed fetch must keep the stored values rather than reset them to defaults.
        template();
        assertEquals("Alex-Studio https://shop.example/new/alex-gallery.php", launch(null));
        assertEquals(9, AppSettings.latestVersion(a));
    }

    @Test
    public void maintenanceShowsMessageAndNoPage() throws IOException {
        // The capitalised TRUE is still expected to enable maintenance.
        template("maintenance_enabled=TRUE", "maintenance_message=Closed today");
        // The title is still set because show sets it before the maintenance check; null means no
        // page was loaded.
        assertEquals("Alex-Studio null", launch(null));
        // Support is expected to open the default contact page under DEFAULT_BASE.
        assertEquals("Closed today " + AppSettings.DEFAULT_BASE + "contact-alex.php", dialog());
    }

    @Test
    public void updateIsOfferedOnlyAboveOwnVersion() throws IOException {
        template("updates_enabled=true", "latest_version_code=4", "apk_download_url=https://shop.example/a.apk");
        launch(null);
        // Latest 4 must not exceed the app's own version code, but 5 must.
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        // This template omits apk_download_url, yet the offer uses the earlier URL, so the value
        // stored from the first fetch is expected to persist.
        template("updates_enabled=true", "latest_version_code=5", "latest_version_name=1.4");
        launch(null);
        assertEquals("Version 1.4 is available. https://shop.example/a.apk", dialog());
    }

    @Test
    public void internalLinksStayAndOthersOpenOutside() throws IOException {
        template();
        launch(null);
        // These links should stay in the WebView: a page under the base, and the base path with an
        // uppercase host and no trailing slash.
        for (String link : new String[]{AppSettings.DEFAULT_BASE + "catalog.php", "https://STUDIO.example/alex-studio"})
            assertFalse(link, shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
        // These links should go outside: http, another port, a path that only shares the base's
        // prefix, a doubled slash, an encoded dot segment, and another host.
        for (String link : new String[]{"http://studio.example/alex-studio/", "https://studio.example:444/alex-studio/",
                "https://studio.example/alex-studiox", "https://studio.example/alex-studio//x", "https://studio.example/alex-studio/%2e%2e/", "https://maps.example/"})
            assertTrue(link, shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
        Intent outside = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " https://maps.example/", outside.getAction() + " " + outside.getDataString());
    }

    @Test
    public void notificationRouteLoadsWhenInsideTheShop() throws IOException {
        template();
        // A route under the base loads as given, query included; the same path on another host
        // falls back to index.php.
        assertTrue(launch(AppSettings.DEFAULT_BASE + "catalog.php?id=7").endsWith("alex-studio/catalog.php?id=7"));
        assertTrue(launch("https://evil.example/alex-studio/x.php").endsWith("alex-studio/index.php"));
    }
}
