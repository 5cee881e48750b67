/*
 * Builds the navigation controller and the update controller, and registers one MethodChannel per
 * feature with a handler made from a kind number and its target. It then reads the launching
 * intent. Later intents arrive through onNewIntent and pass through the same readIntent, which
 * raises the notification and update flags and starts the installer's confirmation screen.
 */
package vip.alshawaf.alshawaf_family;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Bundle;

import app.platform.ChannelCallHandler;

import channel.MethodChannel;

import navigation.NavigationBarController;

import selfupdate.UpdateController;

/** The start: creates the channel handlers and registers them under their channel names. */
public class MainActivity extends Activity {
    /** Set when opened from a notification; read once by the notifications channel's "consumeOpen". */
    public boolean notificationOpened;
    public UpdateController updates;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NavigationBarController navigation = new NavigationBarController(this);
        // updates must exist before readIntent runs, because readIntent writes its openRequested
        // flag.
        updates = new UpdateController(this);
        new MethodChannel("family/navigation", new ChannelCallHandler(1, navigation));
        new MethodChannel("family/notifications", new ChannelCallHandler(2, this));
        new MethodChannel("family/update", new ChannelCallHandler(0, updates));
        readIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this newer intent from now on.
        setIntent(intent);
        readIntent(intent);
    }

    @SuppressWarnings("deprecation")
    private void readIntent(Intent intent) {
        // readIntent only raises these flags and never clears them.
        if (intent.getBooleanExtra("family_notifications", false)) notificationOpened = true;
        if (intent.getBooleanExtra("family_update_open", false)) updates.openRequested = true;
        // The installer asks the user to confirm the session that InstallTask committed.
        if (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, 0) == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // An intent without a status reads as 0, which is not the pending-user-action status,
            // so plain launches skip this.
            startActivity((Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT));
        }
    }
}
