/*
 * Hands a stream to a video player: each play method builds an Intent carrying the URL, title and,
 * where supported, a user agent, and passes it to startActivity, aimed either at an external
 * player's package or class or at VitamioActivity in this app. The install checks ask
 * PackageManager for the package and treat NameNotFoundException as absent; they belong before the
 * matching play method, since startActivity throws ActivityNotFoundException when no target
 * resolves. The prompt methods show dialogs that send the user to a store listing, a download
 * address or SettingsGuard when a player is missing.
 */
package com.landetra.atlas;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;

/**
 * This class is used to initiate playback.
 * It also determines if any required video player is present or not.
 */
class PlayerLauncher {

    /**
     * Starts playback in VLC
     * @param title Title of the channel
     * @param url   Stream URL
     */
    static void playInVlc(Context context, String title, String url) {
        // Only the title travels as an extra; the stream URL is the intent data with a generic
        // video type, and setPackage limits resolution to that one package.
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.putExtras(bundle);
        intent.setDataAndType(Uri.parse(url), "video/*");
        intent.setPackage("org.videolan.vlc");
        context.startActivity(intent);
    }

    /**
     * Starts playback in XMTV player
     * @param title     Title of the channel
     * @param url       Stream URL
     * @param useragent Useragent string
     */
    static void playInXmtv(Context context, String title, String url, String useragent) {

        // The user agent is appended to the path after a space: url X with agent Y becomes "X
        // user-agent=Y". An empty agent leaves the url as it is; the string must not be null.
        if (!useragent.isEmpty())
            url += " user-agent=" + useragent;

        Bundle bundle = new Bundle();
        bundle.putString("path", url);
        bundle.putString("name", title);
        Intent intent = new Intent();
        // An explicit component, so the intent goes straight to that activity class and cannot
        // resolve when the app is absent.
        intent.setClassName("com.xmtvplayer.watch.live.streams",
                "org.zeipel.videoplayer.XMTVPlayer");
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    /**
     * Returns true if XMTV player is installed in this device or false otherwise.
     */
    static boolean isXmtvInstalled(Context context) {
        return isPackageInstalled(context, "com.xmtvplayer.watch.live.streams");
    }

    /**
     * Returns true if a package with given name is installed in
     * current device or not
     * @param context   Context
     * @param packageName   Package name
     */
    private static boolean isPackageInstalled(Context context, String packageName) {
        // GET_ACTIVITIES only widens the info returned; presence is decided solely by whether the
        // lookup throws.
        PackageManager packageManager = context.getPackageManager();
        try {
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Shows an alert dialog informing user that they need to install
     * XMTV player to play the stream
     * @param context Context
     */
    static void promptXmtvDownload(final Context context) {

        // OK opens the download address with ACTION_VIEW and leaves the choice of handler to the
        // system; No only closes the dialog.
        AlertDialog.Builder ad = new AlertDialog.Builder(context);
        ad.setTitle("Information");
        ad.setMessage("To play this stream you need XMTV, " +
                "press OK to start downloading");
        ad.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                        | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                intent.setData(Uri.parse(
                        "http://download.xmtvplayer.com:8080/apk/xmtvplayer.apk"));
                context.startActivity(intent);
            }
        });
        ad.setNegativeButton(android.R.string.no, null);
        ad.setIcon(R.drawable.ic_info_black_24dp).show();
    }

    /**
     * Starts playback in MX Player
     * @param title     Title of the channel
     * @param url       Stream URL
     * @param useragent Useragent string
     */
    static void playInMxPlayer(Context context, String title, String url, String useragent) {
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putBoolean("secure_uri", true);
        bundle.putInt("position", 0);
        bundle.putInt("video_zoom", 0);
        bundle.putBoolean("sticky", false);
        if (!useragent.isEmpty())
            bundle.putStringArray("headers", new String[]{"User-Agent", useragent});
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.putExtras(bundle);
        intent.setDataAndType(Uri.parse(url), "video/*");
        // Targets the paid package when installed, otherwise the free one, the same two packages
        // isMxInstalled accepts.
        intent.setPackage(getMxPackageName(context));
        context.startActivity(intent);
    }

    /**
     * Starts playback in Vitamio
     * @param title     Title of the channel
     * @param url       Stream URL
     * @param useragent Useragent string
     */
    static void playInVitamio(Context context, String title, String url, String useragent) {

        // Plays inside this app: VitamioActivity gets path, title and user agent as plain extras,
        // the agent even when empty.
        Intent intent = new Intent(context, VitamioActivity.class);
        intent.putExtra("path", url);
        intent.putExtra("title", title);
        intent.putExtra("user-agent", useragent);
        context.startActivity(intent);
    }

