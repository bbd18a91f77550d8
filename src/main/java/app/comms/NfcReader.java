package app.comms;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.os.Parcelable;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Reads NFC tags while its activity is in the foreground: start() sends every discovered tag to
 * the activity's onNewIntent as ACTION_TAG_DISCOVERED, and readTag() gives the tag's serial
 * text: the lock name written on it (the lock list matches it against the names of its locks), or
 * the tag's serial number when it holds no text. The context must be the resumed activity;
 * without an NFC adapter nothing starts.
 */
public class NfcReader {

    private Context context;
    private NfcAdapter nfcAdapter;
    private boolean started = false;

    public NfcReader(Context context) {
        this.context = context;
        nfcAdapter = NfcAdapter.getDefaultAdapter(context);
    }

    public boolean isStarted() {
        return started;
    }

    public void start() {
        if (nfcAdapter == null || !nfcAdapter.isEnabled() || !(context instanceof Activity)) {
            return;
        }

        Activity activity = (Activity) context;
        // The tag comes back to the same activity instance through onNewIntent.
        Intent intent = new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
        PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, intent, flags);
        IntentFilter[] filters = new IntentFilter[]{new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED)};

        nfcAdapter.enableForegroundDispatch(activity, pendingIntent, filters, null);
        started = true;
    }

    public void stop() {
        if (started) {
            nfcAdapter.disableForegroundDispatch((Activity) context);
            started = false;
        }
    }

    /**
     * Returns the text of the tag's first NDEF record (a well-known text record without its
     * language code), or else the tag id as upper-case hex without separators, e.g.
     * "04A224B2C15E80"; null when the intent carries no tag.
     */
    public String readTag(Intent intent) {
        Parcelable[] messages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        if (messages != null && messages.length > 0) {
            NdefRecord[] records = ((NdefMessage) messages[0]).getRecords();
            if (records.length > 0) {
                NdefRecord record = records[0];
                byte[] payload = record.getPayload();
                if (record.getTnf() == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(record.getType(), NdefRecord.RTD_TEXT)
                        && payload.length > 0) {
                    int start = 1 + (payload[0] & 0x3F);
                    boolean utf16 = (payload[0] & 0x80) != 0;
                    return new String(payload, start, payload.length - start,
                            utf16 ? StandardCharsets.UTF_16 : StandardCharsets.UTF_8);
                }
                return new String(payload, StandardCharsets.UTF_8);
            }
        }

        byte[] id = null;
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (tag != null) {
            id = tag.getId();
        }
        if (id == null) {
            id = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
        }
        if (id == null) {
            return null;
        }

        StringBuilder serial = new StringBuilder();
        for (byte b : id) {
            serial.append(String.format("%02X", b));
        }
        return serial.toString();
    }
}
