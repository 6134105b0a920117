/*
 * Holds the camera scanner screen's icon content as composable lambdas stored in fields of one
 * object. Each lambda is built once, when the object is first used, and then shared by every
 * reader. Each lambda draws a white drawable icon with a content description from string
 * resources. The sizes are 24 dp for close, 72 dp for the shutter and 22 dp for the library icon.
 */
package com.sydadex.fastfield.ui.ocr

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.sydadex.fastfield.R

/**
 * The fields are public mutable JVM fields, so reassigning one changes what any later composition
 * that reads it draws.
 */
internal object ComposableSingletonsAiLabelScannerCameraUiKt {
    // Close icon of the camera screen
    @JvmField var lambda1292428423: @Composable () -> Unit = {
        Icon(
            painterResource(R.drawable.window_close_x_white),
            stringResource(R.string.cancel),
            Modifier.size(24.dp),
            Color.White
        )
    }

    // Shutter icon
    @JvmField var lambda2117055159: @Composable () -> Unit = {
        Icon(
            painterResource(R.drawable.circle_slice_8),
            stringResource(R.string.ai_scan_take_photo),
            Modifier.size(72.dp),
            Color.White
        )
    }

    // Photo library icon
    @JvmField var lambda1306446542: @Composable () -> Unit = {
        Icon(
            painterResource(R.drawable.photo_library),
            stringResource(R.string.ai_scan_choose_library),
            Modifier.size(22.dp),
            Color.White
        )
    }
}
