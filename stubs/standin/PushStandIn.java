/*
 * Part of the stand-ins (see StandIn): the app's push server. It records each phone's
 * registration and holds the events the devices report for each phone.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PushStandIn implements HttpHandler {
	/** Phone device id -> its GCM registration id. */
	public final Map<String, String> registrations = new ConcurrentHashMap<String, String>();
	/** Phone device id -> the events reported for it, as JSON objects. */
	public final Map<String, List<String>> events = new ConcurrentHashMap<String, List<String>>();
	private final HttpServer mServer;

	PushStandIn(int port) throws IOException {
		mServer = Device.listen(port, this);
	}

	public int port() {
		return mServer.getAddress().getPort();
	}

	void stop() {
		mServer.stop(0);
	}

	void report(String phone, String event) {
		List<String> list = events.get(phone);
		if (list == null) events.put(phone, list = new ArrayList<String>());
		synchronized (list) {
			list.add(event);
		}
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			Map<String, String> q = Device.query(ex.getRequestURI().getRawQuery());
			String device = q.get("device");
			if (ex.getRequestURI().getPath().equals("/register.cgi") && device != null && q.get("gcm") != null) {
				registrations.put(device, q.get("gcm"));
				Device.text(ex, "OK");
			} else if (ex.getRequestURI().getPath().equals("/events.cgi") && device != null) {
				List<String> list = events.get(device);
				StringBuilder json = new StringBuilder("[");
				if (list != null) {
					synchronized (list) {
						json.append(String.join(",", list));
					}
				}
				Device.text(ex, json.append(']').toString());
			} else {
				ex.sendResponseHeaders(404, -1);
			}
		} finally {
			ex.close();
		}
	}
}
