/*
 * Builds the byte frames the app sends to a lock. Each public command method fills a 16- or
 * 32-byte body from device ids, auth bytes, a key mixed from lock id and time, or an encoded
 * position, encrypts it through CryptoUtil, and passes the ciphertext to buildFrame. buildFrame
 * puts an 8-byte header in front, appends a 16-bit checksum chosen by the integrity variant, and
 * has escapeFrame replace flag and escape bytes and add the framing flags. Each builder stores a
 * masked copy of its plaintext body, or its exception message, in the shared lastCommandLog, and
 * returns null when a step inside its try fails.
 */
package app.ble;

import com.belderen.wmsenshub_enterprise.App;
import com.belderen.wmsenshub_enterprise.services.AppUtils;
import app.comms.CryptoUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Calendar;

/**
 * Every member is static, so the only state shared between calls is lastCommandLog, which each
 * builder overwrites; read it right after the call that set it.
 */
public class LockCommands {
    /**
     * Escape byte that escapeFrame writes before a substitute for any 0x7D or 0x7E inside the
     * frame. These four fields are static and not final, so assigning one changes every frame
     * built afterwards.
     */
    static byte Esc = (byte) 0x7D;
    static byte EscSub = (byte) 0x5D;
    /**
     * escapeFrame puts one Flag at the start of each frame and two at the end, and writes Esc
     * followed by FlagSub for any Flag inside the frame.
     */
    static byte Flag = (byte) 0x7E;
    static byte FlagSub = (byte) 0x5E;
    // The last command built, masked, or the error that stopped it; the callers append it to their log.
    public static String lastCommandLog = null;

    /**
     * Builds the status request frame; the key mixes the lock id with the given BCD time.
     */
    public static byte[] getStatusCommand(byte[] lockId, int[] time, int integrityVariant)
    {
        // Key layout: bytes 0-3 are the lock id bytes XORed by mixWithTime, bytes 4-6 are time[2],
        // time[1], time[0], and bytes 7-15 are zero. With lockId 12 34 56 78 and time {0x30, 0x20,
        // 0x10}: byte 0 = 0x12^0x55 = 0x47, byte 1 = 0x34^0x10 = 0x24, byte 2 = 0x56^0x20 = 0x76,
        // byte 3 = 0x78^0x30 = 0x48, then 10 20 30.
        byte[] tempKey = new byte[16];

        int[] mixed = mixWithTime(lockId, time);
        // mixWithTime returns its values in reversed lock-id order, so reading indices 3 down to 0
        // puts them back in lock-id order.
        tempKey[0] = (byte) mixed[3];
        tempKey[1] = (byte) mixed[2];
        tempKey[2] = (byte) mixed[1];
        tempKey[3] = (byte) mixed[0];
        tempKey[4] = (byte) time[2];
        tempKey[5] = (byte) time[1];
        tempKey[6] = (byte) time[0];
        tempKey[7] = 0;
        tempKey[8] = 0;
        tempKey[9] = 0;
        tempKey[10] = 0;
        tempKey[11] = 0;
        tempKey[12] = 0;
        tempKey[13] = 0;
        tempKey[14] = 0;
        tempKey[15] = 0;
        try {
            // Packet type 0x0009, command 0x09. The 16-byte key itself is the plaintext, encrypted
            // under a key derived from lockId; integrityVariant 1 picks crc16Bitwise and any other
            // value crc16Table.
            byte[] response = buildFrame((byte) 0x01, (byte) 0x00, (byte) 0x32, (byte) 0x00,
                    0x0009, 0x09, CryptoUtil.encryptWithDerivedKey(tempKey, lockId),integrityVariant);

            // The log entry is written only after the frame is built, so a failed build leaves
            // just the error text in lastCommandLog.
            lastCommandLog = PacketEncoder.encodeWithPrefix(tempKey, "RQRS",1);
            return response;
        }
        catch (Exception ex){
            // Any exception from encryption, framing or logging ends here, so callers must check
            // for a null frame.
            lastCommandLog = "Cmd_GetStatus - " + ex.getMessage();
            return null;
        }
    }

