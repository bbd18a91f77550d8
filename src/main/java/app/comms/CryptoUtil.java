/*
 * Wraps AES in ECB mode without padding, for use either with a caller's key or with a 16-byte key
 * built from the first four bytes of a device key, and builds a per-message key variant from
 * serial bytes. Every crypto method swallows exceptions and returns null, so callers must
 * null-check the result. The static counters and flag are shared protocol state that resetState
 * zeroes together.
 */
package app.comms;

import android.util.Log;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtil
{
    static int seqNumber = 0;
    static int ackNumber = 0;
    static boolean resetPending = false;
    static int errorCount = 0;
    private static byte[] buffer = new byte[1024];

    /**
     * Key layout: bytes 0–3 and 8–11 are zero, bytes 4–7 copy deviceKey[0..3], and bytes 12–15 are
     * their bitwise complements. deviceKey needs at least four bytes and data a length that is a
     * multiple of 16; otherwise the exception leads to null.
     */
    public static byte[] decryptWithDerivedKey(byte[] data, byte[] deviceKey)
    {

        try
        {

            byte[] derivedKey = new byte[]{0x00, 0x00, 0x00, 0x00, deviceKey[0], deviceKey[1], deviceKey[2],
                    deviceKey[3], 0x00, 0x00, 0x00, 0x00, (byte) ~deviceKey[0],
                    (byte) ~deviceKey[1], (byte) ~deviceKey[2], (byte) ~deviceKey[3]};

            SecretKeySpec keySpec = new SecretKeySpec(derivedKey, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, keySpec);
            return cipher.doFinal(data);

        } catch(Exception e)
        {
        }

        return null;
    }

    /**
     * key must be 16, 24 or 32 bytes long and data a multiple of 16 bytes long; otherwise null is
     * returned.
     */
    public static byte[] decryptWithKey(byte[] data, byte[] key)
    {

        try
        {

            SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, keySpec);
            return cipher.doFinal(data);

        } catch(Exception e)
        {
        }

        return null;
    }

    /**
     * Builds the same derived key as decryptWithDerivedKey, so that method restores what this one
     * encrypts with the same deviceKey.
     */
    public static byte[] encryptWithDerivedKey(byte[] data, byte[] deviceKey)
    {

        try
        {

            byte[] derivedKey = new byte[]{0x00, 0x00, 0x00, 0x00, deviceKey[0], deviceKey[1], deviceKey[2],
                    deviceKey[3], 0x00, 0x00, 0x00, 0x00, (byte) ~deviceKey[0],
                    (byte) ~deviceKey[1], (byte) ~deviceKey[2], (byte) ~deviceKey[3]};

            SecretKeySpec keySpec = new SecretKeySpec(derivedKey, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, keySpec);
            return cipher.doFinal(data);

        } catch(Exception e)
        {
        }

        return null;
    }

    public static byte[] encryptWithKey(byte[] data, byte[] key)
    {

        try
        {

            SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, keySpec);
            return cipher.doFinal(data);

        } catch(Exception e)
        {
        }

        return null;
    }

    /**
     * Starts from the derived layout and rotates it left by (unsigned serial[2] + 1) % 16 places.
     * It then swaps the byte at (unsigned serial[2] + 1) / 16 with its right neighbour, or with
     * byte 0 when that index is 15, or not at all when it is 16. Finally it writes serial[0] into
     * byte 0 and serial[1] into byte 15. Example: serial[2] = 0x21 gives 34, so a rotation by 2
     * and a swap of bytes 2 and 3. serial[2] = 0xFF gives 256, so no rotation and no swap. Arrays
     * that are too short give null.
     */
    public static byte[] buildRotatedKey(byte[] serial, byte[] key)
    {

        try
        {
            byte[] mKey = new byte[]{0x00, 0x00, 0x00, 0x00, key[0], key[1], key[2], key[3], 0x00, 0x00, 0x00, 0x00, (byte) ~key[0], (byte) ~key[1], (byte) ~key[2], (byte) ~key[3]};
            byte[] kBuffer = new byte[16];
            byte[] pBuffer = new byte[1];

            int byteIndex = serial[2];
            int bytePart = byteIndex < 0 ? byteIndex + 256 : byteIndex; //convert to unsigned
            bytePart++;

            int dataSegment = bytePart % 16;
            int dataByte = bytePart / 16;
            //rotate the base key by the segment offset
            for(int i = 0; i < kBuffer.length; i++)
            {

                int index = i + dataSegment;
                if(index < kBuffer.length)
                {

                    kBuffer[i] = mKey[index];

                } else
                {

                    index -= kBuffer.length;
                    kBuffer[i] = mKey[index];

                }
            }
            //swap two key bytes selected by the high part of the index
            if(dataByte < kBuffer.length - 1)
            {

                pBuffer[0] = kBuffer[dataByte];
                kBuffer[dataByte] = kBuffer[dataByte + 1];
                kBuffer[dataByte + 1] = pBuffer[0];

            } else if(dataByte == kBuffer.length - 1)
            {

                pBuffer[0] = kBuffer[dataByte];
                kBuffer[dataByte] = kBuffer[0];
                kBuffer[0] = pBuffer[0];
            }
            kBuffer[0] = serial[0];
            kBuffer[15] = serial[1];
            return kBuffer;

        } catch(Exception e)
        {
            Log.d("Protocol", Arrays.toString(e.getStackTrace()));
            return null;
        }
    }

    /**
     * Clears sequence, acknowledgement, the reset flag and the error count together, so the next
     * exchange starts from zero.
     */
    public static void resetState(){

        seqNumber = 0;
        ackNumber = 0;
        resetPending = false;
        errorCount = 0;
    }
}
