/*
 * Holds prebuilt composable lambdas for a record editor: Text labels for OK, Cancel and Save, and
 * Icons for clear, date, location and save. Each lambda is created once, when the object is
 * initialized, by composableLambdaInstance with a fixed integer key and false as its second
 * argument, and is kept in a private field. Callers reach a field only through its getter, whose
 * JvmName fixes the name seen from the JVM side. The bodies capture no outside values and read
 * only string and drawable resources, so one instance can be shared by every composition that uses
 * it.
 */
package com.sydadex.fastfield.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.ComposeCompilerApi
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.text.style.TextAlign

import com.sydadex.fastfield.R

// Cached composable lambdas (icons and button labels) used by the data table record editor.
@OptIn(ComposeCompilerApi::class)
object `ComposableSingletons$DataTableEditRecordUiKt` {
    /**
     * Takes RowScope as its receiver so it fits slots such as a Material3 Button's content. The
     * scope is ignored because a single Text needs no row placement. The key passed, 365014803, is
     * the same number that appears in the field name.
     */
    private var lambda365014803: @Composable (RowScope.() -> Unit) =
        composableLambdaInstance(
            365014803,
            false
        ) @Composable { _: RowScope ->
            Text(
                stringResource(R.string.ok)
            )
        } as @Composable (RowScope.() -> Unit)

    private var lambda1126896114: @Composable (RowScope.() -> Unit) =
        composableLambdaInstance(
            1126896114,
            false
        ) @Composable { _: RowScope ->
            Text(
                stringResource(R.string.cancel)
            )
        } as @Composable (RowScope.() -> Unit)

    /**
     * Returns the stored instance instead of building a new one, so repeated reads give the same
     * object. The JvmName keeps the JVM method name fixed whatever the Kotlin name is.
     */
    @JvmName("getLambda\$365014803\$FastField")
    fun getLambda365014803(): (@Composable RowScope.() -> Unit) =
        lambda365014803

    @JvmName("getLambda\$1126896114\$FastField")
    fun getLambda1126896114(): (@Composable RowScope.() -> Unit) =
        lambda1126896114

    /**
     * A plain no-argument lambda, unlike the RowScope ones above, so it fits slots typed as () ->
     * Unit, such as an icon slot.
     */
    private var lambda1315086249: @Composable () -> Unit =
        composableLambdaInstance(
            1315086249,
            false
        ) @Composable {
            // painterResource loads the clear drawable, and the clear string becomes the content
            // description read by accessibility services.
            Icon(
                painterResource(R.drawable.clear),
                stringResource(R.string.clear)
            )
        } as @Composable () -> Unit

    @JvmName("getLambda\$1315086249\$FastField")
    fun getLambda1315086249(): (@Composable () -> Unit) =
        lambda1315086249

    /**
     * Holds the same Save label as the RowScope-free slots need, without the centering used by
     * lambda1836702382.
     */
    private var lambda831206797: @Composable () -> Unit =
        composableLambdaInstance(
            831206797,
            false
        ) @Composable {
            Text(
                stringResource(R.string.save)
            )
        } as @Composable () -> Unit

    @JvmName("getLambda\$831206797\$FastField")
    fun getLambda831206797(): (@Composable () -> Unit) =
        lambda831206797

    /**
     * Shows the same OK label as lambda365014803 but is a separate object with its own key,
     * 1490187658, so the two never share an instance.
     */
    private var lambda1490187658: @Composable (RowScope.() -> Unit) =
        composableLambdaInstance(
            1490187658,
            false
        ) @Composable { _: RowScope ->
            Text(
                stringResource(R.string.ok)
            )
        } as @Composable (RowScope.() -> Unit)

    private var lambda142054088: @Composable (RowScope.() -> Unit) =
        composableLambdaInstance(
            142054088,
            false
        ) @Composable { _: RowScope ->
            Text(
                stringResource(R.string.cancel)
            )
        } as @Composable (RowScope.() -> Unit)

    @JvmName("getLambda\$1490187658\$FastField")
    fun getLambda1490187658(): (@Composable RowScope.() -> Unit) =
        lambda1490187658

    @JvmName("getLambda\$142054088\$FastField")
    fun getLambda142054088(): (@Composable RowScope.() -> Unit) =
        lambda142054088

    /**
     * Negative keys such as -1149816680 are passed as they stand. The field name drops the minus
     * sign, and the JvmName of its getter writes it as an underscore.
     */
    private var lambda1149816680: @Composable () -> Unit =
        composableLambdaInstance(
            -1149816680,
            false
        ) @Composable {
            Icon(
                painterResource(R.drawable.clear),
                stringResource(R.string.clear)
            )
        } as @Composable () -> Unit

