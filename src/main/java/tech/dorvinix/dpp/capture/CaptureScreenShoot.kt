package tech.dorvinix.dpp.capture

/**
 * The byte array goes unchanged to target.shoot, which is bound at construction.
 */
private class CaptureScreenShoot(private val target: CaptureViewModel) : (ByteArray) -> Unit by target::shoot
