/*
 * Pairs one file's name with its FileState, one entry in UploadState.files.
 */
package tech.dorvinix.dpp.capture

data class UploadFile(val name: String, val state: FileState)
