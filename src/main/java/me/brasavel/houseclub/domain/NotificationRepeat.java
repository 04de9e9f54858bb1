/*
 * A started service that only logs when constructed; onBind returns null, so binding clients get
 * no interface.
 */
package me.brasavel.houseclub.domain;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class NotificationRepeat extends Service  {
    public NotificationRepeat() {
        Log.e("tmessages", "NotificationRepeat");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
