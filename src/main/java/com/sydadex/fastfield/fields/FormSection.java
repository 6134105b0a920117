/*
 * Header view for one form section that shows its title and, for repeatable sections, add and
 * delete buttons. Adding copies the top-level section (or, when pressed on a subsection, its
 * parent) and appends the copy as a child. It then renumbers the copies' headers and hands the
 * copy to the hosting activity with the key of the section it should follow. Deleting drops the
 * subsection from its parent's lists, renumbers the rest and asks the activity to remove it. The
 * context must be an Activity implementing SectionListener, and each SectionListener call here is
 * passed straight to it.
 */
package com.sydadex.fastfield.fields;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.button.MaterialButton;
import com.sydadex.fastfield.R;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.fieldmodels.Section;
import com.sydadex.fastfield.utility.Utilities;

import java.util.ArrayList;

/**
 * Responsible for rendering the section header text, add and delete buttons
 */

public class FormSection extends LinearLayout implements
                                              FieldRuleListener,
                                              FieldRefreshListener,
                                              SectionListener {
    private TextView mTxtHeader;
    private Section mSection;
    private MaterialButton mBtnAddSection;
    private ImageButton mImgBtnDeleteButton;
    private Context mContext;
    /**
     * The hosting activity, which carries out every add, remove and name-uniqueness check passed
     * up from here.
     */
    private SectionListener mSectionListener;

    /**
     * The section must be non-null, since initialize reads its header and repeat settings at once.
     */
    public FormSection(Context context, Section section) {
        super(context);
        mContext = context;
        mSection = section;
        initialize();
    }

    /**
     * Leaves the section null and inflates nothing.
     */
    public FormSection(Context context) {
        super(context);
        mContext = context;
        mSection = null;
    }

    private void initialize() {
        LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.field_section, this);

// We are also a section listener, but our parent is even a higher level listener.
        Activity activity = (Activity) mContext;
        // A context that is not a SectionListener is rethrown as a ClassCastException whose
        // message names the activity.
        try {
            mSectionListener = (SectionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(String.format("%s must implement SectionListener",
                                                       activity.toString()));
        }

        mTxtHeader = (TextView) findViewById(R.id.txtSectionHeader);

        // Sets the label text from the section's header.
        setHeader(mSection.getSectionHeader());

        mImgBtnDeleteButton = (ImageButton) findViewById(R.id.imgBtnSectionDelete);
        mBtnAddSection = (MaterialButton) findViewById(R.id.btn_section_add);

// specifies whether or not this section can have repeating subsections
        if (mSection.isRepeatable()) {
            mBtnAddSection.setOnClickListener(view -> {

// if the maximum number of subsections is reached, display error
                int movingTotal;
                boolean sectionsOkay = true;
                int allowedSections = 0;
                // Top-level limit check: with max 5 and 4 repeating sections, 4 >= 5 - 1, so
                // adding is refused.
                if (Utilities.stringIsBlank(mSection.getParentSectionKey())) {
                    // With no repeating list yet, no limit is checked and the add proceeds.
                    if (mSection.getRepeatingSections() != null) {
                        movingTotal = mSection.getRepeatingSections().size();
                        if (movingTotal >= mSection.getMaxSections() - 1) {
                            sectionsOkay = false;
                            allowedSections = mSection.getMaxSections();
                        }
                    }
                } else {
                    // A subsection checks its parent's list and limit instead.
                    if (mSection.getParent() != null) {
                        movingTotal = mSection.getParent().getRepeatingSections().size();
                        if (movingTotal >= mSection.getParent().getMaxSections() - 1) {
                            sectionsOkay = false;
                            allowedSections = mSection.getParent().getMaxSections();
                        }
                    } else {
                        // Without a parent the add is refused, and the dialog reports 0 allowed
                        // sections.
                        sectionsOkay = false;
                    }
                }

                if (sectionsOkay) {

// top-level section: the new copy goes after its last repeating section
                    String parentSectionKey;
                    if (Utilities.stringIsBlank(mSection.getParentSectionKey())) {
                        // The new copy follows the original section when nothing repeats yet,
                        // otherwise the last repeating section.
                        parentSectionKey = mSection.getSectionKey();

                        if ((mSection.getRepeatingSections() != null) && !(mSection.getRepeatingSections().isEmpty())) {
                            parentSectionKey = mSection.getRepeatingSections().get(mSection.getRepeatingSections().size
                                              () - 1).getSectionKey();
                        }

                        mSection.incrementSectionCount();

                        Section newSection = Section.copySection(mSection, false, true);
                        // The list is created before addChild so the new copy has a list to join.
                        if (mSection.getRepeatingSections() == null) {
                            mSection.setRepeatingSections(new ArrayList<>());
                        }
                        mSection.addChild(newSection);
                        // Headers are renumbered before the copy is handed to the activity, so it
                        // arrives already named.
                        renameSections(mSection);
                        addSection(parentSectionKey, newSection);

                    } else {
                        // From a subsection, the copy follows the parent's last repeating section.
                        // If that list is empty, nothing is added and no dialog appears.
                        if ((mSection.getParent().getRepeatingSections() != null)
                                    &&
                                    !(mSection.getParent().getRepeatingSections().isEmpty())) {
                            parentSectionKey = mSection.getParent().getRepeatingSections().get(mSection.getParent()
                                                                                                       .getRepeatingSections
                                            ().size() -
                                            1).getSectionKey();

                            mSection.getParent().incrementSectionCount();

                            // The copy is made from the parent section, not from the subsection
                            // that was pressed.
                            Section newSection = Section.copySection(mSection.getParent(), false, false);
                            mSection.getParent().addChild(newSection);
                            renameSections(mSection.getParent());
                            addSection(parentSectionKey, newSection);

                        }
                    }
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setTitle(R.string.max_sections_reached);
                    // The message reads "<text> <limit> <continuation>", for example with 5 as the
                    // limit.
                    builder.setMessage(String.format("%s %s %s",
                                                     mContext.getString(R.string.max_sections_reached_msg),
                                                     allowedSections,
                                                     mContext.getString(R.string.max_sections_reached_msg_contd)));
                    builder.setPositiveButton(R.string.ok, (dialog, which) -> {
// Do nothing
                    });
                    builder.show();
                }
            });

// if this is a subsection, allow deleting
            if (!Utilities.stringIsBlank(mSection.getParentSectionKey())) {
                mImgBtnDeleteButton.setOnClickListener(view -> {
                    Section parentSection = mSection.getParent();
                    if (parentSection != null) {
                        // One index removes entries from both the repeating sections and the
                        // subsection keys, so both lists must keep the same order.
                        int itemIndex = parentSection.getPosition(mSection.getSectionKey());

                        if (!Utilities.stringOrListIsEmpty(parentSection.getRepeatingSections())) {
                            parentSection.getRepeatingSections().remove(itemIndex);
                        }

                        if (!Utilities.stringOrListIsEmpty(parentSection.getSubSectionKeys())) {
                            parentSection.getSubSectionKeys().remove(itemIndex);
                        }

                        // Remaining copies are renumbered before removal is passed up, closing any
                        // gap in the numbering.
                        renameSections(parentSection);
                    }

                    // Removal is passed to the activity only when the section has a key.
                    if (!Utilities.stringIsBlank(mSection.getSectionKey())) {
                        removeSection(mSection.getSectionKey(), mSection);
                    }
                });
            } else {
                // Top-level repeatable sections keep the add button but cannot delete themselves.
                mImgBtnDeleteButton.setVisibility(GONE);
            }
        } else {
            mImgBtnDeleteButton.setVisibility(GONE);
            mBtnAddSection.setVisibility(GONE);
        }
    }

    /**
     * Numbers each repeating section from 1 using the parent's header; for example, parent
     * "Inspection" gives "Inspection(1)", "Inspection(2)".
     */
    private void renameSections(Section parentSection) {
        int movingPosition;
        if ((parentSection != null) && (parentSection.getRepeatingSections() != null)) {
            movingPosition = 1;

            for (Section section : parentSection.getRepeatingSections()) {

                section.setSectionHeader(String.format("%s(%s)",
                                                       parentSection.getSectionHeader(),
                                                       movingPosition));
                movingPosition++;
            }
        }
    }

    private void setHeader(String header) {
        mTxtHeader.setText(header);
    }

    /**
     * Rereads the header from the section, picking up names set by renameSections.
     */
    public void setHeader() {
        mTxtHeader.setText(mSection.getSectionHeader());
    }

    @Override
    public void addSection(String key, Object section) {
// pass the new section up to the hosting listener
        mSectionListener.addSection(key, section);
    }

    @Override
    public void removeSection(String key, Object section) {
        mSectionListener.removeSection(key, section);
    }

    @Override
    public boolean namesUnique(Object section) {
        return mSectionListener.namesUnique(section);
    }

    @Override
    public void setEnabled(Boolean state) {
    }

    /**
     * Refreshes the section header text.
     *
     * @param field the field to render
     */
    @Override
    public void render(Field field) {
        // Ignores the field argument and only refreshes the header text.
        setHeader(mSection.getSectionHeader());
    }

    @Override
    public void clearValue() {
    }


}
