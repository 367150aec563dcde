package be.meltemex.start2run.extensions

import android.util.Patterns

/**
 * Validate an emailaddress.
 */
fun String?.isValidEmailAddress(): Boolean = !this.isNullOrEmpty() && Patterns.EMAIL_ADDRESS.matcher(this).matches()

/**
 * Validate if String is empty or null
 */
fun String?.isValidInput(): Boolean = !this.isNullOrEmpty()
