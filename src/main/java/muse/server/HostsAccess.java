/*
 * Decides whether a connecting socket's host may use the server, from rules read from
 * muse/server/hosts.allowed under the user's home directory. The constructor and reset both call
 * loadHostsFile. It reads each ALLOW or DENY line and passes the host entries through
 * classifyEntry into the IP or domain vectors. isAllowed then works in one of two modes. When
 * ALLOW ALL is set and DENY ALL is not, a host passes unless a denied entry matches. Otherwise it
 * passes only if an allowed entry matches. Domain rules are checked against a reverse-resolved
 * name that must resolve back to the same address.
 */
package muse.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.StringTokenizer;
import java.util.Vector;
import muse.util.DebugLog;

public class HostsAccess {

    /**
     * Consulted only in allowlist mode, as is allowedDomains; filled by plain ALLOW lines and by
     * DENY ALL EXCEPT lines.
     */
    private Vector    allowedIps;		// allowed ip addresses
    /**
     * Consulted only when allowByDefault is set and denyAll is not, as is deniedDomains; filled by
     * plain DENY lines and by ALLOW ALL EXCEPT lines.
     */
    private Vector    deniedIps;		// excluded ip addresses
    private Vector    allowedDomains;	// allowed domain names
    private Vector    deniedDomains;	// excluded domain names
    /**
     * Set by ALLOW ALL, or forced true when the file is missing or unreadable; it starts false, so
     * a file that exists but never says ALLOW ALL puts isAllowed in allowlist mode.
     */
    private boolean   allowByDefault;	// default action
    /**
     * Set by DENY ALL and overrides allowByDefault, so a file with both DENY ALL and ALLOW ALL
     * ends up in allowlist mode.
     */
    private boolean   denyAll;

    // types of string values in access file
    private static final int TYPE_INVALID     = 0;
    private static final int TYPE_IP          = 1;
    private static final int TYPE_DOMAIN      = 2;

    public HostsAccess() {
        allowedIps = new Vector();
        deniedIps = new Vector();
        allowedDomains = new Vector();
        deniedDomains = new Vector();

        // A failed load keeps any entries parsed before the failure, so with allowByDefault forced
        // on, the deny entries read so far still apply.
        if (! loadHostsFile()) {
            allowByDefault = true;
        }

    }

