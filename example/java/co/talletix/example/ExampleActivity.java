/*
 * Every time the activity is created, and only after the base class has set it up, it asks the SDK
 * singleton for its instance and shows a reward.
 */
package co.talletix.example;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import co.talletix.android.sdk.Talletix;

/**
 * The example host app: it shows a reward when it starts.
 */
public class ExampleActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Talletix.getInstance(this).showReward();
	}
}
