/*
 * Checks the String validation extensions under Robolectric: a full address passes, while a
 * truncated, empty or null one fails, and a one-character input passes where an empty one fails.
 */
package be.meltemex.start2run.extensions

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ValidationExtensionsTest {

    @Test
    fun emailAndInputRulesRefuseEmptyAndMalformedValues() {
        assertTrue("runner@example.com".isValidEmailAddress())
        assertFalse("runner@".isValidEmailAddress())
        assertFalse("".isValidEmailAddress())
        assertFalse((null as String?).isValidEmailAddress())
        assertTrue("x".isValidInput())
        assertFalse("".isValidInput())
    }
}
