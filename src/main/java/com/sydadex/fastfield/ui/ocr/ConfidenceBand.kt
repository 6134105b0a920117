package com.sydadex.fastfield.ui.ocr

/**
 * Three confidence levels whose ordinal order runs from HIGH (0) to LOW (2).
 */
enum class ConfidenceBand { HIGH, MEDIUM, LOW }
