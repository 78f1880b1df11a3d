/*
 * Settings screen for the camera app, built from an XML preference resource. onCreate wires the
 * storage-folder, info and reset items, sets premium-dependent items through updateUi, and then
 * either starts the intro or runs initPreferences on a worker thread; when the intro result
 * returns, onActivityResult starts that worker instead. initPreferences attaches handlers that
 * check or request the overlay and location permissions and open links. Folder picks,
 * overlay-settings returns and billing results come back through onActivityResult, and location
 * grants through onRequestPermissionsResult. Billing updates reach the screen through onUiReady,
 * which reruns updateUi on the UI thread.
 */
package shu.gear.camera;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.provider.Settings;

import lib.gear.common.CamcorderUtils;
import lib.gear.common.CamcorderUtils.CaptureType;
import lib.gear.common.Logger;
import lib.gear.common.MediaFileStore;

import java.io.File;

import shu.gear.billing.BillingManager;

@SuppressWarnings("deprecation")
public class PrefActivity extends BaseActivity implements BillingManager.DataUpdater {

    /**
     * Assigned at the end of onCreate, after the first updateUi call, and set to null in
     * onDestroy; updateUi checks it for null, while onResume, openPremium and onActivityResult
     * call it directly.
     */
    private BillingManager billing;
    /**
     * Created in onCreate before any storage summary is computed; it resolves the folder and
     * stored tree path for each capture type and persists picks from the folder chooser.
     */
    private MediaFileStore storageHelper;


