/*
 * Forwards results sent through a ResultReceiver to the Receiver set last, on the Handler given to
 * the constructor. Results that arrive while no Receiver is set are dropped.
 */
package com.bravalia.selanthi73;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

// Hands the results of Installationservice to the screen that set itself as the receiver.
public class DownloadResultReceiver extends ResultReceiver {

    private Receiver mReceiver;

    public DownloadResultReceiver(Handler handler) {
        super(handler);
    }

    /**
     * Passing null detaches the screen, so later results are discarded instead of delivered to it.
     */
    public void setReceiver(Receiver receiver) {
        mReceiver = receiver;
    }

    public interface Receiver {
        void onReceiveResult(int resultCode, Bundle resultData);
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        if (mReceiver != null) {
            mReceiver.onReceiveResult(resultCode, resultData);
        }
    }
}
