/*
 * Builds the shared paper-page pieces of the record form. RecordPaperLayout wraps the caller's
 * header, content, footer note and footer under a top bar and above a save button. It also
 * provides today's date through LocalFormToday, which TimeLine and HeroTime read to choose their
 * day words, so those rows must be composed inside it or under another provider. LineInput and
 * NoteLine are controlled by the caller's value, while BigNumberField keeps its own edit buffer
 * during editing and returns the text once through onCommit when focus leaves. The other rows are
 * stateless, take their colours from LocalAppPalette, and some throw when given inconsistent
 * arguments.
 */
package com.cyvador.bubbook.ui.record

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import com.cyvador.bubbook.R
import com.cyvador.bubbook.ui.components.appClickable
import com.cyvador.bubbook.ui.components.sketch.BigNumber
import com.cyvador.bubbook.ui.components.sketch.BigNumberSize
import com.cyvador.bubbook.ui.components.sketch.FieldValue
import com.cyvador.bubbook.ui.components.sketch.LinedField
import com.cyvador.bubbook.ui.components.sketch.trimToLineBox
import com.cyvador.bubbook.ui.components.sketch.underlineClearance
import com.cyvador.bubbook.ui.components.sketch.wobbleUnderline
import com.cyvador.bubbook.ui.i18n.UiCopy
import com.cyvador.bubbook.ui.i18n.rememberUiCopy
import com.cyvador.bubbook.ui.theme.LocalAppPalette
import com.cyvador.bubbook.ui.theme.appNumFontFeatures
import com.cyvador.bubbook.ui.theme.scrapNumStyle
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import com.cyvador.bubbook.ui.components.sketch.PageBar
import com.cyvador.bubbook.ui.components.sketch.PageNav
import com.cyvador.bubbook.ui.theme.LucideIcons
import java.time.LocalDate
import kotlinx.coroutines.delay

// 记账表单共用的纸页骨架与行零件：页面外壳、时间行、输入行、备注行、
// 失效链接行、批注、大数字输入、测量抬头、主角行与大时间。

internal val LocalFormToday = staticCompositionLocalOf<LocalDate> {
    // The default factory throws, so reading LocalFormToday with no provider above fails during
    // composition instead of silently using some other date.
    error("表单没有提供今天")
}

/**
 * With no provider above, reads of this local get false.
 */
internal val LocalPhotoNeedsMembership = staticCompositionLocalOf { false }

/**
 * Lays out the top bar, the bottom save button and the body column. The body holds header,
 * content, footer note and footer in that order, with 8dp between items and 20dp/10dp content
 * padding. The unsaved hint appears only while dirty is true. The save button takes input only
 * when both enabled and canSave are true, and a null saveLabel shows an empty label.
 */
