/*
 * Builds the picker in onCreate, so the dialog is already up once the activity is set up. The
 * callback writes the chosen paths into the full-screen TextView, one per line, and onCancel, set
 * after construction, finishes the activity.
 */
package torsalor.fileSelector;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The README's example: an Activity that opens the picker for one to nine images, shows the chosen
 * paths and finishes on cancel.
 */
public class ExampleActivity extends Activity {

	TextView chosen;
	ImageSelector selector;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		chosen = new TextView(this);
		setContentView(chosen);

		selector = new ImageSelector(this, new ImageSelector.OnFilesSelected() {
			public void run(ArrayList<String> selections) {
				chosen.setText(TextUtils.join("\n", selections));
			}
		}, "Select images", 1, 9, true);
		selector.onCancel = new Runnable() {
			public void run() {
				finish();
			}
		};
	}
}
