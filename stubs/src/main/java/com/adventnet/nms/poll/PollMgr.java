// Stand-in for the host server's poller: new poll ids come from the database sequence.
package com.adventnet.nms.poll;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

public class PollMgr {

    public static long getNextPollId() throws Exception {
        try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement()) {
            ResultSet rs = st.executeQuery("SELECT nextval('pollid_seq')");
            rs.next();
            return rs.getLong(1);
        }
    }
}
