package telrafen.yuzbironline;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/** The device's network addresses. Each returns "" when there is none. */
public class Utils {

	public static String getMACAddress(String interfaceName) {
		try {
			NetworkInterface ni = NetworkInterface.getByName(interfaceName);
			byte[] mac = ni == null ? null : ni.getHardwareAddress();
			if (mac == null)
				return "";
			StringBuilder s = new StringBuilder();
			for (byte b : mac) {
				// %02X on a byte prints two unsigned hex digits, so -1 becomes FF.
				s.append(s.length() > 0 ? ":" : "").append(String.format("%02X", b));
			}
			return s.toString();
		} catch (Exception e) {
			return "";
		}
	}

	/** The first address that is not a loopback one, IPv4 or IPv6 as asked. */
	public static String getIPAddress(boolean ipv4) {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress a : Collections.list(ni.getInetAddresses())) {
					String s = a.getHostAddress();
					// A host address with no ':' is IPv4.
					boolean isIpv4 = s.indexOf(':') < 0;
					if (!a.isLoopbackAddress() && isIpv4 == ipv4) {
						// IPv6 link-local addresses may carry a scope, as in fe80::1%wlan0. The
						// part from '%' on is dropped.
						int zone = s.indexOf('%');
						return zone < 0 ? s : s.substring(0, zone);
					}
				}
			}
		} catch (Exception e) {
		}
		return "";
	}
}