    /**
     * deviceId needs at least four bytes; they form body bytes 0-3 ahead of twelve zeros, and the
     * same array feeds the key derivation. Packet type 0x0004, command 0x31.
     */
    public static byte[] getVersionCommand(byte[] deviceId, int integrityVariant) {
        byte[] messageBody = new byte[16];

        messageBody[0] = deviceId[0];
        messageBody[1] = deviceId[1];
        messageBody[2] = deviceId[2];
        messageBody[3] = deviceId[3];
        messageBody[4] = 0x00;
        messageBody[5] = 0x00;
        messageBody[6] = 0x00;
        messageBody[7] = 0x00;
        messageBody[8] = 0x00;
        messageBody[9] = 0x00;
        messageBody[10] = 0x00;
        messageBody[11] = 0x00;
        messageBody[12] = 0x00;
        messageBody[13] = 0x00;
        messageBody[14] = 0x00;
        messageBody[15] = 0x00;
        try {
            byte[] response = buildFrame((byte) 0x01, (byte) 0x00, (byte) 0x32, (byte) 0x00,
                    0x0004, 0x31, CryptoUtil.encryptWithDerivedKey(messageBody, deviceId),integrityVariant);
            lastCommandLog = PacketEncoder.encodeWithPrefix(messageBody, "RQRV", 1);
            return response;
        } catch (Exception e) {
            lastCommandLog = "Cmd_GetVersion - " + e.getMessage();
            return null;
        }
    }

    /**
     * Builds a lock command frame from the first 16 auth bytes.
     *
     * @param lockState    true for command 0x95, false for 0x91
     * @param withLocation true to encrypt with key0, false with the key in auth bytes 16-19
     */
    public static byte[] lockCommand(byte[] key0, byte[] auth, boolean lockState, boolean withLocation) {
        // auth must hold at least 20 bytes. Copying happens before the try, so a shorter array
        // throws straight to the caller instead of being logged. key0 is read only when
        // withLocation is true.
        byte[] DevType_key = new byte[4];
        int cmdType = lockState ? 0x95 : 0x91;

        byte[] messageBody = new byte[16];

        // Copy the initial auth bytes into messageBody
        messageBody[0] = auth[0];
        messageBody[1] = auth[1];
        messageBody[2] = auth[2];
        messageBody[3] = auth[3];
        messageBody[4] = auth[4];
        messageBody[5] = auth[5];
        messageBody[6] = auth[6];
        messageBody[7] = auth[7];
        messageBody[8] = auth[8];
        messageBody[9] = auth[9];
        messageBody[10] = auth[10];
        messageBody[11] = auth[11];
        messageBody[12] = auth[12];
        messageBody[13] = auth[13];
        messageBody[14] = auth[14];
        messageBody[15] = auth[15];

        DevType_key[0] = auth[16];
        DevType_key[1] = auth[17];
        DevType_key[2] = auth[18];
        DevType_key[3] = auth[19];

        try {
            // Packet type 0x0012. The checksum variant is fixed at 0x00, so crc16Table is used
            // whichever key withLocation picks.
            byte[] response = buildFrame((byte) 0x01, (byte) 0x00, (byte) 0x32, (byte) 0x00,
                    0x0012, cmdType, withLocation ?  CryptoUtil.encryptWithKey(messageBody, key0) : CryptoUtil.encryptWithDerivedKey(messageBody, DevType_key),0x00);
            lastCommandLog = PacketEncoder.encodeWithPrefix(messageBody, "RQLC",2);
            return response;
        } catch (Exception ex) {
            lastCommandLog = "Cmd_Lock - " + ex.getMessage();
            return null;
        }
    }

    /**
     * Builds a lock command frame that carries the device id and the given coordinates.
     *
     * @param type         true for command 0x95, false for 0x91
     * @param withLocation true to encrypt with key0, false with the key in auth bytes 16-19
     */

