/*
 * Runs one HTTP GET on a background thread and hands the first line of the reply to a Listener on
 * the main thread. fetchResponse turns every failure into an "Error: …" string, so doInBackground
 * always yields text. handleResponse then calls onMessage for a success body, or onWarning with
 * the server's "msg" when it can be parsed. An AsyncTask instance can be executed only once.
 */
package com.priviren.bergerpaintsnepal.callback

import android.os.AsyncTask
import com.priviren.bergerpaintsnepal.util.LogHelper
import com.priviren.bergerpaintsnepal.util.isSuccessResponse
import org.json.JSONObject
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.NoRouteToHostException
import java.net.URL
import java.util.concurrent.TimeoutException

/**
 * Listener calls run on the main thread: onReset before the request, and onMessage or onWarning
 * after it.
 */
class GetResponseTask(private val onGetResponseListener: Listener) : AsyncTask<String, Void, String>() {

    protected override fun onPreExecute() {
        onGetResponseListener.onReset()
    }

    protected override fun doInBackground(vararg params: String): String? {
        // Only params[0] is used as the URL; with no params the index fails and ends in the
        // catch-all branch, giving "Error: Something went wrong".
        return fetchResponse(*params)
    }

    private fun fetchResponse(vararg params: String): String {
        val url: URL
        var response: String
        try {
            url = URL(params[0])
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.setRequestProperty("Accept", "application/json")

            // 60000 ms is 60 seconds, and it covers connecting only.
            connection.connectTimeout = 60000
            connection.connect()
            // Only the first line of the body is read, so anything after a line break is dropped.
            response = connection.inputStream.bufferedReader().readLine()
        } catch (e: MalformedURLException) {
            // handle invalid URL
            response = "Error: URL is not correct"
        } catch (e: ConnectException) {
            // handle connection timeout
            response = "Error: Connection time out."
        } catch (e: TimeoutException) {
            // handle connection timeout
            response = "Error: data connection time out"
        } catch (e: NoRouteToHostException) {
            // The generic Exception catch must stay last, or it would take the cases above and
            // hide their specific texts.
            response = "Error: Server is down right now. Please try again later."
        } catch (e: Exception) {
            // the rest
            LogHelper.log(GetResponseTask::class.java.simpleName, "Error: " + e.localizedMessage)
            response = "Error: Something went wrong"
        }

        // Failures come back as "Error: …" text rather than exceptions, so they reach
        // handleResponse like any body.
        return response
    }

    protected override fun onPostExecute(result: String?) {
        handleResponse(result)
    }

    protected fun handleResponse(result: String?) {
        // A null result produces no listener call at all.
        if (result != null) {
            if (result.isSuccessResponse()) {
                onGetResponseListener.onMessage(result)
            } else {
                // A body that is not JSON or has no "msg" field, including the error texts above,
                // is shown as is.
                try {
                    val data = JSONObject(result)
                    // getString throws when "msg" is missing, which falls through to the catch
                    // below.
                    onGetResponseListener.onWarning(data.getString("msg"))
                } catch (ex: Exception) {
                    onGetResponseListener.onWarning(result)
                }

            }
        }
    }

    /**
     * Once cancelled, AsyncTask calls this instead of onPostExecute, so the listener gets onReset
     * but never onMessage or onWarning.
     */
    override fun onCancelled() {
        super.onCancelled()
        LogHelper.log(GetResponseTask::class.java.simpleName, "Task cancelled")
    }
}
