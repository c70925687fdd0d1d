/*
 * Reads the device advertising ID by binding to the Google Play services identifier service and
 * talking to it over a raw Binder. fetchAdvertisingId binds, AdvertisingIdConnection passes the
 * connected binder through a one-slot blocking queue, and AdvertisingIdServiceProxy sends two
 * transactions for the ID and the tracking flag. The result is formatted and cached in
 * advertisingId; on any failure the previously cached value, initially null, is returned.
 */
package com.rentanix.adlib;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.concurrent.LinkedBlockingQueue;

import com.rentanix.adlib.util.AdlibLogger;

public class AdvertisingIdProvider {

	/**
	 * Lazily created on first getInstance call and then shared.
	 */
	public static AdvertisingIdProvider instance;

	public static AdvertisingIdProvider getInstance() {
		if (instance == null) {
			instance = new AdvertisingIdProvider();
		}
		return instance;
	}

	/**
	 * Holds the last successful result; failures leave it unchanged.
	 */
	public String advertisingId;
	
	public String fetchAdvertisingId(Context context) {
		try {
			// Play 스토어 설치 여부를 확인한다.
			context.getPackageManager().getPackageInfo("com.android.vending", 0);
		} catch (Exception e) {
			e.printStackTrace();
			return advertisingId;
		}
 
		AdvertisingIdConnection connection = new AdvertisingIdConnection();

		Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
		intent.setPackage("com.google.android.gms");
		AdvertisingIdInfo adInfo = null;

		// When binding succeeds, takeBinder blocks until onServiceConnected runs, which Android
		// delivers on the main thread, so this must run off the main thread.
		if (context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
			try {
				AdvertisingIdServiceProxy proxy = new AdvertisingIdServiceProxy(connection.takeBinder());
				// The ID is read first, then the tracking flag, both over the same binder.
				adInfo =
						new AdvertisingIdInfo(
								proxy.getAdvertisingId(),
								proxy.optOutAdTracking(true));
			} catch (Exception e) {
				e.printStackTrace();
				return advertisingId;
			} finally {
				// Unbinding in finally releases the service whether or not the reads succeeded.
				try {
					if(context != null){
						context.unbindService(connection);
					}
				} catch (Exception e) {
				}
			}
		} else {
			// A failed bind still leaves the connection registered until it is unbound.
			try {
				context.unbindService(connection);
			} catch (Exception e) {
			}
		}
		
		if (null != adInfo) {
			String aid = adInfo.getAdvertisingId();
			boolean limitAdTracking = adInfo.isLimitAdTracking();
			// For example an ID "abc" with limitAdTracking true gives "GAID:abc@y"; false gives
			// "GAID:abc@n".
			advertisingId = "GAID:" + aid + "@" + (limitAdTracking ? "y" : "n");
			AdlibLogger.getInstance().logDebug(null, this.advertisingId);
		}
		
		return advertisingId;
	}

	public static final class AdvertisingIdInfo {
		public final String advertisingId;
		public final boolean limitAdTracking;

		public AdvertisingIdInfo(String advertisingId, boolean limitAdTracking) {
			this.advertisingId = advertisingId;
			this.limitAdTracking = limitAdTracking;
		}

		public String getAdvertisingId() {
			return advertisingId;
		}

		public boolean isLimitAdTracking() {
			return limitAdTracking;
		}
	}

	public static final class AdvertisingIdConnection implements ServiceConnection {
		public boolean consumed = false;
		/**
		 * Capacity 1 holds exactly the single binder a connection delivers.
		 */
		public final LinkedBlockingQueue<IBinder> binderQueue
				= new LinkedBlockingQueue<IBinder>(1);

		public void onServiceConnected(ComponentName name, IBinder service) {
			try {
				// If interrupted while putting, the binder is dropped and takeBinder keeps
				// waiting.
				binderQueue.put(service);
			} catch (InterruptedException e) {
			}
		}

		public void onServiceDisconnected(ComponentName name) {
		}

		/**
		 * Each connection yields its binder once; a second call throws IllegalStateException.
		 */
		public IBinder takeBinder() throws InterruptedException {
			if (this.consumed)
				throw new IllegalStateException();
			this.consumed = true;
			return this.binderQueue.take();
		}
	}

	public static final class AdvertisingIdServiceProxy
			implements IInterface
	{
		public IBinder remote;

		public AdvertisingIdServiceProxy(IBinder remote) {
			this.remote = remote;
		}

		public IBinder asBinder() {
			return this.remote;
		}

		public String getAdvertisingId() throws RemoteException {
			Parcel data = Parcel.obtain();
			Parcel reply = Parcel.obtain();
			try {
				// The interface token must match the descriptor the remote service checks before
				// handling the call.
				data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
				// readException rethrows any exception the service wrote into the reply before the
				// result is read.
				this.remote.transact(1, data, reply, 0);
				reply.readException();
				return reply.readString();
			} finally {
				// Both parcels are recycled in finally so they return to the pool even when the
				// call throws.
				reply.recycle();
				data.recycle();
			}
		}

		public boolean optOutAdTracking(boolean takeAction) throws RemoteException {
			Parcel data = Parcel.obtain();
			Parcel reply = Parcel.obtain();
			try {
				data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
				data.writeInt(takeAction ? 1 : 0);
				this.remote.transact(2, data, reply, 0);
				reply.readException();
				// The service's int reply maps to true for any nonzero value.
				return 0 != reply.readInt();
			} finally {
				reply.recycle();
				data.recycle();
			}
		}
	}
}