@Composable
internal fun RecordPaperLayout(
    title: String,
    subtitle: String?,
    today: LocalDate,
    footerNote: String?,
    dirty: Boolean,
    canSave: Boolean,
    saveLabel: String?,
    onClose: () -> Unit,
    onSave: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    header: (@Composable () -> Unit)? = null,
    footer: (@Composable () -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val palette = LocalAppPalette.current
    val density = LocalDensity.current
    // Any bottom IME inset above zero counts as the keyboard being shown. The inset is read during
    // composition, so the footer note's visibility follows each change in keyboard height.
    val imeVisible = WindowInsets.ime.getBottom(density) > 0
    // The provider wraps the bars and the body, so every slot, including header and footer, can
    // read LocalFormToday.
    CompositionLocalProvider(LocalFormToday provides today) {
        ProvidePerformanceConfig(enableTextureBackground = false) {
            Scaffold(
                modifier = modifier,
                containerColor = Color.Transparent,
                topBar = {
                    PaperTopBar(
                        title = title,
                        subtitle = subtitle,
                        onClose = onClose,
                        topHint = if (dirty) stringResource(R.string.form_changed) else null,
                        titleStyle = MaterialTheme.typography.titleMedium.copy(
                            fontWeight = FontWeight.Medium,
                        ),
                    )
                },
                bottomBar = {
                    // 能保存时用朱色，否则用淡墨。
                    val tint = if (canSave) palette.accent else palette.ink3
                    val inkpaint = rememberStampInk(tint)
                    HandButton(
                        text = saveLabel.orEmpty(),
                        onClick = onSave,
                        enabled = enabled && canSave,
                        modifier = Modifier
                            .testTag("btn_save_draft")
                            .stampPunch(inkpaint, savePop = true, savePopScale = 0.94f)
                            .drawInkStamp(inkpaint),
                        variant = HandButtonVariant.Outline,
                        differentiateWithoutColor = true,
                        tint = tint,
                        pressedScale = 0.9f,
                        shadowOffset = 0.dp,
                        shadowColor = Color.Transparent,
                    )
                },
            ) { padding ->
                ComicHost(
                    modifier = Modifier.padding(padding),
                    enabled = enabled,
                    contentPadding = PaddingValues(horizontal = 20.dp, vertical = 10.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Header, content, footer note and footer are emitted in a fixed order, so a
                    // footer always sits below the note even while the note is hidden.
                    if (header != null) header()
                    content()
                    if (footerNote != null) {
                        // 键盘弹出时隐藏批注，收起后再显示。
                        AnimatedVisibility(
                            visible = !imeVisible,
                            modifier = Modifier.align(Alignment.End),
                            enter = fadeIn(),
                            exit = fadeOut(),
                        ) {
                            // Aligning to End pushes the tilted note to the trailing edge of the
                            // body column, with 12dp below it before the footer.
                            Box(
                                modifier = Modifier
                                    .padding(end = 4.dp, top = 6.dp, bottom = 12.dp),
                            ) {
                                Scrib(text = footerNote)
                            }
                        }
                    }
                    if (footer != null) footer()
                }
            }
        }
    }
}

/**
 * Shows a time row inside LinedField. Millis of zero or less means unset and shows the muted
 * emptyText. Otherwise the date is turned into a day word relative to LocalFormToday, and that
 * word is placed before the numeric time from formatHm. The clock icon is drawn only when
 * showTrailing is true.
 */
@Composable
internal fun TimeLine(
    label: String,
    millis: Long,
    onClick: () -> Unit,
    testTag: String,
    emptyText: String? = null,
    showTrailing: Boolean = false,
    enabled: Boolean = true,
) {
    val palette = LocalAppPalette.current
    LinedField(
        label = label,
        onClick = onClick.takeIf { enabled },
        clickTag = testTag,
        trailing = if (showTrailing) {
            { ClockIcon() }
        } else {
            null
        },
    ) {
        // An unset time needs emptyText; passing null here throws IllegalStateException, which
        // surfaces at composition.
        if (millis <= 0L) {
            val text = emptyText
                ?: throw IllegalStateException("空的时间行必须有 emptyText")
            FieldValue(text = text, dim = true)
        } else {
            val day = millis.toLocalDateTime().toLocalDate()
            // Needs a LocalFormToday provider above, as RecordPaperLayout gives; without one this
            // read throws.
            val today = LocalFormToday.current
            val dayWord = rowDayWord(day, today, rememberUiCopy())
            Row(verticalAlignment = Alignment.CenterVertically) {
                // When rowDayWord returns null, only the time is shown, with no gap before it.
                if (dayWord != null) {
                    Text(
                        text = dayWord,
                        fontSize = 16.sp,
                        color = palette.ink,
                        modifier = Modifier.padding(end = 6.dp),
                    )
                }
                FieldValue(text = formatHm(millis), numeric = true)
            }
        }
    }
}

/**
 * A bare text field whose text is owned by the caller; every edit goes to onValueChange
 * unfiltered. An explicit type wins for the keyboard, otherwise isPassword chooses Password or
 * Text. Masking depends only on isPassword, so type = Number with isPassword = true still hides
 * the characters.
 */
@Composable
internal fun LineInput(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    testTag: String,
    singleLine: Boolean,
    modifier: Modifier = Modifier,
    isPassword: Boolean = false,
    type: KeyboardType? = null,
    enabled: Boolean = true,
    imeAction: ImeAction = ImeAction.Default,
    onDone: (() -> Unit)? = null,
    onFocus: (() -> Unit)? = null,
) {
    val palette = LocalAppPalette.current
    val inputStyle = MaterialTheme.typography.bodyLarge.copy(
        color = palette.ink,
        fontSize = 16.sp,
        lineHeight = 22.sp,
    )
    // 聚焦且键盘弹出时，稍等 50ms 再把这一格推进视野。
    val scroll = remember { BringIntoViewRequester() }
    // Mirrors the field's focus state from onFocusChanged so the effect below can react to it
    // together with the keyboard height.
    var focused by remember { mutableStateOf(false) }
    val density = LocalDensity.current
    val imeBottom = WindowInsets.ime.getBottom(density)
    // Keyed on focus and IME height, so each change while the keyboard animates restarts the
    // effect and cancels the pending delay. The scroll therefore runs 50ms after the last change
    // seen, for example once the inset settles at its final height.
    LaunchedEffect(focused, imeBottom) {
        if (focused && imeBottom > 0) {
            delay(50)
            scroll.bringIntoView()
        }
    }
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        enabled = enabled,
        singleLine = singleLine,
        textStyle = inputStyle,
        keyboardOptions = KeyboardOptions(
            keyboardType = type ?: if (isPassword) {
                KeyboardType.Password
            } else {
                KeyboardType.Text
            },
            imeAction = imeAction,
        ),
        keyboardActions = if (onDone != null) {
            // Done and Next both call onDone, so a caller using ImeAction.Next moves focus through
            // the same callback.
            KeyboardActions(
                onDone = { onDone() },
                onNext = { onDone() },
            )
        } else {
            // With no onDone, the default actions are used and pressing the IME action runs no
            // callback of this field.
            KeyboardActions.Default
        },
        visualTransformation = if (isPassword) {
            PasswordVisualTransformation()
        } else {
            VisualTransformation.None
        },
        cursorBrush = SolidColor(palette.accent),
        modifier = modifier
            .fillMaxWidth()
            .bringIntoViewRequester(scroll)
            .onFocusChanged {
                // focused is updated on both gain and loss, but onFocus fires only when focus is
                // gained, once per gain.
                focused = it.isFocused
                if (it.isFocused) onFocus?.invoke()
            }
            .testTag(testTag),
        decorationBox = { inner ->
            if (value.isEmpty()) {
                // The placeholder shows only while value is empty, one line for single-line fields
                // and up to two for multi-line ones, cut with an ellipsis and drawn in the faint
                // ink3 colour.
                Text(
                    text = placeholder,
                    style = inputStyle.copy(color = palette.ink3),
                    maxLines = if (singleLine) {
                        1
                    } else {
                        2
                    },
                    overflow = TextOverflow.Ellipsis,
                )
            }
            inner()
        },
    )
}

/**
 * Labels a multi-line LineInput with the note string and the fixed tag field_record_note. No
 * onDone is passed, so the IME action runs no callback here.
 */
@Composable
internal fun NoteLine(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
) {
    LinedField(
        label = stringResource(R.string.form_note),
    ) {
        LineInput(
            value = value,
            onValueChange = onValueChange,
            placeholder = placeholder,
            testTag = "field_record_note",
            singleLine = false,
        )
    }
}

@Composable
internal fun PhotoLine(
    photoPath: String,
    onPick: () -> Unit,
    onRemove: () -> Unit,
) {
    PhotoLineContent(photoPath, LocalAppPalette.current, onPick, onRemove)()
}

// 失效链接行：红字说明，下附一行小字，整行可点。
@Composable
internal fun RecordBadLink(
    text: String,
    caption: String,
    onClick: () -> Unit,
    testTag: String,
) {
    // The padding comes before heightIn and appClickable, so the 18dp top and 6dp bottom margins
    // lie outside the 44dp-minimum area handed to the click handler.
    val palette = LocalAppPalette.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 18.dp, bottom = 6.dp)
            .heightIn(min = 44.dp)
            .appClickable(onClick = onClick)
            .testTag(testTag),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = text,
            fontSize = 15.sp,
            color = palette.danger,
        )
        Text(
            text = caption,
            fontSize = 12.5.sp,
            color = palette.ink3,
            modifier = Modifier.padding(top = 2.dp),
        )
    }
}

