package com.valrotra.sourceforge.jsocks.protocol;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * A set of client addresses: host names, addresses, and domains that begin with "." and match
 * every host inside them ("." alone is the root, which matches every host).
 */
public class InetRange {
    /**
     * Entries are kept trimmed and lower-cased, so matching against lower-cased host names ignores
     * case.
     */
    private final List<String> entries = new ArrayList<>();

    public synchronized void add(String entry) {
        entries.add(entry.trim().toLowerCase());
    }

    public synchronized boolean contains(InetAddress address) {
        for (String entry : entries) {
            if (entry.startsWith(".")) {
                if (entry.equals(".") || ("." + address.getHostName().toLowerCase()).endsWith(entry))
                    return true;
            } else {
                try {
                    // A plain entry is resolved on every call. It matches when any of its
                    // addresses equals the client's.
                    for (InetAddress a : InetAddress.getAllByName(entry))
                        if (a.equals(address)) return true;
                } catch (Exception ex) {
                    // a name that does not resolve matches no client
                }
            }
        }
        return false;
    }
}
