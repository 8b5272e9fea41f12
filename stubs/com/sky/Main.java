// Stand-in for the game player com.sky.Main, a whole host program that is not rebuilt here:
// it only shows the path of the game image that its intent hands it.
package com.sky;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class Main extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setText(getIntent().getDataString());
		setContentView(text);
	}
}