    public static byte[] lockWithPosition(byte[] key0, byte[] auth, boolean type, boolean withLocation,String latitude, String longitude) {
        byte[] DevType_key = new byte[4];
        int cmdType = type ? 0x95 : 0x91;

        // Body layout: bytes 0-3 hold the current user id, 4-15 hold auth bytes 4-15, 16-23 hold
        // latitude then longitude as four-byte scaled integers, and 24-31 are zero. auth bytes 0-3
        // are not used here.
        byte[] messageBody = new byte[32];

        // Parsing runs outside the try, so null or non-numeric coordinate text throws to the
        // caller instead of going to lastCommandLog.
        byte[] postion = encodePosition(latitude, longitude);
        // Reads the user id from the App singleton; it must parse as a decimal integer.
        byte[] deviceID = getDeviceIdBytes();

        messageBody[0] = deviceID[0];
        messageBody[1] = deviceID[1];
        messageBody[2] = deviceID[2];
        messageBody[3] = deviceID[3];

        for(int i = 0; i < postion.length; i++) messageBody[16 + i] = postion[i];
        for(int i = 0; i < 8; i++) messageBody[24 + i] = 0x00;

        messageBody[4] = auth[4];
        messageBody[5] = auth[5];
        messageBody[6] = auth[6];
        messageBody[7] = auth[7];
        messageBody[8] = auth[8];
        messageBody[9] = auth[9];
        messageBody[10] = auth[10];
        messageBody[11] = auth[11];
        messageBody[12] = auth[12];
        messageBody[13] = auth[13];
        messageBody[14] = auth[14];
        messageBody[15] = auth[15];

        DevType_key[0] = auth[16];
        DevType_key[1] = auth[17];
        DevType_key[2] = auth[18];
        DevType_key[3] = auth[19];

        try {
            // Packet type 0x0018 with checksum variant 0x01 (crc16Bitwise), where lockCommand uses
            // 0x0012 and the table checksum; both use the same RQLC log prefix.
            byte[] response = buildFrame((byte) 0x01, (byte) 0x00, (byte) 0x32, (byte) 0x00,
                    0x0018, cmdType, withLocation ?  CryptoUtil.encryptWithKey(messageBody, key0) : CryptoUtil.encryptWithDerivedKey(messageBody, DevType_key),0x01);
            lastCommandLog = PacketEncoder.encodeWithPrefix(messageBody, "RQLC",2);
            return response;
        } catch (Exception ex) {
            lastCommandLog = "Cmd_Lock - " + ex.getMessage();
            return null;
        }
    }

    public static byte[] readDateTimeCommand(byte[] deviceId, byte[] key, int integrityVariant) {
        // deviceId must hold at least 14 bytes: bytes 0-7 fill body 0-7, body 8 is zero, bytes
        // 8-13 shift to body 9-14, and body 15 is zero.
        byte[] payload = new byte[16];

        payload[0] = deviceId[0];
        payload[1] = deviceId[1];
        payload[2] = deviceId[2];
        payload[3] = deviceId[3];
        payload[4] = deviceId[4];
        payload[5] = deviceId[5];
        payload[6] = deviceId[6];
        payload[7] = deviceId[7];
        payload[8] = 0;
        payload[9] = deviceId[8];
        payload[10] = deviceId[9];
        payload[11] = deviceId[10];
        payload[12] = deviceId[11];
        payload[13] = deviceId[12];
        payload[14] = deviceId[13];
        payload[15] = 0;
        // Overwrites the first four bytes of the caller's key array with deviceId 0-3 before key
        // derivation. key therefore needs at least four bytes, and the caller sees the change.
        key[0] = deviceId[0];
        key[1] = deviceId[1];
        key[2] = deviceId[2];
        key[3] = deviceId[3];
        try {
            // Packet type 0x0015, command 0x34.
            byte[] response = buildFrame((byte) 0x01, (byte) 0x00, (byte) 0x32, (byte) 0x00,
                    0x0015, 0x34, CryptoUtil.encryptWithDerivedKey(payload, key),integrityVariant);
            lastCommandLog = PacketEncoder.encodeWithPrefix(payload, "RQRD",1);
            return response;
        } catch (Exception e) {
            lastCommandLog = "Cmd_ReadDateTime - " + e.getMessage();
            return null;
        }
    }

