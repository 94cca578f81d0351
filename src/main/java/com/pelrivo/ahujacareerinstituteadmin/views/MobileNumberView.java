/*
 * Keeps a vertical list of up to three MobileNoView rows for parents' numbers. setParentsNumber
 * seeds the rows from data, each row's button grows or shrinks the list through addParents and
 * removeParents, and getParentNumbers reads the non-blank numbers back. The first row's button
 * adds a row, while later rows get a minus icon that removes them. The first row's button is
 * hidden once three rows exist and shown again when one is removed.
 */
package com.pelrivo.ahujacareerinstituteadmin.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.pelrivo.ahujacareerinstituteadmin.R;

import java.util.ArrayList;
import java.util.List;

public class MobileNumberView extends LinearLayout {

    protected LinearLayout layoutContent;
    private String mobileNumberHint;
    private Context context;

    public MobileNumberView(Context context) {
        this(context, null);
    }

    public MobileNumberView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MobileNumberView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        // Reads the optional hint from the XML attributes; recycling in finally frees the
        // TypedArray even if reading throws.
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.ViewMobileNumber, 0, 0);

        try {
            mobileNumberHint = attributes.getString(R.styleable.ViewMobileNumber_mobileNumberHint);
        } finally {
            attributes.recycle();
        }

        LayoutInflater.from(context).inflate(R.layout.view_mobile_number, this);
        layoutContent = findViewById(R.id.view_mobile_number_content);
    }

    public void setParentsNumber(List<ParentsNumber> parentsNumbers) {
        // With null or no numbers, one blank row is still shown; numbers past the third are
        // dropped by the limit in addParents.
        if (parentsNumbers != null && parentsNumbers.size() != 0) {
            for (int i = 0; i < parentsNumbers.size(); i++) {
                addParents(parentsNumbers.get(i).parentsNumber);
            }
        } else {
            addParents("");
        }
    }

    public List<ParentsNumber> getParentNumbers() {
        List<ParentsNumber> parentsNumbers = new ArrayList<>();
        // Every child is cast to MobileNoView; numbers are trimmed and blank rows skipped, so rows
        // "  " and "9876543210" yield one entry.
        for (int i = 0; i < layoutContent.getChildCount(); i++) {
            String number = ((MobileNoView) layoutContent.getChildAt(i)).getParentsNumber().trim();
            if (!number.isEmpty()) {
                ParentsNumber parentsNumber = new ParentsNumber(number);
                parentsNumbers.add(parentsNumber);
            }
        }

        return parentsNumbers;
    }

    private void addParents(String number) {
        final MobileNoView mobileNoView = new MobileNoView(context);
        // Layout params are skipped in the editor preview; the top margin of 8 is in raw pixels.
        if(!isInEditMode()){
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            params.topMargin = 8;
            mobileNoView.setLayoutParams(params);
        }
        // A row counts as first only if the container was empty when it was made, and this fixes
        // its button's role for good.
        final boolean isFirst = layoutContent.getChildCount() == 0;
        // At three rows the new view is built but never attached.
        if (layoutContent.getChildCount() != 3) {
            layoutContent.addView(mobileNoView);
            if (layoutContent.getChildCount() == 3) {
                layoutContent.getChildAt(0)
                        .findViewById(R.id.inquiry_details_add_newNumber)
                        .setVisibility(GONE);
            }
        }
        mobileNoView.setParentsHint(mobileNumberHint);
        mobileNoView.setParentsNumber(number);
        mobileNoView.setOnAddClickListener(v -> {
            if (isFirst) {
                addParents("");
            } else {
                layoutContent.getChildAt(0)
                        .findViewById(R.id.inquiry_details_add_newNumber)
                        .setVisibility(VISIBLE);
                removeParents(mobileNoView);
            }
        });
        if (!isFirst) {
            mobileNoView.setAddMinusButton(R.mipmap.ic_minus);
        }
    }

    private void removeParents(View itemView) {
        layoutContent.removeView(itemView);
    }



}
