package com.elrobex.tv;

import android.content.Context;

/**
 * Defers a call that takes a long and a text. Kinds 0 and 1 cast the stored object to Context; any
 * other kind does nothing.
 */
public final class ContextCallRunnable implements Runnable {
    public final int kind;
    public final Object context;
    public final long value;
    public final Object text;

    public ContextCallRunnable(final Context context, final long value, final String text, final int kind) {
        this.kind = kind;
        this.context = context;
        this.value = value;
        this.text = text;
    }

    @Override
    public final void run() {
        final int kind = this.kind;
        final long value = this.value;
        final Object text = this.text;
        final Object context = this.context;
        switch (kind) {
            case 0: {
                final Context context2 = (Context) context;
                NativeBridge.saveLibraryProgress(context2, value, (String) text);
                break;
            }
            case 1: {
                final Context context3 = (Context) context;
                NativePlayerController.putProgressToHub(context3, value, (String) text);
                break;
            }
        }
    }
}