/**
 * One-line coral annotation, used for the footer note. The -3 degree turn is applied in
 * graphicsLayer, so only the drawing tilts; the layout bounds and neighbouring items are placed as
 * if the text were upright.
 */
@Composable
internal fun Scrib(
    text: String,
    fontSize: TextUnit = 14.sp,
) {
    val palette = LocalAppPalette.current
    Text(
        text = text,
        modifier = Modifier.graphicsLayer { rotationZ = -3f },
        fontSize = fontSize,
        color = palette.coral,
        maxLines = 1,
    )
}

// 大数字：平时显示为 BigNumber，点一下就地变成可编辑的输入框；
// 每次输入先经 onInput 整理，失去焦点时用 onCommit 提交并退出编辑。
@Composable
internal fun BigNumberField(
    value: String?,
    unit: String,
    size: BigNumberSize,
    keyboardType: KeyboardType,
    onInput: (String) -> String,
    onCommit: (String) -> Unit,
    testTag: String,
) {
    val palette = LocalAppPalette.current
    val manager = LocalFocusManager.current
    // editing switches between the BigNumber display and the inline field. fieldValue is this
    // composable's own buffer, filled on each tap, so edits do not reach the caller until
    // onCommit.
    var editing by remember { mutableStateOf(false) }
    var fieldValue by remember { mutableStateOf(TextFieldValue("")) }
    val focus = remember { FocusRequester() }
    // onFocusChanged is called with an unfocused state when the field first attaches, before
    // requestFocus takes effect. This flag makes only a loss that follows a real gain count, so
    // editing does not end as soon as it starts.
    var wasFocused by remember { mutableStateOf(false) }
    // Focus is requested after the composition in which editing turns true, because the
    // FocusRequester is attached to the field only once that field has been composed.
    LaunchedEffect(editing) {
        if (editing) focus.requestFocus()
    }
    // BigNumberSize.Large gives a 66sp number and 20sp unit; every other size gives 48sp and 17sp.
    val numberSize = if (size == BigNumberSize.Large) 66.sp else 48.sp
    val unitSize = if (size == BigNumberSize.Large) 20.sp else 17.sp
    val numStyle = scrapNumStyle(numberSize, palette.ink).copy(
        fontFeatureSettings = appNumFontFeatures,
        textAlign = TextAlign.Center,
        lineHeight = 0.95.em,
    )
    if (editing) {
        val measurer = rememberTextMeasurer()
        // The field width is fixed to the measured width of "000.00" in the number style plus 8dp,
        // so the field does not resize while digits are typed; longer text scrolls inside the
        // single-line field.
        val fieldWidth =
            with(LocalDensity.current) {
                val textWidth =
                    measurer.measure("000.00", numStyle).size.width.toDp()
                textWidth + 8.dp
            }
        // 原地输入用整带 wobble 下线，不弹窗。
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = underlineClearance)
                .trimToLineBox(numberSize)
                .wobbleUnderline(
                    color = palette.ink.copy(alpha = 0.8f),
                    width = 150.dp,
                    seed = 61,
                ),
            verticalAlignment = Alignment.Bottom,
            horizontalArrangement = Arrangement.Center,
        ) {
            // Each edit is passed through onInput, and the returned text replaces the buffer with
            // the cursor at its end, so a cursor placed mid-text is not kept. For example, if
            // onInput turns "12.345" into "12.34", the field shows "12.34" with the cursor after
            // the 4.
            BasicTextField(
                value = fieldValue,
                onValueChange = {
                    val shown = onInput(it.text)
                    fieldValue = TextFieldValue(shown, TextRange(shown.length))
                },
                singleLine = true,
                textStyle = numStyle,
                keyboardOptions = KeyboardOptions(
                    keyboardType = keyboardType,
                    imeAction = ImeAction.Done,
                ),
                keyboardActions = KeyboardActions(onDone = { manager.clearFocus() }),
                cursorBrush = SolidColor(palette.accent),
                modifier = Modifier
                    .width(fieldWidth)
                    .testTag(testTag)
                    .focusRequester(focus)
                    .onFocusChanged { fs ->
                        if (fs.isFocused) {
                            wasFocused = true
                        } else if (wasFocused) {
                            // Reached when focus leaves after having been gained, including when
                            // Done clears focus. The buffer is committed once, the row returns to
                            // the display form, and the flag is reset so the next edit starts
                            // fresh.
                            onCommit(fieldValue.text)
                            editing = false
                            wasFocused = false
                        }
                    },
            )
            Text(
                text = unit,
                fontSize = unitSize,
                lineHeight = unitSize,
                color = palette.ink,
                modifier = Modifier.padding(start = 4.dp, end = 8.dp),
            )
        }
    } else {
        // A tap copies the current value into the buffer, using an empty string for null, with all
        // of it selected. The first key typed therefore replaces the old number, after onInput has
        // processed it.
        BigNumber(
            value = value,
            sub = unit,
            size = size,
            testTag = testTag,
            onClick = {
                val text = value ?: ""
                fieldValue = TextFieldValue(text, selection = TextRange(0, text.length))
                editing = true
            },
        )
    }
}

