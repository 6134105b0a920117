/*
 * Builds the current form's summary by running its summary rules, then shows every resulting item
 * in a RecyclerView, each with a view of its field's value and a nested list of included fields.
 * onCreate turns the rule output into one flat list: for each section its own items first, then
 * the items of each of its subform sections. populateSummaryItemViews creates every value view
 * once, up front, and stores it on the item; the adapters later move those stored views into row
 * layouts when binding. When the rules produce no items, a "no issues found" message is shown
 * instead of a list.
 */
package com.sydadex.fastfield;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sydadex.fastfield.fieldmodels.SummaryIncludeItem;
import com.sydadex.fastfield.fieldmodels.SummaryItem;
import com.sydadex.fastfield.fieldmodels.SummarySection;
import com.sydadex.fastfield.utility.FieldUtils;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.RuleUtilities;

import java.util.ArrayList;
import java.util.List;

public class SummaryActivity extends AppCompatActivity {

	private final static String TAG = "SummaryActivity";

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		WindowCompat.enableEdgeToEdge(getWindow());
		setContentView(R.layout.activity_summary);

		TextView issuesFoundLabel = findViewById(R.id.txtIssuesFoundLabel);
		RecyclerView recyclerView = findViewById(R.id.rvSummary);

		final Toolbar toolbar = findViewById(R.id.summary_activity_toolbar);
		setSupportActionBar(toolbar);
		if (getSupportActionBar() != null)
		{
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			toolbar.setTitle(R.string.form_summary);
			toolbar.setTitleTextColor(Color.WHITE);
		}

		// Pads the toolbar with the system-bar insets only and returns them unconsumed.
		ViewCompat.setOnApplyWindowInsetsListener(toolbar, (View v, WindowInsetsCompat newInsets) ->
		{
			Insets insets = newInsets.getInsets(WindowInsetsCompat.Type.systemBars());

			v.setPadding(
				insets.left,  // Left padding
				insets.top,   // Top padding (so content doesn't go under status bar)
				insets.right, // Right padding
				v.getPaddingBottom());
			return newInsets;
		});

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			getWindow().setNavigationBarColor(Color.TRANSPARENT);

