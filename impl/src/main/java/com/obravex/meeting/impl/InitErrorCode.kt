/*
 * Defines the string codes reported when SDK initialization runs into trouble. Codes 1101 to 1105
 * are named as warnings and 1120 to 1123 as errors. Each value is distinct, so callers can tell
 * them apart by comparing strings.
 */
package com.obravex.meeting.impl

/**
 * Internal visibility keeps these codes inside the impl module.
 */
internal object InitErrorCode {

    /**
     * 拉取ice列表失败，回退默认ice
     */
    const val CODE_WARN_ICE_LIST_FAILED = "1101"

    /**
     * 初始化AMRTCMediaFactory失败
     */
    const val CODE_WARN_MEDIA_CONFIG = "1102"

    /**
     * detect失败，回退默认ice
     */
    const val CODE_WARN_ICE_DETECTED_FAILED = "1103"

    /**
     * 获取SLS参数失败
     */
    const val CODE_WARN_GET_SLS_INFO_FAILED = "1104"

    /**
     * 当前sdk初始化状态错误（重复调用init等）
     */
    const val CODE_WARN_INTERNAL_STATUS_NOT_CORRECT = "1105"


    /**
     * 参数错误
     */
    const val CODE_ERROR_PARAMS = "1120"

    /**
     * 当前sdk初始化状态错误（重复调用init等）
     */
    const val CODE_ERROR_STATUS = "1121"

    /**
     * 授予权限错误
     */
    const val CODE_PERMISSION_NOT_GRANTED = "1122"

    /**
     * 未知错误
     */
    const val CODE_ERROR_UNKNOWN = "1123"
}