/**
 * Puts the label at the left and an optional caption at the right, both aligned on their
 * baselines. When strong is true, the label is 17sp, full ink and medium weight, instead of 15sp,
 * ink2 and normal weight. The default modifier carries the 14dp top padding, so passing any
 * modifier drops it.
 */
@Composable
internal fun MeasureHead(
    label: String,
    caption: String?,
    strong: Boolean,
    modifier: Modifier = Modifier.padding(top = 14.dp),
) {
    val palette = LocalAppPalette.current
    Row(
        modifier = modifier.fillMaxWidth(),
        verticalAlignment = Alignment.Bottom,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Text(
            text = label,
            fontSize = if (strong) 17.sp else 15.sp,
            color = if (strong) palette.ink else palette.ink2,
            fontWeight = if (strong) FontWeight.Medium else FontWeight.Normal,
            modifier = Modifier.alignByBaseline(),
        )
        // A caption that is null or empty is left out, and the label then stands alone.
        if (!caption.isNullOrEmpty()) {
            Text(
                text = caption,
                fontSize = 12.5.sp,
                color = palette.ink3,
                modifier = Modifier.alignByBaseline(),
            )
        }
    }
}

// 主角行：左边微倾的图标，右边标签加内容；可点时必须带 testTag。
@Composable
internal fun RecordHero(
    label: String,
    glyph: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    testTag: String? = null,
    content: @Composable () -> Unit,
) {
    // Throws IllegalStateException for a clickable hero with no tag, which makes the non-null
    // assertion below always hold.
    check(onClick == null || testTag != null) { "可点的主角必须有 testTag" }
    val palette = LocalAppPalette.current
    Row(
        modifier = modifier
            .fillMaxWidth()
            .then(
                if (onClick != null) {
                    Modifier
                        .testTag(testTag!!)
                        .appClickable(onClick = onClick)
                } else if (testTag != null) {
                    Modifier.testTag(testTag)
                } else {
                    Modifier
                },
            )
            .padding(start = 4.dp, end = 4.dp, top = 8.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // The -6 degree tilt is applied in graphicsLayer, so the glyph keeps its upright layout
        // slot and the 14dp gap is measured from those bounds.
        Box(modifier = Modifier.graphicsLayer { rotationZ = -6f }) { glyph() }
        // Weight 1 gives the label and content column all the width left after the glyph and the
        // gap.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
            Text(text = label, fontSize = 14.sp, color = palette.ink2)
            content()
        }
    }
}

