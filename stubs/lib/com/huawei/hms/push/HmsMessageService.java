// Stand-in for Huawei HMS Push's HmsMessageService (a push service that can't run here): an
// Android Service whose onNewToken the push service would call with the device's token.
package com.huawei.hms.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class HmsMessageService extends Service {
    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
