package com.example.data.models

/** One line of the AI advisor chat; suggestions are tappable prompts under a message. */
data class AiChatMessage(
    val id: String = "",
    val content: String = "",
    val isFromUser: Boolean = false,
    val relativeTime: String = "",
    val suggestions: List<String> = emptyList()
)
