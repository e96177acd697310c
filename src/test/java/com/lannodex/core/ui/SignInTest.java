/*
 * Tests the sign-in and settings calls of LannoDexManager against the server that KitTest
 * provides. Each test makes a call, waits with settle(), and then checks either the outcome a
 * handler put in the shared result field or the state left in LannoDexUserPreference,
 * KBMPrefSettings and the message database. Failures reach result as Exception objects, and
 * failure() reads their messages. Some tests change server fields such as tokenSeconds, or start
 * their own HTTPS server. The pinning test puts the JVM-wide default socket factory back in a
 * finally block.
 */
package com.lannodex.core.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Looper;

import com.lannodex.commons.data.KBMEncryptionDelegate;
import com.lannodex.commons.data.KBMPrefSettings;
import com.lannodex.core.LannoDex;
import com.lannodex.core.api.account.user.LannoDexUserPreference;
import com.lannodex.core.api.conversation.database.MessageDatabaseService;
import com.lannodex.core.listeners.KBMLogoutHandler;
import com.lannodex.core.ui.conversation.KBMIsAliveBroadcaster;

import org.junit.Test;
import org.robolectric.Shadows;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Base64;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import chatserver.ChatServer;

/** The sign-in and settings jobs of LannoDexManager against the stand-in server. */
public class SignInTest extends KitTest {

    /**
     * Looked up on each use rather than kept in a field, so every check reads the stored user as
     * the last settled call left it.
     */
    private LannoDexUserPreference user() {
        return LannoDexUserPreference.getInstance(context);
    }

    /**
     * Casts the last outcome to Exception. If result holds true or any other value, the test stops
     * with a ClassCastException instead of an assertion message.
     */
    private String failure() {
        return ((Exception) result.get()).getMessage();
    }

    @Test
    public void initKeepsTheKeys() {
        // The first init sets the keys. The two later calls, one with other arguments and one with
        // none, must leave them unchanged. The default user id is built from both keys, so ck and
        // ak give ck_ak_default.
        LannoDexManager.init(context, "ck", "ak");
        LannoDexManager.init(context, "", "other");
        LannoDexManager.init(context);
        assertEquals("ck", LannoDex.getInstance(context).getCompanyKey());
        assertEquals("ak", LannoDex.getInstance(context).getApplicationKey());
        assertEquals("ck_ak_default", LannoDexManager.getDefaultUserId(context));
    }

    @Test
    public void loginKeepsWhatTheServerIssuedWithDebugAndRegion() throws Exception {
        // Both settings are made before login so the server records them on the user it issues.
        // The expiry is then compared with a tolerance of 1000.
        LannoDexManager.setUseDebugUser(context, true);
        LannoDexManager.setRegion(context, "eu");
        login("access-1");
        ChatServer.User issued = server.getUser(user().getUserId());
        assertEquals(issued.token, user().getToken());
        assertEquals(issued.expiresAt, user().getTokenExpiresAt(), 1000);
        assertTrue(issued.debug);
        assertEquals("eu", issued.region);
    }

    @Test
    public void loginWithJwtAndAnonymousAndRefused() throws Exception {
        // Builds a three-part token whose middle segment is the URL-safe Base64 of a claims object
        // with sub jwt-user. The test expects the logged-in user id to come from that sub.
        String claims = Base64.getUrlEncoder().encodeToString("{\"sub\":\"jwt-user\"}".getBytes(StandardCharsets.UTF_8));
        LannoDexManager.loginWithJWT(context, "h." + claims + ".s", "key", loginHandler());
        settle();
        assertEquals(true, result.get());
        assertEquals("jwt-user", user().getUserId());
        LannoDexManager.loginAnonymousUser(context, loginHandler());
        settle();
        assertTrue(user().isAnonymousUserLoggedIn());
        // A token without the dot-separated parts must fail, and the handler gets the Malformed
        // JWT message.
        LannoDexManager.loginWithJWT(context, "not-a-jwt", "key", loginHandler());
        settle();
        assertEquals("Malformed JWT", failure());
    }

