/*
 * Checks how NetResponseObserver reports answers and errors: a Ret answer, an HTTP error or a
 * network exception becomes either a success call or a failure call with a status code and an
 * ApiErrorModel. report builds a throwaway observer that records which callback ran as one string,
 * and feeds it through onNext or onError. http wraps a status code and an optional body in a
 * retrofit HttpException. Each test compares those strings with the expected "code status message"
 * text.
 */
package com.telririo.gospot.common.http

import com.telririo.gospot.common.dto.Ret
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Test
import retrofit2.HttpException
import retrofit2.Response
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/** How NetResponseObserver maps answers and errors to success and failure. */
class NetResponseObserverTest {

    /** Feeds one answer or error to an observer and returns what it reported. */
    private fun report(answer: Any? = null, error: Throwable? = null): String {
        // Stays empty if neither callback runs, so the assertion then fails on "" instead of
        // throwing.
        var seen = ""
        val observer = object : NetResponseObserver<Any>() {
            override fun success(data: Any) { seen = "success" }
            override fun failure(statusCode: Int, apiErrorModel: ApiErrorModel) {
                // Ret("403") with no message is expected to give "403 403 " with a trailing space,
                // so the observer must pass an empty message there, not a null one.
                seen = "$statusCode ${apiErrorModel.status} ${apiErrorModel.message}"
            }
        }
        // An error takes precedence over an answer; calling report with neither throws on
        // answer!!.
        if (error != null) observer.onError(error) else observer.onNext(answer!!)
        return seen
    }

    /**
     * The body defaults to empty, so no error model can be read from it; a JSON body lets the
     * observer take status and message from it instead.
     */
    private fun http(code: Int, body: String = "") =
        HttpException(Response.error<Any>(code, body.toResponseBody("application/json".toMediaType())))

    @Test
    fun retAnswers() {
        // Only "200" counts as success here, even with null data; each other code becomes both the
        // statusCode and the status.
        assertEquals("success", report(Ret<Any>("200", null, null)))
        assertEquals("401 401 请先登录", report(Ret<Any>("401", "请先登录")))
        assertEquals("403 403 ", report(Ret<Any>("403")))
        assertEquals("400 400 验证码错误", report(Ret<Any>("400", "验证码错误")))
        // An answer that is not a Ret is expected to count as success.
        assertEquals("success", report("not a Ret"))
    }

    @Test
    fun httpAndNetworkErrors() {
        assertEquals("500 500 服务器出错了", report(error = http(500)))
        assertEquals("502 502 服务器暂时无法访问", report(error = http(502)))
        assertEquals("404 404 请求的地址不存在", report(error = http(404)))
        // A JSON body on 400 supplies its own status and message, but an empty or non-JSON body on
        // 400 or 503 gives status 700 with 未知错误 while statusCode keeps the HTTP code.
        assertEquals("400 400 参数有误", report(error = http(400, """{"status":400,"message":"参数有误"}""")))
        assertEquals("400 700 未知错误", report(error = http(400)))
        assertEquals("503 700 未知错误", report(error = http(503, "<html>Service Unavailable</html>")))
        assertEquals("499 499 网络未连接", report(error = ConnectException()))
        assertEquals("499 499 网络未连接", report(error = UnknownHostException()))
        assertEquals("408 408 网络连接超时", report(error = SocketTimeoutException()))
        // Any other exception type is expected to give 700 for both the code and the status.
        assertEquals("700 700 未知错误", report(error = IllegalStateException()))
    }
}
