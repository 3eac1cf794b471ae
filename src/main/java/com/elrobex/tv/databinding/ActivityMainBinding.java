/*
 * Looks up the views of the activity_main layout once and keeps them in final fields, so callers
 * reach each child directly instead of searching the tree again. bind walks a fixed sequence of
 * ids and throws on the first one not found; both inflate overloads build the layout and then hand
 * it to bind; getRoot returns the top FrameLayout. The fields keep the views found at bind time,
 * so later changes to the tree are not reflected here.
 */
package com.elrobex.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.PlayerView;

import com.elrobex.tv.AppResources;

public final class ActivityMainBinding {
    @NonNull
    private final FrameLayout rootView;
    @NonNull
    public final LinearLayout liveBadge;
    @NonNull
    public final TextView liveBadgeKicker;
    @NonNull
    public final TextView liveBadgeNext;
    @NonNull
    public final TextView liveBadgeNow;
    @NonNull
    public final FrameLayout liveBadgeProg;
    /**
     * Kept as a plain View, the only child with no narrower type, so bind applies no cast to it.
     */
    @NonNull
    public final View liveBadgeProgFill;
    @NonNull
    public final TextView liveBadgeTitle;
    @NonNull
    public final FrameLayout playerHost;
    /**
     * bind casts the found view to the media3 PlayerView, so a view of another class under this id
     * throws ClassCastException.
     */
    @NonNull
    public final PlayerView playerView;
    /**
     * Not looked up by id: bind reuses the root view itself, so this field and getRoot() hold the
     * same object.
     */
    @NonNull
    public final FrameLayout root;
    @NonNull
    public final LinearLayout splash;
    @NonNull
    public final TextView status;
    @NonNull
    public final LinearLayout vodChrome;
    @NonNull
    public final TextView vodDuration;
    @NonNull
    public final TextView vodForward;
    @NonNull
    public final ProgressBar vodLoading;
    @NonNull
    public final TextView vodPlayPause;
    @NonNull
    public final TextView vodPosition;
    @NonNull
    public final TextView vodRewind;
    @NonNull
    public final SeekBar vodSeek;
    @NonNull
    public final TextView vodSubs;
    @NonNull
    public final TextView vodTitle;
    /**
     * This is the last id checked in bind, so it is found only after every earlier lookup
     * succeeded.
     */
    @NonNull
    public final WebView webView;

    /**
     * Private and called only from bind after every lookup has passed, so no field is left null.
     * The parameter order follows the field order, with rootView first and root eleventh.
     */
    private ActivityMainBinding(@NonNull final FrameLayout rootView, @NonNull final LinearLayout liveBadge, @NonNull final TextView liveBadgeKicker, @NonNull final TextView liveBadgeNext, @NonNull final TextView liveBadgeNow, @NonNull final FrameLayout liveBadgeProg, @NonNull final View liveBadgeProgFill, @NonNull final TextView liveBadgeTitle, @NonNull final FrameLayout playerHost, @NonNull final PlayerView playerView, @NonNull final FrameLayout root, @NonNull final LinearLayout splash, @NonNull final TextView status, @NonNull final LinearLayout vodChrome, @NonNull final TextView vodDuration, @NonNull final TextView vodForward, @NonNull final ProgressBar vodLoading, @NonNull final TextView vodPlayPause, @NonNull final TextView vodPosition, @NonNull final TextView vodRewind, @NonNull final SeekBar vodSeek, @NonNull final TextView vodSubs, @NonNull final TextView vodTitle, @NonNull final WebView webView) {
        this.rootView = rootView;
        this.liveBadge = liveBadge;
        this.liveBadgeKicker = liveBadgeKicker;
        this.liveBadgeNext = liveBadgeNext;
        this.liveBadgeNow = liveBadgeNow;
        this.liveBadgeProg = liveBadgeProg;
        this.liveBadgeProgFill = liveBadgeProgFill;
        this.liveBadgeTitle = liveBadgeTitle;
        this.playerHost = playerHost;
        this.playerView = playerView;
        this.root = root;
        this.splash = splash;
        this.status = status;
        this.vodChrome = vodChrome;
        this.vodDuration = vodDuration;
        this.vodForward = vodForward;
        this.vodLoading = vodLoading;
        this.vodPlayPause = vodPlayPause;
        this.vodPosition = vodPosition;
        this.vodRewind = vodRewind;
        this.vodSeek = vodSeek;
        this.vodSubs = vodSubs;
        this.vodTitle = vodTitle;
        this.webView = webView;
    }

