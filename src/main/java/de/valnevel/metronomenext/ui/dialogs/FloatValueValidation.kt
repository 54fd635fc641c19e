package de.valnevel.metronomenext.ui.dialogs

/** Result of checking a typed number against its limits. */
enum class FloatValueValidation { Valid, TooLow, TooHigh, NoNumber }
