/*
 * Reads the bundled growth standards JSON from app assets and parses it.
 */
package com.cyvador.bubbook.ui.stats

import android.app.Application
import java.io.IOException

/**
 * 从 asset 读 NHC 标准表 JSON 并解析；读取失败时抛出 [IllegalStateException]。
 */
private fun loadGrowthStandards(application: Application): GrowthStandardsFile {
    val jsonText =
        try {
            application.assets.open("growth_standards/nhc_wst423_2022.json").bufferedReader().use {
                it.readText()
            }
        } catch (e: IOException) {
            // Any read failure becomes one IllegalStateException type for callers.
            throw IllegalStateException("缺少生长标准资源")
        }
    return parseGrowthStandards(jsonText)
}
