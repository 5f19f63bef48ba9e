/*
 * Shows the default-baby flag as text when read-only and as a switch otherwise. In create mode a
 * toggle only updates form state. In edit mode it updates the form at once, then launches a
 * repository write, and if that write throws it restores the earlier value and reports through
 * formError.
 */
package com.cyvador.bubbook.ui.babies

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.babies.BabyRepository
import com.cyvador.bubbook.data.parentError
import com.cyvador.bubbook.ui.components.sketch.SketchSwitch
import com.cyvador.bubbook.ui.theme.AppPalette
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun BabyDefaultSwitch(
    readOnly: Boolean,
    form: BabyEditFormState,
    p: AppPalette,
    isEdit: Boolean,
    babyId: String?,
    scope: CoroutineScope,
    repository: BabyRepository,
    context: Context,
    loadFailed: MutableState<Boolean>,
    formError: MutableState<String?>,
) {
    if (readOnly) {
        Text(
            stringResource(if (form.isDefault) R.string.baby_switch_on else R.string.baby_switch_off),
            color = p.ink,
            fontSize = 16.sp,
        )
    } else {
        SketchSwitch(
            checked = form.isDefault,
            onCheckedChange = f@{ checked ->
                // 加载失败时不响应切换
                if (loadFailed.value) return@f
                // A new baby has no stored record yet, so only the form holds the flag.
                if (!isEdit) {
                    form.isDefault = checked
                } else {
                    // This is captured before the immediate update so a failed write can put it
                    // back; for example, switching on to off and then failing returns the switch
                    // to on.
                    val previous = form.isDefault
                    form.isDefault = checked
                    // 编辑模式下必须有宝宝 id；写入失败时回滚开关
                    val bid = babyId ?: throw IllegalStateException("编辑模式缺少宝宝 id")
                    // The write runs in the caller's scope, so the switch already shows the new
                    // state while the write is still pending.
                    scope.launch {
                        try {
                            repository.setDefaultBaby(UUID.fromString(bid), checked)
                        } catch (e: Exception) {
                            form.isDefault = previous
                            formError.value = context.parentError(
                                "Baby", "设置默认宝宝失败", e,
                                R.string.copy_couldn_t_set_default_baby,
                            )
                        }
                    }
                }
            },
            testTag = "action_baby_default",
            enabled = !loadFailed.value,
        )
    }
}
