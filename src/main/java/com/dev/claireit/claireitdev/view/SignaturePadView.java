/*
 * Wraps the third-party SignaturePad with a clear button. Signing marks the bound question
 * answered, clearing marks it unanswered, and each event keeps the pad's current bitmap. saveState
 * writes that bitmap as a PNG to a new file for the current appointment and puts its path and the
 * remote URL into the caller's map. restoreState reads the file back, or downloads from the URL on
 * a background thread when the file cannot be decoded. The constructors inflate the layout
 * themselves and call onFinishInflate directly, and setQuestion must run before the user signs.
 */
package com.dev.claireit.claireitdev.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.dev.claireit.claireitdev.R;
import com.dev.claireit.claireitdev.activity.ClaireApplication;
import com.dev.claireit.claireitdev.model.QuestionGroup;
import com.dev.claireit.claireitdev.util.PhotoHelper;
import com.github.gcacace.signaturepad.views.SignaturePad;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.HashMap;

public class SignaturePadView extends LinearLayout {
    public SignaturePad signaturePad;
    public Button clearPad;

    /**
     * The sign and clear callbacks call this without a null check, so it must be set before any
     * touch reaches the pad.
     */
    public QuestionGroup.Question question;
    /**
     * Guards onFinishInflate, which runs once from initializeViews and again if the framework
     * inflates this view from XML.
     */
    public boolean inflated = false;
    /**
     * Null until the first sign, clear or restore; after a clear it holds the blank pad bitmap.
     */
    public Bitmap signature;

    /**
     * Remote copy of the signature, saved with the state and used when the local file is missing.
     */
    public String url;

    public SignaturePadView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initializeViews();
    }

    public SignaturePadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeViews();
    }

    public SignaturePadView(Context context) {
        super(context);
        initializeViews();
    }

    private void initializeViews() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            inflater.inflate(R.layout.item_car_check_signature, this);
        }

        // Each instance without an id gets its own one, such as those created in code.
        if (getId() == View.NO_ID) setId(View.generateViewId());

        // Called by hand because the children were just added in code; the inflated flag ignores a
        // later framework call.
        onFinishInflate();
    }

    @Override
    protected void onFinishInflate() {
        if (inflated)
            return;
        inflated = true;

        super.onFinishInflate();

        signaturePad = findViewById(R.id.signature_pad);
        clearPad = findViewById(R.id.clear_pad);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1)
            signaturePad.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        signaturePad.setOnSignedListener(new SignaturePad.OnSignedListener() {
            @Override
            public void onStartSigning() {

            }

            @Override
            public void onSigned() {
                // Each stroke end marks the question answered and refreshes the bitmap.
                question.answer(true);

                signature = signaturePad.getSignatureBitmap();
            }

            @Override
            public void onClear() {
                // Clearing, by the button or the library, marks the question unanswered.
                question.answer(false);

                signature = signaturePad.getSignatureBitmap();
            }
        });

        clearPad.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                signaturePad.clear();
            }
        });
    }

    public void setQuestion(QuestionGroup.Question question) {
        this.question = question;

    }

    /**
     * Each call creates a new image file through PhotoHelper and stores its absolute path under
     * "SIGNATURE" and the URL under "URL". On any failure a toast is shown instead.
     */
    public void saveState(HashMap<String, Serializable> signatureViews) {
        try {
            File photoFile = PhotoHelper.createImageFile(getContext(), ClaireApplication.getAppointment(getContext()).getId());

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            if (this.signature != null) {
                // PNG is lossless, so the quality value of 100 has no effect on the output.
                this.signature.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            } else {
                // Used before any sign or clear event, so an untouched pad still saves its bitmap.
                signaturePad.getSignatureBitmap().compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            }

            // The bytes are buffered in memory first, then written in one go, and the stream is
            // closed even on failure.
            try (FileOutputStream fileOutputStream = new FileOutputStream(photoFile)) {
                outputStream.writeTo(fileOutputStream);
            }

            signatureViews.put("SIGNATURE", photoFile.getAbsolutePath());

            // A null URL is stored as null.
            signatureViews.put("URL", url);
        } catch (Exception err) {
            Toast.makeText(this.getContext(), "", Toast.LENGTH_SHORT).show();
        }
    }

    public void restoreState(HashMap<String, Serializable> signatureViews) {
        final String path = (String) signatureViews.get("SIGNATURE");
        final String url = (String) signatureViews.get("URL");

        // This if guards the whole try and catch, so with a null or empty path nothing is
        // restored, not even from the URL.
        if (path != null && !path.equals(""))
        try {
            signature = BitmapFactory.decodeFile(path);

            if (signature != null) {
                signaturePad.setSignatureBitmap(signature);
            } else {
                // Throwing sends an undecodable file into the same URL fallback as an exception
                // from decoding.
                throw new Exception();
            }
        } catch (Exception e) {
            // Local file missing or unreadable: fall back to downloading the stored signature
            if (url != null && !url.equals("")) {
                // The network read runs off the main thread; the signature field is written from
                // that background thread.
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            try (InputStream inputStream = new URL(url).openStream()) {
                                signature = BitmapFactory.decodeStream(inputStream);
                            }
                            if(signature != null) {
                                ((AppCompatActivity) getContext()).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        signaturePad.setSignatureBitmap(signature);
                                    }
                                });

                            }
                        } catch (Exception ignored) {
                        }
                    }
                });
            }
        }
    }

    /**
     * Uses the same fallback as saveState: the last stored bitmap, or else the pad's current one.
     */
    public Bitmap getBitmap() {
        return this.signature != null ? this.signature : signaturePad.getSignatureBitmap();
    }

    public void setURL(String url) {
        this.url = url;
    }
}
