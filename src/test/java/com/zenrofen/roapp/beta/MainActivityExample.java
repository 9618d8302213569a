/*
 * Runs the app's launch activity under Robolectric and prints what happens. It seeds
 * DeviceStorageProvider with one primary calendar and one visible local group, then sends one
 * calendar call and one contact call through the activity's FlutterView. After each call,
 * playSystem drains the started intents: it grants and answers every permission request and prints
 * every other intent's data. Replies are printed by the Result from reply, so this test asserts
 * nothing and shows its outcome only on standard output.
 */
package com.zenrofen.roapp.beta;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import devicestorage.DeviceStorageProvider;
import io.flutter.app.FlutterActivity;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.view.FlutterView;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: runs the app as the host would. It plays the device (storage with one calendar and
 * one contacts group), the user (grants what the activity asks for) and the Dart side (one call
 * on each channel), and prints each reply and each view that the activity opens.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityExample {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(DeviceStorageProvider.class, "com.android.calendar");
        Robolectric.setupContentProvider(DeviceStorageProvider.class, "com.android.contacts");
        ContentValues calendar = new ContentValues();
        calendar.put("calendar_displayName", "Personal");
        calendar.put("isPrimary", 1);
        app.getContentResolver().insert(Uri.parse("content://com.android.calendar/calendars"), calendar);
        ContentValues group = new ContentValues();
        group.put("account_type", "local");
        group.put("group_visible", 1);
        app.getContentResolver().insert(Uri.parse("content://com.android.contacts/groups"), group);

        // The activity class is taken from the package's launch intent, so whatever the manifest
        // names as launcher is run; the cast below needs it to be a FlutterActivity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        FlutterView view = ((FlutterActivity) activity).getFlutterView();

        Map<String, Object> event = new HashMap<>();
        event.put("title", "Club meeting");
        event.put("description", "Weekly meeting");
        event.put("startDate", 1798794000000L);
        event.put("endDate", 1798797600000L);
        event.put("location", "Town hall");
        // The event has no id, so it is sent as a new event; playSystem then answers any
        // permission request it triggered.
        view.send(CalendarMethodCallHandler.CHANNEL_CALENDAR, new MethodCall("addEventToCalendar", event), reply("addEventToCalendar"));
        playSystem(app, activity);

        Map<String, Object> contact = new HashMap<>();
        contact.put("uid", "member-1");
        contact.put("givenName", "Ada");
        contact.put("familyName", "Lovelace");
        contact.put("business", "Analytical Engines");
        contact.put("businessEmail", "ada@example.org");
        contact.put("privatePhoneMobile", "+44 20 7946 0000");
        // The contact also has no id; its reply may come only once playSystem has delivered the
        // permission result.
        view.send(ContactMethodCallHandler.CHANNEL_CONTACT, new MethodCall("addContactToAddressBook", contact), reply("addContactToAddressBook"));
        playSystem(app, activity);
    }

    /**
     * The system's and the user's part: each permission request that the activity started is
     * granted and answered as the system answers it, and each view that it opened is printed.
     */
    private static void playSystem(Application app, Activity activity) {
        // Each getNextStartedActivity call removes one intent, so the loop ends once every started
        // activity has been handled.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.getAction())) {
                String[] permissions = started.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
                // Granting on the shadow application before delivering the result keeps the later
                // permission check consistent with the answer.
                shadowOf(app).grantPermissions(permissions);
                int[] granted = new int[permissions.length];
                Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
                Intent answer = new Intent()
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, granted);
                shadowOf(activity).receiveResult(started, Activity.RESULT_OK, answer);
            } else {
                // Any intent that is not a permission request is printed by its data uri, such as
                // the view of a stored event or contact.
                System.out.println("view opened: " + started.getData());
            }
        }
    }

    /**
     * The method name is prefixed so the two calls' replies can be told apart in the output.
     */
    private static MethodChannel.Result reply(String method) {
        return new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                System.out.println(method + ": success " + result);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                System.out.println(method + ": error " + errorCode + " " + errorMessage);
            }

            @Override
            public void notImplemented() {
                System.out.println(method + ": not implemented");
            }
        };
    }
}
