/*
 * Binds the activity_login layout to typed fields: the two text inputs, the button and the status
 * text. Both inflate overloads and external callers reach bind, which looks up these four views by
 * id and, if one is absent, throws a NullPointerException naming it. The top view is a ScrollView,
 * which getRoot returns.
 */
package com.talbevio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.talbevio.android.R;
import com.google.android.material.textfield.TextInputEditText;

public final class ActivityLoginBinding implements ViewBinding {
    /**
     * Typed ScrollView because bind casts the received root to it.
     */
    @NonNull
    private final ScrollView rootView;
    @NonNull
    public final TextInputEditText emailInput;
    @NonNull
    public final Button loginButton;
    @NonNull
    public final TextInputEditText passwordInput;
    @NonNull
    public final TextView statusText;

    /**
     * Private; built only by bind once all four lookups have returned a view.
     */
    private ActivityLoginBinding(@NonNull ScrollView rootView,
                                @NonNull TextInputEditText emailInput,
                                @NonNull Button loginButton,
                                @NonNull TextInputEditText passwordInput,
                                @NonNull TextView statusText) {
        this.rootView = rootView;
        this.emailInput = emailInput;
        this.loginButton = loginButton;
        this.passwordInput = passwordInput;
        this.statusText = statusText;
    }

    @Override
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Callers passing attachToParent true must supply a parent, because addView is called on it.
     */
    @NonNull
    public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
                                               @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is false so the parent only shapes the layout params; attaching is done by
        // the addView below.
        View root = inflater.inflate(R.layout.activity_login, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityLoginBinding bind(@NonNull View rootView) {
        // Tracks the ID being looked up so a missing view can be reported by name
        int id;
        // The lookups run in a fixed order and stop at the first null, so only one missing id is
        // ever reported.
        missingId: {
            id = R.id.emailInput;
            TextInputEditText emailInput = ViewBindings.findChildViewById(rootView, id);
            if (emailInput == null) {
                break missingId;
            }
            id = R.id.loginButton;
            Button loginButton = ViewBindings.findChildViewById(rootView, id);
            if (loginButton == null) {
                break missingId;
            }
            id = R.id.passwordInput;
            TextInputEditText passwordInput = ViewBindings.findChildViewById(rootView, id);
            if (passwordInput == null) {
                break missingId;
            }
            id = R.id.statusText;
            TextView statusText = ViewBindings.findChildViewById(rootView, id);
            if (statusText == null) {
                break missingId;
            }
            // The cast throws ClassCastException if the root is not a ScrollView.
            return new ActivityLoginBinding(
                (ScrollView) rootView,
                emailInput,
                loginButton,
                passwordInput,
                statusText
            );
        }
        String missingName = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingName));
    }
}
