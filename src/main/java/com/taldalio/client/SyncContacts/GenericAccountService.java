/*
 * Bound service that creates an AccountAuthenticatorImpl in onCreate and returns that
 * authenticator's binder from onBind. onBind therefore depends on onCreate having set the field.
 */
package com.taldalio.client.SyncContacts;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.taldalio.util.Log;

import app.contactsync.AccountAuthenticatorImpl;

public class GenericAccountService extends Service
{
	public static final int defaultFlags = 0;
  public AccountAuthenticatorImpl authenticator;

  public void onCreate()
  {
    Log.i("nubo.GenericAccountService", "!!!!!!!!!!!!!11 Service created");
    this.authenticator = new AccountAuthenticatorImpl(this);
  }

  public void onDestroy()
  {
    Log.i("nubo.GenericAccountService", "Service destroyed");
  }

  public IBinder onBind(Intent intent)
  {
    IBinder ret = null;
    ret = this.authenticator.getIBinder();
    return ret;
  }
}
