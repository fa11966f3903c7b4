/*
 * Tests the disguise calculator for a returning user whose password is "1357". It covers
 * arithmetic, the key sequences that open the vault, the app locker or the reset screen, the popup
 * menu, fingerprint unlock, and the outgoing-call receiver that shows a hidden launcher icon
 * again. Each test starts from the activity built in the @Before method. Tests that change
 * preferences the activity reads build a new one. The fingerprint test installs a JVM-wide
 * security provider registered as "AndroidKeyStore", so key generation works off-device, and
 * removes it afterwards.
 */
package evsatec.gallery.vault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.security.keystore.KeyGenParameterSpec;
import android.webkit.WebView;
import android.widget.GridView;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.time.Duration;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import solneto.applock.ListApplicationActivity;

@RunWith(RobolectricTestRunner.class)
public class CalculatorActivityTest {

    /**
     * Replaced by tests that set preferences such as "needEqual" or "isFinger" before building a
     * new activity.
     */
    private CalculatorActivity calculator;

    @Before
    public void returningUser() {
        // "AppIntro" true and "isFirstTime" false skip the intro and password setup, so the
        // calculator opens straight on its keypad.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("AppIntro", true).putBoolean("isFirstTime", false).putString("mpass", "1357").commit();
        calculator = Robolectric.buildActivity(CalculatorActivity.class).setup().get();
    }

    /**
     * Clicks the views in the given order, one click per id.
     */
    private void press(int... ids) {
        for (int id : ids) calculator.findViewById(id).performClick();
    }

    private String display() {
        return ((EditText) calculator.findViewById(R.id.ans_edittext)).getText().toString();
    }

    /**
     * Operators apply in the order typed, not by precedence. For example 9 − 4 × 3 gives (9 − 4) ×
     * 3 = 15 rather than −3. 12 + 30 gives 42, 7 ÷ 2 shows a decimal 3.5, and in the last line del
     * removes the 5 typed after "1." so the result is "1.2".
     */
    @Test
    public void calculatesLeftToRight() {
        press(R.id.char1, R.id.char2, R.id.plus_btn, R.id.char3, R.id.char0, R.id.equal_btn);
        assertEquals("42", display());
        press(R.id.reset_btn, R.id.char9, R.id.minus_btn, R.id.char4, R.id.multiply_btn, R.id.char3, R.id.equal_btn);
        assertEquals("15", display());
        press(R.id.reset_btn, R.id.char7, R.id.divide_btn, R.id.char2, R.id.equal_btn);
        assertEquals("3.5", display());
        press(R.id.reset_btn, R.id.char1, R.id.point_btn, R.id.char5, R.id.del_btn, R.id.char2);
        assertEquals("1.2", display());
    }

    @Test
    public void typingThePasswordOpensTheVault() {
        // The four digits of the password, with no "=", start MainActivity and finish the
        // calculator.
        press(R.id.char1, R.id.char3, R.id.char5, R.id.char7);
        Intent next = shadowOf(calculator).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(calculator.isFinishing());
    }

