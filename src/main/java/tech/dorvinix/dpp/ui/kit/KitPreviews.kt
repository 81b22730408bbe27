package tech.dorvinix.dpp.ui.kit

/**
 * Runtime retention keeps this annotation readable through reflection while running.
 */
@Retention(AnnotationRetention.RUNTIME)
public annotation class KitPreviews