    /**
     * In deny mode the first matching denied IP or domain rejects; in allowlist mode the first
     * matching allowed IP or domain accepts. IP lists are tried before domains, so the name
     * lookups run only when a domain list is non-empty and no IP entry has decided.
     */
    public boolean isAllowed(Socket socket) {
        if (!denyAll && allowByDefault) {
            if (allowByDefault) {
                String  ipName = socket.getInetAddress().getHostAddress();
                int     num = deniedIps.size();
                if (num > 0) {
                    for (int i=0 ; i<num ; i++) {
                        System.out.println(deniedIps.elementAt(i));
                        if (ipMatches(ipName, (String)deniedIps.elementAt(i))) {
                            return false;
                        }
                    }
                }

                num = deniedDomains.size();
                if (num > 0) {
                    // A host whose name cannot be confirmed is rejected even in deny mode, as soon
                    // as any denied domain exists.
                    String  domainName = confirmedHostName(socket.getInetAddress());
                    if (domainName == null) {
                        System.out.println("HostsAccess: Unknown host " +
                                           socket.getInetAddress());
                        return false;
                    }
                    for (int i=0 ; i<num ; i++) {
                        if (domainMatches(domainName, (String)deniedDomains.elementAt(i))) {
                            return false;
                        }
                    }
                }
                return true;
            } else {
                return false;
            }
        } else {
            String  ipName = socket.getInetAddress().getHostAddress();
            int     num = allowedIps.size();
            if (num > 0) {
                for (int i=0 ; i<num ; i++) {
                    if (ipMatches(ipName, (String)allowedIps.elementAt(i))) {
                        return true;
                    }
                }
            }

            num = allowedDomains.size();
            if (num > 0) {
                // As in deny mode, a name that cannot be confirmed rejects the host.
                String  domainName = confirmedHostName(socket.getInetAddress());
                if (domainName == null) {
                    System.out.println("HostsAccess: Unknown host " +
                                       socket.getInetAddress());
                    return false;
                }
                for (int i=0 ; i<num ; i++) {
                    if (domainMatches(domainName, (String)allowedDomains.elementAt(i))) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * Reverse-resolves the address, then forward-resolves that name and returns it only if one of
     * the forward addresses equals the original, so a reverse name that does not point back to the
     * peer is never matched against domain rules; a failed forward lookup gives null.
     */
    private static String confirmedHostName(InetAddress address) {
        String name = address.getHostName();
        try {
            InetAddress[] forward = InetAddress.getAllByName(name);
            for (int i=0 ; i<forward.length ; i++) {
                if (forward[i].equals(address)) {
                    return name;
                }
            }
        } catch (UnknownHostException uhe) {
        }
        return null;
    }

    private static boolean ipMatches(String ip, String entry) {
        if (entry.endsWith(".")) {
            return ip.startsWith(entry);
        }
        return ip.equals(entry) || ip.startsWith(entry + ".");
    }

    private static boolean domainMatches(String host, String entry) {
        String h = host.toLowerCase();
        String e = entry.toLowerCase();
        if (e.startsWith(".")) {
            return h.endsWith(e);
        }
        return h.equals(e) || h.endsWith("." + e);
    }

    /**
     * reset the access vectors so we can re-read our configuration
     * file.
     *
     */

    void reset() {
        allowedIps.clear();
        allowedDomains.clear();
        deniedIps.clear();
        deniedDomains.clear();
        // Flags go back to false before reloading, so an ALLOW ALL or DENY ALL removed from the
        // file stops applying.
        allowByDefault = false;
        denyAll = false;
        if (! loadHostsFile()) {
            allowByDefault = true;
        }


    }

    /**
     * Returns false when the file is absent or reading any line throws, and callers then turn on
     * allow-by-default. Blank lines and lines starting with # are skipped. Other lines split on
     * spaces, asterisks and colons, and a line whose first word is neither ALLOW nor DENY is
     * ignored.
     */
    private boolean loadHostsFile() {
        String fileName = new String(System.getProperty("user.home") +
                                     File.separator + "muse" + File.separator +
                                     "server" + File.separator + "hosts.allowed");
        File hostsFile = new File(fileName);
        if (! hostsFile.exists()) {
            return false;
        }

        BufferedReader  br = null;
        try {
            br = new BufferedReader(new FileReader(hostsFile));
            String          line = br.readLine();
            String          token;
            StringTokenizer st;

            while (line != null) {
                line = line.trim();
                if (line.length() == 0) {
                    line = br.readLine();
                    continue;
                }

                if (line.charAt(0) == '#') {	// comment
                    line = br.readLine();
                    continue;
                }

                st = new StringTokenizer(line, " *:");
                // A line made only of delimiters, such as "*", has no token here and throws; like
                // a bare ALLOW or an ALL EXCEPT with no entries, this ends the whole load through
                // the catch below.
                token = st.nextToken().toUpperCase();
                if (token.equals("ALLOW")) {
                    System.out.println("Got an ALLOW");
                    handleAllow(st);
                } else if (token.equals("DENY")) {
                    System.out.println("Got a DENY");
                    handleDeny(st);
                }


                line = br.readLine();
            }
        } catch (Exception e) {
            DebugLog.fatalWithException("Error reading the hosts.allowed file!", e);
            return false;
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (Exception ce) {
                }
            }
        }

        return true;
    }

    /**
     * ALLOW ALL switches to deny mode, and any EXCEPT entries go to the denied lists. A following
     * token starting with # ends the line, and any other word after ALL is reported and the rest
     * of the line ignored. Otherwise the token is the first allowed entry.
     */
    private void handleAllow(StringTokenizer st) {
        String  token;
        String  s;

        token = st.nextToken().toUpperCase();
        if (token.equals("ALL")) {
            allowByDefault = true;
            if (st.hasMoreTokens()) {
                s = st.nextToken().toUpperCase();
                if (s.startsWith("#")) {
                    return;
                }
                if (! s.equals("EXCEPT")) {
                    System.out.println("Invalid hosts.allowed line");
                    return;
                }
                token = st.nextToken();
                addEntries(st, token, deniedDomains, deniedIps);
            }
        } else {
            addEntries(st, token, allowedDomains, allowedIps);
        }

    }

    /**
     * Mirror of handleAllow: DENY ALL sets denyAll and sends EXCEPT entries to the allowed lists,
     * while plain DENY entries go to the denied lists.
     */
    private void handleDeny(StringTokenizer st) {
        String  token;
        String  s;

        token = st.nextToken().toUpperCase();
        if (token.equals("ALL")) {
            denyAll = true;
            if (st.hasMoreTokens()) {
                s = st.nextToken().toUpperCase();
                if (s.startsWith("#")) {
                    return;
                }

                if (! s.equals("EXCEPT")) {
                    System.out.println("Invalid hosts.allowed line");
                    return;
                }
                token = st.nextToken();
                addEntries(st, token, allowedDomains, allowedIps);
            }
        } else {
            addEntries(st, token, deniedDomains, deniedIps);
        }

    }

    /**
     * Classifies s and then every remaining token on the line, appending IPs to ips and domains to
     * domains; invalid entries are printed and skipped without stopping the rest, and repeated
     * entries are added again.
     */
    private void addEntries(StringTokenizer st, String s,
                            Vector domains, Vector ips) {
        int     type;

        while (true) {
            type = classifyEntry(s);
            switch (type) {
            case TYPE_INVALID:
                System.out.println("HostsAccess: Invalid value - " + s);
                break;

            case TYPE_IP:
                System.out.println("HostsAccess: Adding ip - " + s);
                ips.add(s);
                break;

            case TYPE_DOMAIN:
                System.out.println("HostsAccess: Adding domain - " + s);
                domains.add(s);
                break;
            }

            if (st.hasMoreTokens()) {
                s = st.nextToken();
            } else {
                break;
            }
        }
    }

    private int classifyEntry(String entry) {
        int     i;

        // If the the last portion of the string (dot delineated) is not
        // numeric, then we call it a domain.  Also must watch
        // for trailing dots for ip addresses.

        i = entry.lastIndexOf('.');
        if (i == -1) {
            return TYPE_INVALID;
        }
        if (i == (entry.length()-1)) {	// trailing dot
            return TYPE_IP;
        }

        try {
            System.out.println("VAL: " + entry.substring(i+1));
            Integer.parseInt(entry.substring(i+1));
        } catch (NumberFormatException nfe) {
            return TYPE_DOMAIN;
        }

        return TYPE_IP;
    }

}
