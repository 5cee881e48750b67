/*
 * Bundles what the update channel needs: the hosting activity, one downloader bound to it, a
 * single-thread executor and the open-from-notification flag. isWebsiteBuild decides from the
 * recorded installer package whether this copy came from outside the store.
 */
package selfupdate;

import android.content.pm.PackageManager;
import android.os.Build;

import app.update.UpdateDownloader;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import vip.alshawaf.alshawaf_family.MainActivity;

/** State of the self-updater: the activity, the install executor and the downloader. */
public final class UpdateController {
    public final MainActivity activity;
    /**
     * A single worker thread, so tasks submitted here run one at a time in submission order.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final UpdateDownloader downloader;
    /** Set when MainActivity is opened from the update notification; read once by "consumeOpen". */
    public boolean openRequested;

    public UpdateController(MainActivity activity) {
        this.activity = activity;
        downloader = new UpdateDownloader(activity);
    }

    /** A build is a website build unless the store installed it. */
    @SuppressWarnings("deprecation")
    public boolean isWebsiteBuild() {
        PackageManager packageManager = activity.getPackageManager();
        String packageName = activity.getPackageName();
        String installer;
        try {
            // API 30 and newer read the install source; older releases fall back to the deprecated
            // installer lookup.
            installer = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    ? packageManager.getInstallSourceInfo(packageName).getInstallingPackageName()
                    : packageManager.getInstallerPackageName(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            installer = null;
        }
        // A null installer, including the failed lookup above, also counts as a website build.
        return !"com.android.vending".equals(installer);
    }
}
