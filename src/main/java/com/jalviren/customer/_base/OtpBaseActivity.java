package com.jalviren.customer._base;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.hbb20.CountryCodePicker;
import com.jalviren.customer.Helper.ConnectionHelper;

/**
 * Base of the screens that take a phone number: the layout comes from getLayout() and is set
 * before the subclass's onCreate code runs.
 */
public abstract class OtpBaseActivity extends BaseActivity {

    protected EditText mPhone;
    protected CountryCodePicker mcpp;
    protected View view_beforeverify, view_afterverify;
    protected TextView sendto;
    protected View phoneverificationlayout;
    protected ConnectionHelper helper;
    protected boolean isverificationrequired;

    public abstract int getLayout();

    public abstract String getScreenType();

    public abstract void forgetPassword(String value);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(getLayout());
        super.onCreate(savedInstanceState);
    }
}