			View decorView = getWindow().getDecorView();
			int flags = decorView.getSystemUiVisibility();
			flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
			decorView.setSystemUiVisibility(flags);
		}
		else
		{
			getWindow().setNavigationBarColor(Color.BLACK);
		}

		// OR-ing the two types gives, per side, the inset that covers both the system bars and any
		// display cutout; top padding stays 0 because the toolbar already covers that edge.
		ViewCompat.setOnApplyWindowInsetsListener(recyclerView, (View v, WindowInsetsCompat newInsets) ->
		{
			Insets systemBarInsets = newInsets.getInsets(
				WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());

			v.setPadding(
				systemBarInsets.left,   // Apply left padding
				0,                     // No top padding needed
				systemBarInsets.right,  // Apply right padding
				systemBarInsets.bottom); // Apply bottom padding

			// The insets are handled here, so consume them
			return WindowInsetsCompat.CONSUMED;
		});

		// Runs after the layout is set up; if the helper finishes the activity, the method stops
		// before the summary rules read the missing form.
		final GlobalState g = GlobalState.getInstance();
		if(g.currentForm == null) {

			LibraryUtils.handleActivityNullFormState(this, savedInstanceState, true);
			if(this.isFinishing()) return;
		}

		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));

		// Build list of form and subform summaries
		final List<SummarySection> sections = RuleUtilities.fireAllSummaryRulesForForm(
				g.currentForm);

		// Flat list in display order; e.g. a section with 2 items and one subform section with 3
		// yields 5 rows, the section's 2 first.
		List<SummaryItem> summaryItems = new ArrayList<>();

		for(SummarySection section : sections) {

			populateSummaryItemViews(summaryItems, section);

			List<SummarySection> subFormSummarySections = section.getSubFormSummarySections();

			if(subFormSummarySections == null || subFormSummarySections.isEmpty()) continue;

			for(SummarySection subFormSummarySection : subFormSummarySections) {

				populateSummaryItemViews(summaryItems, subFormSummarySection);
			}
		}

		// The adapter is attached only when there are items; otherwise the label text alone
		// reports that no issues were found.
		if (!summaryItems.isEmpty()) {

			recyclerView.setAdapter(new SummaryAdapter(summaryItems));
		}
		else {

			issuesFoundLabel.setText(R.string.no_summary_issues_found);
		}
	}

	/**
	 * Appends the section's items to the shared list and builds their value views with this
	 * activity as context; included fields reuse the parent item's subform key and instance
	 * number, so they resolve inside the same subform instance.
	 */
	private void populateSummaryItemViews(List<SummaryItem> summaryItems, SummarySection summarySection) {

		summaryItems.addAll(summarySection.getSummaryItems());

		for(SummaryItem summaryItem : summarySection.getSummaryItems()) {

			View fieldValueView = FieldUtils.getFieldView(
					SummaryActivity.this,
					summaryItem.getTriggerFieldType(),
					summaryItem.getTriggerFieldKey(),
					summaryItem.getContainingSubFormFieldKey(),
					summaryItem.getSubFormInstanceNumber(), summaryItem.getTriggerFieldValue());

			summaryItem.setFieldValueView(fieldValueView);

			// Items without include items keep only their own value view.
			if(summaryItem.getIncludeItems() == null || summaryItem.getIncludeItems().isEmpty()) continue;

			for(SummaryIncludeItem includeItem : summaryItem.getIncludeItems()) {

				View includeItemView = FieldUtils.getFieldView(
						SummaryActivity.this,
						includeItem.getFieldType(),
						includeItem.getFieldKey(),
						summaryItem.getContainingSubFormFieldKey(),
						summaryItem.getSubFormInstanceNumber(),
						includeItem.getFieldValue());

				includeItem.setFieldValueView(includeItemView);
			}
		}
	}

	@Override protected void onSaveInstanceState(final Bundle outState) {

		final GlobalState g = GlobalState.getInstance();
		if(g.currentForm != null) outState.putString(
				"currentFormInstanceId", g.currentForm.getSubmissionId());

		super.onSaveInstanceState(outState);
	}

	/**
	 * Binds one card per summary item, moving the item's prebuilt value view into the card and
	 * giving it a nested adapter for its included fields.
	 */
	private static class SummaryAdapter extends RecyclerView.Adapter<SummaryViewHolder> {

		List<SummaryItem> summaryItems;

		SummaryAdapter(List<SummaryItem> summarySections) {
			this.summaryItems = summarySections;
		}

		@NonNull @Override public SummaryViewHolder onCreateViewHolder(
				@NonNull final ViewGroup parent, final int viewType) {

			final Context ctx = parent.getContext();
			final LayoutInflater inflater = LayoutInflater.from(ctx);

			final View row = inflater.inflate(R.layout.row_summary, parent, false);

			return new SummaryViewHolder(row);
		}

		@Override public void onBindViewHolder(
				@NonNull SummaryViewHolder holder, int position) {

			final SummaryItem item = summaryItems.get(position);
			holder.textFieldName.setText(item.getTriggerFieldName());

			// Clears whatever value view an earlier bind left in this recycled row before adding
			// the current one.
			holder.layoutSummaryFieldValue.removeAllViews();

			if(item.getFieldValueView() != null) {

				final View fieldValueChild = item.getFieldValueView();
				// A view can only have one parent, so detach it first.
				if(fieldValueChild.getParent() != null) {

					((ViewGroup)fieldValueChild.getParent()).removeView(fieldValueChild);
				}

				holder.layoutSummaryFieldValue.addView(fieldValueChild);
			}

			// The separator and label depend only on the include list being non-null, so an empty
			// list still shows them.
			holder.viewSummaryIncludeSeparator.setVisibility(
					item.getIncludeItems() != null ? View.VISIBLE : View.GONE);
			holder.txtIncludedFieldsLabel.setVisibility(
					item.getIncludeItems() != null ? View.VISIBLE : View.GONE);

			// A fresh nested adapter is made on every bind, so the inner list always shows this
			// item's include items.
			final IncludeItemsAdapter adapter = new IncludeItemsAdapter(item.getIncludeItems());
			holder.includeItemsRecycler.setAdapter(adapter);
		}

		@Override public int getItemCount() {
			return summaryItems.size();
		}
	}

	/**
	 * Holds the row views looked up once per inflated card, so binding does not search the layout
	 * again.
	 */
	private static class SummaryViewHolder extends RecyclerView.ViewHolder {

		CardView cardView;
		TextView textFieldName;
		LinearLayoutCompat layoutSummaryFieldValue;
		LinearLayoutCompat layoutIncludeItems;
		View viewSummaryIncludeSeparator;
		TextView txtIncludedFieldsLabel;
		ConstraintLayout layoutSummaryItemContent;

		private final RecyclerView includeItemsRecycler;

		private SummaryViewHolder(final View v) {

			super(v);

			cardView = v.findViewById(R.id.cardViewSummary);
			textFieldName = v.findViewById(R.id.txtFieldName);
			layoutSummaryFieldValue = v.findViewById(R.id.lytSummaryFieldValue);
			layoutIncludeItems = v.findViewById(R.id.layoutIncludeItems);
			viewSummaryIncludeSeparator = v.findViewById(R.id.viewSummaryIncludeSeparator);
			txtIncludedFieldsLabel = v.findViewById(R.id.txtIncludedFieldsLabel);
			layoutSummaryItemContent = v.findViewById(R.id.layoutSummaryItemContent);

			// The nested list's vertical layout manager is set once here, while its adapter is
			// replaced on each bind.
			includeItemsRecycler = v.findViewById(R.id.rvIncludeItems);
			includeItemsRecycler.setLayoutManager(new LinearLayoutManager(
					v.getContext(), LinearLayoutManager.VERTICAL, false));
		}
	}

	/**
	 * Lists the included fields of one summary item, moving each field's prebuilt value view into
	 * its row.
	 */
	private static class IncludeItemsAdapter extends RecyclerView.Adapter<IncludeItemViewHolder> {

		List<SummaryIncludeItem> includeItems;

		IncludeItemsAdapter(List<SummaryIncludeItem> includeItems) {

			this.includeItems = includeItems;
		}

		@NonNull @Override public IncludeItemViewHolder onCreateViewHolder(
				@NonNull final ViewGroup parent, final int viewType) {

			final Context ctx = parent.getContext();
			final LayoutInflater inflater = LayoutInflater.from(ctx);

			final View row = inflater.inflate(R.layout.row_summary_include_fields, parent, false);

			return new IncludeItemViewHolder(row);
		}

		@Override public void onBindViewHolder(
				@NonNull final IncludeItemViewHolder holder, final int position) {

			if(includeItems == null) {

				holder.lytSummaryIncludeFieldValue.setVisibility(View.GONE);
				return;
			}

			final SummaryIncludeItem item = includeItems.get(position);

			holder.txtIncludesFieldName.setText(item.getFieldName());

			final View fieldValueChild = item.getFieldValueView();
			if(fieldValueChild != null) {

				// A view can only have one parent, so detach it first.
				if(fieldValueChild.getParent() != null) {

					((ViewGroup)fieldValueChild.getParent()).removeView(fieldValueChild);
				}

				holder.lytSummaryIncludeFieldValue.addView(fieldValueChild);
			}
		}

		@Override public int getItemCount() {
			// A null list gives zero rows, so the inner list simply stays empty.
			return includeItems != null ? includeItems.size() : 0;
		}
	}

	private static class IncludeItemViewHolder extends RecyclerView.ViewHolder {

		private final TextView txtIncludesFieldName;
		private final LinearLayoutCompat lytSummaryIncludeFieldValue;

		private IncludeItemViewHolder(final View v) {

			super(v);

			txtIncludesFieldName = v.findViewById(R.id.txtIncludesFieldName);
			lytSummaryIncludeFieldValue = v.findViewById(R.id.lytSummaryIncludeFieldValue);
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		// Every menu selection is reported as handled; only the up arrow closes the screen.
		if (item.getItemId() == android.R.id.home) finish();

		return true;
	}
}
