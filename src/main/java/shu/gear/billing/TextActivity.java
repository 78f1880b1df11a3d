package shu.gear.billing;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import shu.gear.camera.R;

/**
 * Shows a title and a text, given as string resource ids in the int extras "title" and "text".
 */
public class TextActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text);
        Bundle extras = getIntent().getExtras();
        ((TextView) findViewById(R.id.text_title)).setText(extras.getInt("title"));
        ((TextView) findViewById(R.id.text_body)).setText(extras.getInt("text"));
    }
}
