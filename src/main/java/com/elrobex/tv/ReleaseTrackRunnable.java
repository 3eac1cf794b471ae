package com.elrobex.tv;

/**
 * Kind 0 defers computeHubFetch with four strings; any other kind does nothing. The five objects
 * must have the types that branch casts them to.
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
        }
    }
}
