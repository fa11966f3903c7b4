/*
 * Adapts FingerprintManager's authentication callbacks to the two-method AuthCallback interface.
 * authenticate stores the callback, creates a fresh CancellationSignal and starts the scan with
 * this object as the receiver. Success and failure are forwarded to the callback, while error and
 * help events are ignored. cancel stops a pending scan through the stored signal.
 */
package evsatec.gallery.vault;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;

@TargetApi(Build.VERSION_CODES.M)
public class FingerprintAuthenticator extends FingerprintManager.AuthenticationCallback {
    private CancellationSignal cancellationSignal;
    private boolean cancelled;
    public AuthCallback callback;

    public FingerprintAuthenticator(Context context) {

    }

    /**
     * Does nothing when no scan is pending. Because the signal is cleared afterwards, a second
     * call is a no-op.
     */
    public void cancel() {
        if (this.cancellationSignal != null) {
            this.cancelled = true;
            this.cancellationSignal.cancel();
            this.cancellationSignal = null;
        }
    }

    /**
     * callback must be non-null, because the success and failure handlers call it without a check.
     * A new signal is created on every call, so each scan can be cancelled on its own.
     */
    public void authenticate(FingerprintManager fingerprintManager, FingerprintManager.CryptoObject cryptoObject, AuthCallback callback) {
        this.callback = callback;
        this.cancellationSignal = new CancellationSignal();
        this.cancelled = false;
        fingerprintManager.authenticate(cryptoObject, this.cancellationSignal, 0, this, null);
    }

    public void reset() {
        this.cancellationSignal = new CancellationSignal();
        this.cancelled = false;
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {

    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {

    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        callback.onSuccess();
    }

    @Override
    public void onAuthenticationFailed() {
        callback.onFailure();
    }

    public interface AuthCallback {
        void onSuccess();

        void onFailure();
    }
}
