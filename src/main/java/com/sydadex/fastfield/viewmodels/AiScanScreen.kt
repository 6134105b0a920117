/*
 * Screens of the AI scan flow; AiScanState starts on CAMERA.
 */
package com.sydadex.fastfield.viewmodels

enum class AiScanScreen { CAMERA, SCANNING, RESULTS, ERROR }
