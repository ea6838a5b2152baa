/*
 * Lets the user pick a gallery image, copies its bytes into the app cache under the editor's temp
 * file name, and only then opens Smart_PhotoEditorActivity with that file's path in the "imgUri"
 * extra. The editor only ever sees the cached copy, never the picked URI.
 */
package com.telvalio.autophotobackgroundchanger;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** The start screen: picks a photo and opens it in the editor. */
public class Smart_CutPasteMainActivity extends Activity {
	/**
	 * Request code checked in onActivityResult, so only the pick's answer starts the copy.
	 */
	static final int PICK_PHOTO = 1;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Button btnPick = new Button(this);
		btnPick.setText("Choose a photo");
		btnPick.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivityForResult(new Intent(Intent.ACTION_PICK,
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI), PICK_PHOTO);
			}
		});
		setContentView(btnPick);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick or a result without data leaves the user on this screen.
		if (requestCode != PICK_PHOTO || resultCode != RESULT_OK || data == null)
			return;
		File photo = new File(getCacheDir(), Smart_PhotoEditorActivity.TEMP_PHOTO_FILE_NAME);
		try (InputStream in = getContentResolver().openInputStream(data.getData());
				FileOutputStream out = new FileOutputStream(photo)) {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;)
				out.write(buffer, 0, n);
		} catch (IOException e) {
			// If the read or write fails, the method returns here and the editor is not opened.
			return;
		}
		startActivity(new Intent(this, Smart_PhotoEditorActivity.class).putExtra("imgUri", photo.getPath()));
	}
}
