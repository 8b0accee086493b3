/*
 * Provides an RxJava Observer base that turns every emission or error into a success or failure
 * callback. onNext inspects Ret envelopes: successful ones go to success, and others go to failure
 * with the numeric res code and the msg text. Values that are not a Ret go to success unchanged.
 * onError maps Retrofit HttpExceptions by status, falling back to the server's error body, and
 * maps network exceptions to ApiErrorType entries. Subclasses implement success and may override
 * failure, which by default only logs.
 */
package com.telririo.gospot.common.http

import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.orhanobut.logger.Logger
import com.telririo.gospot.common.dto.Ret

import io.reactivex.Observer
import io.reactivex.disposables.Disposable

import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import retrofit2.HttpException

/**
 * observer of rx
 */
@Suppress("unchecked_cast")
abstract class NetResponseObserver<T> : Observer<T> {

    /**
     * The Disposable is discarded, so this observer offers no way to cancel the request.
     */
    final override fun onSubscribe(d: Disposable) {}

    final override fun onComplete() {}

    final override fun onNext(t: T & Any) {
        //通用情况的正确和错误处理
        if (t is Ret<*>) {
            // A successful Ret is passed through whole, not unwrapped.
            if (t.isSuccess) {
                @Suppress("unchecked_cast")
                success(t as T)
            } else {
                //其他自定义code处理
                val code = when (t.res) {
                    "401" -> 401  //无授权
                    "403" -> 403   //禁止访问
                    else -> t.res.toInt()
                }
                // For example, res "403" with msg null gives failure(403, ApiErrorModel(403, "")).
                failure(code, ApiErrorModel(t.res.toInt(), t.msg
                        ?: ""))
            }
        } else {
            //特殊情况的请求正确处理
            success(t)
        }

    }

    final override fun onError(e: Throwable) {
        e.printStackTrace()
        if (e is HttpException) {
            val code = e.code()
            //服务器故障
            val httpError = when (code) {
                // Known statuses map to fixed ApiErrorType models. Any other status tries the
                // server's error body.
                ApiErrorType.INTERNAL_SERVER_ERROR.code -> {
                    ApiErrorType.INTERNAL_SERVER_ERROR.getApiErrorModel()
                }
                ApiErrorType.BAD_GATEWAY.code -> {
                    ApiErrorType.BAD_GATEWAY.getApiErrorModel()
                }
                ApiErrorType.NOT_FOUND.code -> {
                    ApiErrorType.NOT_FOUND.getApiErrorModel()
                }
                else -> otherError(e)
            }
            // The raw HTTP status is reported, and the return skips the network mapping below.
            failure(e.code(), httpError)
            return
        }
        //网络异常、其它异常 返回对应code
        val type = when (e) {
            is UnknownHostException -> ApiErrorType.NETWORK_NOT_CONNECT
            is ConnectException -> ApiErrorType.NETWORK_NOT_CONNECT
            is SocketTimeoutException -> ApiErrorType.CONNECTION_TIMEOUT
            else -> ApiErrorType.UNEXPECTED_ERROR
        }
        // For non-HTTP errors, the status passed is the ApiErrorType's own code.
        failure(type.code, type.getApiErrorModel())
    }

    private fun otherError(e: HttpException): ApiErrorModel {
        // An empty or non-JSON body, such as an HTML error page, gives the unexpected error.
        return try {
            Gson()
                .fromJson<ApiErrorModel?>(e.response()
                        ?.errorBody()
                        ?.charStream(), ApiErrorModel::class.java)
        } catch (ex: JsonParseException) {
            null
        } ?: ApiErrorType.UNEXPECTED_ERROR.getApiErrorModel()
    }

    /**
     * 请求成功,无错误码
     */
    abstract fun success(data: T)

    /**
     * 请求失败，其他错误
     */
    open fun failure(statusCode: Int, apiErrorModel: ApiErrorModel) {
        // Subclasses that override this replace the log with their own handling.
        Logger.e("请求错误，code:$statusCode,msg:${apiErrorModel.message}")
    }
}
