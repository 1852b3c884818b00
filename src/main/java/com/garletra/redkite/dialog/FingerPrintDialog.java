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

        fingerprintDisposable= RxFingerprint.authenticate(mContext).subscribe(new Consumer<FingerprintAuthenticationResult>() {
            @Override
            public void accept(FingerprintAuthenticationResult result) {
                try {
                    switch (result.getResult()) {
                        case FAILED:
                            TextView tv2 = findViewById(R.id.txt_status);
                            findViewById(R.id.fingerprintIconBg).setBackgroundResource(R.drawable.redbackground);
                            tv2.setTextColor(Color.RED);
                            tv2.setText("Not recognized");
                            Log.d("TAG", "Fingerprint not recognized, try again!");
                            break;

                        case HELP:
                            TextView tv = findViewById(R.id.txt_status);
                            findViewById(R.id.fingerprintIconBg).setBackgroundResource(R.drawable.redbackground);
                            tv.setTextColor(Color.RED);
                            tv.setText(result.getMessage());
                            Log.d("TAG", result.getMessage());
                            break;

                        case AUTHENTICATED:

                            TextView tv3 = findViewById(R.id.txt_status);
                            findViewById(R.id.fingerprintIconBg).setBackgroundResource(R.drawable.greenbackground);
                            tv3.setTextColor(0xFFA4C639);
                            callback.successMessage(FingerPrintDialog.this);
                            tv3.setText("Success");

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
                Log.e("ERROR", "authenticate", throwable);
                TextView tv4 = findViewById(R.id.txt_status);
                findViewById(R.id.fingerprintIconBg).setBackgroundResource(R.drawable.redbackground);
                tv4.setTextColor(Color.RED);
                tv4.setText(throwable.getMessage());
            }
        });

        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (fingerprintDisposable != null) {
                    fingerprintDisposable.dispose();
                }
                fingerprintDisposable = null;
                dismiss();

            }
        });


    }
}
