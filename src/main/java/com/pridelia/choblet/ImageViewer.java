/*
 * Shows one photo full size with its title, both read from the launching intent's extras. Picasso
 * loads the image in the background and shows blank_image until it arrives.
 */
package com.pridelia.choblet;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

/**
 * Shows one photo full size, with the place name (extras image_url and the_title).
 */
public class ImageViewer extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_viewer);

		((TextView) findViewById(R.id.textTitle)).setText(getIntent().getStringExtra("the_title"));
		ImageView imageView = (ImageView) findViewById(R.id.imageView);
		Picasso.with(this).load(getIntent().getStringExtra("image_url"))
				.placeholder(R.drawable.blank_image).into(imageView);
	}
}
