/*
 * Wraps UpdateRepository.fetchLatest and returns its possibly null LatestRelease unchanged.
 */
package com.cyvador.bubbook.ui.settings

import com.cyvador.bubbook.data.update.LatestRelease
import com.cyvador.bubbook.data.update.UpdateRepository

internal class LatestReleaseLoader {
    operator fun invoke(): LatestRelease? = UpdateRepository.fetchLatest()
}
