package com.obravex.meeting.api.logger

/**
 * 日志回调接口，外部进行自定义SDK的日志处理
 */
interface AMSDKLoggerPrinter {

    /**
     * 打印Info日志回调
     * @param tag 日志Tag
     * @param msg 日志内容
     */
    fun printInfo(tag: String, msg: String)

    /**
     * 打印Debug日志回调
     * @param tag 日志Tag
     * @param msg 日志内容
     */
    fun printDebug(tag: String, msg: String)

    /**
     * 打印WARN日志回调
     * @param tag 日志Tag
     * @param msg 日志内容
     */
    fun printWarn(tag: String, msg: String)

    /**
     * 打印错误日志回调
     * @param tag 日志Tag
     * @param msg 日志内容
     * @param throwable 异常信息
     */
    fun printError(tag: String, msg: String, throwable: Throwable?)

    /**
     * 打印事件日志
     * @param module 模块
     * @param event 事件
     * @param params 事件参数
     */
    fun event(module: String, event: String, params: Map<String, String>?)

}