    private var lambda1032628596: @Composable () -> Unit =
        composableLambdaInstance(
            -1032628596,
            false
        ) @Composable {
            Icon(
                painterResource(R.drawable.clear),
                stringResource(R.string.clear)
            )
        } as @Composable () -> Unit

    @JvmName("getLambda\$_1149816680\$FastField")
    fun getLambda1149816680(): (@Composable () -> Unit) =
        lambda1149816680

    @JvmName("getLambda\$_1032628596\$FastField")
    fun getLambda1032628596(): (@Composable () -> Unit) =
        lambda1032628596

    private var lambda645090702: @Composable () -> Unit =
        composableLambdaInstance(
            -645090702,
            false
        ) @Composable {
            Icon(
                painterResource(R.drawable.clear),
                stringResource(R.string.clear)
            )
        } as @Composable () -> Unit

    @JvmName("getLambda\$_645090702\$FastField")
    fun getLambda645090702(): (@Composable () -> Unit) =
        lambda645090702

    /**
     * Same shape as the clear icons, but it uses the calendar_month drawable and the date string.
     */
    private var lambda1432336837: @Composable () -> Unit =
        composableLambdaInstance(
            -1432336837,
            false
        ) @Composable {
            Icon(
                painterResource(R.drawable.calendar_month),
                stringResource(R.string.date)
            )
        } as @Composable () -> Unit

    @JvmName("getLambda\$_1432336837\$FastField")
    fun getLambda1432336837(): (@Composable () -> Unit) =
        lambda1432336837

    private var lambda1361498859: @Composable () -> Unit =
        composableLambdaInstance(
            -1361498859,
            false
        ) @Composable {
            Icon(
                painterResource(R.drawable.clear),
                stringResource(R.string.clear)
            )
        } as @Composable () -> Unit

    @JvmName("getLambda\$_1361498859\$FastField")
    fun getLambda1361498859(): (@Composable () -> Unit) =
        lambda1361498859

    private var lambda1128395648: @Composable () -> Unit =
        composableLambdaInstance(
            -1128395648,
            false
        ) @Composable {
            Icon(
                painterResource(R.drawable.clear),
                stringResource(R.string.clear)
            )
        } as @Composable () -> Unit

    @JvmName("getLambda\$_1128395648\$FastField")
    fun getLambda1128395648(): (@Composable () -> Unit) =
        lambda1128395648

    /**
     * Uses the map_search drawable, with the location string as its spoken description.
     */
    private var lambda1921449769: @Composable () -> Unit =
        composableLambdaInstance(
            -1921449769,
            false
        ) @Composable {
            Icon(
                painterResource(R.drawable.map_search),
                stringResource(R.string.location)
            )
        } as @Composable () -> Unit

    @JvmName("getLambda\$_1921449769\$FastField")
    fun getLambda1921449769(): (@Composable () -> Unit) =
        lambda1921449769

    /**
     * ImageVector.vectorResource only accepts a vector drawable, unlike painterResource, which
     * loads any drawable as a painter. A null contentDescription marks the icon as decorative, so
     * accessibility services skip it and rely on nearby text instead.
     */
    private var lambda7661008: @Composable () -> Unit =
        composableLambdaInstance(-7661008, false) @Composable {
            Icon(
                imageVector = ImageVector.vectorResource(R.drawable.save_outline),
                contentDescription = null
            )
        } as @Composable () -> Unit

    /**
     * Has the same body as lambda7661008 but its own key, -833688753, so it is a distinct
     * instance.
     */
    private var lambda833688753: @Composable () -> Unit =
        composableLambdaInstance(
            -833688753,
            false
        ) @Composable {
            Icon(
                imageVector = ImageVector.vectorResource(R.drawable.save_outline),
                contentDescription = null
            )
        } as @Composable () -> Unit

    private var lambda1836702382: @Composable () -> Unit =
        composableLambdaInstance(
            -1836702382,
            false
        ) @Composable {
            // TextAlign.Center centers the label within the width Text is given, which only shows
            // when the slot is wider than the text or the label wraps onto more than one line.
            Text(
                stringResource(R.string.save),
                textAlign = TextAlign.Center
            )
        } as @Composable () -> Unit

    @JvmName("getLambda\$_7661008\$FastField")
    fun getLambda7661008(): (@Composable () -> Unit) =
        lambda7661008

    @JvmName("getLambda\$_833688753\$FastField")
    fun getLambda833688753(): (@Composable () -> Unit) =
        lambda833688753

    /**
     * Last getter. Like the others, it hands back the single instance built when the object was
     * initialized.
     */
    @JvmName("getLambda\$_1836702382\$FastField")
    fun getLambda1836702382(): (@Composable () -> Unit) =
        lambda1836702382

}
