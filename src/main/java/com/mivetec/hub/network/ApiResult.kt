/*
 * Models a request outcome as either success with data and a code, or failure with an optional
 * code and a message.
 */
package com.mivetec.hub.network

/**
 * 统一网络请求结果封装。
 *
 * 通过 sealed class 保证穷举性检查，新增状态时编译器会强制处理。
 */
sealed class ApiResult<out T> {
    data class Success<out T>(val data: T, val code: Int) : ApiResult<T>()
    /**
     * Typed as Nothing so that, with covariant T, one Failure fits any ApiResult<T>.
     */
    data class Failure(val code: Int? = null, val msg: String) : ApiResult<Nothing>()

    /**
     * 按成功或失败分别处理结果
     */
    inline fun <R> fold(
        onSuccess: (data: T, code: Int) -> R,
        onFailure: (code: Int?, msg: String) -> R
    ): R = when (this) {
        is Success -> onSuccess(data, code)
        is Failure -> onFailure(code, msg)
    }
}
