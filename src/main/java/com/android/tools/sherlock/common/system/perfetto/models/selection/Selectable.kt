package com.android.tools.sherlock.common.system.perfetto.models.selection

/** Marks a track panel whose content can be selected. */
interface Selectable
