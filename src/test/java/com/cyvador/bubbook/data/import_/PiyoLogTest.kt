package com.cyvador.bubbook.data.import_

import android.app.Application
import com.cyvador.bubbook.data.traces.BottleRecordData
import com.cyvador.bubbook.data.traces.SleepRecordData
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PiyoLogTest {
    @Test
    fun plainTextExportBecomesDrafts() {
        val text = """
            【ぴよログ】2025年6月
            ----------
            2025/6/17(火)
            はな (3か月)

            22:00 寝る
            2025/6/18(水)
            ６:００ 起きる (8時間)
            7:10 ミルク 120ml
            7:30 おしっこ
            8:00 なにか
        """.trimIndent()
        val parsed = PiyoLog.parse(text, ZoneId.of("Asia/Tokyo"))

        assertTrue(parsed.recognized)
        assertEquals("はな", parsed.babyName)
        assertEquals(listOf("sleep", "bottle", "diaper"), parsed.records.map { it.type })
        assertEquals(8 * 3600, (parsed.records[0].data as SleepRecordData).durationSec)
        assertEquals(120, (parsed.records[1].data as BottleRecordData).amountMl)
        assertEquals(listOf("8:00 なにか"), parsed.skipped)
        assertEquals("2025/6/17–2025/6/18", parsed.rangeLabel)
    }
}
