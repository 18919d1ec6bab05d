/*
 * A static registry that ties each bound Context to its ServiceBinder. bindToService starts and
 * binds the service and records the pair, and ServiceBinder stores the service in mService before
 * forwarding to the caller's callback. unbindFromService drops a context's pair and clears
 * mService once no context is left. mService is therefore shared global state, valid only between
 * a connection and the last unbind.
 */
package melrovex.tinker.prance.light.edict.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.HashMap;

/**
 * Binds screens to StreamingMediaPlaybackService and keeps the bound service in mService while
 * any screen is bound.
 */
public class StreamingMediaPlaybackServiceHelper {
	public static StreamingMediaPlaybackService mService = null;
	private static HashMap<Context, ServiceBinder> sConnectionMap = new HashMap<Context, ServiceBinder>();

	public static boolean bindToService(Context context, ServiceConnection callback) {
		Intent intent = new Intent(context, StreamingMediaPlaybackService.class);
		// Started as well as bound, so the service outlives its screens while it plays.
		context.startService(intent);
		ServiceBinder sb = new ServiceBinder(callback);
		// Flags 0 means binding does not create the service; the startService call above does
		// that.
		if (context.bindService(intent, sb, 0)) {
			sConnectionMap.put(context, sb);
			return true;
		}
		return false;
	}

	public static void unbindFromService(Context context) {
		ServiceBinder sb = sConnectionMap.remove(context);
		// Returns quietly for a context that never bound or whose bind failed.
		if (sb == null) {
			return;
		}
		context.unbindService(sb);
		if (sConnectionMap.isEmpty()) {
			mService = null;
		}
	}

	private static class ServiceBinder implements ServiceConnection {
		private final ServiceConnection mCallback;

		ServiceBinder(ServiceConnection callback) {
			mCallback = callback;
		}

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder is cast to the service's LocalBinder, so this works only inside the
			// service's own process.
			mService = ((StreamingMediaPlaybackService.LocalBinder) service).getService();
			mCallback.onServiceConnected(className, service);
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			mCallback.onServiceDisconnected(className);
			mService = null;
		}
	}
}
