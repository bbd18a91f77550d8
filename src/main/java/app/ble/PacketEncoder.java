/*
 * Builds text records from command bytes: hex-encodes them, optionally overwrites a fixed
 * character range with a mask string, then prepends a prefix and the length of the resulting hex
 * text. encodeMasked derives the prefix from a type code and a mode, while encodeWithPrefix takes
 * it from the caller. Both return null when masking needs more characters than the hex has.
 */
package app.ble;

import android.text.TextUtils;

public class PacketEncoder {
    /**
     * Two uppercase hex characters per byte, so the result is twice the input length.
     */
    private static String toHex(byte[] bytes) {
        StringBuilder buff = new StringBuilder();
        for (int i = 0; i < bytes.length; i++)
            if ((i + 1) % 4 == 0)
                buff.append(String.format("%02X", bytes[i]));
            else
                buff.append(String.format("%02X", bytes[i]));

        return buff.toString();
    }

    public static String encodeMasked( byte[] cmd, int Type, int Mask )
    {
        // Mask 0 selects RP and any other value RQ; an unknown Type gives an empty prefix, leaving
        // only the length and the hex.
        String tmp = buildPrefix(Type, ( Mask == 0 ? "RP" : "RQ" ) );
        String ext = toHex(cmd);

        // Mask 1 hides the first 8 hex characters, that is the first 4 bytes; mask 2 replaces
        // characters 14 to 34.
        if ( Mask == 1 )
            ext = maskRange(ext, 0, 8, "********");

        else if ( Mask == 2 )
            ext = maskRange(ext, 14, 35, "******************");

        if ( ext != null )
        {
            // Length is taken after masking. Example: Type 1, Mask 0 and bytes 0x01, 0xAB give
            // RPRD, then 4, then 01AB, forming RPRD401AB.
            tmp += ext.length();
            tmp += ext;

            return tmp;
        }

        return null;
    }

    public static String encodeWithPrefix( byte[] cmd, String Pre, int Mask )
    {
        String ext = toHex(cmd);

        if ( Mask == 1 )
        {
            ext = maskRange(ext, 0, 8, "********");
        }

        else if ( Mask == 2 )
        {
            // Hex longer than 35 characters is masked from 15 to 34, shorter hex from 14 to 29;
            // hex under 30 characters makes maskRange return null.
            if ( ext.length() > 35 )
                ext = maskRange(ext, 15, 35, "******************");

            else
                ext = maskRange(ext, 14, 30, "****************");
        }

        if ( ext != null )
        {
            String tmp = Pre;

            tmp += ext.length();
            tmp += ext;

            return tmp;
        }

        return null;
    }

    private static String buildPrefix(int type, String mode)
    {
        switch ( type )
        {
            case 0:
            case 8:
                return mode + "RH";
            case 1:
                return mode + "RD";
            case 2:
                return mode + "SD";
            case 3:
                return mode + "IN";
            case 4:
                return mode + "LC";
            case 5:
                return mode + "RS";
            case 6:
                return mode + "RV";
            case 7:
                return mode + "RC";
            default:
            {
                return "";
            }
        }
    }

    /**
     * Returns null when val is shorter than End, so StringBuilder.replace never runs past the text
     * and callers pass the null on.
     */
    private static String maskRange(String val, int Start, int End, String Mask)
    {
        if ( val.length() < End || TextUtils.isEmpty( val ) )
            return null;

        StringBuilder sb = new StringBuilder( val );
        sb.replace( Start, End, Mask );

        return sb.toString();
    }
}
