/*
 * Shows a dialog that runs fingerprint authentication through RxFingerprint and reports each
 * result on screen. The subscription starts in onCreate after the layout is set, because its
 * handlers look up views in that layout. Each FAILED or HELP event turns the status text and icon
 * background red, and any stream error does the same. AUTHENTICATED turns them green, passes this
 * dialog to the caller's callback and disposes the subscription. The cancel button and onStop also
 * dispose it, so all three share fingerprintDisposable, which is set to null once disposed.
 */
package com.garletra.redkite.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.garletra.redkite.R;
import com.mtramin.rxfingerprint.RxFingerprint;
import com.mtramin.rxfingerprint.data.FingerprintAuthenticationResult;

import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.functions.Consumer;

public class FingerPrintDialog extends Dialog {
    public Activity mContext;
    public FingerPrintDialogStatus callback;
    /**
     * Starts as an empty disposable so that calling dispose from onStop does nothing if
     * authentication never started; after success or cancel the field is null instead.
     */
    Disposable fingerprintDisposable = Disposables.empty();
    @Override
    protected void onStop() {
        super.onStop();
        if(fingerprintDisposable != null){

            fingerprintDisposable.dispose();}
    }
    public interface FingerPrintDialogStatus {
        void successMessage(FingerPrintDialog dialog);
    }
    public FingerPrintDialog(Activity mContext,FingerPrintDialogStatus callback) {
        super(mContext, R.style.WideDialog);
        this.mContext = mContext;
        this.callback=callback;

    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.fragment_finger_print);

        // The subscription is stored in the field that the result handler reads, so the handler
        // can stop the stream itself once the fingerprint is accepted.
        fingerprintDisposable= RxFingerprint.authenticate(mContext).subscribe(new Consumer<FingerprintAuthenticationResult>() {
            @Override
            public void accept(FingerprintAuthenticationResult result) {
                // Any exception thrown while updating the views, such as from a missing view id,
                // is logged here and does not reach the error consumer.
                try {
                    switch (result.getResult()) {
                        case FAILED:
                            TextView failedText = findViewById(R.id.txt_status);
                            findViewById(R.id.fingerprintIconBg).setBackgroundResource(R.drawable.redbackground);
                            failedText.setTextColor(Color.RED);
                            failedText.setText("Not recognized");
                            Log.d("TAG", "Fingerprint not recognized, try again!");
                            break;

                        // HELP shows the library's own message, so the text depends on what the
                        // sensor reported.
                        case HELP:
                            TextView helpText = findViewById(R.id.txt_status);
                            findViewById(R.id.fingerprintIconBg).setBackgroundResource(R.drawable.redbackground);
                            helpText.setTextColor(Color.RED);
                            helpText.setText(result.getMessage());
                            Log.d("TAG", result.getMessage());
                            break;

                        case AUTHENTICATED:

                            TextView successText = findViewById(R.id.txt_status);
                            findViewById(R.id.fingerprintIconBg).setBackgroundResource(R.drawable.greenbackground);
                            successText.setTextColor(0xFFA4C639);
                            // The callback runs before the status text changes to "Success" and
                            // before the stream is disposed, and it receives this dialog instance.
                            callback.successMessage(FingerPrintDialog.this);
                            successText.setText("Success");

                            // Disposing stops any further fingerprint events; setting the field to
                            // null stops the cancel button and onStop from disposing it again.
                            if (fingerprintDisposable != null) {
                                fingerprintDisposable.dispose();


                            }
                            fingerprintDisposable = null;
                            break;
                    }

                } catch (Exception e) {
                    Log.e("ERROR", "authenticate", e);
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                // An error ends the stream, so after this the dialog stops listening until it is
                // created again; the throwable's message is shown in the status text.
                Log.e("ERROR", "authenticate", throwable);
                TextView errorText = findViewById(R.id.txt_status);
                findViewById(R.id.fingerprintIconBg).setBackgroundResource(R.drawable.redbackground);
                errorText.setTextColor(Color.RED);
                errorText.setText(throwable.getMessage());
            }
        });

        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stops listening for fingerprints before closing, so no result handler runs
                // against a dismissed dialog.
                if (fingerprintDisposable != null) {
                    fingerprintDisposable.dispose();
                }
                fingerprintDisposable = null;
                dismiss();

            }
        });


    }
}
