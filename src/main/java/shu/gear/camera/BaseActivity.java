package shu.gear.camera;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.Toast;

import lib.gear.common.Logger;
import lib.gear.common.PreferenceStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the settings screen: the app's settings, its runtime permissions, a pending restart and
 * the links it opens.
 */
@SuppressWarnings("deprecation")
public class BaseActivity extends PreferenceActivity {
    private static final int REQUEST_APP_PERMISSIONS = 101;
    private static final String[] APP_PERMISSIONS = {
        Manifest.permission.CAMERA,
        Manifest.permission.RECORD_AUDIO,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE
    };

    protected PreferenceStore preferenceStore;
    /** Some app permission is missing and has not been asked for since the screen was created. */
    protected boolean needPermissions;
    /** A change takes effect only once the screen is recreated (applyPendingChanges). */
    protected boolean needRestart;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferenceStore = PreferenceStore.getInstance(this);
        needPermissions = !missingPermissions(APP_PERMISSIONS).isEmpty();
    }

    private List<String> missingPermissions(String... permissions) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing;
    }

    /**
     * Asks for those of the permissions that are missing. Asked once per screen: the permission
     * dialog pauses and resumes the screen, so a denial is not asked again on every resume.
     */
    protected void requestAppPermissions(String... permissions) {
        needPermissions = false;
        List<String> missing = missingPermissions(permissions);
        if (!missing.isEmpty()) {
            requestPermissions(missing.toArray(new String[0]), REQUEST_APP_PERMISSIONS);
        }
    }

    /** Carries out a pending restart: the screen is built anew from the stored settings. */
    protected void applyPendingChanges() {
        needRestart = false;
        recreate();
    }

    protected void showErrorResource(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
    }

    /** Clears the stored settings and recreates the screen, so that it shows the defaults. */
    protected boolean clearSettings() {
        Logger.debug("BaseActivity.clearSettings()");
        PreferenceManager.getDefaultSharedPreferences(this).edit().clear().commit();
        needRestart = true;
        applyPendingChanges();
        return true;
    }

    private boolean startViewer(Intent intent) {
        try {
            startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Logger.report("No app for " + intent.getData(), e);
            return false;
        }
    }

    protected boolean openUrl(String url) {
        return startViewer(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    protected boolean openUriResource(int resId) {
        return openUrl(getString(resId));
    }

    protected boolean composeEmail() {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@camera-gear.example"));
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        return startViewer(intent);
    }
}
