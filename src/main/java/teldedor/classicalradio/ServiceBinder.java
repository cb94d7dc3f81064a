package teldedor.classicalradio;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder of the app's local services: it hands the bound client the service itself.
 */
public class ServiceBinder<S extends Service> extends Binder {
	public final WeakReference<S> reference;

	public ServiceBinder(S service) {
		reference = new WeakReference<S>(service);
	}
}
