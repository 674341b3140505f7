package com.renlalio.baselibrary.network

import android.content.Context
import com.android.volley.RequestQueue
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.renlalio.baselibrary.BaseConstant

/**
 * Posts form fields to the backend with Volley; replies and errors arrive on the main thread.
 * The system property `server.url`, when set, replaces each URL's scheme and host.
 */
object LocationNetworkUtil {
    private var queue: RequestQueue? = null
    private var queueContext: Context? = null

    private fun queue(): RequestQueue {
        if (queueContext !== BaseConstant.context) {
            queue?.stop()
            queue = Volley.newRequestQueue(BaseConstant.context)
            queueContext = BaseConstant.context
        }
        return queue!!
    }

    private fun resolve(url: String): String {
        val server = System.getProperty("server.url") ?: return url
        return server.trimEnd('/') + url.substring(url.indexOf('/', url.indexOf("//") + 2))
    }

    fun sendPost(url: String, params: Map<String, Any?>, success: (String) -> Unit, fail: (String) -> Unit): StringRequest {
        val request = object : StringRequest(Method.POST, resolve(url), { success(it) }, { fail(it.toString()) }) {
            override fun getParams(): Map<String, String> = params.mapValues { it.value?.toString() ?: "" }
        }
        queue().add(request)
        return request
    }

    fun sendPostSecret(url: String, params: Map<String, Any?>, success: (String) -> Unit, fail: (String) -> Unit): StringRequest =
        sendPost(url, params, success, fail)
}
