/*
 * Reports the application version, its build value and a server address, each falling back to a
 * fixed string rather than throwing. getVersao and getCompilacao reload application.properties
 * from the classpath root on every call. They return 11.11.0 when the file is absent, the key is
 * missing or reading fails. getIPServidor prefers eth0 on Unix-like systems and otherwise uses the
 * local host address.
 */
package br.zenrotec.nfe.persistencia.utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Properties;

public class UtilVersion {
    public static String getVersao() {
        try (InputStream is = UtilVersion.class.getResourceAsStream("/application.properties")) {
            Properties props = new Properties();
            // getResourceAsStream returns null when the file is not packaged, and load would fail
            // on a null stream.
            if (is == null) {
                return "11.11.0";
            }
            props.load(is);
            return props.getProperty("application.version", "11.11.0");
        } catch (IOException ex) {
            return "11.11.0";
        }
    }
    
    public static String getCompilacao() {
        try (InputStream is = UtilVersion.class.getResourceAsStream("/application.properties")) {
            Properties props = new Properties();
            if (is == null) {
                return "11.11.0";
            }
            props.load(is);
            return props.getProperty("application.compilacao", "11.11.0");
        } catch (IOException ex) {
            return "11.11.0";
        }
    }
    
    public static String getIPServidor(){
        try {
            String os = System.getProperty("os.name").toLowerCase();
            
            // For example, "linux" matches through "nux", while Windows names fall straight
            // through to the local host lookup.
            if (os.contains("nix") || os.contains("nux")){
                // getByName returns null when no interface named eth0 exists.
                NetworkInterface ni = NetworkInterface.getByName("eth0");
                if (ni != null) {
                    Enumeration<InetAddress> ias = ni.getInetAddresses();

                    // first IPv4 address of eth0, if any
                    InetAddress iaddress = null;
                    while (ias.hasMoreElements()) {
                        InetAddress candidate = ias.nextElement();
                        if (candidate instanceof Inet4Address) {
                            iaddress = candidate;
                            break;
                        }
                    }

                    if (iaddress != null) {
                        return iaddress.getHostAddress();
                    }
                }
            }
            
            // This is also reached when eth0 has only IPv6 addresses.
            return InetAddress.getLocalHost().getHostAddress();
            
        } catch (UnknownHostException ex) {
            return "Servidor não inforamdo";
        } catch (SocketException ex) {
            return "Servidor não inforamdo";
        }
    }
}
