// Stand-in for the Facebook login SDK's LoginManager (com.facebook.login; see com.facebook.CallbackManager for
// why). It hands off to Facebook's sign-in by starting ACTION_LOG_IN for a result; the answer comes back as
// RESULT_OK with the Facebook access token in EXTRA_ACCESS_TOKEN, or RESULT_CANCELED. No app answering is an
// error. Only the members the app calls.
package com.facebook.login

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.CallbackManagerImpl
import com.facebook.FacebookCallback
import com.facebook.FacebookException

class LoginResult(val accessToken: AccessToken)

class LoginManager private constructor() {
    private var onResult: ((resultCode: Int, data: Intent?) -> Unit)? = null

    fun registerCallback(callbackManager: CallbackManager, callback: FacebookCallback<LoginResult>) {
        val handler = { resultCode: Int, data: Intent? ->
            val token = data?.getStringExtra(EXTRA_ACCESS_TOKEN)
            when {
                resultCode == Activity.RESULT_OK && !token.isNullOrEmpty() -> callback.onSuccess(LoginResult(AccessToken(token)))
                resultCode == Activity.RESULT_CANCELED -> callback.onCancel()
                else -> callback.onError(FacebookException("Facebook login failed"))
            }
        }
        (callbackManager as CallbackManagerImpl).handlers[LOGIN_REQUEST_CODE] = handler
        onResult = handler
    }

    fun logInWithReadPermissions(activity: Activity, permissions: Collection<String>) {
        val intent = Intent(ACTION_LOG_IN).putStringArrayListExtra(EXTRA_PERMISSIONS, ArrayList(permissions))
        try {
            activity.startActivityForResult(intent, LOGIN_REQUEST_CODE)
        } catch (e: ActivityNotFoundException) {
            onResult?.invoke(Activity.RESULT_FIRST_USER, null)
        }
    }

    companion object {
        const val ACTION_LOG_IN = "com.facebook.login.LOG_IN"
        const val EXTRA_PERMISSIONS = "permissions"
        const val EXTRA_ACCESS_TOKEN = "access_token"
        const val LOGIN_REQUEST_CODE = 0xFB

        private val instance = LoginManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
