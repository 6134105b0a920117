/*
 * Shows one photo's AI findings in a bottom sheet, lets the user choose which to keep, and hands
 * the choice back to the caller as a fragment result. newInstance packs the findings and photo
 * index into the fragment arguments, and onCreateView reads them back to host Compose content.
 * FindingsSheetContent tracks the selection as indices and, on the button tap, maps them back to
 * findings. The fragment then posts the result bundle and dismisses, so a listener must be
 * registered for RESULT_KEY on the fragment manager that showed the sheet.
 */
package com.sydadex.fastfield.ui.insights

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.rememberNestedScrollInteropConnection
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.unit.dp
import androidx.core.os.BundleCompat
import androidx.fragment.app.setFragmentResult
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import com.sydadex.fastfield.R
import com.sydadex.fastfield.network.AiPhotoFinding
import com.sydadex.fastfield.ui.theme.FastFieldTheme

import sdk.pendo.io.pendoTag

/**
 * These keys are only for the fragment arguments; listeners read the result bundle through the
 * public RESULT_ constants.
 */
private const val ARG_FINDINGS = "findings"
private const val ARG_PHOTO_INDEX = "photoIndex"

/**
 * Bottom sheet listing the AI findings of one photo. "Add to notes" posts the fragment result
 * [RESULT_KEY] ([RESULT_FINDINGS] = the chosen findings, [RESULT_PHOTO_INDEX]) to the host's
 * fragment manager and closes the sheet.
 */
class AiInsightsFindingsSheet : BottomSheetDialogFragment() {

    companion object {
        const val TAG = "AiInsightsFindingsSheet"
        const val RESULT_KEY = "aiInsightsAddToNotes"
        const val RESULT_FINDINGS = "findings"
        const val RESULT_PHOTO_INDEX = "photoIndex"

        @JvmStatic
        fun newInstance(findings: ArrayList<AiPhotoFinding>, photoIndex: Int): AiInsightsFindingsSheet =
            AiInsightsFindingsSheet().apply {
                arguments = Bundle().apply {
                    putParcelableArrayList(ARG_FINDINGS, findings)
                    putInt(ARG_PHOTO_INDEX, photoIndex)
                }
            }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // requireArguments throws if the sheet was built without arguments. A missing list becomes
        // an empty sheet, and a missing index reads as 0.
        val args = requireArguments()
        val findings: List<AiPhotoFinding> =
            BundleCompat.getParcelableArrayList(args, ARG_FINDINGS, AiPhotoFinding::class.java) ?: emptyList()
        val photoIndex = args.getInt(ARG_PHOTO_INDEX)
        return ComposeView(requireContext()).apply {
            // Ties disposal of the composition to the fragment's view lifecycle rather than to
            // window detachment.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                FastFieldTheme {
                    // The selection is copied into an ArrayList because putParcelableArrayList
                    // accepts only that type. The result is posted before dismiss() closes the
                    // sheet.
                    FindingsSheetContent(findings) { selected ->
                        setFragmentResult(RESULT_KEY, Bundle().apply {
                            putParcelableArrayList(RESULT_FINDINGS, ArrayList(selected))
                            putInt(RESULT_PHOTO_INDEX, photoIndex)
                        })
                        dismiss()
                    }
                }
            }
        }
    }
}

@Composable
private fun FindingsSheetContent(findings: List<AiPhotoFinding>, onAddToNotes: (List<AiPhotoFinding>) -> Unit) {
    // Selection is held as positions, so two equal findings toggle independently. Every index
    // starts selected: with three findings the list is [0, 1, 2] and the button counts 3.
    val selectedIndices = remember {
        mutableStateListOf<Int>().apply {
            // All findings start out selected
            if (isEmpty() && findings.isNotEmpty()) {
                addAll(findings.indices)
            }
        }
    }
    // Lets the LazyColumn's scrolling cooperate with the bottom sheet's drag behaviour, so
    // scrolling the list does not fight sheet dragging.
    val nestedScrollInterop = rememberNestedScrollInteropConnection()

    Column(
        modifier = Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.navigationBars),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // With fill = false, a short list takes only the height it needs, while a long list
        // shrinks to leave room for the button below.
        LazyColumn(
            modifier = Modifier.weight(1f, fill = false).nestedScroll(nestedScrollInterop),
            contentPadding = PaddingValues(start = 12.dp, top = 4.dp, end = 12.dp, bottom = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            itemsIndexed(findings) { index, finding ->
                val isSelected = index in selectedIndices
                FindingCard(
                    finding = finding,
                    isSelected = isSelected,
                    onSelectionChanged = { checked ->
                        if (checked && index !in selectedIndices) selectedIndices.add(index)
                        else if (!checked) selectedIndices.remove(index)
                    }
                )
            }
        }
        // Hiding the button when nothing is selected means onAddToNotes never receives an empty
        // list. With no findings at all, only the spacer shows.
        if (selectedIndices.isNotEmpty()) {
            Button(
                onClick = { onAddToNotes(selectedIndices.sorted().map { findings[it] }) },
                modifier = Modifier.fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp)
                    .height(48.dp)
                    .pendoTag("ai_insights_add_to_notes_button"),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = colorResource(R.color.navigation_bar)
                )
            ) {
                Text("📋", modifier = Modifier.padding(end = 8.dp))
                Text(
                    text = stringResource(R.string.add_count_to_notes, selectedIndices.size),
                    color = Color.White,
                    fontWeight = FontWeight.Bold
                )
            }
        }
        Spacer(modifier = Modifier.height(4.dp))
    }
}
