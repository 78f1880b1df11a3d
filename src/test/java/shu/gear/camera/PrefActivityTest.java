/*
 * Tests PrefActivity, the settings list, under Robolectric: the items shown to free, trial and
 * premium users, the intros it starts, the permissions and system screens its items ask for, the
 * storage folders it keeps and BillingManager's one-hour trial. Before and after each test,
 * resetBilling clears BillingManager's static state and fake purchases. A test may then mark the
 * intros seen or add a purchase before start builds the activity. start waits until the setup has
 * attached the item listeners. click, next and pick act on the list and read the intents it
 * starts, and assertions read the items or the default shared preferences.
 */
package shu.gear.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Calendar;

import shu.gear.billing.BillingManager;
import shu.gear.billing.IabHelper;
import shu.gear.billing.Purchase;
import shu.gear.billing.SecurePreferences;
import shu.gear.billing.TextActivity;

@RunWith(RobolectricTestRunner.class)
public class PrefActivityTest {
    private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;
    /**
     * Prefix of the document-tree URIs fed back as folder picks; the part after it names the
     * volume and folder.
     */
    private static final String TREE = "content://com.android.externalstorage.documents/tree/";
    /**
     * Both grant flags; a pick carrying only read access is refused.
     */
    private static final int RW = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
    private static final long MINUTE = 60_000;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The default shared preferences, the store the checkboxes and folders are read from.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private ActivityController<PrefActivity> controller;
    private PrefActivity activity;

    /**
     * Runs before and after every test so BillingManager's static instance, count and secure
     * preferences never carry over, no purchases are faked and external storage sits at one fixed
     * path.
     */
    @Before
    @After
    public void resetBilling() throws Exception {
        billingField("instance").set(null, null);
        billingField("refCount").set(null, 0);
        billingField("securePrefs").set(null, null);
        IabHelper.setTestPurchases();
        ShadowEnvironment.setExternalStorageDirectory(Paths.get("/storage/emulated/0"));
    }

    private static Field billingField(String name) throws Exception {
        Field field = BillingManager.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * Reads the stored trial start; the secure preferences must already exist, which start or a
     * BillingManager call ensures.
     */
    private static String trialTime() throws Exception {
        return ((SecurePreferences) billingField("securePrefs").get(null)).getString("trial_time");
    }

    private static long now() {
        return Calendar.getInstance().getTimeInMillis();
    }

    /**
     * A subscription purchased now, which makes the user premium.
     */
    private static void premium() {
        IabHelper.setTestPurchases(new Purchase("sub_gear_camera_premium", "GPA.1", now(), ""));
    }

    /**
     * Creating both intros marks them seen, so start goes on to wait for the setup.
     */
    private static void introduce() {
        Robolectric.buildActivity(IntroActivity.class).create();
        Robolectric.buildActivity(IntroPremium.class).create();
    }

    /**
     * Waits for the setup only once the intro was seen, because before that the item listeners are
     * not set.
     */
    private void start() throws InterruptedException {
        controller = Robolectric.buildActivity(PrefActivity.class).setup();
        idle();
        if (IntroActivity.wasIntroduced(app)) {
            awaitInit();
        }
    }

    private void restart() throws InterruptedException {
        controller.pause().stop().destroy();
        start();
    }

    /**
     * Runs pending main-thread work and picks up the current activity, which changes after a reset
     * recreates it.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        activity = controller.get();
    }

    /**
     * Polls every 10 ms, up to 1000 times, for calendar_digital's click listener as the sign that
     * setup finished.
     */
    private void awaitInit() throws InterruptedException {
        for (int i = 0; i < 1000 && pref("calendar_digital").getOnPreferenceClickListener() == null; i++) {
            Thread.sleep(10);
        }
        idle();
    }

    private Preference pref(String key) {
        return activity.findPreference(key);
    }

    private boolean checked(String key) {
        return ((CheckBoxPreference) pref(key)).isChecked();
    }

    private String str(int id) {
        return activity.getString(id);
    }

    /**
     * Titles of the items as listed, each followed by '|', so a prefix check tests what comes
     * first.
     */
    private String shown() {
        ListAdapter adapter = activity.getListView().getAdapter();
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.append(((Preference) adapter.getItem(i)).getTitle()).append('|');
        }
        return titles.toString();
    }

