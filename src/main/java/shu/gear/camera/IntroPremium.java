/*
 * Shows the premium intro and, as soon as it is created, records under introducedPremium that it
 * was shown, so wasIntroducedPremium returns true even if the user leaves without tapping close.
 * The close button finishes with RESULT_OK, which the caller gets under request code 4203.
 */
package shu.gear.camera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

/**
 * What premium adds; shown once to users without premium.
 */
@SuppressWarnings("deprecation")
public class IntroPremium extends Activity {
    private static final String KEY_INTRODUCED_PREMIUM = "introducedPremium";
    private static final int REQUEST_INTRO_PREMIUM = 4203;

    public static void startIntroPremiumForResult(Activity activity) {
        activity.startActivityForResult(new Intent(activity, IntroPremium.class), REQUEST_INTRO_PREMIUM);
    }

    /** True once the premium intro has been shown. */
    public static boolean wasIntroducedPremium(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_INTRODUCED_PREMIUM, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro_premium);
        // commit writes synchronously, so a wasIntroducedPremium call made right after this
        // already sees true.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(KEY_INTRODUCED_PREMIUM, true).commit();
        findViewById(R.id.intro_premium_close).setOnClickListener(view -> {
            setResult(RESULT_OK);
            finish();
        });
    }
}
