/*
 * Declares an activity whose behavior comes entirely from AbsWXCallbackActivity, with nothing
 * added.
 */
package uni.UNI6650D19.wxapi;

import io.dcloud.feature.oauth.weixin.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity {}