    /**
     * Forgets earlier started activities so next sees only this click's intent; an item not in the
     * list fails the test.
     */
    private void click(String key) {
        shadowOf(activity).clearNextStartedActivities();
        ListView list = activity.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == pref(key)) {
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        fail(key + " is not shown");
    }

    private IntentForResult next() {
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /**
     * Answers the folder picker with the URI and flags, and returns the request code the item
     * used.
     */
    private int pick(String key, String uri, int flags) {
        click(key);
        IntentForResult request = next();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.intent.getAction());
        shadowOf(activity).callOnActivityResult(request.requestCode, Activity.RESULT_OK,
            new Intent().setData(Uri.parse(uri)).addFlags(flags));
        return request.requestCode;
    }

    @Test
    public void firstStartShowsItemsStartsTrialAndSetsUpItemsAfterIntro() throws Exception {
        long before = now();
        start();
        assertEquals("Camera Gear", activity.getTitle().toString());
        assertEquals("Get Premium|Trial|Classic and Premium|How it works|Live view|Location tags|"
            + "Storage location (Photo | Video)|Storage location (Audio)|Reset settings|Privacy policy|"
            + "Contact by e-mail|Camera Gear|AIO Digital|AIO Analog|Calendar Analog|Calendar Digital|", shown());
        // The first start stores the trial start between the two times read around it.
        long trial = Long.parseLong(trialTime());
        assertTrue(trial >= before && trial <= now());

        IntentForResult intro = next();
        assertEquals(IntroActivity.class.getName(), intro.intent.getComponent().getClassName());
        // Until the intro is closed, the setup has not attached the item listeners.
        assertNull(pref("calendar_digital").getOnPreferenceClickListener());
        IntroActivity shown = Robolectric.buildActivity(IntroActivity.class, intro.intent).setup().get();
        shown.findViewById(R.id.intro_close).performClick();
        shadowOf(activity).callOnActivityResult(intro.requestCode, shadowOf(shown).getResultCode(), null);
        awaitInit();
        assertEquals(str(R.string.liveViewAutoStart_summary), pref("liveViewAutoStart").getSummary());
        assertNotNull(pref("calendar_digital").getOnPreferenceClickListener());
    }

    @Test
    public void premiumIntroShowsOnceAndInfoShowsIntroAgain() throws Exception {
        // With the first intro already seen, the premium intro comes next and shows only once.
        Watch.grantPermissions();
        Robolectric.buildActivity(IntroActivity.class).create();
        start();
        IntentForResult premiumIntro = next();
        assertEquals(IntroPremium.class.getName(), premiumIntro.intent.getComponent().getClassName());
        Robolectric.buildActivity(IntroPremium.class, premiumIntro.intent).create();
        restart();
        assertNull(next());
        // show_info opens the intro again.
        click("show_info");
        assertEquals(IntroActivity.class.getName(), next().intent.getComponent().getClassName());
    }

    @Test
    public void liveViewAutoStartAsksForOverlayPermissionAndUnchecksWithout() throws Exception {
        introduce();
        start();
        click("liveViewAutoStart");
        IntentForResult request = next();
        // Auto start sends the user to the overlay permission screen for this package, and a
        // cancel leaves it unchecked and stored false.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.getAction());
        assertEquals("package:shu.gear.camera", request.intent.getDataString());
        shadowOf(activity).callOnActivityResult(request.requestCode, Activity.RESULT_CANCELED, null);
        assertFalse(checked("liveViewAutoStart"));
        assertFalse(prefs.getBoolean("liveViewAutoStart", true));
    }

