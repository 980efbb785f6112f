package com.synconset;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.gallatra.bitpufapp.util.MediaMetadata;
import com.gallatra.bitpufapp.util.MediaMetadataUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Stand-in for the outside multi-image chooser that getMediaOld starts: lists the device's images
 * or videos from the MediaStore, lets the user tick up to MAX_IMAGES of them and returns their
 * metadata in METADATAS, keyed by id. Back returns RESULT_CANCELED with no data; a failure while
 * reading returns RESULT_CANCELED with the message in ERRORMESSAGE. Its views are built in code.
 */
public class MultiImageChooserActivity extends Activity implements CompoundButton.OnCheckedChangeListener {

	private static final String MAX_IMAGES_KEY = "MAX_IMAGES";
	private static final String TYPE_KEY = "TYPE";
	private static final String METADATAS_KEY = "METADATAS";
	private static final String ERRORMESSAGE_KEY = "ERRORMESSAGE";

	private final List<CheckBox> m_items = new ArrayList<CheckBox>();
	private final List<Uri> m_uris = new ArrayList<Uri>();
	private int m_maxImages;
	private boolean m_isImage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_maxImages = getIntent().getIntExtra(MAX_IMAGES_KEY, 50);
		m_isImage = !"VIDEO".equalsIgnoreCase(getIntent().getStringExtra(TYPE_KEY));

		LinearLayout list = new LinearLayout(this);
		list.setOrientation(LinearLayout.VERTICAL);
		Button done = new Button(this);
		done.setText("Done");
		done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				done();
			}
		});
		list.addView(done);

		Uri contentUri = m_isImage ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI : MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		Cursor cursor = null;
		try {
			cursor = getContentResolver().query(contentUri,
					new String[] {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA}, null, null, null);
			while (cursor.moveToNext()) {
				String path = cursor.getString(1);
				CheckBox item = new CheckBox(this);
				item.setText(path.substring(path.lastIndexOf('/') + 1));
				item.setOnCheckedChangeListener(this);
				list.addView(item);
				m_items.add(item);
				m_uris.add(ContentUris.withAppendedId(contentUri, cursor.getLong(0)));
			}
		} catch (RuntimeException e) {
			fail(e);
			return;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		ScrollView scroll = new ScrollView(this);
		scroll.addView(list);
		setContentView(scroll);
	}

	@Override
	public void onCheckedChanged(CompoundButton button, boolean isChecked) {
		// a tick past the maximum is taken back
		if (isChecked && countChecked() > m_maxImages) {
			button.setChecked(false);
		}
	}

	private int countChecked() {
		int count = 0;
		for (CheckBox item : m_items) {
			if (item.isChecked()) {
				++count;
			}
		}
		return count;
	}

	private void done() {
		HashMap<String, MediaMetadata> metadatas = new HashMap<String, MediaMetadata>();
		try {
			for (int i = 0; i < m_items.size(); ++i) {
				if (m_items.get(i).isChecked()) {
					MediaMetadata metadata = MediaMetadataUtil.getMetadata(this, m_uris.get(i), m_isImage);
					metadatas.put(metadata.getId(), metadata);
				}
			}
		} catch (RuntimeException e) {
			fail(e);
			return;
		}
		Intent data = new Intent();
		data.putExtra(METADATAS_KEY, metadatas);
		setResult(RESULT_OK, data);
		finish();
	}

	private void fail(Exception e) {
		Intent data = new Intent();
		data.putExtra(ERRORMESSAGE_KEY, String.valueOf(e.getMessage()));
		setResult(RESULT_CANCELED, data);
		finish();
	}
}
