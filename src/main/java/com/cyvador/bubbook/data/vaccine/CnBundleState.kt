package com.cyvador.bubbook.data.vaccine

/**
 * Bundle-series state: the current combo mode, per-series included /
 * total / completed counts, and whether a mid-course dose is completed.
 */
data class CnBundleState(
    val combo: CnComboMode,
    val pentaCounts: CnSeriesCounts,
    val tetraCounts: CnSeriesCounts,
    val optionalCounts: Map<CnOptionalSeries, CnSeriesCounts>,
    val hasMidCourseCompleted: Boolean,
)
