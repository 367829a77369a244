-- What only probe1 holds: the credentials of its devices (the Meraki key encrypted with probe1's
-- key, ${APIKEY}) and the stats table of today (${STATSTABLE}) as its poller fills it.
INSERT INTO Credential (CREDENTIALID, NAME, TYPE) VALUES (1001900301, 'snmp-public', 'SNMP');
INSERT INTO RESTAPIKEYAUTH (CREDENTIALID, NAME, APIKEY) VALUES (1001900302, 'meraki-key', '${APIKEY}');
INSERT INTO DeviceToCredential (NAME, CREDENTIALID) VALUES ('web01_1001', 1001900301), ('meraki01_1001', 1001900302);
CREATE TABLE IF NOT EXISTS ${STATSTABLE} (POLLID BIGINT, TTIME BIGINT, VAL BIGINT);
INSERT INTO ${STATSTABLE} (POLLID, TTIME, VAL)
SELECT p.POLLID, ${NOW} - n * 10, n FROM PolledData p, generate_series(1, ${STATSROWS}) n WHERE p.NAME LIKE 'web01_1001%';