    public static byte[] setDateTimeCommand(byte[] deviceId, byte[] secondaryKey, int integrityVariant) {
        // All 16 deviceId bytes are copied unchanged, so deviceId needs at least 16.
        byte[] payload = new byte[16];

        payload[0] = deviceId[0];
        payload[1] = deviceId[1];
        payload[2] = deviceId[2];
        payload[3] = deviceId[3];
        payload[4] = deviceId[4];
        payload[5] = deviceId[5];
        payload[6] = deviceId[6];
        payload[7] = deviceId[7];
        payload[8] = deviceId[8];
        payload[9] = deviceId[9];
        payload[10] = deviceId[10];
        payload[11] = deviceId[11];
        payload[12] = deviceId[12];
        payload[13] = deviceId[13];
        payload[14] = deviceId[14];
        payload[15] = deviceId[15];
        // As in readDateTimeCommand, the caller's secondaryKey is overwritten in place with
        // deviceId 0-3.
        secondaryKey[0] = deviceId[0];
        secondaryKey[1] = deviceId[1];
        secondaryKey[2] = deviceId[2];
        secondaryKey[3] = deviceId[3];
        try {
            // Same packet type and command id as readDateTimeCommand; only the body and the log
            // prefix differ.
            byte[] response = buildFrame((byte) 0x01, (byte) 0x00, (byte) 0x32, (byte) 0x00,
                    0x0015, 0x34, CryptoUtil.encryptWithDerivedKey(payload, secondaryKey),integrityVariant);
            lastCommandLog = PacketEncoder.encodeWithPrefix(payload, "RQSD",1);
            return response;
        } catch (Exception e) {
            lastCommandLog = "Cmd_SetDateTime - " + e.getMessage();
            return null;
        }
    }

    // Seconds, minutes, hours in BCD at indices 0, 1, 2
    private static int[] getCurrentTime() {
        // Uses the default time zone, with HOUR_OF_DAY running 0-23, so the key follows the
        // device's local clock.
        Calendar cal = Calendar.getInstance();
        int[] time = new int[3];
        time[2] = AppUtils.encodeBcdInt(cal.get(Calendar.HOUR_OF_DAY));
        time[1] = AppUtils.encodeBcdInt(cal.get(Calendar.MINUTE));
        time[0] = AppUtils.encodeBcdInt(cal.get(Calendar.SECOND));
        return time;
    }

    /**
     * Reverses the first four bytes and widens each one to 0-255. For example {0x12, 0x34, 0x56,
     * 0x78} gives {0x78, 0x56, 0x34, 0x12}; bytes past index 3 are ignored.
     */
    private static int[] bytesToIntArray(byte[] data) {
        return new int[]{data[3] & 255, data[2] & 255, data[1] & 255, data[0] & 255};
    }

    /**
     * XORs the reversed lock id with timeBytes 0, 1 and 2 in turn, and the last entry (lock id
     * byte 0) with 85. timeBytes needs at least three entries.
     */
    private static int[] mixWithTime(byte[] lockIdBytes, int[] timeBytes) {
        int[] scrambled = new int[4];
        int[] lockIdByte = bytesToIntArray(lockIdBytes);
        scrambled[0] = lockIdByte[0] ^ timeBytes[0];
        scrambled[1] = lockIdByte[1] ^ timeBytes[1];
        scrambled[2] = lockIdByte[2] ^ timeBytes[2];
        scrambled[3] = lockIdByte[3] ^ 85;
        return scrambled;
    }

