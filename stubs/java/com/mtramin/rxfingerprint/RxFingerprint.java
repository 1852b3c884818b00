/*
 * Stand-in for RxFingerprint (not served by the registry): the platform's FingerprintManager as an
 * RxJava Observable.
 */
package com.mtramin.rxfingerprint;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;

import com.mtramin.rxfingerprint.data.FingerprintAuthenticationResult;
import com.mtramin.rxfingerprint.data.FingerprintResult;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Cancellable;

@SuppressLint("MissingPermission")
public class RxFingerprint {

    /** Hardware detected and a fingerprint enrolled. */
    public static boolean isAvailable(Context context) {
        if (Build.VERSION.SDK_INT < 23) {
            return false;
        }
        FingerprintManager manager = context.getSystemService(FingerprintManager.class);
        return manager != null && manager.isHardwareDetected() && manager.hasEnrolledFingerprints();
    }

    public static boolean isUnavailable(Context context) {
        return !isAvailable(context);
    }

    /** Each reading until disposed; disposing cancels the reading. */
    public static Observable<FingerprintAuthenticationResult> authenticate(final Context context) {
        return Observable.create(new ObservableOnSubscribe<FingerprintAuthenticationResult>() {
            @Override
            public void subscribe(final ObservableEmitter<FingerprintAuthenticationResult> emitter) {
                final CancellationSignal signal = new CancellationSignal();
                emitter.setCancellable(new Cancellable() {
                    @Override
                    public void cancel() {
                        signal.cancel();
                    }
                });
                context.getSystemService(FingerprintManager.class).authenticate(null, signal, 0,
                        new FingerprintManager.AuthenticationCallback() {
                            @Override
                            public void onAuthenticationError(int errorCode, CharSequence errString) {
                                // In this stub, errors reach subscribers as an
                                // IllegalStateException holding the platform's message, unlike
                                // RxFingerprint, which raises its own
                                // FingerprintAuthenticationException.
                                emitter.tryOnError(new IllegalStateException(String.valueOf(errString)));
                            }

                            @Override
                            public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                                emitter.onNext(new FingerprintAuthenticationResult(FingerprintResult.HELP, String.valueOf(helpString)));
                            }

                            @Override
                            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                                emitter.onNext(new FingerprintAuthenticationResult(FingerprintResult.AUTHENTICATED, null));
                            }

                            @Override
                            public void onAuthenticationFailed() {
                                emitter.onNext(new FingerprintAuthenticationResult(FingerprintResult.FAILED, null));
                            }
                        }, null);
            }
        });
    }
}
