package app.rosetta.tv

/** True when the value is present (non-null). */
internal val <T> T?.isPresent get() = this != null
