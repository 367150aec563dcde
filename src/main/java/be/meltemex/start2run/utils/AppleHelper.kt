package be.meltemex.start2run.utils

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.net.Uri
import android.util.Base64
import android.webkit.WebView
import android.webkit.WebViewClient
import be.meltemex.start2run.R
import be.meltemex.start2run.api.model.LoginAppleAccessToken
import com.google.gson.Gson

/**
 * Sign in with Apple through Apple's web sign-in. logIn opens Apple's authorize page in a WebView
 * and catches the redirect that carries the answer; its code and identity token go to the success
 * listener as Base64 JSON (a LoginAppleAccessToken). Closing the page reports nothing.
 */
class AppleHelper {
    private var successListener: ((String) -> Unit)? = null
    private var errorListener: (() -> Unit)? = null

    fun setSuccessListener(listener: (loginData: String) -> Unit) {
        successListener = listener
    }

    fun setErrorListener(listener: () -> Unit) {
        errorListener = listener
    }

    @SuppressLint("SetJavaScriptEnabled")
    fun logIn(activity: Activity) {
        val clientId = activity.getString(R.string.apple_clientId)
        val redirectUri = activity.getString(R.string.apple_redirectUri)
        val url = Uri.parse(activity.getString(R.string.apple_authorizeUrl)).buildUpon()
            .appendQueryParameter("client_id", clientId)
            .appendQueryParameter("redirect_uri", redirectUri)
            .appendQueryParameter("response_type", "code id_token")
            .appendQueryParameter("response_mode", "fragment")
            .build()

        val dialog = Dialog(activity, android.R.style.Theme_DeviceDefault_Light_NoActionBar)
        val webView = WebView(activity)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            @Suppress("OverridingDeprecatedMember")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                if (!url.startsWith(redirectUri)) return false

                dialog.dismiss()
                onAnswer(Uri.parse(url), clientId)
                return true
            }
        }
        dialog.setContentView(webView)
        dialog.show()
        webView.loadUrl(url.toString())
    }

    private fun onAnswer(redirect: Uri, clientId: String) {
        // The answer's parameters come in the fragment, as asked for with response_mode.
        val answer = Uri.parse("?" + redirect.encodedFragment.orEmpty())
        val code = answer.getQueryParameter("code")
        if (code == null) {
            errorListener?.invoke()
        } else {
            val json = Gson().toJson(LoginAppleAccessToken(clientId, code, answer.getQueryParameter("id_token")))
            successListener?.invoke(Base64.encodeToString(json.toByteArray(), Base64.NO_WRAP))
        }
    }
}
