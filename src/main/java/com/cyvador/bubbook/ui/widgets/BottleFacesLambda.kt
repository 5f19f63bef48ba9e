/*
 * Builds a BottleFace for the watched binding from a max string and record data, dropping the
 * record data whenever max is null.
 */
package com.cyvador.bubbook.ui.widgets

import com.cyvador.bubbook.data.traces.BottleRecordData

private class BottleFacesLambda(val key: BottleWatchKey) : suspend (String?, BottleRecordData?) -> BottleFace {
    override suspend fun invoke(max: String?, meta: BottleRecordData?): BottleFace {
        return BottleFace(
            true,
            key.binding,
            max,
            if (max == null) null else meta,
        )
    }
}