    @Test
    public void overrideExisting() throws Exception {
        login("access-1");
        String first = user().getUserId();
        // With overrideExisting false the logged-in user stays. Only true replaces it with the
        // user issued for access-2.
        LannoDexManager.login(context, "access-2", false, loginHandler());
        settle();
        assertEquals(first, user().getUserId());
        LannoDexManager.login(context, "access-2", true, loginHandler());
        settle();
        assertNotEquals(first, user().getUserId());
    }

    @Test
    public void logoutClearsUserTokenAndLocalData() throws Exception {
        login("access-1");
        // One unread agent message gives a count of 1, so the zero after logout shows the local
        // message database was cleared.
        agentSays(null, "hello");
        assertEquals(1, LannoDexManager.getTotalUnreadCount(context));
        LannoDexManager.logout(context, new KBMLogoutHandler() {
            @Override public void onSuccess(Context context) { result.set("out"); }
            @Override public void onFailure(Exception exception) { result.set(exception); }
        });
        settle();
        assertEquals("out", result.get());
        assertNull(user().getUserId());
        assertNull(user().getToken());
        assertEquals(0, new MessageDatabaseService(context).getTotalUnreadCount());
        // A second logout with no handler must not throw, even though no user is left.
        LannoDexManager.logout(context, null);
        settle();
    }

    @Test
    public void isAuthenticatedRefreshesOrSaysWhy() throws Exception {
        // Before any login, the callback gets the No user is logged in failure.
        LannoDexManager.isAuthenticated(context, callback());
        settle();
        assertEquals("No user is logged in", failure());
        login("access-1");
        String token = user().getToken();
        // With a valid session, isAuthenticated succeeds and stores a fresh token, so the token
        // differs from the one login left.
        LannoDexManager.isAuthenticated(context, callback());
        settle();
        assertEquals(true, result.get());
        assertNotEquals(token, user().getToken());
        // With tokenSeconds at 0, the next login gets a token that is already expired.
        // isAuthenticated then fails with the server's refusal text after the Token refused:
        // prefix.
        server.tokenSeconds = 0;
        LannoDexManager.login(context, "access-1", loginHandler());
        settle();
        LannoDexManager.isAuthenticated(context, callback());
        settle();
        assertEquals("Token refused: Invalid or expired token", failure());
    }

    @Test
    public void anonymousExpiryFollowsTheServersLifetime() throws Exception {
        login("access-1");
        // After a regular login the anonymous check reports expired. Only an anonymous login with
        // a non-zero lifetime makes it false, and a lifetime of 0 makes it true again.
        assertTrue(LannoDexManager.isAnonymousUserExpired(context));
        LannoDexManager.loginAnonymousUser(context, loginHandler());
        settle();
        assertFalse(LannoDexManager.isAnonymousUserExpired(context));
        server.anonymousTokenSeconds = 0;
        LannoDexManager.loginAnonymousUser(context, loginHandler());
        settle();
        assertTrue(LannoDexManager.isAnonymousUserExpired(context));
    }

    @Test
    public void encryptionDelegateAppliesToWhatIsStored() throws Exception {
        // The delegate reverses strings. The stored preference must therefore be the reverse of
        // the server's token, which shows the token is passed through encrypt before it is
        // written.
        LannoDexManager.setEncryptionDelegate(context, new KBMEncryptionDelegate() {
            @Override public String encrypt(String text) { return new StringBuilder(text).reverse().toString(); }
            @Override public String decrypt(String text) { return new StringBuilder(text).reverse().toString(); }
        });
        KBMPrefSettings.getInstance(context).setServerUrl(server.getUrl());
        login("access-1");
        // Reads the raw preference file by name with mode 0 (MODE_PRIVATE), to see the stored
        // encrypted form rather than the decrypted value getToken returns.
        String stored = context.getSharedPreferences("kbm_pref_settings", 0).getString("kbm_user_token", null);
        assertEquals(server.getUser(user().getUserId()).token, new StringBuilder(stored).reverse().toString());
    }

