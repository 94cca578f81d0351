/*
 * Builds one phone-number input row: it inflates its own layout, puts a live length check on the
 * text field, and lets the owner set the hint, text, button icon and click handler. The button has
 * no behaviour of its own, so whoever adds the row decides whether it adds or removes rows.
 */
package com.pelrivo.ahujacareerinstituteadmin.views;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.pelrivo.ahujacareerinstituteadmin.R;

public class MobileNoView extends LinearLayout {

    protected EditText parentsNumber;
    protected RelativeLayout layoutAdd;
    protected ImageButton addParentsNumber;

    public MobileNoView(Context context) {
        this(context, null);
    }

    public MobileNoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MobileNoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The layout must be inflated into this view first, because the three findViewById calls
        // search the children it adds.
        LayoutInflater.from(context).inflate(R.layout.view_mobile_no, this);
        parentsNumber = findViewById(R.id.inquiry_details_add_parentsNumber);
        layoutAdd = findViewById(R.id.layoutAdd);
        addParentsNumber = findViewById(R.id.inquiry_details_add_newNumber);

        parentsNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only empty text or exactly ten characters count as valid, so a blank row shows
                // no warning while "98765" (five characters) keeps the error until the text
                // reaches ten.
                if(s.length() == 0 || s.length() == 10){
                    parentsNumber.setError(null);
                }else{
                    parentsNumber.setError("Please enter valid mobile number");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    public void setParentsHint(String hint) {
        parentsNumber.setHint(hint);
    }

    public void setParentsNumber(String number) {
        parentsNumber.setText(number);
    }

    public String getParentsNumber() {
        //return the parent's number
        return parentsNumber.getText().toString();
    }

    public void setOnAddClickListener(View.OnClickListener listener) {
        addParentsNumber.setOnClickListener(listener);
    }

    /**
     * Changes only the icon; the click handler stays whatever setOnAddClickListener last set.
     */
    public void setAddMinusButton(int res) {
        addParentsNumber.setImageResource(res);
    }
}
