package be.meltemex.start2run.service.model.speech

/**
 * The grammatical gender of a unit word in the coach's language, which picks the number files.
 */
class WordGender(val word: Word, val gender: Gender) {

    enum class Word {
        KMH, MINUTE, SECOND, KCAL, KILOMETER, HEARTBEAT;

        companion object {
            /**
             * Matching ignores case, so "kmh" gives KMH. Any other name gives null.
             */
            fun findByApiValue(value: String): Word? = values().find { it.name.equals(value, ignoreCase = true) }
        }
    }

    enum class Gender {
        MALE, FEMALE;

        companion object {
            fun findByApiValue(value: String): Gender? = values().find { it.name.equals(value, ignoreCase = true) }
        }
    }
}
