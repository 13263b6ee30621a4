/*
 * Stand-ins for what the app talks to and cannot be had here: two IP cameras (one with an SD
 * card), a four-channel DVR and the app's push server, each an HTTP server on loopback.
 *
 *   java -cp <classes and jcodec> standin.StandIn [cameraPort dvrPort plainCameraPort pushPort]
 *
 * Port 0 takes a free port. Every device's account is admin / standin. A device raises an event
 * (motion on channel ch, or an alarm) with GET /standin/event.cgi?ch=<ch>[&type=alarm].
 */
package standin;

import java.io.IOException;

public final class StandIn {
	public static final String ACCOUNT = "admin";
	public static final String PASSWORD = "standin";
	public static final int[] DEFAULT_PORTS = { 8081, 8082, 8083, 8700 };

	public final PushStandIn push;
	public final Camera camera;
	public final Dvr dvr;
	/** A camera without an SD card. */
	public final Camera plainCamera;

	private StandIn(int cameraPort, int dvrPort, int plainPort, int pushPort) throws IOException {
		push = new PushStandIn(pushPort);
		camera = new Camera("Front Door", "00:1A:2B:3C:4D:01", ACCOUNT, PASSWORD, cameraPort, push, true);
		dvr = new Dvr("Warehouse", "00:1A:2B:3C:4D:02", ACCOUNT, PASSWORD, dvrPort, push, "Gate", "Yard", "Dock", "Office");
		plainCamera = new Camera("Garage", "00:1A:2B:3C:4D:03", ACCOUNT, PASSWORD, plainPort, push, false);
	}

	public static StandIn start(int cameraPort, int dvrPort, int plainPort, int pushPort) throws IOException {
		return new StandIn(cameraPort, dvrPort, plainPort, pushPort);
	}

	public void stop() {
		camera.stop();
		dvr.stop();
		plainCamera.stop();
		push.stop();
	}

	public static void main(String[] args) throws IOException {
		int[] ports = DEFAULT_PORTS.clone();
		for (int i = 0; i < args.length && i < ports.length; i++) ports[i] = Integer.parseInt(args[i]);
		StandIn standIn = start(ports[0], ports[1], ports[2], ports[3]);
		System.out.println("IP camera " + standIn.camera.name + " (SD card)  http://localhost:" + standIn.camera.port());
		System.out.println("DVR " + standIn.dvr.name + " (4 channels)    http://localhost:" + standIn.dvr.port());
		System.out.println("IP camera " + standIn.plainCamera.name + "           http://localhost:" + standIn.plainCamera.port());
		System.out.println("Push server                  http://localhost:" + standIn.push.port());
		System.out.println("Account " + ACCOUNT + " / " + PASSWORD + "; Ctrl-C stops");
	}
}
