package x1;

import android.content.Context;

import com.evrebex.myou.update.UpdateSettings;

import java.io.File;

import utils.FileUtils;
import utils.Logger;

/**
 * The downloaded packages, patches and partial downloads in the download path.
 */
public class CacheManager {

    public static void clearCache(Context context) {
        File dir = new File(UpdateSettings.getDownloadPath(context));
        FileUtils.deleteDir(dir);
        Logger.info("update cache cleared: " + dir);
    }

    /**
     * With no update to install, the downloaded packages are of no use.
     */
    public static void clearOnNoUpdate(Context context) {
        clearCache(context);
    }
}
