// Stands in for the LAN: the doorbells and cameras listed in the data file (system property standin.devices,
// default stubs/devices.txt), re-read when it changes; a device keeps its state across re-reads.
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Devices {
	private static final Map<String, Device> known = new HashMap<>();
	private static List<Device> present = new ArrayList<>();
	private static long stamp = -1;

	public static String file() {
		return System.getProperty("standin.devices", "stubs/devices.txt");
	}

	public static synchronized List<Device> list() {
		File f = new File(file());
		if (f.lastModified() == stamp) return new ArrayList<>(present);
		stamp = f.lastModified();
		List<Device> l = new ArrayList<>();
		int bells = 0;
		try {
			for (String line : Files.readAllLines(f.toPath())) {
				String[] c = line.replaceAll("#.*", "").trim().split("\\s+");
				if (c.length < 5) continue;
				Device d = known.get(c[0].toUpperCase());
				if (d == null) {
					d = new Device(c[0], c[1], c.length > 6 ? c[6] : String.format("02:5e:%02x:%02x:00:%02x", c[0].hashCode() & 0xff, l.size(), l.size() + 1));
					d.name = c[2].replace('_', ' ');
					d.pwd = c[3];
					d.version = Integer.parseInt(c[4]);
					d.latest = d.version + 1;
					d.lockPwd = c.length > 5 && !c[5].equals("-") ? c[5] : "";
					known.put(c[0].toUpperCase(), d);
				}
				if (d.isBell()) d.netIndex = ++bells;
				l.add(d);
			}
		} catch (IOException e) {
			System.err.println("standin: no device file " + f.getAbsolutePath());
		}
		present = l;
		return new ArrayList<>(l);
	}

	/** @return the device with this DID (any case), or null when none answers on the LAN */
	public static Device find(String did) {
		for (Device d : list()) if (d.did.equalsIgnoreCase(did)) return d;
		return null;
	}

	public static Device.Event ring(String did) {
		return find(did).ring();
	}

	public static Device.Event motion(String did) {
		return find(did).motion();
	}
}
