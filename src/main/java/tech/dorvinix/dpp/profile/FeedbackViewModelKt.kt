@file:JvmName("FeedbackViewModelKt")

package tech.dorvinix.dpp.profile

/**
 * Field key looked up in fieldErrors of a failed send.
 */
const val FEEDBACK_BODY = "body"

const val FEEDBACK_FILES = "files"
