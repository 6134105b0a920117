package com.sydadex.fastfield.fields;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.button.MaterialButton;
import com.sydadex.fastfield.R;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.fieldmodels.Section;
import com.sydadex.fastfield.utility.GlobalState;

import java.util.LinkedHashMap;

/**
 * End marker of a long repeatable section: a line and a second add button, so another copy can be
 * added without scrolling back to the section header. The button does what the header's add
 * button does.
 */
public class FormSectionEnd extends ConstraintLayout implements FieldRuleListener, FieldRefreshListener {

    private final Section mSection;

    public FormSectionEnd(Context context, Section section) {
        super(context);
        mSection = section;
        LayoutInflater.from(context).inflate(R.layout.field_section_end, this);

        MaterialButton btnSectionEndAdd = findViewById(R.id.btn_section_end_add);
        btnSectionEndAdd.setOnClickListener(view -> {
            // The section header view is registered under the section key.
            LinkedHashMap<String, View> formFieldViews = GlobalState.getInstance().getCurrentFormFieldViews();
            View sectionHeader = formFieldViews != null ? formFieldViews.get(mSection.getSectionKey()) : null;
            if (sectionHeader instanceof FormSection) {
                View btnSectionAdd = sectionHeader.findViewById(R.id.btn_section_add);
                if (btnSectionAdd != null) {
                    btnSectionAdd.performClick();
                }
            }
        });
    }

    @Override
    public void setEnabled(Boolean enabled) {
    }

    @Override
    public void clearValue() {
    }

    @Override
    public void render(Field field) {
    }
}
