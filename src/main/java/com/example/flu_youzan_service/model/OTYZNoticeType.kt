package com.example.flu_youzan_service.model

/**
 * Declaration order fixes the ordinals; None is 0, so inserting entries shifts all later values.
 */
enum class OTYZNoticeType {
    None,
    LOGIN, SHARE,
    AUTH_SUCCEED,  //授权用户更新成功
    AUTH_FAILED, //授权用户更新失败
    DISAGREE_PROTOCOL, //不同意协议
    ACCOUNT_CANCELLATION_SUCCEED,//注销账号成功
    LOGIN_SUCCESS, //登录成功
    ACCOUNT_CANCELLATION_FAILED,//注销账号失败
    SHARE_NATIVE,//分享
}
