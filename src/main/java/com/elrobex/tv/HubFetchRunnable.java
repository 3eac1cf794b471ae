package com.elrobex.tv;

/**
 * Kind 0 defers computeHubFetch with four strings; any other kind does nothing. The five objects
 * must have the types that branch casts them to.
 */
public final class HubFetchRunnable implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;
    public final Object fifth;

    public HubFetchRunnable(final Object first, final Object second, final Object third, final Object fourth, final Object fifth, final int kind) {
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
                // The bridge, then the method, path, payload and request id of the page's fetch.
                NativeBridge.computeHubFetch((NativeBridge) this.first, (String) this.second, (String) this.third,
                        (String) this.fourth, (String) this.fifth);
                break;
            }
        }
    }
}
