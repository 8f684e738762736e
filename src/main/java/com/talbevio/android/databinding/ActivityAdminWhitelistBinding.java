/*
 * Binds the activity_admin_whitelist layout to typed view fields. Both inflate overloads build the
 * tree from that layout and pass its root to bind, which looks up thirteen child views by id and
 * hands them, with the root, to the private constructor. Binding an already inflated tree takes
 * the same path through bind, so a layout missing any listed id fails the same way: a
 * NullPointerException that names the first id not found. Once built, the binding holds fixed
 * references, and getRoot exposes the top LinearLayout to the caller.
 */
package com.talbevio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.talbevio.android.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

public final class ActivityAdminWhitelistBinding implements ViewBinding {
    /**
     * Top of the inflated tree; it is typed LinearLayout because bind casts the view it receives
     * to that type.
     */
    @NonNull
    private final LinearLayout rootView;
    @NonNull
    public final Button assignBtn;
    @NonNull
    public final BottomNavigationView bottomNav;
    @NonNull
    public final Button clearScanBtn;
    @NonNull
    public final Button nextBtn;
    @NonNull
    public final TextView pageInfo;
    @NonNull
    public final Button prevBtn;
    @NonNull
    public final Button scanBtn;
    @NonNull
    public final TextView scanCountText;
    @NonNull
    public final EditText scanRoundsInput;
    @NonNull
    public final TextView scannedTagsText;
    @NonNull
    public final TextView statusText;
    @NonNull
    public final SwipeRefreshLayout swipeRefresh;
    @NonNull
    public final RecyclerView userRecycler;

    /**
     * Private, so instances come only from bind, which has already checked that every view
     * argument is non-null.
     */
    private ActivityAdminWhitelistBinding(@NonNull LinearLayout rootView,
                                         @NonNull Button assignBtn,
                                         @NonNull BottomNavigationView bottomNav,
                                         @NonNull Button clearScanBtn,
                                         @NonNull Button nextBtn,
                                         @NonNull TextView pageInfo,
                                         @NonNull Button prevBtn,
                                         @NonNull Button scanBtn,
                                         @NonNull TextView scanCountText,
                                         @NonNull EditText scanRoundsInput,
                                         @NonNull TextView scannedTagsText,
                                         @NonNull TextView statusText,
                                         @NonNull SwipeRefreshLayout swipeRefresh,
                                         @NonNull RecyclerView userRecycler) {
        this.rootView = rootView;
        this.assignBtn = assignBtn;
        this.bottomNav = bottomNav;
        this.clearScanBtn = clearScanBtn;
        this.nextBtn = nextBtn;
        this.pageInfo = pageInfo;
        this.prevBtn = prevBtn;
        this.scanBtn = scanBtn;
        this.scanCountText = scanCountText;
        this.scanRoundsInput = scanRoundsInput;
        this.scannedTagsText = scannedTagsText;
        this.statusText = statusText;
        this.swipeRefresh = swipeRefresh;
        this.userRecycler = userRecycler;
    }

    /**
     * Returns the same view object that was given to bind, so it can be passed to setContentView
     * or added to a container.
     */
    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent and no attaching, so the root gets no layout params from a
     * container; the caller decides where it goes.
     */
    @NonNull
    public static ActivityAdminWhitelistBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * The parent may be null only while attachToParent is false, because the attach branch calls
     * addView on it.
     */
    @NonNull
    public static ActivityAdminWhitelistBinding inflate(@NonNull LayoutInflater inflater,
                                                        @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing the parent with attachToRoot set to false lets the inflater create layout params
        // suited to that parent, while the actual attach is left to the explicit addView below.
        View root = inflater.inflate(R.layout.activity_admin_whitelist, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        // Both inflate overloads end here, so the id checks run on every construction path.
        return bind(root);
    }

    @NonNull
    public static ActivityAdminWhitelistBinding bind(@NonNull View rootView) {
        // Tracks the ID being looked up so a missing view can be reported by name
        int id;
        // The checks run in a fixed order and stop at the first failure, so if both scanBtn and
        // statusText were absent, only scanBtn would be reported.
        missingId: {
            id = R.id.assignBtn;
            Button assignBtn = ViewBindings.findChildViewById(rootView, id);
            if (assignBtn == null) {
                break missingId;
            }
            id = R.id.bottomNav;
            BottomNavigationView bottomNav = ViewBindings.findChildViewById(rootView, id);
            if (bottomNav == null) {
                break missingId;
            }
            id = R.id.clearScanBtn;
            Button clearScanBtn = ViewBindings.findChildViewById(rootView, id);
            if (clearScanBtn == null) {
                break missingId;
            }
            id = R.id.nextBtn;
            Button nextBtn = ViewBindings.findChildViewById(rootView, id);
            if (nextBtn == null) {
                break missingId;
            }
            id = R.id.pageInfo;
            TextView pageInfo = ViewBindings.findChildViewById(rootView, id);
            if (pageInfo == null) {
                break missingId;
            }
            id = R.id.prevBtn;
            Button prevBtn = ViewBindings.findChildViewById(rootView, id);
            if (prevBtn == null) {
                break missingId;
            }
            id = R.id.scanBtn;
            Button scanBtn = ViewBindings.findChildViewById(rootView, id);
            if (scanBtn == null) {
                break missingId;
            }
            id = R.id.scanCountText;
            TextView scanCountText = ViewBindings.findChildViewById(rootView, id);
            if (scanCountText == null) {
                break missingId;
            }
            id = R.id.scanRoundsInput;
            EditText scanRoundsInput = ViewBindings.findChildViewById(rootView, id);
            if (scanRoundsInput == null) {
                break missingId;
            }
            id = R.id.scannedTagsText;
            TextView scannedTagsText = ViewBindings.findChildViewById(rootView, id);
            if (scannedTagsText == null) {
                break missingId;
            }
            id = R.id.statusText;
            TextView statusText = ViewBindings.findChildViewById(rootView, id);
            if (statusText == null) {
                break missingId;
            }
            id = R.id.swipeRefresh;
            SwipeRefreshLayout swipeRefresh = ViewBindings.findChildViewById(rootView, id);
            if (swipeRefresh == null) {
                break missingId;
            }
            id = R.id.userRecycler;
            RecyclerView userRecycler = ViewBindings.findChildViewById(rootView, id);
            if (userRecycler == null) {
                break missingId;
            }
            // Reached only when all thirteen lookups returned a view. The cast throws
            // ClassCastException if the root passed in is not a LinearLayout.
            return new ActivityAdminWhitelistBinding(
                (LinearLayout) rootView,
                assignBtn,
                bottomNav,
                clearScanBtn,
                nextBtn,
                pageInfo,
                prevBtn,
                scanBtn,
                scanCountText,
                scanRoundsInput,
                scannedTagsText,
                statusText,
                swipeRefresh,
                userRecycler
            );
        }
        // getResourceName gives the full package:type/entry form, so the message names the exact
        // id entry the layout lacks rather than a bare number.
        String missingName = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingName));
    }
}
