// Stand-in for the Pendo in-app analytics SDK, which no registry here serves: the Compose
// modifiers that tag a screen or an element for analytics. Nothing is tagged here, so each
// returns the modifier unchanged.
package sdk.pendo.io

import androidx.compose.ui.Modifier

fun Modifier.pendoTag(tag: String): Modifier = this

fun Modifier.pendoScreenId(screenId: String): Modifier = this
