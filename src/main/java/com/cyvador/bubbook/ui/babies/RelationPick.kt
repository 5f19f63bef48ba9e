/*
 * Converts between the text saved as a baby's relation and a three-way choice plus free text, and
 * draws the picker for that choice. relationChoiceOf reads saved text back into a choice by
 * matching labels in the current language, and relationText turns a choice back into text.
 * requireRelation builds those labels from a Context and passes the result to BabyRelation.require
 * before saving. RelationPick keeps no state of its own: the caller holds choice and custom and
 * updates them through onChoice and onCustom.
 */
package com.cyvador.bubbook.ui.babies

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.babies.BabyRelation
import com.cyvador.bubbook.ui.components.sketch.CirclePick
import com.cyvador.bubbook.ui.theme.LocalAppPalette

/**
 * Both relationLabels and RelationPick resolve text through this mapping, so the saved labels
 * match the labels shown on screen.
 */
fun RelationChoice.labelRes(): Int = when (this) {
    RelationChoice.Mom -> R.string.relation_mom
    RelationChoice.Dad -> R.string.relation_dad
    RelationChoice.Other -> R.string.relation_other
}

/** 由已存的宝宝关系反推三选一 + 自定义文本（纯函数，可测）：
 *  空→默认 Mom；命中非 Other 的 label→对应 choice；否则→Other，
 *  customText 取已存文本（trim 后）。 */
fun relationChoiceOf(
    stored: String?,
    labels: Map<RelationChoice, String>,
): Pair<RelationChoice, String> {
    // A null value and a value of only spaces both become empty here, so both fall to the Mom
    // default.
    val s = stored?.trim().orEmpty()
    if (s.isEmpty()) return RelationChoice.Mom to ""
    // Other is skipped, so only Mom or Dad labels match. If the Mom label is "妈妈", then " 妈妈 "
    // gives (Mom, ""). Text saved under another language matches nothing and becomes Other.
    RelationChoice.entries.firstOrNull { it != RelationChoice.Other && labels[it] == s }
        ?.let { return it to "" }
    // For example, "Grandma " gives (Other, "Grandma").
    return RelationChoice.Other to s
}

/** 选择（+自定义文本）→ 要存进 Baby.relation 的最终文案（纯函数，可测）：
 *  非 Other 用标签，Other 用 trim 后自由文本。 */
fun relationText(
    choice: RelationChoice,
    custom: String,
    labels: Map<RelationChoice, String>,
): String = if (choice == RelationChoice.Other) custom.trim() else labels.getValue(choice)

/** 本机语言标签图（choice→当前语言文案）。 */
fun relationLabels(context: Context): Map<RelationChoice, String> =
    RelationChoice.entries.associateWith { context.getString(it.labelRes()) }

/** 保存护栏：用本机当前语言标签得出关系文案，交 BabyRelation.require 校验。 */
fun requireRelation(choice: RelationChoice, custom: String, context: Context): String =
    BabyRelation.require(relationText(choice, custom, relationLabels(context)))

/** 关系三选一（妈妈/爸爸/其他）+「其他」自由文本。Other 选中时在下方出现自由文本输入框。
 *  外露 [tag] 供测试。 */
@Composable
fun RelationPick(
    choice: RelationChoice,
    custom: String,
    onChoice: (RelationChoice) -> Unit,
    onCustom: (String) -> Unit,
    modifier: Modifier = Modifier,
    tag: String = "field_relation",
) {
    val p = LocalAppPalette.current
    Column(modifier = modifier.testTag(tag), verticalArrangement = Arrangement.Top) {
        // Each option gets a test tag built from its enum name, such as "action_relation_Dad".
        CirclePick(
            RelationChoice.entries,
            choice,
            onChoice,
            { stringResource(it.labelRes()) },
            { "action_relation_${it.name}" },
            spacing = 12.dp,
        )
        // Changing the choice does not clear custom, so text typed earlier reappears when Other is
        // picked again.
        if (choice == RelationChoice.Other) {
            BasicTextField(
                value = custom,
                onValueChange = onCustom,
                singleLine = true,
                textStyle = TextStyle(color = p.ink, fontSize = 18.sp),
                cursorBrush = SolidColor(p.accent),
                decorationBox = { inner ->
                    if (custom.isEmpty()) {
                        // The hint is drawn before inner(), and only while the field is empty.
                        Text(stringResource(R.string.relation_hint), color = p.ink3, fontSize = 16.sp)
                    }
                    inner()
                },
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp).testTag("field_relation_custom"),
            )
        }
    }
}
