/*
 * Lets the user edit a document's PDF page settings, reading the PSDocument from the "document"
 * intent extra and filling three spinners: paper size from the database, orientation, and image
 * scale. Each spinner starts on a preselected entry: paper size uses the saved default paper id,
 * and the other two use the document's current orientation and content mode. Leaving the screen,
 * by the back key or the toolbar up arrow, copies the selections into the document. It also stores
 * the chosen paper id as the new default, writes the document to the database, and returns it as
 * "updated_document" with RESULT_OK.
 */
package com.elvotia.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;

import com.elvotia.app.PSGlobal;
import com.elvotia.app.PSSettings;
import com.elvotia.app.R;
import com.elvotia.app.backend.PSStorage;
import com.elvotia.app.model.PSDocument;
import com.elvotia.app.model.PSPaperSize;
import com.elvotia.app.model.bean.PSPaperSizeInfoBean;

import java.util.ArrayList;
import java.util.List;

public class PdfSettingsActivity extends BaseActivity {
	/**
	 * Positions in this list match positions in spinnerPageSize, which is how save() turns a
	 * selected index back into a paper size id.
	 */
	private List<PSPaperSize> showPaperSizeList;
	private List<String> orientationList;
	private List<String> imageScaleList;

	private PSDocument document;

	private Spinner spinnerPageSize;
	private Spinner spinnerPageOrientation;
	private Spinner spinnerImageScale;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The extra must be present, since onCreate and save() both read fields of document
		// without a null check.
		document = (PSDocument)getIntent().getParcelableExtra("document");

		setContentView(R.layout.activity_pdf_settings);

		Toolbar toolbar =  findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		spinnerPageSize = findViewById(R.id.spinnerPageSize);
		spinnerPageOrientation = findViewById(R.id.spinnerPageOrientation);
		spinnerImageScale = findViewById(R.id.spinnerImageScale);

		List<PSPaperSizeInfoBean> pageSizeList = PSStorage.defaultStorage().dbService().selectShowPaperSize();
		showPaperSizeList = new ArrayList<PSPaperSize>();
		for (int i = 0; i < pageSizeList.size(); i ++) {
			PSPaperSizeInfoBean bean = pageSizeList.get(i);

			// paper size 999 is not offered here
			if (bean.paperSize.paperSizeID != 999) {
				showPaperSizeList.add(bean.paperSize);
			}
		}

		// Add Orientation
		orientationList = new ArrayList<>();
		orientationList.add(PSGlobal.PSLocalizedString(R.string.DOCUMENT_SETTINGS_PDF_ORIENTATION_PORTRAIT));
		orientationList.add(PSGlobal.PSLocalizedString(R.string.DOCUMENT_SETTINGS_PDF_ORIENTATION_LANSCAPE));

		// Add content mode
		imageScaleList = new ArrayList<>();
		imageScaleList.add(PSGlobal.PSLocalizedString(R.string.DOCUMENT_SETTINGS_PDF_IMAGE_SCALE_ASPECT_FIT));
		imageScaleList.add(PSGlobal.PSLocalizedString(R.string.DOCUMENT_SETTINGS_PDF_IMAGE_SCALE_SCALE_TO_FILL));


		// build adapter
		int defaultPDFpaperSizeID = PSSettings.sharedInstance().defaultPDFpaperSizeID;
		// Stays 0 when no shown paper size has the default id, so the first listed size is
		// preselected; if several share the id, the last one's index wins.
		int defaultPaperIndex = 0;
		List<String> paperList = new ArrayList<>();
		for (int i = 0; i < showPaperSizeList.size(); i ++) {
			PSPaperSize size = showPaperSizeList.get(i);
			paperList.add(size.paperSizeName);

			if (size.paperSizeID == defaultPDFpaperSizeID) {
				defaultPaperIndex = i;
			}
		}

		int defaultOrientationIndex = 0;
		// Anything other than portrait maps to index 1, which holds the landscape string added
		// above.
		if (document.pageOrientation == PSGlobal.PSDocumentPageOrientation.kPSDocumentPageOrientationPortrait) {
			defaultOrientationIndex = 0;
		} else {
			defaultOrientationIndex = 1;
		}

		int defaultScaleModeIndex = 0;
		// Anything other than aspect fit maps to index 1, the scale-to-fill entry.
		if (document.pageContentMode == PSGlobal.PSDocumentPageContentMode.kPSDocumentPageContentModeAspectFit) {
			defaultScaleModeIndex = 0;
		} else {
			defaultScaleModeIndex = 1;
		}

		// The arrays keep the list order, so spinner position i always names
		// showPaperSizeList.get(i), and positions 0 and 1 keep the meaning save() assumes.
		String paperItems[] = paperList.toArray(new String[paperList.size()]);
		String orientationItems[] = orientationList.toArray(new String[orientationList.size()]);
		String imageScaleItems[] = imageScaleList.toArray(new String[imageScaleList.size()]);

		ArrayAdapter<String> adapter;
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, paperItems);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerPageSize.setAdapter(adapter);
		spinnerPageSize.setSelection(defaultPaperIndex);

		ArrayAdapter<String> orientationAdapter;
		orientationAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, orientationItems);
		orientationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerPageOrientation.setAdapter(orientationAdapter);
		spinnerPageOrientation.setSelection(defaultOrientationIndex);

		ArrayAdapter<String> imageScaleAdapter;
		imageScaleAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, imageScaleItems);
		imageScaleAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerImageScale.setAdapter(imageScaleAdapter);
		spinnerImageScale.setSelection(defaultScaleModeIndex);
	}

	private void save() {
		// Position 0 means portrait and aspect fit because those strings were added first in
		// onCreate.
		document.paperSizeID = showPaperSizeList.get(spinnerPageSize.getSelectedItemPosition()).paperSizeID;
		document.pageOrientation = (spinnerPageOrientation.getSelectedItemPosition() == 0) ? PSGlobal.PSDocumentPageOrientation.kPSDocumentPageOrientationPortrait : PSGlobal.PSDocumentPageOrientation.kPSDocumentPageOrientationLandscape;
		document.pageContentMode = (spinnerImageScale.getSelectedItemPosition() == 0) ? PSGlobal.PSDocumentPageContentMode.kPSDocumentPageContentModeAspectFit : PSGlobal.PSDocumentPageContentMode.kPSDocumentPageContentModeScaleToFill;

		// The chosen size becomes the preselected entry the next time this screen opens.
		PSSettings.sharedInstance().defaultPDFpaperSizeID = document.paperSizeID;
		PSSettings.sharedInstance().save();

		PSStorage.defaultStorage().dbService().updatePSDocument(document);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
			case android.R.id.home:
				// Routing the up arrow through onBackPressed means it saves and returns a result
				// just like the back key.
				onBackPressed();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// Saving first means the document put in the result already carries the edited values.
		save();

		Intent result = new Intent();
		result.putExtra("updated_document", document);

		setResult(Activity.RESULT_OK, result);
		finish();
	}
}