    @Test
    public void locationTagsAskForFineLocationAndUncheckOnDenial() throws Exception {
        introduce();
        start();
        click("locationTags");
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Location tags ask only for fine location; a denial unchecks the item and stores false.
        assertArrayEquals(new String[]{FINE}, request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(checked("locationTags"));
        assertFalse(prefs.getBoolean("locationTags", true));
    }

    @Test
    public void checkboxesStayCheckedOnlyWithTheirPermission() throws Exception {
        introduce();
        prefs.edit().putBoolean("liveViewAutoStart", true).putBoolean("locationTags", true).commit();
        start();
        // A stored true without its permission is shown unchecked.
        assertFalse(checked("liveViewAutoStart"));
        assertFalse(checked("locationTags"));

        // An empty permission result keeps location tags checked.
        click("locationTags");
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
            new String[0], new int[0]);
        assertTrue(checked("locationTags"));

        click("liveViewAutoStart");
        IntentForResult request = next();
        // Granting overlays before the result keeps auto start checked.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(activity).callOnActivityResult(request.requestCode, Activity.RESULT_OK, null);
        assertTrue(checked("liveViewAutoStart"));

        shadowOf(app).grantPermissions(FINE);
        restart();
        assertTrue(checked("liveViewAutoStart"));
        assertTrue(checked("locationTags"));
        // With both permissions present, unchecking and checking again asks for nothing.
        click("liveViewAutoStart");
        click("liveViewAutoStart");
        assertNull(next());
        assertTrue(checked("liveViewAutoStart"));
    }

