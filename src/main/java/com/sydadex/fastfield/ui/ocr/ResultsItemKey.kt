/*
 * Turns an (index, result) key function into an index-only key lookup for the list.
 */
package com.sydadex.fastfield.ui.ocr

import com.sydadex.fastfield.network.AiVisionExtractResult

class ResultsItemKey(
    private val key: (Int, AiVisionExtractResult) -> Any,
    private val items: List<AiVisionExtractResult>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
