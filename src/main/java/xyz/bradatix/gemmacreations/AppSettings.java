/*
 * Holds the app's remotely tunable settings in a private SharedPreferences file, with a built-in
 * default for every key not yet stored. The getters read that file on each call, so values written
 * by refresh are seen on the next read. refresh pulls Firebase Remote Config values under the
 * gc_app_ prefix, keeps only those sent by the server, vets each one with approvedUrl, whitelists
 * or length and range limits, and stores the survivors. internal uses the stored base URL to
 * decide whether a link belongs to the site.
 */
package xyz.bradatix.gemmacreations;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

final class AppSettings {
    static final String DEFAULT_BASE = "https://studio.example/alex-studio/";
    private static final String PREFIX = "gc_app_";
    private static final String PREFS = "alex_app_remote_v1";

    private static SharedPreferences store(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static String base(Context c) { return store(c).getString("base_url", DEFAULT_BASE); }
    static String defaultPage(Context c) { return store(c).getString("default_page", "index.php"); }
    static String home(Context c) { return base(c) + defaultPage(c); }
    static String welcome(Context c) { return store(c).getString("welcome_message", "Alex-Studio"); }
    static String support(Context c) { return store(c).getString("support_url", DEFAULT_BASE + "contact-alex.php"); }
    static boolean maintenance(Context c) { return store(c).getBoolean("maintenance_enabled", false); }
    static String maintenanceMessage(Context c) {
        return store(c).getString("maintenance_message", "The shop is temporarily unavailable. Please check back shortly.");
    }
    static boolean updates(Context c) { return store(c).getBoolean("updates_enabled", false); }
    static int latestVersion(Context c) { return store(c).getInt("latest_version_code", 4); }
    static String latestName(Context c) { return store(c).getString("latest_version_name", "1.3"); }
    static String apkUrl(Context c) { return store(c).getString("apk_download_url", ""); }
    static String route(Context c, String u) { return base(c) + PushSupport.target(u); }

    /** Returns a normalized https URL, "" for an allowed blank value, or null if the value is rejected. */
    static String approvedUrl(String value, boolean mustBeDirectory, boolean allowBlank) {
        // A blank value is accepted only when allowBlank is set, which lets the download URL be
        // cleared remotely; otherwise null or anything over 600 characters is rejected.
        if (allowBlank && TextUtils.isEmpty(value)) return "";
        if (value == null || value.length() > 600) return null;
        Uri u;
        try { u = Uri.parse(value); } catch (RuntimeException ignored) { return null; }
        // Only plain https with a host and no explicit port, user info, query or fragment passes;
        // the result is rebuilt from host and path alone, so nothing else carries through.
        if (!"https".equalsIgnoreCase(u.getScheme()) || u.getHost() == null
                || u.getPort() != -1 || u.getUserInfo() != null
                || u.getQuery() != null || u.getFragment() != null) return null;
        String host = u.getHost().toLowerCase(Locale.US);
        // The host must be dotted labels ending in a 2 to 63 letter label, 4 to 253 characters in
        // all, so IP literals fail.
        if (!host.matches("(?=.{4,253}$)(?:[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?\\.)+[a-z]{2,63}")) return null;
        String path = u.getEncodedPath(); if (path == null || path.isEmpty()) path = "/";
        String lower = path.toLowerCase(Locale.US);
        // Rejects empty segments, encoded slashes, backslashes, dots or NULs, and dot segments
        // that could step outside the intended path.
        if (path.contains("//") || lower.contains("%2f") || lower.contains("%5c")
                || lower.contains("%2e") || lower.contains("%00")
                || path.contains("/../") || path.contains("/./")
                || path.endsWith("/..") || path.endsWith("/.")
                || path.contains("\\")) return null;
        if (mustBeDirectory) {
            if (path.matches("(?i).*\\.(php|html|aspx?)")) return null;
            if (!path.endsWith("/")) path += "/";
        }
        return "https://" + host + path;
    }

    static boolean internal(Context c, Uri u) {
        if (!"https".equalsIgnoreCase(u.getScheme()) || u.getHost() == null
                || u.getPort() != -1 || u.getUserInfo() != null) return false;
        // The base comes from preferences, so a remote change to base_url changes what counts as
        // internal.
        Uri base = Uri.parse(base(c));
        String path = u.getEncodedPath(), root = base.getEncodedPath();
        if (path == null || root == null) return false;
        String lower = path.toLowerCase(Locale.US);
        if (path.contains("//") || path.contains("\\") || lower.contains("%2f")
                || lower.contains("%5c") || lower.contains("%2e")) return false;
        // prefix is the root without its trailing slash so the bare directory matches: with root
        // /alex-studio/, both /alex-studio and /alex-studio/catalog.php pass but /alex-studio-x
        // fails.
        String prefix = root.length() > 1 ? root.substring(0, root.length() - 1) : root;
        return u.getHost().equalsIgnoreCase(base.getHost())
                && (path.equals(prefix) || path.startsWith(root));
    }

    static void refresh(Activity a, Runnable onDone) {
        FirebaseRemoteConfig rc = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(15 * 60).build();
        rc.setConfigSettingsAsync(settings);
        // The listener is tied to the activity, so it is dropped if the activity stops before the
        // fetch finishes.
        rc.fetchAndActivate().addOnCompleteListener(a, task -> {
            if (task.isSuccessful()) {
                Map<String, String> v = new HashMap<>();
                for (String k : new String[]{"base_url","default_page","welcome_message","support_url",
                        "maintenance_enabled","maintenance_message","updates_enabled",
                        "latest_version_code","latest_version_name","apk_download_url"}) {
                    FirebaseRemoteConfigValue value = rc.getValue(PREFIX + k);
                    // Only server-sourced values are copied, so in-app defaults never overwrite
                    // stored settings.
                    if (value.getSource() == FirebaseRemoteConfig.VALUE_SOURCE_REMOTE)
                        v.put(k, value.asString());
                }
                // Keys that are missing or fail their check are left out of the editor, keeping
                // the previous stored value or the getter default.
                SharedPreferences.Editor e = store(a).edit();
                String approved;
                String raw = v.get("base_url"); if (raw != null && (approved =
                        approvedUrl(raw, true, false)) != null) e.putString("base_url", approved);
                String page = v.get("default_page");
                if (page != null && (page.equals("index.php") || page.equals("catalog.php")
                        || page.equals("alex-gallery.php") || page.equals("contact-alex.php")))
                    e.putString("default_page", page);
                String msg = v.get("welcome_message");
                if (msg != null && msg.length() > 0 && msg.length() <= 80) e.putString("welcome_message", msg);
                raw = v.get("support_url"); if (raw != null && (approved =
                        approvedUrl(raw, false, false)) != null) e.putString("support_url", approved);
                raw = v.get("maintenance_message");
                if (raw != null && !raw.isEmpty() && raw.length() <= 250)
                    e.putString("maintenance_message", raw);
                // Any string other than true, in any case, stores false.
                if (v.containsKey("maintenance_enabled"))
                    e.putBoolean("maintenance_enabled", "true".equalsIgnoreCase(v.get("maintenance_enabled")));
                if (v.containsKey("updates_enabled"))
                    e.putBoolean("updates_enabled", "true".equalsIgnoreCase(v.get("updates_enabled")));
                raw = v.get("latest_version_code");
                if (raw != null) try {
                    int code = Integer.parseInt(raw);
                    // Accepts 1 through 100000; non-numeric text is ignored by the catch below.
                    if (code > 0 && code < 100001)
                        e.putInt("latest_version_code", code);
                } catch (NumberFormatException ignored) {}
                raw = v.get("latest_version_name"); if (raw != null && raw.length() > 0 && raw.length() < 32) e.putString("latest_version_name", raw);
                raw = v.get("apk_download_url"); if (raw != null && (approved =
                        approvedUrl(raw, false, true)) != null) e.putString("apk_download_url", approved);
                // apply updates the in-memory preferences at once and writes to disk in the
                // background.
                e.apply();
            }
            // Runs whether or not the fetch succeeded, so the caller proceeds with whatever
            // settings are stored.
            onDone.run();
        });
    }
}
