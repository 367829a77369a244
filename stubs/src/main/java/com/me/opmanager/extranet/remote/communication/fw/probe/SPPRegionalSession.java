// Stand-in for the host server's regional session: only the ID request status flag.
package com.me.opmanager.extranet.remote.communication.fw.probe;

public class SPPRegionalSession {

    public static boolean ID_REQUEST_STATUS = Boolean.getBoolean("regional.idrequeststatus");
}
