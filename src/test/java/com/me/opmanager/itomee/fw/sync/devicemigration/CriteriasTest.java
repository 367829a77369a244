/*
 * With the shipped criterias.xml, getCriteriaList on the source side must list web01's two linked
 * credentials under Credential, and checkCriteria on the target side must map each source id to
 * the target credential with the same name and type. When one listed credential has no such match
 * on the target, checkCriteria returns null.
 */
package com.me.opmanager.itomee.fw.sync.devicemigration;

import com.me.opmanager.TestDatabase;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * The shipped criterias.xml: the source probe lists a device's credentials, the target probe maps
 * them to its own.
 */
class CriteriasTest {

    @BeforeEach
    void setUp() throws Exception {
        TestDatabase.setUp();
        // Only the credential tables are emptied; ManagedObject is not needed here.
        TestDatabase.execute("TRUNCATE Credential, RESTAPIKEYAUTH, DeviceToCredential");
    }

    @Test
    void theTargetsMatchingCredentialsGiveTheIdMapAndOneWithoutAMatchFailsTheCheck() throws Exception {
        // Credential 35 is not linked to web01, so it must not be listed.
        TestDatabase.execute("INSERT INTO Credential (CREDENTIALID, NAME, TYPE) VALUES (31, 'snmp-public', 'SNMP'), (33, 'ssh-admin', 'SSH'), (35, 'unused', 'SNMP')",
                "INSERT INTO DeviceToCredential (NAME, CREDENTIALID) VALUES ('web01_1001', 31), ('web01_1001', 33)");
        Criterias criterias = new Criterias(DeviceMigrationConstants.XMLNameConstants.CRITERIAS_XML);
        HashMap<String, Object> map = new HashMap<>(Map.of("DeviceValues", DeviceTablesTest.deviceValues("Devices", "web01_1001"), "username", "admin"));
        HashMap found = criterias.getCriteriaList(map);
        assertEquals(Set.of("Credential"), found.keySet());
        assertEquals(2, ((List) found.get("Credential")).size());

        // The target holds the same names and types under new ids.
        TestDatabase.execute("TRUNCATE Credential", "INSERT INTO Credential (CREDENTIALID, NAME, TYPE) VALUES (41, 'snmp-public', 'SNMP'), (43, 'ssh-admin', 'SSH')");
        // Ids map by name and type: 31 to 41 and 33 to 43, as Long values.
        assertEquals(Map.of("DeviceToCredential.CREDENTIALIDMap", Map.of(31L, 41L, 33L, 43L)), criterias.checkCriteria(found, "admin"));

        // ssh-admin now has a different type on the target, so it has no match and the check
        // fails.
        TestDatabase.execute("UPDATE Credential SET TYPE = 'TELNET' WHERE CREDENTIALID = 43");
        assertNull(criterias.checkCriteria(found, "admin"));
    }
}
