/*
 * Holds the views of the more-apps layout, found by id once under a single ConstraintLayout root.
 * inflate builds the tree, adds it to the parent only when asked, and passes its root to the
 * private constructor, which looks up each child; callers then use the public fields and getRoot.
 */
package kr.co.sysavan.moreapps.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import kr.co.sysavan.moreapps.R;
import wendu.dsbridge.clone.DWebView;

/** The views of layout/moreapps_view.xml, as view binding would generate them. */
public final class MoreappsViewBinding {
    @NonNull
    private final ConstraintLayout rootView;
    @NonNull
    public final ImageView close;
    @NonNull
    public final DWebView dwebview;
    @NonNull
    public final LinearLayout networkErrorLayout;
    @NonNull
    public final ProgressBar progressBar;
    @NonNull
    public final TextView retry;
    @NonNull
    public final ConstraintLayout toolbarLayout;

    private MoreappsViewBinding(@NonNull ConstraintLayout rootView) {
        this.rootView = rootView;
        this.close = rootView.findViewById(R.id.close);
        this.dwebview = rootView.findViewById(R.id.dwebview);
        this.networkErrorLayout = rootView.findViewById(R.id.network_error_layout);
        this.progressBar = rootView.findViewById(R.id.progressBar);
        this.retry = rootView.findViewById(R.id.retry);
        this.toolbarLayout = rootView.findViewById(R.id.toolbarLayout);
    }

    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static MoreappsViewBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating unattached returns the layout's own root, which the cast below needs, and
        // attaching it afterwards gives the same tree; a null parent with attachToParent true
        // fails at addView.
        View root = inflater.inflate(R.layout.moreapps_view, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        // The layout's root element must be a ConstraintLayout, or this cast throws.
        return new MoreappsViewBinding((ConstraintLayout) root);
    }
}
