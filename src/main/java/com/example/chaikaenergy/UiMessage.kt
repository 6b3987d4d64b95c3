package com.example.chaikaenergy

/** Сообщение для пользователя; isError — показать как предупреждение. */
data class UiMessage(val text: String, val isError: Boolean)
