-- The devices probe1 monitors, as probe1 and central both hold them: a server with two
-- interfaces, an alarm and poll data, a router, a switch, a Meraki controller and a storage
-- device (a category that cannot move).
INSERT INTO ManagedObject (MOID, NAME, TYPE, PARENTKEY, PROBEID) VALUES
    (1001900101, 'web01_1001', 'Node', NULL, 1001),
    (1001900102, 'web01_1001.eth0', 'Interface', 'web01_1001', 1001),
    (1001900103, 'web01_1001.eth1', 'Interface', 'web01_1001', 1001),
    (1001900104, 'db01_1001', 'Node', NULL, 1001),
    (1001900105, 'meraki01_1001', 'Node', NULL, 1001),
    (1001900106, 'store01_1001', 'Node', NULL, 1001),
    (1001900107, 'sw01_1001', 'Node', NULL, 1001);
INSERT INTO OpManagerObject (MOID, NAME, CATEGORY) VALUES
    (1001900101, 'web01_1001', 'Server'),
    (1001900104, 'db01_1001', 'Router'),
    (1001900105, 'meraki01_1001', 'MerakiController'),
    (1001900106, 'store01_1001', 'Storage'),
    (1001900107, 'sw01_1001', 'Switch');
INSERT INTO PolledData (POLLID, NAME, OID) VALUES
    (1001900201, 'web01_1001', 'sysUpTime'),
    (1001900202, 'web01_1001.eth0', 'ifInOctets'),
    (1001900203, 'web01_1001.eth1', 'ifInOctets'),
    (1001900204, 'db01_1001', 'sysUpTime');
INSERT INTO Alert (ENTITY, SOURCE, ALARMCODE, SEVERITY, MESSAGE) VALUES
    ('web01_1001_DEVICE-DOWN', 'web01_1001', 'DEVICE-DOWN', 1, 'Device not responding');
