/*
 * Lists the visible share names of the server behind an smbj Session by querying its server
 * service over RPC and filtering the reply.
 */
package kr.mirivik.facephoto;

import com.hierynomus.smbj.session.Session;
import com.rapid7.client.dcerpc.mssrvs.ServerService;
import com.rapid7.client.dcerpc.mssrvs.dto.NetShareInfo1;
import com.rapid7.client.dcerpc.transport.SMBTransportFactories;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

final class SmbShareDirectory {
    static List<String> list(Session session) throws IOException {
        ServerService service = new ServerService(
                SMBTransportFactories.SRVSVC.getTransport(session));
        return visible(service.getShares1());
    }

    /**
     * Drops null entries, entries whose type has a bit set in the low byte or the top bit, names
     * that NetworkShare.segment rejects, and names ending in $. The case-insensitive TreeSet sorts
     * the result and keeps one of any names that differ only in case.
     */
    static List<String> visible(List<NetShareInfo1> result) {
        TreeSet<String> names =
                new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (NetShareInfo1 info : result) {
            if (info == null || (info.getType() & 0x800000ff) != 0)
                continue;
            String name = info.getNetName();
            try {
                NetworkShare.segment(name);
            } catch (IOException ignored) {
                continue;
            }
            if (!name.endsWith("$")) names.add(name);
        }
        return new ArrayList<>(names);
    }
}
