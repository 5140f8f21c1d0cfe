/*
 * A base for the app's fragments that holds the inflated rootView and the host activity's progress
 * loader. Most helpers pass a context to a private BaseApiHelper, and that helper's message and
 * token callbacks come back to this fragment's own methods, so subclasses can override them.
 * Subclasses must set rootView before the view helpers are used and must provide getToolbarTitle
 * and refreshTokenResponse.
 */
package com.jalviren.customer.Fragments;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.jalviren.customer.Utils.Utilities;
import com.jalviren.customer._base.BaseActivity;
import com.jalviren.customer._base.BaseApiHelper;

import org.json.JSONObject;

import java.util.Locale;

/**
 * Helpers the fragments share. Views are looked up in rootView, which the fragment inflates; the
 * context-taking helpers come from BaseApiHelper.
 */
public abstract class BaseFragment extends Fragment {

    protected View rootView;
    /** The host screen's modal loader. */
    protected Dialog progressLoader;

    /**
     * The helper's callbacks are sent back to this fragment's methods, so an override of
     * displayMessage or refreshTokenResponse in a subclass also applies to calls that come from
     * the helper.
     */
    private final BaseApiHelper apiHelper = new BaseApiHelper() {
        @Override
        public void displayMessage(String toastString) {
            BaseFragment.this.displayMessage(toastString);
        }

        @Override
        public void refreshTokenResponse(JSONObject tokenObj) {
            BaseFragment.this.refreshTokenResponse(tokenObj);
        }
    };

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host must be a BaseActivity, or this cast throws. The fragment uses the activity's
        // loader and does not create its own.
        progressLoader = ((BaseActivity) context).getProgressLoader();
    }

    public abstract String getToolbarTitle();

    public abstract void refreshTokenResponse(JSONObject tokenObj);

    /**
     * Refreshes the access token, then calls refreshTokenResponse(tag).
     */
    public void refreshAccessToken(JSONObject tag) {
        // requireActivity throws if the fragment is not attached.
        apiHelper.refreshAccessToken(requireActivity(), tag);
    }

    public void displayMessage(String toastString) {
        Toast.makeText(requireContext(), toastString, Toast.LENGTH_SHORT).show();
    }

    public void setVisibility(int viewId, int visibility) {
        // rootView must already be inflated, or this throws.
        rootView.findViewById(viewId).setVisibility(visibility);
    }

    /**
     * Shows or hides the loading placeholder.
     */
    public void setLoading(int viewId, boolean isLoading) {
        setVisibility(viewId, isLoading ? View.VISIBLE : View.GONE);
    }

    /**
     * The device's language.
     */
    public String getPhoneLanguage() {
        // This can differ from getAppLang, which reads the locale chosen in the app through
        // Utilities.
        return Locale.getDefault().getLanguage();
    }

    public String getAppLang() {
        return Utilities.getAppLocale(requireContext()).getLanguage();
    }

    public String getCurrency() {
        return apiHelper.getCurrency(requireContext());
    }

    public String roundOffValue(String value) {
        // This passes getContext(), which is null when the fragment is detached, while the other
        // helpers use requireContext() and throw in that case.
        return apiHelper.roundOffValue(getContext(), value);
    }

    public boolean isSwitchEnable(String key) {
        return apiHelper.isSwitchEnable(requireContext(), key);
    }

    public boolean isActive(String value) {
        return apiHelper.isActive(value);
    }

    public boolean isAssistanceJob(String serviceType) {
        return apiHelper.isAssistanceJob(serviceType);
    }
}
