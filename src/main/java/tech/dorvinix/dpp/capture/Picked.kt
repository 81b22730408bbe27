package tech.dorvinix.dpp.capture

import tech.dorvinix.dpp.api.UploadBody

/** A picked file: its name and the body it uploads. */
class Picked(val name: String, val body: UploadBody)