/**
 * Shows a day word before a large time. Millis of zero or less throws, because this row has no
 * empty state, unlike TimeLine. Today is checked first and gets the common_today string; any other
 * day must get a non-null word from rowDayWord or the row throws. Both texts are aligned on their
 * baselines.
 */
@Composable
internal fun HeroTime(
    millis: Long,
    fontSize: TextUnit,
) {
    if (millis <= 0L) throw IllegalStateException("大时间没有时刻")
    val palette = LocalAppPalette.current
    val day = millis.toLocalDateTime().toLocalDate()
    val today = LocalFormToday.current
    // 当天写"今天"，其余日子用相对日。
    val dayWord = when {
        // Today is matched here before rowDayWord is called, so the throw below only applies to
        // other days, and LocalFormToday must be provided.
        day == today -> stringResource(R.string.common_today)
        else -> rowDayWord(day, today, rememberUiCopy())
            ?: throw IllegalStateException("不是今天的大时间没有日子")
    }
    Row(verticalAlignment = Alignment.Bottom) {
        Text(
            text = dayWord,
            fontSize = 16.sp,
            color = palette.ink2,
            modifier = Modifier
                .alignByBaseline()
                .padding(end = 6.dp),
        )
        // Baseline alignment keeps the 16sp day word on the same baseline as the time at whatever
        // fontSize the caller passes.
        Text(
            text = formatHm(millis),
            style = scrapNumStyle(fontSize, palette.ink).copy(
                fontFeatureSettings = appNumFontFeatures,
                lineHeight = 1.em,
            ),
            modifier = Modifier.alignByBaseline(),
        )
    }
}

