/*
 * Hosts the Flutter view, registers the generated plugins and binds the calendar and contacts
 * channel names to their handlers. It also routes permission results back to those handlers by
 * request code. On a grant, the parked call is run again through the handler's onMethodCall, which
 * checks the permission anew. If the grant array is empty or its first entry is not granted, the
 * parked call gets PERMISSION_DENIED. Only grantResults[0] is read, which is the write permission
 * because it comes first in each request.
 */
package com.zenrofen.roapp.beta;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Pair;

import io.flutter.app.FlutterActivity;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.GeneratedPluginRegistrant;

public class MainActivity extends FlutterActivity {

  /**
   * Each handler keeps this activity as its context for permission checks, content queries and
   * starting viewer activities.
   */
  private final CalendarMethodCallHandler calendarMethodCallHandler = new CalendarMethodCallHandler(this);
  private final ContactMethodCallHandler contactMethodCallHandler = new ContactMethodCallHandler(this);

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    GeneratedPluginRegistrant.registerWith(this);
    // Channels are bound after the plugins are registered, and both use the view created by
    // super.onCreate.
    new MethodChannel(getFlutterView(), CalendarMethodCallHandler.CHANNEL_CALENDAR).setMethodCallHandler(calendarMethodCallHandler);
    new MethodChannel(getFlutterView(), ContactMethodCallHandler.CHANNEL_CONTACT).setMethodCallHandler(contactMethodCallHandler);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case ContactMethodCallHandler.REQUEST_ID_PERMISSION_CONTACT: {
        // Removed before the grant check, so a denied request leaves nothing queued and is
        // answered as denied.
        Pair<MethodCall, MethodChannel.Result> methodCall = contactMethodCallHandler.remove();
        // An empty grantResults array, which Android delivers when the request is interrupted,
        // counts as a denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && methodCall != null) {
          contactMethodCallHandler.onMethodCall(methodCall.first, methodCall.second);
        } else if (methodCall != null) {
          methodCall.second.error("PERMISSION_DENIED", "Contacts permission denied.", null);
        }
        break;
      }
      case CalendarMethodCallHandler.REQUEST_ID_PERMISSION_CALENDAR: {
        // Same flow as contacts: the call is removed first, then replayed on a grant or answered
        // with the calendar denial error.
        Pair<MethodCall, MethodChannel.Result> methodCall = calendarMethodCallHandler.remove();
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && methodCall != null) {
          calendarMethodCallHandler.onMethodCall(methodCall.first, methodCall.second);
        } else if (methodCall != null) {
          methodCall.second.error("PERMISSION_DENIED", "Calendar permission denied.", null);
        }
        break;
      }
    }
  }
}
