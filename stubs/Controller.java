/*
 * Stand-in for the home heating controller, a device that can't be had here: a small TCP server
 * on this machine (127.0.0.1) that speaks the app's frames and keeps the state they read and
 * write. It is not the device's firmware.
 *
 * Start: java stubs/Controller.java <port> <id> <password> <rooms>
 */
package stubs;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class Controller {

	public final int port;
	public final int rooms;
	public String id;
	public String password;
	public boolean away = false;
	// Per room. Temperatures as the frames carry them: whole degrees, bit 7 adds half a degree.
	public final boolean[] heat;
	public final boolean[] timer;
	public final int[] setTemp;
	public final int[] curTemp;
	// Reserved hours, hour h at bit h.
	public final int[] reserved;

	private final ServerSocket server;
	private final List<Socket> clients = new ArrayList<Socket>();

	public Controller(int port, String id, String password, int rooms) throws IOException {
		this.id = id;
		this.password = password;
		this.rooms = rooms;
		heat = new boolean[rooms];
		timer = new boolean[rooms];
		setTemp = new int[rooms];
		curTemp = new int[rooms];
		reserved = new int[rooms];
		for (int i = 0; i < rooms; i++) {
			heat[i] = i % 2 == 0;
			timer[i] = i % 3 == 1;
			setTemp[i] = 20 + i;
			curTemp[i] = 0x80 | 21;
			reserved[i] = timer[i] ? (1 << 7 | 1 << 19) : 0;
		}
		server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
		this.port = server.getLocalPort();
		Thread t = new Thread(this::acceptLoop, "controller");
		t.setDaemon(true);
		t.start();
	}

	public static void main(String[] args) throws Exception {
		Controller c = new Controller(Integer.parseInt(args[0]), args[1], args[2],
				Integer.parseInt(args[3]));
		System.out.println("controller stand-in listening on 127.0.0.1:" + c.port);
		Thread.currentThread().join();
	}

	/** Stops listening and drops every link, as a controller that went away. */
	public synchronized void close() throws IOException {
		server.close();
		for (Socket s : clients) {
			s.close();
		}
	}

	private void acceptLoop() {
		try {
			while (true) {
				final Socket s = server.accept();
				synchronized (this) {
					clients.add(s);
				}
				Thread t = new Thread(() -> serve(s), "controller-client");
				t.setDaemon(true);
				t.start();
			}
		} catch (IOException e) {
			// closed
		}
	}

	private void serve(Socket s) {
		try {
			DataInputStream in = new DataInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			while (true) {
				int first = in.read();
				if (first < 0) {
					return;
				}
				if (first != 0x55) {
					continue;
				}
				byte[] f = new byte[12];
				f[0] = 0x55;
				in.readFully(f, 1, 11);
				byte[] payload = new byte[f[11] & 0xFF];
				in.readFully(payload);
				in.readFully(new byte[1]);
				byte[] reply = answer(f, payload);
				if (reply != null) {
					out.write(reply);
					out.flush();
				}
			}
		} catch (IOException e) {
			// link closed
		}
	}

	private synchronized byte[] answer(byte[] head, byte[] p) {
		int cmd = head[10] & 0xFF;
		if (cmd == 0x0E) {
			return frame(0x8E, new byte[0]);
		}
		if (!new String(head, 1, 5).equals(id) || !new String(head, 6, 4).equals(password)) {
			return null;
		}
		int n = cmd & 0x0F;
		boolean room = n >= 1 && n <= rooms;
		if (cmd == 0x10) {
			byte[] d = new byte[5 + 2 * rooms];
			d[1] = (byte) ((away ? 0x80 : 0) | rooms);
			for (int i = 0; i < rooms; i++) {
				d[2] |= valveOpen(i) ? 1 << i : 0;
				d[3] |= heat[i] ? 1 << i : 0;
				d[4] |= timer[i] ? 1 << i : 0;
				d[5 + 2 * i] = (byte) setTemp[i];
				d[6 + 2 * i] = (byte) curTemp[i];
			}
			return frame(0x90, d);
		}
		if (cmd == 0x0F && p.length >= 2) {
			away = p[1] != 0;
			return frame(0x8F, new byte[] { 0, (byte) (away ? 1 : 0) });
		}
		if ((cmd & 0xF0) == 0x10 && room) {
			int i = n - 1;
			int status = (heat[i] ? 1 : 0) | (away ? 2 : 0) | (timer[i] ? 4 : 0);
			return frame(0x90 | n, new byte[] { (byte) n, (byte) status, (byte) setTemp[i],
					(byte) curTemp[i], (byte) reserved[i], (byte) (reserved[i] >> 8),
					(byte) (reserved[i] >> 16) });
		}
		if ((cmd & 0xF0) == 0x40 && room && p.length >= 7) {
			int i = n - 1;
			heat[i] = (p[1] & 1) != 0;
			timer[i] = (p[1] & 4) != 0;
			setTemp[i] = p[2] & 0xFF;
			reserved[i] = (p[4] & 0xFF) | (p[5] & 0xFF) << 8 | (p[6] & 0xFF) << 16;
			return frame(0xC0 | n, new byte[] { 0 });
		}
		if (cmd == 0x20 && p.length >= 4) {
			password = new String(p, 0, 4);
			return frame(0xA0, new byte[] { 0 });
		}
		return null;
	}

	/** Heat is on and the room is below its set temperature. */
	private boolean valveOpen(int i) {
		return heat[i] && halfDegrees(curTemp[i]) < halfDegrees(setTemp[i]);
	}

	private static int halfDegrees(int t) {
		return 2 * (t & 0x7F) + (t >> 7 & 1);
	}

	private byte[] frame(int cmd, byte[] payload) {
		byte[] f = new byte[13 + payload.length];
		f[0] = 0x55;
		System.arraycopy((id + password).getBytes(), 0, f, 1, 9);
		f[10] = (byte) cmd;
		f[11] = (byte) payload.length;
		System.arraycopy(payload, 0, f, 12, payload.length);
		f[12 + payload.length] = (byte) 0xAA;
		return f;
	}
}