    /**
     * Returns true if MX Player (paid or free) is installed in this device or false otherwise.
     */
    static boolean isMxInstalled(Context context) {
        // Checks the paid package first and falls back to the free one, so true means either is
        // present.
        PackageManager packageManager = context.getPackageManager();
        try {
            packageManager.getPackageInfo("com.mxtech.videoplayer.pro", PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            try {
                packageManager.getPackageInfo("com.mxtech.videoplayer.ad", PackageManager.GET_ACTIVITIES);
                return true;
            } catch (PackageManager.NameNotFoundException e1) {
                return false;
            }
        }
    }

    /**
     * Returns true if VLC player is installed in this device or false otherwise.
     */
    static boolean isVlcInstalled(Context context) {
        return isPackageInstalled(context, "org.videolan.vlc");
    }

    /**
     * Reads the default-player preference only to choose the wording: when nothing is stored the
     * "-1" fallback picks the first message, and any stored value picks the second. Install tries
     * the store app's market scheme first and, if no app handles it, catches
     * ActivityNotFoundException and opens the same listing as a web page. Go to settings hands off
     * to SettingsGuard.showSettingsPasswordDialog; Cancel just closes.
     */
    static void promptMxInstall(final Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String currentDefaultPlayerValue = preferences.getString(context.getString(R.string.key_default_player), "-1");
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setTitle("Important");
        if(currentDefaultPlayerValue.equals("-1")) {
            alertDialog.setMessage("MX Player is not installed. " +
                    "We recommend you to install it. " +
                    "BUT if you do not want to use MX player then you can select any other player. " +
                    "If you face issues such as no video/audio, continuous buffering etc then " +
                    "please try MX or VLC player.");
        } else {
            alertDialog.setMessage("MX Player is selected as the default player but it is not installed in your device. " +
                    "We recommend you to install it. " +
                    "BUT if you do not want to use MX player then you can select any other player. " +
                    "If you face issues such as no video/audio, continuous buffering etc then " +
                    "please try MX or VLC player.");
        }
        alertDialog.setPositiveButton("Install", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=com.mxtech.videoplayer.ad"));
                    // NO_HISTORY keeps the store page out of the back stack once the user leaves
                    // it.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    context.startActivity(intent);
                } catch (android.content.ActivityNotFoundException anfe) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=com.mxtech.videoplayer.ad")));
                }
            }
        });
        alertDialog.setNegativeButton("Cancel", null);
        alertDialog.setNeutralButton("Go to settings", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SettingsGuard.showSettingsPasswordDialog(context);
            }
        });
        alertDialog.show();
    }

    /**
     * Same flow as promptMxInstall for the package checked by isVlcInstalled: wording depends on
     * whether a default player is stored, and Install falls back from the store app to the web
     * listing.
     */
    static void promptVlcInstall(final Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String currentDefaultPlayerValue = preferences.getString(context.getString(R.string.key_default_player), "-1");
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setTitle("Important");
        if(currentDefaultPlayerValue.equals("-1")) {
            alertDialog.setMessage("VLC Player is not installed. " +
                    "We recommend you to install it. " +
                    "BUT if you do not want to use VLC player then you can select any other player. " +
                    "If you face issues such as no video/audio, continuous buffering etc then " +
                    "please try MX or VLC player.");
        } else {
            alertDialog.setMessage("VLC Player is selected as the default player but it is not installed in your device. " +
                    "We recommend you to install it. " +
                    "BUT if you do not want to use VLC player then you can select any other player. " +
                    "If you face issues such as no video/audio, continuous buffering etc then " +
                    "please try MX or VLC player.");
        }
        alertDialog.setPositiveButton("Install", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=org.videolan.vlc"));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    context.startActivity(intent);
                } catch (android.content.ActivityNotFoundException anfe) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=org.videolan.vlc")));
                }
            }
        });
        alertDialog.setNegativeButton("Cancel", null);

        alertDialog.setNeutralButton("Go to settings", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SettingsGuard.showSettingsPasswordDialog(context);
            }
        });
        alertDialog.show();
    }

    // Returns the paid MX Player package if installed, otherwise the free one
    private static String getMxPackageName(Context context) {
        // Only these two names can come back, so playInMxPlayer targets the free package even when
        // neither is installed.
        return isPackageInstalled(context, "com.mxtech.videoplayer.pro") ? "com.mxtech.videoplayer.pro" : "com.mxtech.videoplayer.ad";
    }
}
