package be.meltemex.start2run.service.model.speech

/**
 * An audio file name without extension; the backup names are played when the file is missing.
 */
class AudioFile(val fileName: String, vararg val backupFileNames: String)
