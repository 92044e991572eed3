/*
 * Checks the auth session channel through DartSide against the real preferences file and the
 * keystore provider that DartSide installs. It covers save, load, clear and compareAndSet round
 * trips, argument errors, what blank or non-string sessions do, how ciphertext that cannot be
 * decrypted is handled, and that the session key alias survives later saves.
 */
package app.fentanor.fentanor_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AuthSessionTest {
    private final DartSide dart = new DartSide();

    private DartSide.Answer call(String method, Object arguments) {
        return dart.call("app.fentanor/auth_session", method, arguments);
    }

    private SharedPreferences stored() {
        return dart.activity.getSharedPreferences("fentanor_auth_session", 0);
    }

    /**
     * HashMap is used because Map.of rejects null values, and several cases need a null expected
     * or a null replacement.
     */
    private static Map<String, Object> cas(Object expected, Object replacement) {
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("expected", expected);
        arguments.put("replacement", replacement);
        return arguments;
    }

    @Test
    public void saveStoresOnlyCiphertextAndLoadReadsItBack() {
        // A token of over 40000 characters that includes non-ASCII text checks that large values
        // survive the round trip.
        String token = "令牌-" + "x".repeat(40000);
        assertEquals(true, call("save", token).value);
        // Exactly two entries are stored, and the class reads them as cipher_text and iv.
        assertEquals(2, stored().getAll().size());
        // The stored text must not contain the token's run of x, so the token is not kept in plain
        // form.
        assertFalse(stored().getString("cipher_text", "").contains("xxxx"));
        assertEquals(token, call("load", null).value);
        assertEquals(true, call("save", "short").value);
        assertEquals("short", call("load", null).value);
    }

    @Test
    public void clearForgetsTheSession() {
        call("save", "token");
        assertEquals(true, call("clear", null).value);
        assertTrue(stored().getAll().isEmpty());
        assertNull(call("load", null).value);
    }

    @Test
    public void compareAndSetReplacesOnlyTheExpectedSession() {
        call("save", "old");
        assertEquals(false, call("compareAndSet", cas("other", "new")).value);
        assertEquals("old", call("load", null).value);
        assertEquals(true, call("compareAndSet", cas("old", "new")).value);
        assertEquals("new", call("load", null).value);
        // A null replacement acts like clear and removes every stored entry.
        assertEquals(true, call("compareAndSet", cas("new", null)).value);
        assertTrue(stored().getAll().isEmpty());
    }

    @Test
    public void compareAndSetRefusesBadArguments() {
        // Missing keys and wrongly typed values give different messages: a numeric expected, or a
        // replacement that is blank or numeric, is invalid rather than missing.
        assertEquals("Missing CAS arguments", call("compareAndSet", Map.of("expected", "a")).message);
        assertEquals("Missing CAS arguments", call("compareAndSet", null).message);
        assertEquals("Invalid CAS arguments", call("compareAndSet", cas(1, "b")).message);
        assertEquals("Invalid CAS arguments", call("compareAndSet", cas(null, " ")).message);
        assertEquals("AUTH_SESSION_CAS_INVALID_ARGUMENTS", call("compareAndSet", cas(null, 2)).code);
    }

    @Test
    public void blankSessionsClearInsteadOfSaving() {
        call("save", "token");
        // A blank string and a non-string value both clear the session, and both still answer
        // true.
        assertEquals(true, call("save", "  ").value);
        assertTrue(stored().getAll().isEmpty());
        call("save", "token");
        assertEquals(true, call("save", 5).value);
        assertTrue(stored().getAll().isEmpty());
    }

    @Test
    public void undecryptableSessionsLoadAsNullAndAreWiped() {
        call("save", "token");
        String cipherText = stored().getString("cipher_text", null);
        // Changing the first character makes decryption fail, so the load answers null and wipes
        // the whole file.
        String altered = (cipherText.charAt(0) == 'A' ? "B" : "A") + cipherText.substring(1);
        stored().edit().putString("cipher_text", altered).commit();
        assertNull(call("load", null).value);
        assertTrue(stored().getAll().isEmpty());
        // An iv stored without any ciphertext also loads as null and is wiped the same way.
        stored().edit().putString("iv", "AAAA").commit();
        assertNull(call("load", null).value);
        assertTrue(stored().getAll().isEmpty());
    }

    @Test
    public void theSessionKeyIsMadeOnceAndReused() throws Exception {
        call("save", "first");
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // The key read after the first save must be the very object read after the second, so the
        // second save must not replace the alias.
        Object key = keyStore.getKey("fentanor_auth_session_key", null);
        call("save", "second");
        assertSame(key, keyStore.getKey("fentanor_auth_session_key", null));
        assertEquals("second", call("load", null).value);
    }
}