// 日子词：今天不写（行里只写时刻），其余日子用 dayLabel 的相对日。
internal fun rowDayWord(day: LocalDate, today: LocalDate, copy: UiCopy): String? =
    if (day == today) null else dayLabel(day, today, copy)

// 时间行右缘的小钟。
@Composable
internal fun ClockIcon() {
    Icon(
        imageVector = LucideIcons.Clock3,
        contentDescription = null,
        modifier = Modifier.size(16.dp),
        tint = LocalAppPalette.current.ink3,
    )
}

// 纸页不画纹理底：开关只决定是否铺纹理，这里只把内容原样放进去。
@Composable
internal fun ProvidePerformanceConfig(
    enableTextureBackground: Boolean,
    content: @Composable () -> Unit,
) {
    content()
}

// 纸页顶栏：关闭 + 标题（副标题），改动后右侧写一行朱色小字。
@Composable
internal fun PaperTopBar(
    title: String,
    subtitle: String?,
    onClose: () -> Unit,
    topHint: String?,
    titleStyle: TextStyle,
) {
    val palette = LocalAppPalette.current
    PageBar(
        title = title,
        nav = PageNav.Close,
        onNav = onClose,
        navTestTag = "action_record_close",
        subtitle = subtitle,
        trailing = topHint?.let { hint ->
            { Text(text = hint, fontSize = 12.5.sp, color = palette.coral, maxLines = 1) }
        },
    )
}

// 纸页正文：可滚动的一列，停用时不接触控。
@Composable
internal fun ComicHost(
    modifier: Modifier,
    enabled: Boolean,
    contentPadding: PaddingValues,
    verticalArrangement: Arrangement.Vertical,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState(), enabled = enabled)
            .padding(contentPadding),
        verticalArrangement = verticalArrangement,
        content = content,
    )
}

internal enum class HandButtonVariant { Outline }

// 印章墨：保存钮的描边色与按下时的压印缩放。
internal class StampInk(val color: Color) {
    var pressed by mutableStateOf(false)
}

@Composable
internal fun rememberStampInk(tint: Color): StampInk {
    return remember(tint) { StampInk(tint) }
}

// 按下时压一下（savePop 时缩到 savePopScale），松手弹回；不消费手势，点击照常传给按钮。
internal fun Modifier.stampPunch(ink: StampInk, savePop: Boolean, savePopScale: Float): Modifier =
    this
        .graphicsLayer {
            val s = if (savePop && ink.pressed) savePopScale else 1f
            scaleX = s
            scaleY = s
        }
        .pointerInput(ink) {
            awaitEachGesture {
                awaitFirstDown(requireUnconsumed = false)
                ink.pressed = true
                waitForUpOrCancellation()
                ink.pressed = false
            }
        }

// 印章框：墨色圆角描边。
internal fun Modifier.drawInkStamp(ink: StampInk): Modifier = drawBehind {
    val stroke = 1.6.dp.toPx()
    drawRoundRect(
        color = ink.color,
        topLeft = Offset(stroke / 2, stroke / 2),
        size = Size(size.width - stroke, size.height - stroke),
        cornerRadius = CornerRadius(10.dp.toPx()),
        style = Stroke(width = stroke),
    )
}

// 手写体按钮：描边式，文字用 tint；停用时淡显。
@Composable
internal fun HandButton(
    text: String,
    onClick: () -> Unit,
    enabled: Boolean,
    modifier: Modifier,
    variant: HandButtonVariant,
    differentiateWithoutColor: Boolean,
    tint: Color,
    pressedScale: Float,
    shadowOffset: Dp,
    shadowColor: Color,
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(horizontal = 20.dp, vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        Box(
            modifier = modifier
                .heightIn(min = 48.dp)
                .fillMaxWidth()
                .appClickable(enabled = enabled, pressScale = pressedScale, onClick = onClick)
                .graphicsLayer { alpha = if (enabled) 1f else 0.55f },
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = text,
                fontSize = 17.sp,
                color = tint,
                fontWeight = if (differentiateWithoutColor && enabled) FontWeight.Medium else FontWeight.Normal,
            )
        }
    }
}
