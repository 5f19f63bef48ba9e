package com.cyvador.bubbook.ui.checklist

/** What the Home checklist card renders. */
enum class HomeChecklistKind { Empty, AllDone, Pending }