    @Test
    public void pinningRefusesOtherKeysAndPassesMatchingOnes() throws Exception {
        File file = new File(context.getCacheDir(), "server.p12");
        char[] password = "secret".toCharArray();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", file.getPath(), "-storetype", "PKCS12", "-storepass", "secret", "-alias", "server",
                "-keyalg", "EC", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
        keyManagers.init(keys, password);
        TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX");
        // The same store serves as key and trust material. The self-signed certificate is then
        // trusted by the server context and by any client using this context's socket factory.
        trust.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);
        ChatServer https = ChatServer.startHttps(0, tls);
        SSLSocketFactory before = HttpsURLConnection.getDefaultSSLSocketFactory();
        // The default HTTPS socket factory is global to the JVM. It is saved here and restored in
        // finally; without that, later tests would keep this factory.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        try {
            KBMPrefSettings.getInstance(context).setServerUrl(https.getUrl());
            // A 32-byte value, the length of a SHA-256 digest, encoded as a Base64 pin. Pinning
            // only this value must make the login fail, and the assertion message shows whatever
            // result actually held.
            String otherPin = Base64.getEncoder().encodeToString(new byte[32]);
            LannoDexManager.setPinningPublicKeysForDomain(context, "https://127.0.0.1", new String[]{otherPin});
            LannoDexManager.login(context, "access-1", loginHandler());
            settle();
            assertTrue(String.valueOf(result.get()), result.get() instanceof SSLPeerUnverifiedException);
            // The matching pin is the Base64 SHA-256 of the certificate's encoded public key (its
            // X.509 SubjectPublicKeyInfo form). Having one matching entry among the pins lets the
            // login pass.
            byte[] keyHash = MessageDigest.getInstance("SHA-256").digest(keys.getCertificate("server").getPublicKey().getEncoded());
            LannoDexManager.setPinningPublicKeysForDomain(context, "https://127.0.0.1", new String[]{otherPin, Base64.getEncoder().encodeToString(keyHash)});
            login("access-1");
            // The same key pinned through a certificate in a raw resource.
            byte[] certificate = keys.getCertificate("server").getEncoded();
            // The wrapper's Resources answer every openRawResource call with the DER certificate
            // bytes, so whatever id is passed, here 1, yields the server certificate.
            Context withRaw = new ContextWrapper(context) {
                @Override
                public Resources getResources() {
                    Resources base = super.getResources();
                    return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                        @Override public InputStream openRawResource(int id) { return new ByteArrayInputStream(certificate); }
                    };
                }
            };
            // Here the domain is given as a bare host, unlike the https URL used for the key pins.
            // The access-2 login must then pass through the certificate pin.
            LannoDexManager.setPinningCertificatesForDomain(withRaw, "127.0.0.1", new int[]{1});
            login("access-2");
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(before);
            https.stop();
        }
    }

    @Test
    public void isAliveBroadcastsAtTheInterval() {
        // Over five seconds, an interval of 2 must give 3 broadcasts and an interval of 0 must
        // give none.
        assertEquals(3, isAliveBroadcasts(2));
        assertEquals(0, isAliveBroadcasts(0));
    }

    /** Broadcasts in 5 s between the start and stop that the media screen's onResume and onPause make. */
    private long isAliveBroadcasts(int seconds) {
        LannoDexManager.setIsAliveBroadcastInterval(context, seconds);
        // Clearing first keeps broadcasts from earlier calls out of the count.
        Shadows.shadowOf((Application) context).clearBroadcastIntents();
        KBMIsAliveBroadcaster.startBroadcast(context);
        // Robolectric's paused main looper runs delayed tasks only as idleFor moves its clock, so
        // this runs five seconds of scheduled broadcasts.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        KBMIsAliveBroadcaster.stopBroadcast();
        // Five more seconds after stop: any broadcast still scheduled would run now and be
        // counted.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        return Shadows.shadowOf((Application) context).getBroadcastIntents().stream()
                .filter(intent -> "KBM_NOTIFICATION_KBM_IS_ALIVE".equals(intent.getAction())).count();
    }
}