    @Test
    public void linkItemsOpenTheirAddressesAndEmailOpensMail() throws Exception {
        introduce();
        start();
        // Which address the AIO Digital item opens follows the icon it was given.
        boolean aio1 = shadowOf(pref("aio_digital").getIcon()).getCreatedFromResId() == R.drawable.aio_digital1;
        String[] keys = {"policy", "camera_gear", "aio_digital", "aio_analog", "calendar_analog", "calendar_digital"};
        String[] uris = {"http://policy.example/privacy-policy/", str(R.string.camera_gear_uri), str(aio1 ? R.string.aio_digital1_uri : R.string.aio_digital2_uri),
            str(R.string.aio_indigo_uri), str(R.string.cal_analog_uri), str(R.string.cal_digital_uri)};
        for (int i = 0; i < keys.length; i++) {
            click(keys[i]);
            Intent view = next().intent;
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(uris[i], view.getDataString());
        }
        // The e-mail item opens a mailto address with the app's name as the subject.
        click("email");
        Intent mail = next().intent;
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("Camera Gear", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void storageLocationsArePickedKeptAndSummarised() throws Exception {
        premium();
        introduce();
        start();
        // Photo and audio picks use request codes 4200 and 4201; a read-only audio grant shows a
        // toast and stores nothing.
        assertEquals(4200, pick("storageLocation", TREE + "primary%3ADCIM%2FCam", RW));
        assertEquals(TREE + "primary%3ADCIM%2FCam", prefs.getString("storageLocation", ""));
        assertEquals(4201, pick("storageLocationAudio", TREE + "primary%3AMusic", Intent.FLAG_GRANT_READ_URI_PERMISSION));
        assertEquals(str(R.string.saf_permission_failed), ShadowToast.getTextOfLatestToast());
        assertEquals("", prefs.getString("storageLocationAudio", ""));
        pick("storageLocationAudio", TREE + "primary%3AMusic", RW);
        restart();
        // Summaries survive a restart: the primary volume reads Device, followed by the folder
        // path.
        assertEquals("Device/DCIM/Cam", pref("storageLocation").getSummary());
        assertEquals("Device/Music", pref("storageLocationAudio").getSummary());
    }

    @Test
    public void storageSummaryNamesDeviceOrSdCardAndTheFolder() throws Exception {
        introduce();
        start();
        assertEquals(str(R.string.storageLocationAudio_default), pref("storageLocationAudio").getSummary());
        // Summaries follow the tree id: primary is Device plus the folder, another volume id is SD
        // card plus the folder, a downloads raw path is Device, and an id without a colon is SD
        // card.
        String[][] cases = {
            {TREE + "primary%3AMusic%2FRec", "Device/Music/Rec"},
            {TREE + "primary%3A", "Device"},
            {TREE + "ABCD-1234%3AAudio", "SD card/Audio"},
            {"content://com.android.providers.downloads.documents/tree/raw%3A%2Fstorage%2Femulated%2F0%2FDownload", "Device"},
            {"content://com.example.documents/tree/primary%3AMusic", "Device"},
            {"content://com.example.documents/tree/Music", "SD card"}};
        for (String[] c : cases) {
            pick("storageLocationAudio", c[0], RW);
            assertEquals(c[0], c[1], pref("storageLocationAudio").getSummary());
        }
    }

    @Test
    public void resetSettingsClearsStoredSettingsButNotTheTrial() throws Exception {
        introduce();
        start();
        shadowOf(app).grantPermissions(FINE);
        click("locationTags");
        assertTrue(prefs.getBoolean("locationTags", false));
        String trial = trialTime();
        // Reset recreates the activity, so the instance must differ and the checkbox must be
        // cleared while the trial start stays.
        PrefActivity before = activity;
        click("resetSettings");
        assertNotSame(before, activity);
        assertFalse(prefs.getBoolean("locationTags", true));
        assertFalse(checked("locationTags"));
        assertEquals(trial, trialTime());
    }

    @Test
    public void getPremiumEndsUnpaidWithTheSubscriptionExplanation() throws Exception {
        introduce();
        start();
        click("get_premium");
        Intent explanation = next().intent;
        assertEquals(TextActivity.class.getName(), explanation.getComponent().getClassName());
        TextActivity text = Robolectric.buildActivity(TextActivity.class, explanation).setup().get();
        assertEquals(str(R.string.subscription_explanation_title),
            ((TextView) text.findViewById(R.id.text_title)).getText().toString());
        assertEquals(str(R.string.subscription_explanation_text),
            ((TextView) text.findViewById(R.id.text_body)).getText().toString());
        // Opening the explanation buys nothing, so the premium and trial items stay first.
        assertFalse(BillingManager.isPremium(activity));
        assertTrue(shown().startsWith("Get Premium|Trial|"));
    }

    @Test
    public void premiumUserSeesNoPremiumOrTrialItems() throws Exception {
        premium();
        introduce();
        start();
        // Premium changes the title, hides the premium and trial items and enables the photo
        // storage item.
        assertEquals("Camera Gear Premium", activity.getTitle().toString());
        assertTrue(shown().startsWith("How it works|"));
        assertTrue(pref("storageLocation").isEnabled());
    }

    @Test
    public void resumeAsksForMissingAppPermissionsAfterTheIntro() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        start();
        // No permission is asked for before the intro; once it is seen, resume asks for the three
        // missing ones in this order, leaving out the granted camera.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        Robolectric.buildActivity(IntroActivity.class, next().intent).create();
        controller.pause().resume();
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));
    }

    @Test
    public void trialLastsOneHourFromItsStoredStart() throws Exception {
        // A null start reads the stored one; with none stored, the trial counts as active.
        assertTrue(BillingManager.isTrialActive(app, null));
        // The trial lasts one hour: 59 minutes back is active, and a start a minute ahead is not.
        assertTrue(BillingManager.isTrialActive(app, String.valueOf(now() - 59 * MINUTE)));
        assertFalse(BillingManager.isTrialActive(app, String.valueOf(now() + MINUTE)));
        BillingManager.startTrial(app);
        assertTrue(BillingManager.isTrialActive(app, null));
        String ended = String.valueOf(now() - 61 * MINUTE);
        // A passed start is stored, so 61 minutes back makes the trial end.
        assertFalse(BillingManager.isTrialActive(app, ended));
        assertEquals(ended, trialTime());
        // A second startTrial leaves that ended start in place, so the trial stays over.
        BillingManager.startTrial(app);
        assertFalse(BillingManager.isTrialActive(app, null));
    }

    @Test
    public void freeUserWithoutTrialGetsPremiumOfferAndDefaultPhotoStorage() throws Exception {
        // Stores a start two hours back, so this user is neither premium nor on trial.
        BillingManager.isTrialActive(app, String.valueOf(now() - 2 * 60 * MINUTE));
        prefs.edit().putString("storageLocation", TREE + "primary%3ADCIM").commit();
        introduce();
        start();
        assertTrue(shown().startsWith("Get Premium|Classic and Premium|"));
        // Without premium or trial, the stored photo folder is cleared, the item is disabled and
        // shows the default, and clicking it starts nothing.
        assertFalse(pref("storageLocation").isEnabled());
        assertEquals(str(R.string.storageLocation_default), pref("storageLocation").getSummary());
        assertEquals("", prefs.getString("storageLocation", null));
        click("storageLocation");
        assertNull(next());
    }
}
