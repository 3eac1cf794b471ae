package com.elrobex.tv;

import B.h_2;

import android.media.AudioTrack;
import android.os.Handler;

import i0.O_2;
import i0.P_2;

/**
 * Kind 0 defers computeHubFetch with four strings, and any other kind releases an AudioTrack. The
 * five objects must have the types the chosen branch casts them to.
 */
public final class ReleaseTrackRunnable implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;
    public final Object fifth;

    public ReleaseTrackRunnable(final Object first, final Object second, final Object third, final Object fourth, final Object fifth, final int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.fifth = fifth;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                final NativeBridge bridge = (NativeBridge) this.first;
                final String action = (String) this.second;
                final String data = (String) this.third;
                final String dialogId = (String) this.fourth;
                final String callbackId = (String) this.fifth;
                NativeBridge.computeHubFetch(bridge, action, data, dialogId, callbackId);
                break;
            }
            default: {
                final AudioTrack audioTrack = (AudioTrack) this.first;
                final h_2 listener = (h_2) this.second;
                final Handler handler = (Handler) this.third;
                final P_2 config = (P_2) this.fourth;
                final c0.c_2 releasable = (c0.c_2) this.fifth;
                try {
                    audioTrack.flush();
                    audioTrack.release();
                }
                finally {
                    // A post to a handler whose thread has ended would never run, so it is
                    // skipped. A non-null listener needs a non-null handler.
                    if (listener != null && handler.getLooper().getThread().isAlive()) {
                        handler.post(new A.o_2(listener, 10, config));
                    }
                    releasable.e();
                    // Shut the shared release executor down once the last pending release is done.
                    synchronized (O_2.m0) {
                        if (--O_2.o0 == 0) {
                            O_2.n0.shutdown();
                            O_2.n0 = null;
                        }
                    }
                }
                break;
            }
        }
    }
}
