/*
 * Round-trips data through KeyStoreHelper's own key pair, once by the one-argument encrypt and
 * once by encrypting with the public key it exports. It then checks that input it cannot handle
 * returns null instead of throwing.
 */
package kr.co.fenvalix.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class KeyStoreHelperTest {

    @Test
    public void encryptsForItsOwnKeyAndAGivenOne() {
        new Host(RuntimeEnvironment.getApplication());
        // The helper is reached through a static instance, so initialize must run before
        // getInstance.
        KeyStoreHelper.initialize(RuntimeEnvironment.getApplication());
        KeyStoreHelper helper = KeyStoreHelper.getInstance();
        byte[] data = "door key".getBytes();

        assertArrayEquals(data, helper.decrypt(helper.encrypt(data)));
        // The string from getPublicKey is fed back into the two-argument encrypt, so an exported
        // key must be accepted as input.
        assertArrayEquals(data, helper.decrypt(helper.encrypt(helper.getPublicKey(), data)));
        // too long for one RSA block, a public key that is not one, a text that is not its cipher
        assertNull(helper.encrypt(new byte[300]));
        assertNull(helper.encrypt("bm90IGEga2V5", data));
        assertNull(helper.decrypt("AAAA"));
    }
}
