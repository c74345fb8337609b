package com.example.karma

// Un canal din playlist-ul M3U; type e "live", "movie", "series" sau "radio".
data class Channel(
    val id: Int,
    val name: String,
    val logo: String,
    val category: String,
    val url: String,
    val type: String,
    val tvgId: String
)
