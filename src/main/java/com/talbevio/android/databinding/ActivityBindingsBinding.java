/*
 * Binds the activity_bindings layout to typed view fields. Each inflate overload builds the tree
 * from that layout and passes its root to bind, which looks up eight child views by id, among them
 * the search field, the list, the filter pill row and its scroll container, and passes them to the
 * private constructor. If any id is absent, bind throws a NullPointerException naming the first
 * one missing. The result holds fixed references, and getRoot returns the top LinearLayout.
 */
package com.talbevio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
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
import com.google.android.material.textfield.TextInputEditText;

public final class ActivityBindingsBinding implements ViewBinding {
    /**
     * Top of the inflated tree; bind casts the received root to LinearLayout, so a layout with
     * another root type fails there.
     */
    @NonNull
    private final LinearLayout rootView;
    @NonNull
    public final TextView bindingCountText;
    @NonNull
    public final RecyclerView bindingsRecycler;
    @NonNull
    public final BottomNavigationView bottomNav;
    /**
     * This is a separate field from expressFilterScroll: it is the LinearLayout that holds the
     * pills, while the HorizontalScrollView is the view that scrolls them.
     */
    @NonNull
    public final LinearLayout expressFilterPills;
    @NonNull
    public final HorizontalScrollView expressFilterScroll;
    @NonNull
    public final TextInputEditText searchInput;
    @NonNull
    public final TextView statusText;
    @NonNull
    public final SwipeRefreshLayout swipeRefresh;

    /**
     * Private; bind is the only caller, after every lookup has returned a view.
     */
    private ActivityBindingsBinding(@NonNull LinearLayout rootView,
                                    @NonNull TextView bindingCountText,
                                    @NonNull RecyclerView bindingsRecycler,
                                    @NonNull BottomNavigationView bottomNav,
                                    @NonNull LinearLayout expressFilterPills,
                                    @NonNull HorizontalScrollView expressFilterScroll,
                                    @NonNull TextInputEditText searchInput,
                                    @NonNull TextView statusText,
                                    @NonNull SwipeRefreshLayout swipeRefresh) {
        this.rootView = rootView;
        this.bindingCountText = bindingCountText;
        this.bindingsRecycler = bindingsRecycler;
        this.bottomNav = bottomNav;
        this.expressFilterPills = expressFilterPills;
        this.expressFilterScroll = expressFilterScroll;
        this.searchInput = searchInput;
        this.statusText = statusText;
        this.swipeRefresh = swipeRefresh;
    }

    /**
     * Hands back the view given to bind, for setContentView or adding to a container.
     */
    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates detached and without a parent, leaving placement to the caller.
     */
    @NonNull
    public static ActivityBindingsBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * attachToParent true requires a non-null parent, since that branch calls addView on it.
     */
    @NonNull
    public static ActivityBindingsBinding inflate(@NonNull LayoutInflater inflater,
                                                  @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is kept false so the inflater only uses the parent to build layout params;
        // attaching, when asked for, is done by addView.
        View root = inflater.inflate(R.layout.activity_bindings, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityBindingsBinding bind(@NonNull View rootView) {
        // Tracks the ID being looked up so a missing view can be reported by name
        int id;
        // Leaving this block through break means the lookup whose id was just stored returned
        // null; normal completion returns before the throw.
        missingId: {
            id = R.id.bindingCountText;
            TextView bindingCountText = ViewBindings.findChildViewById(rootView, id);
            if (bindingCountText == null) {
                break missingId;
            }
            id = R.id.bindingsRecycler;
            RecyclerView bindingsRecycler = ViewBindings.findChildViewById(rootView, id);
            if (bindingsRecycler == null) {
                break missingId;
            }
            id = R.id.bottomNav;
            BottomNavigationView bottomNav = ViewBindings.findChildViewById(rootView, id);
            if (bottomNav == null) {
                break missingId;
            }
            id = R.id.expressFilterPills;
            LinearLayout expressFilterPills = ViewBindings.findChildViewById(rootView, id);
            if (expressFilterPills == null) {
                break missingId;
            }
            id = R.id.expressFilterScroll;
            HorizontalScrollView expressFilterScroll = ViewBindings.findChildViewById(rootView, id);
            if (expressFilterScroll == null) {
                break missingId;
            }
            id = R.id.searchInput;
            TextInputEditText searchInput = ViewBindings.findChildViewById(rootView, id);
            if (searchInput == null) {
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
            // All eight views were found here; the root cast throws ClassCastException if the
            // layout's top view is not a LinearLayout.
            return new ActivityBindingsBinding(
                (LinearLayout) rootView,
                bindingCountText,
                bindingsRecycler,
                bottomNav,
                expressFilterPills,
                expressFilterScroll,
                searchInput,
                statusText,
                swipeRefresh
            );
        }
        // The full resource name, in package:type/entry form, makes the failure point to the exact
        // missing entry.
        String missingName = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingName));
    }
}
