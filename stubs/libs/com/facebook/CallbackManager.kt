// Stand-in for the Facebook login SDK's core types (com.facebook; the served facebook-login 16.0.0 needs
// androidx.activity 1.2 / fragment 1.3, above the AndroidX this build is capped at). Facebook's sign-in is not
// rebuilt: see com.facebook.login.LoginManager for how the stand-in hands off and reads the answer.
// Only the members the app calls.
package com.facebook

import android.content.Intent

/** Routes an activity result to the login that asked for it. */
interface CallbackManager {
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean

    object Factory {
        @JvmStatic
        fun create(): CallbackManager = CallbackManagerImpl()
    }
}

internal class CallbackManagerImpl : CallbackManager {
    val handlers = mutableMapOf<Int, (resultCode: Int, data: Intent?) -> Unit>()

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        val handler = handlers[requestCode] ?: return false
        handler(resultCode, data)
        return true
    }
}

interface FacebookCallback<RESULT> {
    fun onSuccess(result: RESULT)
    fun onCancel()
    fun onError(error: FacebookException)
}

class FacebookException(message: String?) : RuntimeException(message)

class AccessToken(val token: String)
