/*
 * Holds and formats the fields a lock reports back. unescapeFrame undoes the escaping of an
 * incoming frame, then decrypt or decryptWithDerivedKey hand bytes from offset 8 to CryptoUtil: 16
 * bytes, or 32 when the unescaped frame has at least 40 bytes. parseResponse takes a response type
 * and the decrypted bytes and copies fixed offsets into fields, which the getters turn into text,
 * numbers or epoch milliseconds. Fields belong to the instance and persist across parseResponse
 * calls. A getter that reads an array field before any type has filled it throws
 * NullPointerException, except getSerial, which returns null.
 */
package app.ble;

import app.comms.CryptoUtil;
import com.belderen.wmsenshub_enterprise.services.AppUtils;

import java.math.BigInteger;
import java.text.ParseException;

public class LockResponse {
    /**
     * Set only by type 0x0008: true when its data is longer than 22 bytes, which is also the only
     * case where lockTime, cardId and the coordinates are refreshed.
     */
    private boolean extended;
    private byte signalStrength;
    private byte hardwareVersion;
    private byte softwareVersion;
    private byte protocolVersion;
    private byte[] recordCount;
    private byte[] latitude;
    private byte[] longitude;
    private byte[] lockTime;
    private byte[] cardId;
    private String statusText;
    private String statusCode;
    private byte lockStateCode;
    private byte[] serial;
    private byte lockStatusCode;
    private int batteryLevel;
    private byte deviceType;
    private byte enabledFlag;
    private byte[] sensorReadingA;
    private byte[] sensorReadingB;
    private byte[] sensorReadingC;
    private byte[] lockEventTime;
    private byte temperatureRaw;
    private byte[] lastSyncTime;

    /**
     * Reverses the frame escaping: 7D 5D becomes 7D and 7D 5E becomes 7E, each consuming two input
     * bytes; flag bytes are not removed. Any other byte after 0x7D leaves a zero in its place and
     * both bytes are consumed, while a 0x7D in the last position is copied as is. Example: 7E 01
     * 7D 5E 7D 5D 7E 7E gives 7E 01 7E 7D 7E 7E.
     */
    private byte[] unescapeFrame(byte[] inputBts) {
        byte[] retval = new byte[inputBts.length];
        logBytes("Before Decryption: ", inputBts);

        int src = 0, dst = 0, esc = 0;
        while (src < inputBts.length) {
            if (inputBts[src] == 0x7d && src + 1 < inputBts.length) {
                if (inputBts[src + 1] == 0x5d) retval[dst] = inputBts[src];
                if (inputBts[src + 1] == 0x5e) retval[dst] = (byte) 0x7e;
                esc++;
                src++;
            } else {
                retval[dst] = inputBts[src];
            }

            src++;
            dst++;
        }

        byte[] realRet = new byte[inputBts.length - esc];
        System.arraycopy(retval, 0, realRet, 0, realRet.length);
        return realRet;
    }

    private void logBytes(String message, byte[] bays){

    }

    /**
     * Reads the bytes as a signed big-endian integer and reverses encodeCoordinate's 8388607/90
     * scaling. 00 3F FF FF gives about 45.0, and FF C0 00 01 gives about -45.0. The multiplication
     * is done in long, the division in float.
     */
    private String toCoordinate(byte[] inputBts) {
        long val = new BigInteger(inputBts).longValue();
        float fin = (val * 90L) / 8388607F;
        return Float.toString(fin);
    }

    /**
     * Reads the bytes as unsigned, so FF FF FF FF gives 4294967295 rather than -1.
     */
    private String bytesToLongString(byte[] inputBts) {
        long l = new BigInteger(1, inputBts).longValue();
        return Long.toString(l);
    }

    /**
     * temperatureRaw is signed, so results run from -12.8 to 12.7 in steps of 0.1; 0xEC (-20)
     * gives "-2.0".
     */
    public String getTemperature() {
        int p = temperatureRaw;
        return String.valueOf(p / 10.0d);
    }

    /**
     * True only when the first four bytes are 00 00 00 01; the array needs at least four bytes.
     */
    public boolean isSuccessResponse(byte[] bArr) {
        return bArr[0] == 0x00 && bArr[1] == 0x00 && bArr[2] == 0x00 && bArr[3] == 0x01;
    }

    public boolean isExtended() {
        return this.extended;
    }

