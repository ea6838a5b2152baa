/*
 * Displays the bitmap the editor left in Smart_CutPasteUtils.bmp, so that field must be set before
 * this screen starts; the launching intent is not read.
 */
package com.telvalio.autophotobackgroundchanger;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;

import com.telvalio.utils.Smart_CutPasteUtils;

/** Shows the cut-out that the editor captured, its erased parts transparent. */
public class Smart_CutPasteTransparentViewEditorActivity extends Activity {
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ImageView image = new ImageView(this);
		image.setImageBitmap(Smart_CutPasteUtils.bmp);
		setContentView(image);
	}
}
