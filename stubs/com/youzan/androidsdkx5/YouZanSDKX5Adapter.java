// Stand-in for the Youzan shop SDK: tells init that the shop pages run in the X5 web view.
package com.youzan.androidsdkx5;

public class YouZanSDKX5Adapter {
}