    /**
     * Frame before escaping: dest0 dest1 src0 src1, pktType in two bytes, cmdId in two bytes,
     * payload, then a two-byte checksum.
     */
    public static byte[] buildFrame(
            byte dest0, byte dest1, byte src0, byte src1,
            int pktType, int cmdId, byte[] msgPayload, int crcVariant) {

        final int HEADER_LEN = 8;   // dest + src + pktType + cmdId
        final int CRC_LEN    = 2;   // checksum bytes

        // The checksum covers header and payload only. It is appended high byte first before
        // escaping, so its bytes may be escaped as well.
        int totalLen = HEADER_LEN + msgPayload.length;
        byte[] frame = new byte[totalLen];

        /* -------------------------
           Header build
           ------------------------- */
        frame[0] = dest0;
        frame[1] = dest1;
        frame[2] = src0;
        frame[3] = src1;
        // pktType and cmdId are written big-endian and keep only their low 16 bits; cmdId 0x95,
        // for example, becomes 00 95.
        frame[4] = (byte) ((pktType >> 8) & 0xff);
        frame[5] = (byte) (pktType & 0xff);
        frame[6] = (byte) ((cmdId >> 8) & 0xff);
        frame[7] = (byte) (cmdId & 0xff);

        /* -------------------------
           Copy payload
           ------------------------- */
        System.arraycopy(msgPayload, 0, frame, HEADER_LEN, msgPayload.length);

        /* -------------------------
           CRC calculation
           ------------------------- */
        int crc = (crcVariant == 1)
                ? crc16Bitwise(frame)
                : crc16Table(frame);

        /* -------------------------
           Append CRC
           ------------------------- */
        byte[] withCrc = new byte[frame.length + CRC_LEN];
        System.arraycopy(frame, 0, withCrc, 0, frame.length);

        withCrc[withCrc.length - 1] = (byte) (crc & 0xff);          // CRC low
        withCrc[withCrc.length - 2] = (byte) ((crc >>> 8) & 0xff);  // CRC high

        /* -------------------------
           Escape + flags
           ------------------------- */
        return escapeFrame(withCrc);
    }


    /**
     * Table-driven 16-bit checksum with initial value 0. Each byte is processed high nibble first,
     * then low nibble: the top four bits of crc XORed with the nibble pick one of 16 entries,
     * which is XORed into crc shifted left by four. Masking with 65535 keeps crc >> 12 within
     * 0-15. An empty array returns 0.
     */
    public static int crc16Table(byte[] src) {
        int[] table = new int[]{0x0000, 0x1021, 0x2042, 0x3063, 0x4084, 0x50a5, 0x60c6, 0x70e7,
                0x8108, 0x9129, 0xa14a, 0xb16b, 0xc18c, 0xd1ad, 0xe1ce, 0xf1ef};
        int j = src.length;
        int crc = 0;
        int i = 0;
        while (j != 0) {
            j--;
            byte k = (byte) (crc >> 12);
            // src[i] >> 4 sign-extends negative bytes; the & 15 removes the extended bits so the
            // index stays 0-15.
            byte k2 = (byte) ((k & 255) ^ ((src[i] >> 4) & 15));
            crc = (crc << 4) & 65535;
            crc = (crc ^ table[k2 & 255]) & 65535;
            k = (byte) (crc >> 12);
            k2 = (byte) ((src[i] & 15) ^ (k & 255));
            crc = ((crc << 4) & 65535) ^ table[k2 & 255];
            crc &= 65535;
            i++;
        }
        return crc;
    }

    /**
     * Bit-reflected 16-bit checksum with initial value 0. Each byte is bit-reversed and XORed into
     * bits 8-15, then shifted eight times, with 32773 XORed in whenever bit 15 was set. The final
     * value is bit-reversed over 16 bits, and an empty array returns 0.
     */
    private static int crc16Bitwise(byte[] src) {
        int bit = 0;
        int crc = 0;
        int j = src.length;
        int i = 0;
        while (j != 0) {
            j--;
            // The outer index is saved in i2 because the inner loop reuses i as its counter;
            // setting i = i2 afterwards moves on to the next byte.
            int i2 = i + 1;
            int k = reverseBits8(src[i]);
            crc ^= (k << 8);
            for (i = 0; i < 8; i++) {
                bit = crc & 32768;
                // crc is never masked, so bits above 15 build up. Shifting left and XORing 32773
                // never carry them back into bits 0-15, which are the only bits reverseBits16
                // reads.
                crc <<= 1;
                if (bit != 0) {
                    crc ^= 32773;
                }
            }
            i = i2;
        }
        return reverseBits16(crc);
    }

