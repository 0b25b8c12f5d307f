/*
 * Tests LogEnvelopeCipher in a temporary folder. Byte 4 of an envelope is 1 when encrypted and 0
 * when plain, and the key lives in a file named crypto in that folder. One test checks that one
 * changed bit breaks decoding. The other checks that a crypto file with a 16-byte key makes
 * encoding fall back to plain output while counting one failure.
 */
package com.mob.pushsdk.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class LogEnvelopeCipherTest {

    private static final String EVENT = "{\"type\":1,\"msg\":\"bound\"}";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void encryptedEnvelopeRoundTripsUnderStoredKeyAndRejectsTampering() throws Exception {
        byte[] envelope = new LogEnvelopeCipher(folder.getRoot()).encodeEvent(EVENT);
        assertEquals(1, envelope[4]);
        assertTrue(new File(folder.getRoot(), "crypto").isFile());
        // A new cipher on the same folder reads the key that the first use wrote.
        LogEnvelopeCipher reader = new LogEnvelopeCipher(folder.getRoot());
        assertEquals(EVENT, reader.decodeEnvelope(envelope));

        // Flips the lowest bit of byte 8, past the marker at byte 4, so decoding must throw rather
        // than return altered text.
        envelope[8] ^= 1;
        try {
            reader.decodeEnvelope(envelope);
            fail("A changed byte must fail authentication");
        } catch (IOException expected) {
            assertEquals("Log authentication failed", expected.getMessage());
        }
    }

    @Test
    public void keyOfAnotherLengthFallsBackToPlainEnvelope() throws Exception {
        // Writes a crypto file whose length field and key are both 16 bytes, a length the cipher
        // does not take, so it cannot load that key.
        try (DataOutputStream config = new DataOutputStream(
                new FileOutputStream(new File(folder.getRoot(), "crypto")))) {
            config.writeInt(0x4D504C31);
            config.writeBoolean(true);
            config.writeInt(16);
            config.write(new byte[16]);
        }
        LogEnvelopeCipher cipher = new LogEnvelopeCipher(folder.getRoot());
        byte[] envelope = cipher.encodeEvent(EVENT);
        assertEquals(0, envelope[4]);
        // failureCount is read directly, so this test must stay in the cipher's package.
        assertEquals(1, cipher.failureCount.get());
        assertEquals(EVENT, cipher.decodeEnvelope(envelope));
    }
}
