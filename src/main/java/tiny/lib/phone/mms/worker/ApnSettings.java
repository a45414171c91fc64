package tiny.lib.phone.mms.worker;

/**
 * The carrier's MMS access point: the MMSC url and the proxy to reach it through.
 */
public final class ApnSettings {
    private static String mmsc;
    private static String proxy;
    private static int port;

    private ApnSettings() {
    }

    /**
     * True when an MMSC http(s) url is set.
     */
    public static synchronized boolean isCarrierSane() {
        return mmsc != null && (mmsc.startsWith("http://") || mmsc.startsWith("https://"));
    }

    /**
     * The type is the APN's type list, which already serves MMS. A missing or unreadable port
     * means the default http port 80.
     */
    public static synchronized void setCarrier(String type, String mmsc, String proxy, String port) {
        ApnSettings.mmsc = mmsc != null ? mmsc.trim() : null;
        ApnSettings.proxy = proxy != null && proxy.trim().length() > 0 ? proxy.trim() : null;
        int p = 80;
        try {
            if (port != null) {
                p = Integer.parseInt(port.trim());
            }
        } catch (NumberFormatException ignored) {
        }
        ApnSettings.port = p;
    }

    static synchronized String getProxy() {
        return proxy;
    }

    static synchronized int getPort() {
        return port;
    }
}