    public static  byte[] readHistoryCommand(byte[] deviceId, int integrityVariant){
        // Body is deviceId 0-3, then zeros except byte 7 = 0x01. Packet type 0x0015, command 0x10.
        byte[] messageBody = new byte[16];

        messageBody[0] = deviceId[0];
        messageBody[1] = deviceId[1];
        messageBody[2] = deviceId[2];
        messageBody[3] = deviceId[3];
        messageBody[4] = 0x00;
        messageBody[5] = 0x00;
        messageBody[6] = 0x00;
        messageBody[7] = 0x01;
        messageBody[8] = 0x00;
        messageBody[9] = 0x00;
        messageBody[10] = 0x00;
        messageBody[11] = 0x00;
        messageBody[12] = 0x00;
        messageBody[13] = 0x00;
        messageBody[14] = 0x00;
        messageBody[15] = 0x00;
        try {
            byte[] response = buildFrame((byte) 0x01, (byte) 0x00, (byte) 0x32, (byte) 0x00,
                    0x0015, 0x10, CryptoUtil.encryptWithDerivedKey(messageBody, deviceId),integrityVariant);
            lastCommandLog = PacketEncoder.encodeWithPrefix(messageBody, "RQRC", 1);
            return response;
        }
        catch (Exception ex){
            lastCommandLog = "cmd read history - " + ex.getMessage();
            return null;
        }
    }


    public static byte[] readHistoryByMode(boolean extended, byte[] deviceId, int integrityVariant) {
        // extended selects command 0x1f, otherwise 0x1e. The body is the same as
        // readHistoryCommand's, and both log the same error prefix.
        int cmdId = extended ? 0x001f : 0x001e;
        byte[] messageBody = new byte[16];

        messageBody[0] = deviceId[0];
        messageBody[1] = deviceId[1];
        messageBody[2] = deviceId[2];
        messageBody[3] = deviceId[3];
        messageBody[4] = 0x00;
        messageBody[5] = 0x00;
        messageBody[6] = 0x00;
        messageBody[7] = 0x01;
        messageBody[8] = 0x00;
        messageBody[9] = 0x00;
        messageBody[10] = 0x00;
        messageBody[11] = 0x00;
        messageBody[12] = 0x00;
        messageBody[13] = 0x00;
        messageBody[14] = 0x00;
        messageBody[15] = 0x00;
        try {
            byte[] response = buildFrame((byte) 0x01, (byte) 0x00, (byte) 0x32, (byte) 0x00,
                    0x0015, cmdId, CryptoUtil.encryptWithDerivedKey(messageBody, deviceId),integrityVariant);
            lastCommandLog = PacketEncoder.encodeWithPrefix(messageBody, "RQRH", 1);
            return response;
        } catch (Exception e) {
            lastCommandLog = "cmd read history - " + e.getMessage();
            return null;
        }
    }

    /**
     * Turns degrees into a four-byte big-endian two's-complement integer; toCoordinate reverses
     * the scaling.
     */
    private static byte[] encodeCoordinate(double d){
        byte[] resultBts = new byte[4];
        // Scales by 8388607/90 and truncates toward zero: 45.0 gives 4194303 (0x3FFFFF), whose
        // toByteArray is 3F FF FF, placed right-aligned as 00 3F FF FF.
        long coord = (long)((d * 8388607) / 90.0d);
        byte[] bts = new BigInteger(Long.toString(coord)).toByteArray();
        // A negative coordinate keeps its sign in the bytes that toByteArray leaves out.
        if (coord < 0) Arrays.fill(resultBts, (byte) 0xFF);

        // Copies from the right into positions 3 down to 0. For -45.0 the value is -4194303 with
        // toByteArray C0 00 01, so after the 0xFF fill the result is FF C0 00 01. A value needing
        // more than four bytes would index below 0 and throw.
        for (int i=bts.length-1, k=3; i>=0; i--,k--) resultBts[k] = bts[i];
        return resultBts;
    }

    /**
     * Returns latitude's four bytes followed by longitude's four bytes.
     */
    private static byte[] encodePosition(String latitude, String longitude){
        double d = Double.parseDouble(latitude);
        double d2 = Double.parseDouble(longitude);

        byte[] bytes1 = encodeCoordinate(d);
        byte[] bytes2 = encodeCoordinate(d2);

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            os.write(bytes1);
            os.write(bytes2);
        } catch (IOException ex) {
            return null;
        }

