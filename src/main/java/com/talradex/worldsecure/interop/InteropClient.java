/*
 * Binds to two interop services in other packages and receives profile data from them to set up a
 * personal account. Both bindings share one ServiceConnection. Each connection overwrites the
 * shared messenger fields, so those fields refer to whichever service connected most recently.
 * When a service connects, the client sends a registration message that carries a reply Messenger.
 * Replies then arrive in ReplyHandler. A type 2 reply carries a Bundle of Personal profile fields.
 * If WorldSecure has no accounts and all four fields are present and non-empty, a personal account
 * is created from them.
 */
package com.talradex.worldsecure.interop;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.talradex.worldsecure.common.Constants;
import com.talradex.worldsecure.state.WorldSecure;

public class InteropClient {
	/**
	 * Kept for the binding calls made from the constructor.
	 */
	private Context context = null;
	/**
	 * Send side toward the service that connected most recently; it stays null until the first
	 * onServiceConnected.
	 */
	private Messenger serviceMessenger = null;
	private Messenger replyMessenger = null;

	public InteropClient(Context startContext) {
		context = startContext;
		bindInteropServices();
	}

	/**
	 * Shared by both bindings, so the code here cannot tell which service connected.
	 */
	private ServiceConnection connection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			serviceMessenger = new Messenger(service);
			// A Handler built without a Looper attaches to the current thread's looper. Here that
			// is the thread delivering the connection callback, so replies run on that thread.
			replyMessenger = new Messenger(new ReplyHandler());
			// Message type 1 registers this client with the remote service
			Message message = Message.obtain(null, 1, 0, 0);
			// replyTo tells the service where to send its messages back.
			message.replyTo = replyMessenger;
			try {
				serviceMessenger.send(message);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {

		}

	};
    /**
     * Each service is both bound and started. Starting it keeps it running apart from the binding.
     */
    private void bindInteropServices()
    {
        Intent phoneIntent = new Intent("com.talradex.worldphone.interop");
        phoneIntent.setPackage("com.talradex.worldphone");
        context.bindService(phoneIntent, connection, Context.BIND_AUTO_CREATE);
        context.startService(phoneIntent);

        Intent wifiIntent = new Intent("com.talradex.worldwifi.interop");
        wifiIntent.setPackage("com.talradex.worldwifi");
        context.bindService(wifiIntent, connection, Context.BIND_AUTO_CREATE);
        context.startService(wifiIntent);
    }

	class ReplyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Type 1 replies are accepted and ignored.
			case 1: {
				break;
			}
			case 2: {
				if(msg.getData() != null)
				{
					Bundle data = msg.getData();
					// Interop data is used only when no account exists yet, so an existing setup
					// is never overwritten.
					if(WorldSecure.getInstance().getAccounts().isEmpty()){
						// The empty defaults make a missing key fail the check below.
						String mobileNumber = "";
                        String tmsi = "";
                        String hlr = "";
                        String imsi = "";
                        // Keys take the form profile name plus suffix, such as
                        // "Personal_mobileNumber" when the enum constant's name is Personal.
                        if(data.containsKey(Constants.ProfileType.Personal.name() + "_mobileNumber"))
                        {
                            mobileNumber = data.getString(Constants.ProfileType.Personal.name() + "_mobileNumber");
                        }
                        if(data.containsKey(Constants.ProfileType.Personal.name() + "_tmsi"))
                        {
                            tmsi = data.getString(Constants.ProfileType.Personal.name() + "_tmsi");
                        }
                        if(data.containsKey(Constants.ProfileType.Personal.name() + "_imsi"))
                        {
                            imsi = data.getString(Constants.ProfileType.Personal.name() + "_imsi");
                        }
                        if(data.containsKey(Constants.ProfileType.Personal.name() + "_hlr"))
                        {
                            hlr = data.getString(Constants.ProfileType.Personal.name() + "_hlr");
                        }
						// All four values are required; if any one is absent or empty, nothing is
						// set up.
						if(!mobileNumber.isEmpty() && !tmsi.isEmpty() && !hlr.isEmpty() && !imsi.isEmpty())
						{
							WorldSecure.getInstance().setupPersonalAccount(tmsi, hlr, mobileNumber, imsi);
							System.out.println("Setup personal account with interoperability");
						}
					}
				}
				break;
			}

			default:
				super.handleMessage(msg);
				break;
			}
		}
	}
}
