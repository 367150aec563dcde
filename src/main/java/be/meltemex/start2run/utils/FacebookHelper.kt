package be.meltemex.start2run.utils

import android.app.Activity
import android.content.Intent
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult

/**
 * Facebook login through the Facebook login SDK. logIn hands off to Facebook's sign-in, the screen
 * passes its activity results to onResult, and the Facebook access token goes to the success
 * listener. A cancelled sign-in reports nothing.
 */
class FacebookHelper {
    private val callbackManager = CallbackManager.Factory.create()
    private var successListener: ((String) -> Unit)? = null
    private var errorListener: (() -> Unit)? = null

    init {
        LoginManager.getInstance().registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
            override fun onSuccess(result: LoginResult) {
                successListener?.invoke(result.accessToken.token)
            }

            override fun onCancel() {
            }

            override fun onError(error: FacebookException) {
                errorListener?.invoke()
            }
        })
    }

    fun setSuccessListener(listener: (token: String) -> Unit) {
        successListener = listener
    }

    fun setErrorListener(listener: () -> Unit) {
        errorListener = listener
    }

    fun logIn(activity: Activity) {
        LoginManager.getInstance().logInWithReadPermissions(activity, listOf("public_profile", "email"))
    }

    /**
     * True when the result was Facebook's answer.
     */
    fun onResult(requestCode: Int, resultCode: Int, data: Intent?) = callbackManager.onActivityResult(requestCode, resultCode, data)
}