    /**
     * Runs on a worker thread started by startInitThread(), so checkbox and icon changes are
     * posted with runOnUiThread. Synchronized with updateUi, which removes items on the UI thread.
     */
    private synchronized void initPreferences() {

        Logger.debug("PrefActivity.initPreferences()");

        // live view
        final Preference liveViewAutoStart = findPreference("liveViewAutoStart");
        final CheckBoxPreference cbAutoStart = (CheckBoxPreference) liveViewAutoStart;
        // From API 30 (R) the auto-start item gets its summary text from resources; below that the
        // XML summary stays.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            runOnUiThread(() -> {
                cbAutoStart.setSummary(R.string.liveViewAutoStart_summary);
            });
        }
        // Reading the stored check state here lets the screen drop a stale 'on' when the overlay
        // permission is no longer granted.
        if (cbAutoStart.isChecked()) {
            if (!Settings.canDrawOverlays(this)) {
                runOnUiThread(() -> cbAutoStart.setChecked(false));
            }
        }
        // The click handler checks the overlay permission again each time the box is turned on.
        liveViewAutoStart.setOnPreferenceClickListener(preference -> handleLiveViewAutoStart(preference));

        // location tags
        final Preference locationTags = findPreference("locationTags");
        final CheckBoxPreference cbLocationTags = (CheckBoxPreference) locationTags;
        // A stored 'on' without the fine-location grant is turned off, so the checkbox matches the
        // granted permission.
        if (cbLocationTags.isChecked()) {
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                runOnUiThread(() -> cbLocationTags.setChecked(false));
            }
        }
        locationTags.setOnPreferenceClickListener(preference -> handleLocationTagsClick(preference));

        // privacy policy
        findPreference("policy").setOnPreferenceClickListener(preference -> openPrivacyPolicy(preference)
        );

        // contact by e-mail
        findPreference("email").setOnPreferenceClickListener(preference -> sendEmail(preference)
        );

        // show Camera Gear link
        findPreference("camera_gear").setOnPreferenceClickListener(preference -> openCameraGearUri(preference)
        );

        // show AioDigital link (one of two variants is chosen randomly)
        final Preference aio_digital = findPreference("aio_digital");
        // The link items below are null-checked, so the XML may omit them; the items above are
        // used without a check.
        if (aio_digital != null) {
            // Math.random() returns a value in [0, 1), so each variant is picked about half the
            // time; icon and click target are chosen in the same branch, so they always belong
            // together.
            if (Math.random() > 0.5) {
                runOnUiThread(() -> setAioDigital1Icon(aio_digital));
                aio_digital.setOnPreferenceClickListener(preference -> openAioDigital1Uri(preference));
            } else {
                runOnUiThread(() -> setAioDigital2Icon(aio_digital));
                aio_digital.setOnPreferenceClickListener(preference -> openAioDigital2Uri(preference));
            }
        }

        // show AioAnalog link
        final Preference aio_analog = findPreference("aio_analog");
        if (aio_analog != null) {
            aio_analog.setOnPreferenceClickListener(preference -> openAioAnalogUri(preference)
            );
        }

        // show CalendarAnalog link
        final Preference calendar_analog = findPreference("calendar_analog");
        if (calendar_analog != null) {
            calendar_analog.setOnPreferenceClickListener(preference -> openCalendarAnalogUri(preference)
            );
        }

        // show CalendarDigital link
        final Preference calendar_digital = findPreference("calendar_digital");
        if (calendar_digital != null) {
            calendar_digital.setOnPreferenceClickListener(preference -> openCalendarDigitalUri(preference)
            );
        }
    }

    private void startInitThread() {
        // Runs initPreferences off the UI thread; it is started from onCreate when the intro was
        // already seen, or from onActivityResult when the intro result arrives.
        Thread thread = new Thread(() -> runInitPreferences());
        thread.start();
    }

    /**
     * isChecked is read inside the click listener; when the box is on and overlay drawing is not
     * allowed, the system overlay settings page for this package opens with request code 102, and
     * onActivityResult re-evaluates the box on return.
     */
    private boolean handleLiveViewAutoStart(Preference preference) {
        final CheckBoxPreference cbAutoStart = (CheckBoxPreference) preference;
        if (cbAutoStart.isChecked()) {
            if (!Settings.canDrawOverlays(this)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, 102);
                return false;
            }
        }
        return true;
    }

    /**
     * Same pattern for location: a missing fine-location grant triggers a request with code 103,
     * and onRequestPermissionsResult unchecks the box on any denial.
     */
    private boolean handleLocationTagsClick(Preference preference) {
        final CheckBoxPreference cbLocationTags = (CheckBoxPreference) preference;
        if (cbLocationTags.isChecked()) {
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION
                }, 103);
                return false;
            }
        }
        return true;
    }

    private boolean openPrivacyPolicy(Preference preference) {
        return openUrl("http://policy.example/privacy-policy/");
    }

    private boolean sendEmail(Preference preference) {
        return composeEmail();
    }

    private boolean openCameraGearUri(Preference preference) {
        return openUriResource(R.string.camera_gear_uri);
    }

    private void setAioDigital1Icon(Preference preference) {
        preference.setIcon(getDrawable(R.drawable.aio_digital1));
    }

    private boolean openAioDigital1Uri(Preference preference) {
        return openUriResource(R.string.aio_digital1_uri);
    }

    private void setAioDigital2Icon(Preference preference) {
        preference.setIcon(getDrawable(R.drawable.aio_digital2));
    }

    private boolean openAioDigital2Uri(Preference preference) {
        return openUriResource(R.string.aio_digital2_uri);
    }

    private boolean openAioAnalogUri(Preference preference) {
        return openUriResource(R.string.aio_indigo_uri);
    }

    private boolean openCalendarAnalogUri(Preference preference) {
        return openUriResource(R.string.cal_analog_uri);
    }

    private boolean openCalendarDigitalUri(Preference preference) {
        return openUriResource(R.string.cal_digital_uri);
    }

    private void runInitPreferences() {
        initPreferences();
    }

    /**
     * Whatever IntroActivity.startIntro returns becomes the click listener's handled flag.
     */
    private boolean showInfo(Preference preference) {
        return IntroActivity.startIntro(this);
    }

    /**
     * Both pickers open the system folder chooser; only the request code differs, 4200 for
     * photo/video and 4201 for audio, which onActivityResult maps back to a capture type.
     */
    private boolean pickStorageLocationImage(Preference preference) {
        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 4200);
        return true;
    }

    private boolean pickStorageLocationAudio(Preference preference) {
        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 4201);
        return true;
    }

    private boolean resetSettings(Preference preference) {
        return clearSettings();
    }

    private void updateUiOnThread() {
        updateUi();
    }

    private boolean openPremium(Preference preference) {
        return billing.launchPurchaseFlow(this);
    }

    /**
     * Builds a readable summary from the stored tree URI string and the folder resolved for the
     * type. An empty path means no pick, so the type's default text shows; with no resolved folder
     * only the volume label is shown. Otherwise the absolute path is split on '/' and parts from
     * index i on are appended: /storage/emulated/0/DCIM/Camera splits into '', storage, emulated,
     * 0, DCIM, Camera, so i = 4 gives '<device>/DCIM/Camera'; /storage/ABCD-1234/DCIM with i = 3
     * gives '<sd>/DCIM'.
     */
    private void updateStorageSummary(String path, CaptureType captureType) {
        File file = storageHelper.getFolder(captureType);
        String s = "";
        if (path.isEmpty()) {
            s = getString(captureType == CaptureType.audio
                ? R.string.storageLocationAudio_default
                : R.string.storageLocation_default);
        }
        else {
            if (file == null) {
                if (path.contains("tree/primary")) {
                    s = getString(R.string.storageLocation_device);
                }
                else {
                    s = getString(R.string.storageLocation_sd);
                }
            }
            else {
                String[] dirs = file.getAbsolutePath().split("/");
                // i is the index of the first path part shown; every branch below overwrites the
                // initial 2.
                int i = 2;
                if (path.contains("tree/primary") ||
                    path.contains("tree/home") ||
                    path.contains("tree/downloads") ||
                    path.contains("tree/raw")) {
                    i = 4;
                    s = getString(R.string.storageLocation_device);
                    // For tree/raw URIs the shown tail starts at index 8 instead of 4.
                    if (path.contains("tree/raw")) {
                        i = 8;
                    }
                }
                else {
                    i = 3;
                    s = getString(R.string.storageLocation_sd);
                }
                // When the folder path has no more than i parts, only the volume label remains.
                while (dirs.length > i) {
                    s = s + "/" + dirs[i];
                    i++;
                }
            }
        }
        // The key follows the capture type, matching the two picker items wired in onCreate.
        findPreference(captureType == CaptureType.audio ? "storageLocationAudio" : "storageLocation").setSummary(s);
    }

    private void refreshStorageSummary(CaptureType captureType) {
        // Used at startup to show the folder saved in an earlier session.
        String path = storageHelper.getLocationPath(captureType);
        updateStorageSummary(path, captureType);
    }

    /**
     * Called from onCreate and, through onUiReady, after billing data changes; it must run on the
     * UI thread because it removes and edits items. The store is reloaded first so the checks
     * below see current values, and every removal is null-guarded, so repeated calls do nothing to
     * items already gone.
     */
    private synchronized void updateUi() {
        Logger.debug("PrefActivity.updateUi()");
        preferenceStore.reload();
        Preference getPremiumPref = findPreference("get_premium");
        PreferenceScreen prefScreen = this.getPreferenceScreen();
        // remove "Get Premium" preference item when user has premium
        boolean premium = BillingManager.isPremium(this);
        // The window title gains the premium label only for premium users.
        String s = getString(R.string.app_name);
        if (premium) {
            s = s + " " + getString(R.string.premium);
        }
        setTitle(s);
        if (premium) {
            if (null != getPremiumPref)
                prefScreen.removePreference(getPremiumPref);
            Preference trialPref = findPreference("trial");
            if (null != trialPref) {
                prefScreen.removePreference(trialPref);
            }
            Preference classicVsPremiumPref = findPreference("classic_vs_premium");
            if (null != classicVsPremiumPref) {
                prefScreen.removePreference(classicVsPremiumPref);
            }
            Preference storageLocation = findPreference("storageLocation");
            // Premium users may choose the image storage folder; this item is used without a null
            // check.
            storageLocation.setEnabled(true);
        } else {
            // regular (non-premium user)
            if (null != getPremiumPref) {
                // The price is appended only when billing exists and reports a non-empty price;
                // during the call from onCreate billing is still null, so the plain title stays
                // until onUiReady reruns this method.
                if (null != billing && !billing.price.isEmpty()) {
                    getPremiumPref.setTitle(getString(R.string.get_premium) + " (" + billing.price + ")");
                }
                getPremiumPref.setOnPreferenceClickListener(preference -> {
                    return openPremium(preference);
                });
            }
            Preference trial = findPreference("trial");
            if (trial != null) {
                // The trial item stays only while a trial is active.
                if (!BillingManager.isTrialActive(this, null)) {
                    prefScreen.removePreference(trial);
                }
            }
            Preference storageLocation = findPreference("storageLocation");
            // Non-premium users are held to the default folder: the item is disabled, its summary
            // reset, and the stored 'storageLocation' value cleared to an empty string on every
            // call.
            storageLocation.setEnabled(false);
            storageLocation.setSummary(getString(R.string.storageLocation_default));
            preferenceStore.putString("storageLocation", "");
        }
    }

    @Override
    public void onUiReady() {
        Logger.debug("PrefActivity.onUiReady()");

        // Without a preference store, updateUi could not reload it, so the callback does nothing.
        if (preferenceStore == null) {
            return;
        }

        // Posting to the UI thread lets this callback be invoked from any thread.
        runOnUiThread(() -> {
            updateUiOnThread();
        });
    }

    @Override
    public Context getContext() {
        Logger.debug("PrefActivity.getContext()");
        // Supplies the activity itself as the context for BillingManager.
        return this;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Back from the overlay settings page: the box stays checked only if overlay drawing is
        // now allowed.
        if (requestCode == 102) {
            final CheckBoxPreference cbAutoStart = (CheckBoxPreference) findPreference("liveViewAutoStart");
            if (cbAutoStart.isChecked()) {
                if (!Settings.canDrawOverlays(this)) {
                    runOnUiThread(() -> cbAutoStart.setChecked(false));
                }
            }
        }
        else if (requestCode == 10001) {
            // Pass on the activity result to the billing helper for handling
            if (!billing.handleActivityResult(requestCode, resultCode, data)) {
                super.onActivityResult(requestCode, resultCode, data);
            }
            else {
                Logger.debug("onActivityResult handled by IABUtil.");
            }
        }
        else {
            switch (requestCode) {
                case 4200:
                case 4201:
                    if (resultCode == RESULT_OK && data != null) {
                        Uri treeUri = data.getData();
                        if (treeUri == null) break;
                        String folderPath = treeUri.toString();
                        // Only the read and write grant bits from the returned intent are kept,
                        // since takePersistableUriPermission accepts just those modes.
                        int takeFlags = (data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
                        CaptureType captureType = (requestCode == 4201)
                            ? CaptureType.audio
                            : CaptureType.image;
                        try {
                            // Persisting the grant keeps access to the tree across restarts, which
                            // the saved path depends on.
                            getContentResolver().takePersistableUriPermission(treeUri, takeFlags);

                            // reject the Downloads content provider below API 26
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                                // When refused, break leaves the switch before the path is saved,
                                // although the grant taken above remains.
                                String authority = treeUri.getAuthority();
                                if (authority != null && authority.equals("com.android.providers.downloads.documents")) {
                                    showErrorResource(R.string.saf_permission_failed);
                                    break;
                                }
                            }
                            // On a failed store check the method returns without saving or
                            // updating the summary.
                            if (!storageHelper.isPermissionGranted(treeUri)) {
                                showErrorResource(R.string.saf_permission_failed);
                                return;
                            }
                            // persist the paths
                            storageHelper.savePath(folderPath, captureType);
                            updateStorageSummary(folderPath, captureType);
                        } catch (SecurityException e) {
                            e.printStackTrace();
                            Logger.report("gearCamera", e);
                            // A SecurityException only shows an error when no folder of this type
                            // was saved before; otherwise the previous choice remains stored.
                            if (storageHelper.getLocationPath(captureType).isEmpty()) {
                                showErrorResource(R.string.saf_permission_failed);
                            }
                        }
                    }
                    break;
                case IntroActivity.REQUEST_INTRO:
                    // back from the intro: initialise the preferences
                    startInitThread();
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug("PrefActivity.onCreate()");

        CamcorderUtils.useAlternateView(this);

        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.preference);

        Preference infoPref =  findPreference("show_info");
        infoPref.setOnPreferenceClickListener(preference -> {
            return showInfo(preference);
        });

        // The store must exist before refreshStorageSummary runs below.
        storageHelper = new MediaFileStore(getBaseContext());
        Preference pickStorageLocation = findPreference("storageLocation");
        if (pickStorageLocation != null) {
            pickStorageLocation.setOnPreferenceClickListener(preference -> {
                return pickStorageLocationImage(preference);
            });
            refreshStorageSummary(CaptureType.image);
            // When both picker items exist, the image item's title is tagged so the two can be
            // told apart.
            Preference pickStorageLocationAudio = findPreference("storageLocationAudio");
            if (pickStorageLocationAudio != null) {
                pickStorageLocation.setTitle(pickStorageLocation.getTitle() + " (Photo | Video)");
            }
        }
        pickStorageLocation = findPreference("storageLocationAudio");
        if (pickStorageLocation != null) {
            pickStorageLocation.setOnPreferenceClickListener(preference -> {
                return pickStorageLocationAudio(preference);
            });
            refreshStorageSummary(CaptureType.audio);
        }

        // allow user to reset settings
        Preference resetSettings = findPreference("resetSettings");
        resetSettings.setOnPreferenceClickListener(preference -> {
            return resetSettings(preference);
        });

        // The trial is started before updateUi, whose non-premium branch checks whether a trial is
        // active.
        BillingManager.startTrial(this);
        updateUi();

        // if the user hasn't seen intro yet -> start it first
        if (IntroActivity.wasIntroduced(this)) {

            // show the premium intro to non-premium users once
            if (!BillingManager.isPremium(this)) {
                // The premium intro is shown at most once, as recorded by IntroPremium.
                if (!IntroPremium.wasIntroducedPremium(this)) {
                    IntroPremium.startIntroPremiumForResult(this);
                }
            }

            // Runs only when the intro was already seen. Otherwise it is deferred to the intro's
            // result.
            startInitThread();

        } else {
            IntroActivity.startIntroForResult(this);
        }

        billing = BillingManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        Logger.debug("PrefActivity.onDestroy()");
        // dispose runs once; nulling the field makes a repeated call skip it and keeps updateUi's
        // null check meaningful.
        if (null != billing) {
            billing.dispose();
            billing = null;
        }
        Logger.debug("PrefActivity.onDestroy() super");
        super.onDestroy();
        Logger.debug("PrefActivity.Destroyed");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 103) {
            boolean permissionFailed = false;
            // Any single denial counts as failure; an empty result array, which the platform
            // delivers when the request is interrupted, leaves the box as it is.
            for (int grantResult : grantResults) {
                if (grantResult == PackageManager.PERMISSION_DENIED) {
                    // location is needed for media geotags
                    permissionFailed = true;
                    break;
                }
            }
            if (permissionFailed) {
                CheckBoxPreference cbLocationTags = (CheckBoxPreference) findPreference("locationTags");
                cbLocationTags.setChecked(false);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.debug("PrefActivity.onResume()");

        // Purchases are queried again on every resume, so premium state can change after returning
        // to this screen.
        billing.queryPurchasedItems(this);

        // needPermissions and needRestart come from BaseActivity and are acted on only once the
        // intro has been seen.
        if ((needPermissions || needRestart) && IntroActivity.wasIntroduced(this)) {
            if (needPermissions) {
                requestAppPermissions(
                    Manifest.permission.CAMERA,
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                );
            }
            if (needRestart) {
                applyPendingChanges();
            }
        }

    }
}
