package com.elrobex.tv;

import android.content.Context;

import c0.z_2;

import g0.D;

/**
 * Defers a call that takes a long and a text. Kinds 0 and 1 cast the stored object to Context, and
 * any other kind casts it to i0.t_2.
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
            default: {
                // Only the second constructor guarantees an i0.t_2 here. The Context constructor
                // with a kind above 1 would fail this cast.
                final i0.t_2 holder = (i0.t_2) context;
                final int version = z_2.a;
                final D core = holder.c.n;
                final h0.e_2 looper = core.r;
                final h0.a_2 message = looper.f();
                looper.h(message, 26, new J1.l_2(message, text, value));
                // This is an identity test. Message 26 is sent to core.l only when text is the
                // very object held in core.Q.
                if (core.Q == text) {
                    final H0.g command = new H0.g(15);
                    core.l.e(26, command);
                    break;
                }
                break;
            }
        }
    }

    public ContextCallRunnable(final i0.t_2 context, final Object text, final long value) {
        this.kind = 2;
        this.context = context;
        this.text = text;
        this.value = value;
    }
}