    /**
     * Each type checks the length it needs before reading fixed offsets, so a too-short array or
     * an unlisted type changes nothing. Type 0x0008 relies on extended as its guard, since
     * extended is true only when index 0x16 exists.
     */
    public void parseResponse(int type, byte[] adu) {
        switch (type) {
            case 0x0001:
            case 0x0002:
                if (adu.length < 10) break;
                lastSyncTime = new byte[] { adu[4], adu[5], adu[6], adu[7], adu[8], adu[9]};
                break;
            case 0x0003:
                if (adu.length < 8) break;
                lockStateCode = adu[4];
                serial = new byte[] { adu[5], adu[6], adu[7]};
                break;
            case 0x0004:
                if (adu.length < 15) break;
                deviceType = adu[0];
                enabledFlag = adu[4];
                sensorReadingA = new byte[] { adu[9], adu[10]};
                sensorReadingB = new byte[] { adu[11], adu[12]};
                sensorReadingC = new byte[] { adu[13], adu[14]};
                // The event time is optional and is read only when index 21 exists.
                if (adu.length > 21) {
                    lockEventTime = new byte[] { adu[16], adu[17], adu[18], adu[19], adu[20], adu[21]};
                }
                break;
            case 0x0005:
                if (adu.length < 9) break;
                lockStatusCode = adu[0x4];
                setBatteryLevel(adu[0x6]);
                signalStrength = adu[0x7];
                temperatureRaw = adu[0x8];
                break;
            case 0x0006:
                if (adu.length < 7) break;
                hardwareVersion = adu[4];
                softwareVersion = adu[5];
                protocolVersion = adu[6];
                break;
            case 0x0007:
                if (adu.length < 6) break;
                recordCount = new byte[] { adu[4], adu[5]};
                break;
            case 0x0008:
                this.extended = adu.length > 0x16;
                if (this.extended) {
                    this.lockTime = new byte[] { adu[0x4], adu[0x5], adu[0x6], adu[0x7], adu[0x8], adu[0x9]};
                    this.cardId = new byte[] { adu[0xa], adu[0xb], adu[0xc], adu[0xd]};
                    this.latitude = new byte[] { adu[0xf], adu[0x10], adu[0x11], adu[0x12]};
                    this.longitude = new byte[] { adu[0x13], adu[0x14], adu[0x15], adu[0x16]};
                    // The status byte is promoted to a signed int, so values 0x80-0xFF arrive
                    // negative and fall to the default case.
                    setStatusCode(adu[0xe]);
                }
        }
    }

    /**
     * Stores the byte as a signed int, except that -1 (0xFF) becomes 255; other bytes at or above
     * 0x80 stay negative, so 0xFE gives -2.
     */
    public void setBatteryLevel(byte n) {
        this.batteryLevel = n;
        if (n == -1) {
            this.batteryLevel = 255;
        }
    }

    /**
     * Codes 1-8 come in pairs: 1-2 give status "4", 3-4 "3", 5-6 "6" and 7-8 "5". The odd code of
     * each pair names a lock state, the even one "Unsuccessful". Any other value sets only
     * statusText, so statusCode keeps what an earlier call left, or null.
     */
    public void setStatusCode(int n) {
        switch (n) {
            case 1: {
                this.statusCode = "4";
                this.statusText = "Unlocked";
            } break;
            case 2:{
                this.statusCode = "4";
                this.statusText = "Unsuccessful";
            } break;
            case 3: {
                this.statusCode = "3";
                this.statusText = "Locked";
            } break;
            case 4:{
                this.statusCode = "3";
                this.statusText = "Unsuccessful";
            } break;
            case 5:{
                this.statusCode = "6";
                this.statusText = "Unlocked";
            } break;
            case 6:{
                this.statusCode = "6";
                this.statusText = "Unsuccessful";
            } break;
            case 7: {
                this.statusCode = "5";
                this.statusText = "Locked";
            } break;
            case 8:{
                this.statusCode = "5";
                this.statusText = "Unsuccessful";
            } break;
            default: statusText = "Unsuccessful";

        }
    }

    /**
     * Unescaped frames under 40 bytes yield 16 bytes from index 8, zero-padded when fewer remain:
     * a 20-byte frame copies 12 bytes and leaves 4 zeros, and one under 9 bytes copies nothing.
     * Longer frames yield exactly 32 bytes from index 8.
     */
    public byte[] decryptWithDerivedKey(byte[] inputBts, byte[] key) {
        byte[] newInput = null;
        byte[] unescapeBts = unescapeFrame(inputBts);
        if (unescapeBts.length < 40) {
            newInput = new byte[16];
            System.arraycopy(unescapeBts, 8, newInput, 0, Math.min(16, Math.max(0, unescapeBts.length - 8)));

        } else {
            newInput = new byte[32];
            System.arraycopy(unescapeBts, 8, newInput, 0, 32);
        }
        return CryptoUtil.decryptWithDerivedKey(newInput, key);
    }

    /**
     * Same slicing as decryptWithDerivedKey, but the key goes to CryptoUtil.decryptWithKey.
     */
    public byte[] decrypt(byte[] inputBts, byte[] key) {
        byte[] newInput = null;
        byte[] unescapeBts = unescapeFrame(inputBts);
        if (unescapeBts.length < 40) {
            newInput = new byte[16];
            System.arraycopy(unescapeBts, 8, newInput, 0, Math.min(16, Math.max(0, unescapeBts.length - 8)));

        } else {
            newInput = new byte[32];
            System.arraycopy(unescapeBts, 8, newInput, 0, 32);
        }
        return CryptoUtil.decryptWithKey(newInput, key);
    }

