/*
 * Sits between the network helpers and concrete screens: it receives every API result from Async
 * and AsyncInternal callbacks. Null results are dropped, a LogOut result clears the saved login
 * and returns to LoginActivity, and every other path is passed to the subclass's ResponseVo.
 */
package com.zalberex.bsymail.activity.common;

import com.zalberex.bsymail.activity.LoginActivity;
import com.zalberex.bsymail.common.Preference;
import com.zalberex.bsymail.common.connection.Async;
import com.zalberex.bsymail.common.connection.AsyncInternal;
import com.zalberex.bsymail.common.enumerate.Api;

public abstract class AsyncActivity extends ForcestopActivity implements Async.ApiCallback, AsyncInternal.ApiCallback {

    @Override
    public void handleData(Object obj, Api path) {
        if (obj != null) {
            switch (path) {
                // 執行登出
                case LogOut:
                    // Logout is handled here once for all screens, so subclasses never see the
                    // LogOut path in ResponseVo.
                    Preference.deleteLoginInfo(this);
                    toIntentClearTop(LoginActivity.class);
                    break;
                default:
                    ResponseVo(obj,path);
                    break;
            }
        }
    }

    // 這邊是總控制中心，所有有繼承的Class執行Listener結束後會回應回來
    protected abstract  void ResponseVo(Object obj, Api path);
}
