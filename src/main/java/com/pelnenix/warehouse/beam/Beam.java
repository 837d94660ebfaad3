/*
 * Supplies the payload for an Android Beam NFC push and relays push completion to registered
 * listeners. One lazily created instance holds the text last passed to setMessage. When the
 * platform asks for a message, that text becomes a MIME record followed by an application record.
 * When the push finishes, each registered BeamCallback is called in the order it was added.
 */
package com.pelnenix.warehouse.beam;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;

import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.util.ArrayList;
import java.util.List;

public class Beam implements NfcAdapter.CreateNdefMessageCallback,
                             NfcAdapter.OnNdefPushCompleteCallback {
    private static Beam instance;
    private static final String TAG = Beam.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_NFC;
    private String message;
    /**
     * Kept in insertion order with no duplicate check, so a callback added twice is notified
     * twice.
     */
    private List<BeamCallback> callbacks = new ArrayList<BeamCallback>();

    private Beam() {

    }

    public static Beam getInstance() {
        if (instance == null) {
            instance = new Beam();
        }
        return instance;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void addCallback(BeamCallback callback) {
        callbacks.add(callback);
    }

    @Override
    public NdefMessage createNdefMessage(NfcEvent event) {
        // The text is read at push time, so setMessage must have been called before the platform
        // requests a message.
        NdefMessage msg = new NdefMessage(
                NdefRecord.createMime(
                        "application/com.pelnenix.eventshortname",
                        message.getBytes()),
                 NdefRecord.createApplicationRecord("com.pelnenix.eventshortname"));
        if (DEBUG) {
            CCLogger.log("NFC: createNdefMessage msg = " + msg.getByteArrayLength());
        }
        return msg;
    }

    @Override
    public void onNdefPushComplete(NfcEvent event) {
        if (DEBUG) {
            CCLogger.log(TAG, "NFC: onNdefPushComplete called");
        }
        for (BeamCallback callback : callbacks) {
            callback.onBeamComplete();
        }
    }
}
