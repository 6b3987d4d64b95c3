package com.example.chaikaenergy

/** Ошибка обращения к ИИ с понятной причиной. */
class AiException(val kind: Kind, message: String) : Exception(message) {
    /**
     * Kind lets callers branch on the failure cause without parsing the message text.
     */
    enum class Kind {
        NO_KEY,        // ключ не задан
        AUTH,          // неверный ключ
        NO_CREDITS,    // нет средств
        RATE_LIMIT,    // слишком много запросов
        ACCESS,        // доступ запрещён
        NETWORK,       // нет связи
        BAD_RESPONSE,  // некорректный ответ модели
        SERVER         // ошибка сервера
    }
}
