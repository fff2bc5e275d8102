/*
 * Draws the current appointment's wo_nr as a barcode inside a dialog. The symbology comes from the
 * current location's bar_code_type: values 2 to 5 select Code93, Code39, Code25 and Code11, and
 * any other value selects Code128. Every branch uses the same X, Y, margins, font and text area,
 * draws into a 450 px high ARGB bitmap whose width depends on the symbology, and puts it in the
 * ImageView. Any exception, such as a missing location or appointment, leaves the image empty but
 * still returns the dialog.
 */
package com.dev.claireit.claireitdev.dialog;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.dev.claireit.claireitdev.R;
import com.dev.claireit.claireitdev.activity.ClaireApplication;
import com.onbarcode.barcode.android.AndroidFont;
import com.onbarcode.barcode.android.Code11;
import com.onbarcode.barcode.android.Code128;
import com.onbarcode.barcode.android.Code25;
import com.onbarcode.barcode.android.Code39;
import com.onbarcode.barcode.android.Code93;

public class BarcodeDialog extends DialogFragment
{
	/**
	 * Values matched against the location's bar_code_type. BARCODE128 has no case of its own and
	 * is reached through default.
	 */
	public final static int BARCODE128 = 1;
	public final static int BARCODE93 = 2;
	public final static int BARCODE39 = 3;
	public final static int BARCODE25 = 4;
	public final static int BARCODE11 = 5;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog_barcode, null);
		// A null listener on the positive button keeps the standard behavior, so OK simply closes
		// the dialog.
		builder.setView(view).setPositiveButton(R.string.barcode_ok, null);
		
		// Create the AlertDialog object and return it
		AlertDialog dialog = builder.create();
		// show() has to run first so that findViewById can find the ImageView in the dialog's
		// content view.
		dialog.show();
		Bitmap bitmap;
		Canvas canvas;
		RectF textArea;
		ImageView imageView = (ImageView) dialog.findViewById(R.id.imageView);

		try {
			// A null location or appointment throws inside this try, and the catch leaves the
			// ImageView without a bitmap.
			switch (ClaireApplication.getLocation(requireContext()).getBar_code_type())
			{
				case BARCODE93:
					Code93 barcode93 = new Code93();
					barcode93.setData(ClaireApplication.getAppointment(requireContext()).getWo_nr());
					barcode93.setX(5f);

					barcode93.setY(400f);
					barcode93.setLeftMargin(10f);
					barcode93.setRightMargin(10f);
					barcode93.setTopMargin(10f);
					barcode93.setBottomMargin(10f);
					barcode93.setTextFont(new AndroidFont("Arial", Typeface.NORMAL, 20));
					// The same text area, RectF(0, -25, 0, 0), is passed to drawBarcode in every
					// branch.
					textArea = new RectF(0, -25, 0, 0);
					//displays barcode on android screen

					bitmap = Bitmap.createBitmap(900, 450, Bitmap.Config.ARGB_8888);
					canvas = new Canvas(bitmap);
					barcode93.drawBarcode(canvas, textArea);

					imageView.setImageBitmap(bitmap);
					break;
				case BARCODE39:
					Code39 barcode39 = new Code39();
					barcode39.setData(ClaireApplication.getAppointment(requireContext()).getWo_nr());
					barcode39.setX(5f);

					barcode39.setY(400f);
					barcode39.setLeftMargin(10f);
					barcode39.setRightMargin(10f);
					barcode39.setTopMargin(10f);
					barcode39.setBottomMargin(10f);
					barcode39.setTextFont(new AndroidFont("Arial", Typeface.NORMAL, 20));
					textArea = new RectF(0, -25, 0, 0);
					//displays barcode on android screen

					bitmap = Bitmap.createBitmap(1100, 450, Bitmap.Config.ARGB_8888);
					canvas = new Canvas(bitmap);
					barcode39.drawBarcode(canvas, textArea);

					imageView.setImageBitmap(bitmap);
					break;
				case BARCODE25:
					Code25 barcode25 = new Code25();
					barcode25.setData(ClaireApplication.getAppointment(requireContext()).getWo_nr());
					barcode25.setX(5f);

					barcode25.setY(400f);
					barcode25.setLeftMargin(10f);
					barcode25.setRightMargin(10f);
					barcode25.setTopMargin(10f);
					barcode25.setBottomMargin(10f);
					barcode25.setTextFont(new AndroidFont("Arial", Typeface.NORMAL, 20));
					textArea = new RectF(0, -25, 0, 0);
					//displays barcode on android screen

					bitmap = Bitmap.createBitmap(950, 450, Bitmap.Config.ARGB_8888);
					canvas = new Canvas(bitmap);
					barcode25.drawBarcode(canvas, textArea);

					imageView.setImageBitmap(bitmap);
					break;
				case BARCODE11:
					Code11 barcode11 = new Code11();
					barcode11.setData(ClaireApplication.getAppointment(requireContext()).getWo_nr());
					barcode11.setX(5f);

					barcode11.setY(400f);
					barcode11.setLeftMargin(10f);
					barcode11.setRightMargin(10f);
					barcode11.setTopMargin(10f);
					barcode11.setBottomMargin(10f);
					barcode11.setTextFont(new AndroidFont("Arial", Typeface.NORMAL, 20));
					textArea = new RectF(0, -25, 0, 0);
					//displays barcode on android screen

					bitmap = Bitmap.createBitmap(800, 450, Bitmap.Config.ARGB_8888);
					canvas = new Canvas(bitmap);
					barcode11.drawBarcode(canvas, textArea);

					imageView.setImageBitmap(bitmap);
					break;
				// Handles BARCODE128 and any unknown type value, so every location gets some
				// barcode.
				default:
					Code128 barcode128 = new Code128();
					barcode128.setData(ClaireApplication.getAppointment(requireContext()).getWo_nr());
					barcode128.setX(5f);

					barcode128.setY(400f);
					barcode128.setLeftMargin(10f);
					barcode128.setRightMargin(10f);
					barcode128.setTopMargin(10f);
					barcode128.setBottomMargin(10f);
					barcode128.setTextFont(new AndroidFont("Arial", Typeface.NORMAL, 20));
					textArea = new RectF(0, -25, 0, 0);
					//displays barcode on android screen

					bitmap = Bitmap.createBitmap(700, 450, Bitmap.Config.ARGB_8888);
					canvas = new Canvas(bitmap);
					barcode128.drawBarcode(canvas, textArea);

					imageView.setImageBitmap(bitmap);
			} // end of the switch statement
		}catch (Exception e) {}
		// Returned after show(), so the caller receives a dialog that is already displayed.
		return dialog;
	}
}