    @NonNull
    public static ActivityMainBinding bind(@NonNull final View rootView) {
        // The id of the last looked-up view; reported if that view is missing.
        int id = AppResources.id.liveBadge;
        // findViewById gives null when no view in the tree has the id. A view of the wrong class
        // does not hit the missing-view error; it fails this cast with ClassCastException.
        final LinearLayout liveBadge = (LinearLayout)rootView.findViewById(id);
        if (liveBadge != null) {
            id = AppResources.id.liveBadgeKicker;
            final TextView textView = (TextView)rootView.findViewById(id);
            if (textView != null) {
                id = AppResources.id.liveBadgeNext;
                final TextView textView2 = (TextView)rootView.findViewById(id);
                if (textView2 != null) {
                    id = AppResources.id.liveBadgeNow;
                    final TextView textView3 = (TextView)rootView.findViewById(id);
                    if (textView3 != null) {
                        id = AppResources.id.liveBadgeProg;
                        final FrameLayout frameLayout = (FrameLayout)rootView.findViewById(id);
                        if (frameLayout != null) {
                            id = AppResources.id.liveBadgeProgFill;
                            final View view = rootView.findViewById(id);
                            if (view != null) {
                                id = AppResources.id.liveBadgeTitle;
                                final TextView textView4 = (TextView)rootView.findViewById(id);
                                if (textView4 != null) {
                                    id = AppResources.id.playerHost;
                                    final FrameLayout frameLayout2 = (FrameLayout)rootView.findViewById(id);
                                    if (frameLayout2 != null) {
                                        id = AppResources.id.playerView;
                                        final PlayerView playerView = (PlayerView)rootView.findViewById(id);
                                        if (playerView != null) {
                                            // The root is cast to FrameLayout with neither a
                                            // lookup nor a null check. A layout whose top element
                                            // is another class fails here with ClassCastException,
                                            // before splash is looked up.
                                            final FrameLayout frameLayout3 = (FrameLayout)rootView;
                                            id = AppResources.id.splash;
                                            final LinearLayout linearLayout = (LinearLayout)rootView.findViewById(id);
                                            if (linearLayout != null) {
                                                id = AppResources.id.status;
                                                final TextView textView5 = (TextView)rootView.findViewById(id);
                                                if (textView5 != null) {
                                                    id = AppResources.id.vodChrome;
                                                    final LinearLayout linearLayout2 = (LinearLayout)rootView.findViewById(id);
                                                    if (linearLayout2 != null) {
                                                        id = AppResources.id.vodDuration;
                                                        final TextView textView6 = (TextView)rootView.findViewById(id);
                                                        if (textView6 != null) {
                                                            id = AppResources.id.vodForward;
                                                            final TextView textView7 = (TextView)rootView.findViewById(id);
                                                            if (textView7 != null) {
                                                                id = AppResources.id.vodLoading;
                                                                final ProgressBar progressBar = (ProgressBar)rootView.findViewById(id);
                                                                if (progressBar != null) {
                                                                    id = AppResources.id.vodPlayPause;
                                                                    final TextView textView8 = (TextView)rootView.findViewById(id);
                                                                    if (textView8 != null) {
                                                                        id = AppResources.id.vodPosition;
                                                                        final TextView textView9 = (TextView)rootView.findViewById(id);
                                                                        if (textView9 != null) {
                                                                            id = AppResources.id.vodRewind;
                                                                            final TextView textView10 = (TextView)rootView.findViewById(id);
                                                                            if (textView10 != null) {
                                                                                id = AppResources.id.vodSeek;
                                                                                final SeekBar seekBar = (SeekBar)rootView.findViewById(id);
                                                                                if (seekBar != null) {
                                                                                    id = AppResources.id.vodSubs;
                                                                                    final TextView textView11 = (TextView)rootView.findViewById(id);
                                                                                    if (textView11 != null) {
                                                                                        id = AppResources.id.vodTitle;
                                                                                        final TextView textView12 = (TextView)rootView.findViewById(id);
                                                                                        if (textView12 != null) {
                                                                                            id = AppResources.id.webView;
                                                                                            final WebView webView = (WebView)rootView.findViewById(id);
                                                                                            if (webView != null) {
                                                                                                // frameLayout3 is passed twice, once as rootView and
                                                                                                // once as root.
                                                                                                return new ActivityMainBinding(frameLayout3, liveBadge, textView, textView2, textView3, frameLayout, view, textView4, frameLayout2, playerView, frameLayout3, linearLayout, textView5, linearLayout2, textView6, textView7, progressBar, textView8, textView9, textView10, seekBar, textView11, textView12, webView);
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Every failed check falls through to this line. getResourceName turns the int id into its
        // resource name for the message, and the exception type is NullPointerException even
        // though the cause is a missing view.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull final LayoutInflater layoutInflater) {
        // Inflates with no parent and without attaching, so the layout_ attributes on the XML root
        // are not resolved against any parent.
        return inflate(layoutInflater, null, false);
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull final LayoutInflater layoutInflater, @Nullable final ViewGroup viewGroup, final boolean b) {
        // attachToRoot is passed as false even when b is true, so inflate returns the layout's own
        // root rather than viewGroup, and bind receives that root. Passing viewGroup still lets
        // the inflater build layout params for the root.
        final View inflate = layoutInflater.inflate(AppResources.layout.activity_main, viewGroup, false);
        // When b is true, viewGroup must be non-null, because addView is called on it.
        if (b) {
            viewGroup.addView(inflate);
        }
        // bind runs after any addView, so a missing id still throws after the view has already
        // been added to viewGroup.
        return bind(inflate);
    }

    @NonNull
    public FrameLayout getRoot() {
        return this.rootView;
    }
}