        return os.toByteArray();
    }

    /**
     * Keeps the two's-complement bytes of the user id right-aligned in four bytes: id 300 gives 00
     * 00 01 2C. An id needing five or more bytes would index below 0 and throw.
     */
    private static byte[] getDeviceIdBytes(){
        byte[] resultBts = new byte[4];

        App app = App.getInstance();
        byte[] bts = new BigInteger(app.getCurrentUserId()).toByteArray();

        for (int i=bts.length-1, k=3; i>=0; i--,k--) resultBts[k] = bts[i];
        return resultBts;
    }

    /**
     * Example: input 01 7E 7D has two bytes to escape and becomes 7E 01 7D 5E 7D 5D 7E 7E.
     */
    public static byte[] escapeFrame(byte[] inputBts){

        int cnt = 0;
        for(int i=0; i<inputBts.length; i++){
            if(inputBts[i] == Flag) cnt++;
            if(inputBts[i] ==  Esc) cnt++;
        }

        // One extra slot for each escaped byte, plus three flags: one leading and two trailing.
        byte[] retValBts = new byte[inputBts.length + cnt + 3];

        retValBts[0] = Flag;
        retValBts[retValBts.length - 2] = Flag;
        retValBts[retValBts.length - 1] = Flag;

        int dst = 1;
        for(int src=0; src<inputBts.length; src++){

            if((inputBts[src] != Flag) && (inputBts[src] != Esc)){
                retValBts[dst] = inputBts[src];
                dst++;
            }

            else{
                if(inputBts[src] == Flag){
                    retValBts[dst] = Esc;
                    dst++;
                    retValBts[dst] = FlagSub;
                    dst++;
                }

                if(inputBts[src] == Esc){
                    retValBts[dst] = Esc;
                    dst++;
                    retValBts[dst] = EscSub;
                    dst++;
                }
            }

        }

        return retValBts;
    }

    /**
     * Builds the init frame; the key mixes the lock id with the current BCD time.
     */
    public static byte[] initLockCommand(byte[] lockID0, int integrityVariant)
    {
        // Same key layout as getStatusCommand, but it uses the current local time from
        // getCurrentTime, so calls in different seconds get different keys. Packet type 0x0009,
        // command 0x90.
        byte[] tempKey = new byte[16];
        int[] time = getCurrentTime();

        int[] serialNoLast4Digits = mixWithTime(lockID0, time);
        tempKey[0] = (byte) serialNoLast4Digits[3];
        tempKey[1] = (byte) serialNoLast4Digits[2];
        tempKey[2] = (byte) serialNoLast4Digits[1];
        tempKey[3] = (byte) serialNoLast4Digits[0];
        tempKey[4] = (byte) time[2];  //Hours in BCD
        tempKey[5] = (byte) time[1];  //Mins in BCD
        tempKey[6] = (byte) time[0];  //Seconds in BCD
        tempKey[7] = 0;
        tempKey[8] = 0;
        tempKey[9] = 0;
        tempKey[10] = 0;
        tempKey[11] = 0;
        tempKey[12] = 0;
        tempKey[13] = 0;
        tempKey[14] = 0;
        tempKey[15] = 0;
        try {
            byte[] response = buildFrame((byte) 0x01, (byte) 0x00, (byte) 0x32, (byte) 0x00,
                    0x0009, 0x90, CryptoUtil.encryptWithDerivedKey(tempKey, lockID0),integrityVariant);

            lastCommandLog = PacketEncoder.encodeWithPrefix(tempKey, "RQIN",1);
            return response;
        }
        catch (Exception ex){
            lastCommandLog = "Cmd_initLock- " + ex.getMessage();
            return null;
        }

    }

    /**
     * Mirrors bits 0-15, moving bit i to bit 15-i and dropping any higher input bits; 0x0001
     * becomes 0x8000.
     */
    private static int reverseBits16(int value) {
        int out = 0;
        for (int i = 0; i < 16; i++) {
            if ((value & (1 << i)) != 0) {
                out |= (1 << (15 - i));
            }
        }
        return out;
    }

    /**
     * A negative byte arrives sign-extended, but only its low eight bits are tested, so (byte)
     * 0x80 gives 0x01.
     */
    private static int reverseBits8(int value) {
        int out = 0;
        for (int i = 0; i < 8; i++) {
            if ((value & (1 << i)) != 0) {
                out |= (1 << (7 - i));
            }
        }
        return out;
    }
}
