/*
 * Enum with two values that distinguishes a Type picker from a Link picker.
 */
package tech.dorvinix.dpp.documents

enum class DocumentPicker { Type, Link }
