package com.sydadex.fastfield.ui.ocr

import com.sydadex.fastfield.network.AiVisionExtractResult

class ResultsItemContentType(
    private val items: List<AiVisionExtractResult>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Every item shares the default (null) content type.
        items[index]
        return null
    }
}