    @Test
    public void typingThePasswordReversedOpensTheAppLocker() {
        // The password typed backwards, 7-5-3-1, opens the app-lock list instead of the vault.
        press(R.id.char7, R.id.char5, R.id.char3, R.id.char1);
        Intent next = shadowOf(calculator).getNextStartedActivity();
        assertEquals(ListApplicationActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void withNeedEqualOnlyEqualsUnlocks() {
        // A new activity is built after "needEqual" is set, so the preference applies to it. The
        // digits alone then start nothing until "=" is pressed.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("needEqual", true).commit();
        calculator = Robolectric.buildActivity(CalculatorActivity.class).setup().get();
        press(R.id.char1, R.id.char3, R.id.char5, R.id.char7);
        assertNull(shadowOf(calculator).getNextStartedActivity());
        press(R.id.equal_btn);
        assertEquals(MainActivity.class.getName(), shadowOf(calculator).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void recoveryCodeOpensTheResetScreen() {
        // The sequence 1,1,2,2,3,3,4,4 starts nothing by itself. Only after "=" does it open
        // ResetActivity and finish the calculator.
        press(R.id.char1, R.id.char1, R.id.char2, R.id.char2, R.id.char3, R.id.char3, R.id.char4, R.id.char4);
        assertNull(shadowOf(calculator).getNextStartedActivity());
        press(R.id.equal_btn);
        assertEquals(ResetActivity.class.getName(), shadowOf(calculator).getNextStartedActivity().getComponent().getClassName());
        assertTrue(calculator.isFinishing());
    }

    /**
     * Opens the popup from rlColor and clicks one of its items, which must close the popup.
     * Returns the next started intent, which is null for items that only show a dialog.
     */
    private Intent menu(int item) {
        press(R.id.rlColor);
        calculator.popupWindow.getContentView().findViewById(item).performClick();
        assertFalse(calculator.popupWindow.isShowing());
        return shadowOf(calculator).getNextStartedActivity();
    }

    @Test
    public void themeColourRepaintsTheDisplayAndIsKept() {
        menu(R.id.llbg);
        GridView colours = (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.gvColorList);
        // populateItems makes the GridView build its child views, so the child at position 2
        // exists to be clicked.
        shadowOf(colours).populateItems();
        colours.performItemClick(colours.getChildAt(2), 2, 2);
        // Lets delayed main-thread work from the choice run. After that the colour must be saved
        // as "CalcColor", applied to rlAnswer's background, and the dialog closed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(0xff4caf50, prefs().getInt("CalcColor", 0));
        assertEquals(0xff4caf50, ((ColorDrawable) calculator.findViewById(R.id.rlAnswer).getBackground()).getColor());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void privacyPolicyShowsTheAssetPageWhenOffline() {
        Intent privacy = menu(R.id.llprivacypolicy);
        assertEquals(PrivacyPolicyActivity.class.getName(), privacy.getComponent().getClassName());
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline, so the policy page loads the
        // bundled asset file instead of a remote page.
        shadowOf(cm).setActiveNetworkInfo(null);
        PrivacyPolicyActivity page = Robolectric.buildActivity(PrivacyPolicyActivity.class, privacy).setup().get();
        assertEquals("file:///android_asset/Privacypolicy.html", shadowOf((WebView) page.findViewById(R.id.webView1)).getLastLoadedUrl());
    }

    @Test
    public void rateAndTellAFriend() {
        Intent rate = menu(R.id.llrateus);
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        // Rating opens a market URI built from the app's own package name.
        assertEquals("market://details?id=" + calculator.getPackageName(), rate.getDataString());
        Intent chooser = menu(R.id.lltellyrfrd);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Sharing is wrapped in a chooser. The real ACTION_SEND intent is in EXTRA_INTENT, and its
        // text ends with the package name.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(calculator.getPackageName()));
    }

    /**
     * Meets the fingerprint conditions together: the "isFinger" preference, detected hardware, one
     * enrolled fingerprint, a secure keyguard and the permission. The shadow is returned so the
     * test can report a match later.
     */
    private static ShadowFingerprintManager enrolFinger() {
        Application app = RuntimeEnvironment.getApplication();
        prefs().edit().putBoolean("isFinger", true).commit();
        ShadowFingerprintManager fingerprints = Shadow.extract(app.getSystemService(Context.FINGERPRINT_SERVICE));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setIsKeyguardSecure(true);
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        return fingerprints;
    }

    /**
     * Sends an ordered ACTION_NEW_OUTGOING_CALL with the number as the starting result data. The
     * anonymous final receiver runs after the app's receivers and captures the result data they
     * leave. "unset" would remain only if that receiver never ran.
     */
    private String dial(String number) {
        final String[] resultData = {"unset"};
        RuntimeEnvironment.getApplication().sendOrderedBroadcast(
                new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number), null,
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        resultData[0] = getResultData();
                    }
                }, null, Activity.RESULT_OK, number, null);
        // Ordered broadcasts are delivered on the main looper, so it must be idled before the
        // captured value is read.
        shadowOf(Looper.getMainLooper()).idle();
        return resultData[0];
    }

    @Test
    public void secretDialCodeBringsTheHiddenIconBack() {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName alias = new ComponentName(app.getPackageName(), app.getPackageName() + ".MainLauncher1");
        // The launcher alias is disabled and "hideappicon" is set, as if the icon had been hidden.
        app.getPackageManager().setComponentEnabledSetting(alias, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        prefs().edit().putBoolean("hideappicon", true).commit();
        // With checkActivities, starting an activity that cannot be resolved throws, as it does on
        // a device.
        shadowOf(app).checkActivities(true); // as on a device: the SplashScreenActivity it tries first does not exist

        // An ordinary number passes through unchanged and the icon stays hidden.
        assertEquals("5551234", dial("5551234"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager().getComponentEnabledSetting(alias));

        // The secret code has its call cancelled (null result data), enables the alias again and
        // clears "hideappicon".
        assertNull(dial("##1234"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(alias));
        assertFalse(prefs().getBoolean("hideappicon", true));
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Test-only "AndroidKeyStore" provider (the host has none): keys in memory, AES from the JVM. */
    public static class KeyStoreStandIn extends Provider {
        /**
         * Static, so every Generator and Store instance created through the provider sees the same
         * keys in this JVM.
         */
        static final Map<String, Key> keys = new HashMap<>();

        /**
         * Registers under the name "AndroidKeyStore", so KeyStore and AES KeyGenerator lookups for
         * that provider resolve here. The provider creates the engine classes from their names by
         * reflection, so they must be public static nested classes with no-argument constructors.
         */
        public KeyStoreStandIn() {
            super("AndroidKeyStore", 1.0, "test stand-in");
            put("KeyStore.AndroidKeyStore", Store.class.getName());
            put("KeyGenerator.AES", Generator.class.getName());
        }

        public static class Generator extends KeyGeneratorSpi {
            private String alias;
            @Override protected void engineInit(SecureRandom random) {}
            /**
             * Only this initialisation records an alias. It expects a KeyGenParameterSpec and
             * would throw a ClassCastException for any other spec.
             */
            @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) {
                alias = ((KeyGenParameterSpec) spec).getKeystoreAlias();
            }
            @Override protected void engineInit(int keysize, SecureRandom random) {}
            /**
             * Keeps the new key under the alias taken from the spec, so a later KeyStore.getKey
             * with that alias returns it.
             */
            @Override protected SecretKey engineGenerateKey() {
                SecretKey key = new SecretKeySpec(new byte[16], "AES");
                keys.put(alias, key);
                return key;
            }
        }

        /**
         * Holds key entries only, in the shared map. Certificate queries return null, and load and
         * store do nothing, so load(null) succeeds.
         */
        public static class Store extends KeyStoreSpi {
            @Override public Key engineGetKey(String alias, char[] password) { return keys.get(alias); }
            @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
            @Override public Certificate engineGetCertificate(String alias) { return null; }
            @Override public Date engineGetCreationDate(String alias) { return null; }
            @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { keys.put(alias, key); }
            @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {}
            @Override public void engineSetCertificateEntry(String alias, Certificate cert) {}
            @Override public void engineDeleteEntry(String alias) { keys.remove(alias); }
            @Override public Enumeration<String> engineAliases() { return Collections.enumeration(keys.keySet()); }
            @Override public boolean engineContainsAlias(String alias) { return keys.containsKey(alias); }
            @Override public int engineSize() { return keys.size(); }
            @Override public boolean engineIsKeyEntry(String alias) { return keys.containsKey(alias); }
            @Override public boolean engineIsCertificateEntry(String alias) { return false; }
            @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
            @Override public void engineStore(OutputStream stream, char[] password) {}
            @Override public void engineLoad(InputStream stream, char[] password) {}
        }
    }

    @Test
    public void aRecognisedFingerOpensTheVault() {
        // The provider must be present before the activity is built, because key generation
        // happens while fingerprint unlock is being prepared.
        Security.addProvider(new KeyStoreStandIn());
        try {
            ShadowFingerprintManager fingerprints = enrolFinger();
            calculator = Robolectric.buildActivity(CalculatorActivity.class).setup().get();
            // On creation the calculator only shows a hint and starts nothing until a finger is
            // recognised.
            assertEquals("Hint: you can also use fingerprint", ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(calculator).getNextStartedActivity());
            fingerprints.authenticationSucceeds();
            assertEquals(MainActivity.class.getName(), shadowOf(calculator).getNextStartedActivity().getComponent().getClassName());
        } finally {
            // Security providers are global to the JVM. Removing the provider in finally keeps it
            // out of later tests even when an assertion fails.
            Security.removeProvider("AndroidKeyStore");
        }
    }
}
