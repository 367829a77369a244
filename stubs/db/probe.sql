-- Stand-in for a probe's installation (psql variables probeid, region): the probe hands out new
-- ids from its own range, probe id times 1,000,000, and holds its own region row.
SELECT setval(format('%I.%I', schemaname, sequencename), GREATEST(COALESCE(last_value, 0), :probeid * 1000000))
FROM pg_sequences;
INSERT INTO ManagedObject (MOID, NAME, TYPE, PROBEID)
SELECT nextval('managedobjectid_moid_seq'), :'region', 'Region', :probeid
WHERE NOT EXISTS (SELECT 1 FROM ManagedObject WHERE TYPE = 'Region');
