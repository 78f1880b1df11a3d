package shu.gear.camera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

/**
 * The intro: how the app works. Shown on the first start and from the "show info" item.
 */
@SuppressWarnings("deprecation")
public class IntroActivity extends Activity {
    private static final String KEY_INTRODUCED = "introduced";
    /** PrefActivity takes this result as "back from the intro". */
    static final int REQUEST_INTRO = 4202;

    public static boolean startIntro(Activity activity) {
        activity.startActivity(new Intent(activity, IntroActivity.class));
        return true;
    }

    public static void startIntroForResult(Activity activity) {
        activity.startActivityForResult(new Intent(activity, IntroActivity.class), REQUEST_INTRO);
    }

    /** True once the intro has been shown. */
    public static boolean wasIntroduced(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_INTRODUCED, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(KEY_INTRODUCED, true).commit();
        findViewById(R.id.intro_close).setOnClickListener(view -> {
            setResult(RESULT_OK);
            finish();
        });
    }
}
