/*
 * Collects app-wide helpers built on the application context and platform services: defaults for
 * card contact fields read from device accounts and the phone line, a single status notification,
 * locale switching and lookup, and click handlers that turn a stored contact value into a dial,
 * mail, map, browser or Skype intent. Every click handler does nothing for a null value and starts
 * the intent with the caller's context; only the Skype path checks the installed package first and
 * falls back to the store page.
 */
package com.up5.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;

import com.up5.R;
import com.up5.Up5Application;
import com.up5.data.db.entity.CardActionType;

import java.util.Locale;

public class Utils {
    /**
     * Used both to test whether the Skype client is installed and as the explicit component that
     * receives chat intents.
     */
    public static final String SKYPE_PACKAGE = "com.skype.raider";
    public static final String SKYPE_ACTIVITY_MAIN = "com.skype.raider.Main";

    /**
     * Chooses a prefill source per type: the line number for phone, otherwise the first device
     * account of a matching account type; types with no case return null, and a null type makes
     * the switch throw NullPointerException.
     */
    public static String getDefaultActionTypeValue(CardActionType type) {
        String result = null;
        switch (type) {
            case TYPE_PHONE:
                result = getPhoneNumber();
                break;
            case TYPE_EMAIL:
                result = getAccountName("com.google");
                break;
            case TYPE_SKYPE:
                result = getAccountName("com.skype.contacts.sync");
                break;
            case TYPE_FACEBOOK:
                result = getAccountName("com.facebook.auth.login");
                break;
            case TYPE_LINKEDIN:
                result = getAccountName("com.linkedin.android");
                break;
            case TYPE_TWITTER:
                result = getAccountName("com.twitter.android.auth.login");
                break;
        }
        return result;
    }

    /**
     * Only the first account of the type is used; with none registered the result is null.
     */
    private static String getAccountName(String accountTypeToFind) {
        AccountManager accountManager = AccountManager.get(Up5Application.getApplication());
        Account[] accounts = accountManager.getAccountsByType(accountTypeToFind);
        return accounts.length > 0 ? accounts[0].name : null;
    }

    private static String getPhoneNumber() {
        TelephonyManager telephonyManager = (TelephonyManager) Up5Application.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getLine1Number();
    }

    /**
     * Posts with the fixed id 0, so each call replaces the notification shown by the previous one.
     */
    public static void makeNotification(String title, String text) {
        Context context = Up5Application.getApplication();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ico_edit)
                .setContentText(text)
                .setContentTitle(title);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(0, builder.build());
    }

    /**
     * Changes both the JVM default locale and the application resources' configuration; the fresh
     * Configuration carries only the locale.
     */
    public static void applyLanguage(String lang) {
        Locale myLocale = new Locale(lang);
        Locale.setDefault(myLocale);
        Configuration config = new Configuration();
        config.locale = myLocale;
        Context context = Up5Application.getApplication();
        context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
    }

    /**
     * Reads the resources' current locale, so after applyLanguage("en") this returns an empty
     * string, as that locale has no country.
     */
    public static String getCountry() {
        Configuration config = Up5Application.getApplication().getResources().getConfiguration();
        return config.locale.getCountry();
    }

    public static void phoneClicked(String value, Context context) {
        if (value != null) {
            // ACTION_DIAL only opens the dialer with the number filled in; it does not place the
            // call.
            Intent dialIntent = new Intent(Intent.ACTION_DIAL);
            dialIntent.setData(Uri.parse("tel:" + value));
            context.startActivity(dialIntent);
        }
    }

    public static void emailClicked(String value, Context context) {
        if (value != null) {
            // The message/rfc822 type limits the choice to mail apps; startActivity throws
            // ActivityNotFoundException if none is installed.
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{value});
            emailIntent.setType("message/rfc822");
            context.startActivity(emailIntent);
        }
    }

    public static void skypeClicked(String value, Context context) {
        if (value != null) {
            // Without the client, the store page for the Skype package opens instead and the value
            // is not used.
            if (!isSkypeClientInstalled(context)) {
                goToMarket("market://details?id=" + Utils.SKYPE_PACKAGE, context);
            } else {
                // For value "name" the URI is skype:name?chat, sent straight to the Skype main
                // activity in a new task.
                Uri skypeUri = Uri.parse("skype:" + value + "?chat");
                Intent intent=new Intent(Intent.ACTION_VIEW);
                intent.setData(skypeUri);
                intent.setComponent(new ComponentName(Utils.SKYPE_PACKAGE, Utils.SKYPE_ACTIVITY_MAIN));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        }
    }

    public static void facebookClicked(String value, Context context) {
        if (value != null) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/" + value));
            context.startActivity(browserIntent);
        }
    }

    public static void linkedinClicked(String value, Context context) {
        if (value != null) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.linkedin.com/in/" + value));
            context.startActivity(browserIntent);
        }
    }

    public static void twitterClicked(String value, Context context) {
        if (value != null) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/" + value));
            context.startActivity(browserIntent);
        }
    }

    public static void foursquareClicked(String value, Context context) {
        if (value != null) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://foursquare.com/" + value));
            context.startActivity(browserIntent);
        }
    }

    public static void vkontakteClicked(String value,Context context) {
        if (value != null) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://vk.com/" + value));
            context.startActivity(browserIntent);
        }
    }

    public static void addressClicked(String value, Context context) {
        if (value != null) {
            // Only spaces are converted, so "1 Main St" becomes .../maps/place/1+Main+St and other
            // characters pass through as typed.
            String fixedValue = value.replace(" ", "+");
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/maps/place/" + fixedValue));
            context.startActivity(browserIntent);
        }
    }

    public static void linkClicked(String value, Context context) {
        if (value != null) {
            String lowercaseValue = value.toLowerCase();
            String fixedValue = (lowercaseValue.startsWith("http://") || lowercaseValue.startsWith("https://"))
                ? value : "http://" + value;
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(fixedValue));
            context.startActivity(browserIntent);
        }
    }

    /**
     * Absence is detected only by getPackageInfo throwing NameNotFoundException.
     */
    private static boolean isSkypeClientInstalled(Context context) {
        boolean isInstalled = true;
        PackageManager packageManager = context.getPackageManager();
        try {
            packageManager.getPackageInfo(Utils.SKYPE_PACKAGE, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            isInstalled = false;
        }
        return isInstalled;
    }

    private static void goToMarket(String uri, Context context) {
        Uri marketUri = Uri.parse(uri);
        Intent myIntent = new Intent(Intent.ACTION_VIEW, marketUri);
        // NEW_TASK lets this start from a context that is not an activity.
        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(myIntent);
    }
}
