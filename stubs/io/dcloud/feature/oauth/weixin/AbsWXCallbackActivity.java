package io.dcloud.feature.oauth.weixin;

import android.app.Activity;

/**
 * Stand-in for DCloud's WeChat login (a sign-in service, not rebuilt here): the Activity that
 * receives WeChat's callbacks. It is a plain Activity that starts and shows nothing.
 */
public abstract class AbsWXCallbackActivity extends Activity {
}
