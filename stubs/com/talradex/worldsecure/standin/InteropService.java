/*
 * Stand-in for the interop service of the companion apps (com.talradex.worldphone and
 * com.talradex.worldwifi), which are other programs: its Messenger answers a registration (type 1)
 * with a reply (type 2) that carries the account values it was given through setAccount.
 */
package com.talradex.worldsecure.standin;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class InteropService extends Service {
    private static Bundle account = new Bundle();

    /**
     * The values the companion app knows, under keys such as Personal_mobileNumber, Personal_tmsi,
     * Personal_imsi and Personal_hlr.
     */
    public static synchronized void setAccount(Bundle values) {
        account = new Bundle(values);
    }

    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1 && msg.replyTo != null) {
                Message reply = Message.obtain(null, 2);
                synchronized (InteropService.class) {
                    reply.setData(new Bundle(account));
                }
                try {
                    msg.replyTo.send(reply);
                } catch (RemoteException e) {
                    // the client is gone
                }
            }
        }
    });

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }
}
