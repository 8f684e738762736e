package com.talbevio.android

/** A tracking number bound to a lightbar tag, or to a tag group. */
data class Binding(
    val id: String,
    val trackingNumber: String,
    val tag: String,
    val tagGroup: String,
    val express: String,
) {
    /** The id LightbarManager lights: the tag group when there is one, else the tag. */
    val activationId: String get() = tagGroup.ifEmpty { tag }
}
