// Stand-in for the rilixtech CountryCodePicker library (com.rilixtech.widget.countrycodepicker). It is not
// served by the package registries here, so this is a small working replacement with only the members the
// app calls: a view showing the picked country's calling code ("+44"), the country taken from the device
// locale at first, and the typed number in international (E.164) form.
// The number work is handed to libphonenumber-android, which is served.
package com.rilixtech.widget.countrycodepicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import io.michaelrocks.libphonenumber.android.NumberParseException;
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil;
import io.michaelrocks.libphonenumber.android.Phonenumber;

public class CountryCodePicker extends LinearLayout {

    private final TextView codeView;
    private PhoneNumberUtil phoneUtil;
    private String selectedNameCode;
    private TextView phoneNumberView;

    public CountryCodePicker(Context context) {
        this(context, null);
    }

    /**
     * Clicks do nothing here and no flag is shown, where the library opens a country list; the
     * country changes only through setCountryForNameCode.
     */
    public CountryCodePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        codeView = new TextView(context);
        addView(codeView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        String country = Locale.getDefault().getCountry();
        setCountryForNameCode(country == null || country.isEmpty() ? "US" : country);
    }

    private PhoneNumberUtil getPhoneUtil() {
        if (phoneUtil == null) {
            phoneUtil = PhoneNumberUtil.createInstance(getContext());
        }
        return phoneUtil;
    }

    /** Keeps the view whose text getNumber() reads. */
    public void registerPhoneNumberTextView(TextView textView) {
        phoneNumberView = textView;
    }

    /** The picked country's ISO 3166 two-letter code, e.g. "US". */
    public String getSelectedCountryNameCode() {
        return selectedNameCode;
    }

    public void setCountryForNameCode(String nameCode) {
        selectedNameCode = nameCode.toUpperCase(Locale.ROOT);
        codeView.setText("+" + getPhoneUtil().getCountryCodeForRegion(selectedNameCode));
    }

    /** The typed number in E.164 form (e.g. "+14155550123"), read with the picked country; null if it can't be read. */
    public String getNumber() {
        if (phoneNumberView == null) {
            return null;
        }
        try {
            Phonenumber.PhoneNumber number = getPhoneUtil().parse(phoneNumberView.getText().toString(), selectedNameCode);
            return getPhoneUtil().format(number, PhoneNumberUtil.PhoneNumberFormat.E164);
        } catch (NumberParseException e) {
            return null;
        }
    }
}
