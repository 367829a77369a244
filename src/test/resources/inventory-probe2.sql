-- What probe2 holds before the move: the same SNMP credential under its own id, and its own
-- stats table of today (${STATSTABLE}).
INSERT INTO Credential (CREDENTIALID, NAME, TYPE) VALUES (1002900301, 'snmp-public', 'SNMP');
CREATE TABLE IF NOT EXISTS ${STATSTABLE} (POLLID BIGINT, TTIME BIGINT, VAL BIGINT);
