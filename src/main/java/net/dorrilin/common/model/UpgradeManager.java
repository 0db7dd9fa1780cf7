/*
 * Runs one-time database upgrade steps and records finished builds as boolean flags named "build_"
 * plus the build number in the "databaseReset" preferences. A call finds the highest recorded
 * build and, for each listed version above it that is not yet flagged, invokes the public method
 * "to_" plus that version by reflection. It then records the current build. On a fresh install,
 * with no flags at all, only the current build is recorded and no step runs.
 */
package net.dorrilin.common.model;

import android.content.SharedPreferences;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLUtil;

public class UpgradeManager {
    private static final String PREFIX = "build_";
    /**
     * Upgrade builds in ascending order; the admin app uses the second list, which is empty.
     */
    private static List<Integer> upgradeVersionsCommunity = PLUtil.newArrayList(1904000);
    private static List<Integer> upgradeVersionsAdmin = PLUtil.newArrayList();

    public void upgrade() {
        SharedPreferences prefs = PLApplication.getContext().getSharedPreferences("databaseReset", 0);
        Map<String, ?> allPrefs = prefs.getAll();

        // Handle the case of a first time install:
        if (allPrefs.isEmpty()) {
            prefs.edit().putBoolean(PREFIX + PLUtil.getBuildNumber(), true).apply();
            return;
        }

        Integer latestVersion = latestVersion(allPrefs.keySet());
        Data db = OpenHelperManager.getHelper(PLApplication.getContext(), Data.class);

        // A failing step breaks the loop, yet the current build is still recorded below, so later
        // runs skip every version up to it.
        for (int v : PLUtil.isAdminApp() ? upgradeVersionsAdmin : upgradeVersionsCommunity) {
            if (v <= latestVersion) continue;

            String versionPrefKey = PREFIX + v;

            if (prefs.getBoolean(versionPrefKey, false)) continue;

            String methodString = "to_" + v;

            try {
                PLLog.debug("Performing database upgrade for build " + v);

                // getMethod finds only public methods, so each step must be public and take a
                // single Data argument.
                Method method = UpgradeManager.class.getMethod(methodString, Data.class);

                method.invoke(this, db);

                prefs.edit().putBoolean(versionPrefKey, true).apply();
            } catch (NoSuchMethodException e) {
                PLLog.error("No such upgrade method: " + methodString + "()");
                break;
            } catch (IllegalAccessException e) {
                PLLog.error("Not allowed to call upgrade method " + methodString + "()", e);
                break;
            } catch (InvocationTargetException e) {
                PLLog.error("Error invoking upgrade method " + methodString + "()", e);
                break;
            }
        }

        // Finally, record that the current build is up to date so that
        // earlier upgrades are not run again.
        prefs.edit().putBoolean(PREFIX + PLUtil.getBuildNumber(), true).apply();

        OpenHelperManager.releaseHelper();
    }

    /**
     * Every key must be the prefix followed by an integer; keys build_1903000 and build_1904000
     * give 1904000.
     */
    public Integer latestVersion(Set<String> prefKeys) {
        List<Integer> versions = new ArrayList<>();

        for (String key : prefKeys) {
            versions.add(Integer.parseInt(key.substring(PREFIX.length())));
        }

        Collections.sort(versions);
        Collections.reverse(versions);

        return versions.get(0);
    }

    /**
     * Passes a null condition to DatabaseUtil.deleteWhere for the StreamItem table.
     */
    public void to_1904000(Data db) {
        DatabaseUtil.deleteWhere("StreamItem", null);
    }
}
