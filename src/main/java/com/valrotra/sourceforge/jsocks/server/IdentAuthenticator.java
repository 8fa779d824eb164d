package com.valrotra.sourceforge.jsocks.server;

import com.valrotra.sourceforge.jsocks.protocol.InetRange;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Decides which clients may use the SOCKS server: the client's address must lie in one of the
 * added ranges. A range added with a null users table admits any user; a table would name the
 * users that an ident query reports, and this server asks none, so such a range admits nobody.
 */
public class IdentAuthenticator {
    private final List<InetRange> ranges = new ArrayList<>();
    /**
     * Kept parallel to ranges: index i of both lists comes from the same add call. Null entries
     * are stored as given.
     */
    private final List<Hashtable<?, ?>> users = new ArrayList<>();

    public synchronized void add(InetRange range, Hashtable<?, ?> users) {
        ranges.add(range);
        this.users.add(users);
    }

    public synchronized boolean allows(InetAddress client) {
        for (int i = 0; i < ranges.size(); i++)
            if (users.get(i) == null && ranges.get(i).contains(client))
                return true;
        return false;
    }
}