    /**
     * Reads two bytes as unsigned big-endian and divides by ten: 01 2C (300) gives "30.0".
     */
    public String getSensorReadingA() {
        byte[] bts = new byte[2];
        bts[0] = sensorReadingA[0];
        bts[1] = sensorReadingA[1];
        int n = new BigInteger(1, bts).intValue();
        return Double.toString(n / 10.0);
    }

    public String getBatteryLevel() {
        return String.valueOf(batteryLevel);
    }

    /**
     * Lower-case hex without padding: 0x0A gives "a" and 0xA1 gives "a1".
     */
    public String getHardwareVersionHex() {
        return Integer.toHexString(this.hardwareVersion & 0xFF);
    }

    public String getStatusText() {
        return statusText;
    }

    /**
     * The count is an unsigned two-byte value, 0-65535, so the cast to int cannot overflow.
     */
    public int getRecordCount() {
        long recCnt = new BigInteger(1, recordCount).longValue();
        return (int) recCnt;
    }

    public String getLatitude() {
        return toCoordinate(latitude);
    }

    public String getLongitude() {
        return toCoordinate(longitude);
    }

    public String getStatusCode() {
        return this.statusCode;
    }

    public String getCardId() {
        return bytesToLongString(cardId);
    }

    /**
     * Code from a type 0x0003 response: 0x00 means "Locked", 0x01, 0x10 and 0x11 mean "Unlocked",
     * and anything else gives "ERROR".
     */
    public String getLockStateText() {
        switch (lockStateCode) {
            case 0x00:
                return "Locked";
            case 0x01:
            case 0x10:
            case 0x11:
                return "Unlocked";
            default:
                return "ERROR";
        }
    }

    /**
     * True only for exactly 0x01 from a type 0x0004 response.
     */
    public boolean isEnabled() {
        return enabledFlag == 0x01;
    }

    /**
     * Prints each of the six bytes as two hex digits, so byte 0x25 becomes "25", and hands the
     * string to the AppUtils UTC format. Text it rejects throws ParseException.
     */
    public long getLastLockTime() throws ParseException {
        String result = "";
        result += String.format(
            "%02X-%02X-%02X %02X:%02X:%02X",
                lockTime[0], lockTime[1],
                lockTime[2], lockTime[3],
                lockTime[4], lockTime[5]
        );
        return AppUtils.createUtcDateFormat().parse(result).getTime();
    }

    /**
     * %02X on a byte prints its unsigned value, so 0xA1 gives "A1".
     */
    public String getDeviceTypeHex() {
        return String.format("%02X", deviceType);
    }

    /**
     * Same mapping as getLockStateText, applied to the code from a type 0x0005 response.
     */
    public String getLockStatusText() {
        switch (lockStatusCode) {
            case 0x00:
                return "Locked";
            case 0x01:
            case 0x10:
            case 0x11:
                return "Unlocked";
            default:
                return "ERROR";
        }
    }

    /**
     * Same conversion as getSensorReadingA, on bytes 11-12 of a type 0x0004 response.
     */
    public String getSensorReadingB() {
        byte[] bts = new byte[2];
        bts[0] = sensorReadingB[0];
        bts[1] = sensorReadingB[1];

        int n = new BigInteger(1, bts).intValue();
        return Double.toString(n / 10.0);
    }

    /**
     * Same conversion, on bytes 13-14 of a type 0x0004 response.
     */
    public String getSensorReadingC() {
        byte[] bts = new byte[2];
        bts[0] = sensorReadingC[0];
        bts[1] = sensorReadingC[1];

        int n = new BigInteger(1, bts).intValue();
        return Double.toString(n / 10.0);
    }

    /**
     * Same conversion as getLastLockTime, on the optional event time from type 0x0004.
     */
    public long getLockEventTime() throws ParseException {
        String result = "";
        result += String.format(
                "%02X-%02X-%02X %02X:%02X:%02X",
                lockEventTime[0], lockEventTime[1],
                lockEventTime[2], lockEventTime[3],
                lockEventTime[4], lockEventTime[5]
        );
        return AppUtils.createUtcDateFormat().parse(result).getTime();
    }

    /**
     * Signed byte printed in decimal, so 0xC4 gives "-60".
     */
    public String getSignalStrength() {
        return String.valueOf(signalStrength);
    }

    public String getProtocolVersionHex() {
        return Integer.toHexString(this.protocolVersion & 0xFF);
    }

    /**
     * Same conversion as getLastLockTime, on the time from types 0x0001 and 0x0002.
     */
    public long getLastSyncTime() throws ParseException {
        String result = "";
        result += String.format(
                "%02X-%02X-%02X %02X:%02X:%02X",
                lastSyncTime[0], lastSyncTime[1],
                lastSyncTime[2], lastSyncTime[3],
                lastSyncTime[4], lastSyncTime[5]
        );
        return AppUtils.createUtcDateFormat().parse(result).getTime();
    }

    /**
     * Returns the stored array itself, so changes the caller makes show up in this object.
     */
    public byte[] getSerial() {
        return this.serial;
    }

    public String getSoftwareVersionHex() {
        return Integer.toHexString(this.softwareVersion & 0xFF);
    }
}
