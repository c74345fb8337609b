package com.example.karma

// Un program TV; startTime si endTime in ms.
data class EpgProgram(
    val channelId: String,
    val title: String,
    val description: String,
    val startTime: Long,
    val endTime: Long
)
