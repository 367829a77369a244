/*
 * Names the files, table kinds, object kinds and map keys that the device-migration code shares,
 * grouped into static nested classes of constants. Nothing here holds state or runs logic, so a
 * value matters only where other code reads it. Changing a string key means every writer and
 * reader of the same map or object must change with it.
 */
package com.me.opmanager.itomee.fw.sync.devicemigration;

import com.adventnet.nms.util.FileConstants;

import java.io.File;

public class DeviceMigrationConstants {

	public static class XMLNameConstants {

		/**
		 * Built from the server's conf directory plus two fixed folder names, and it ends with a
		 * separator so the XML constants below can append a bare file name.
		 */
		public static final String DEVICE_MIGRATION_FOLDER = FileConstants.CONF_ACTUALDIR + File.separator + "ITOMEnterpriseService" + File.separator + "DeviceMigration"+File.separator;
		public static final String TABLES_XML = DEVICE_MIGRATION_FOLDER + "tables.xml";
		public static final String CHILD_NODES_XML = DEVICE_MIGRATION_FOLDER + "childnodes.xml";
		public static final String CRITERIAS_XML = DEVICE_MIGRATION_FOLDER + "criterias.xml";
	}

	/**
	 * Plain int codes 1 to 3 that sort tables into kinds, read by whatever code compares a table's
	 * type against them.
	 */
	public static class TableTypes {

		public static final int MICKEY_TYPE = 1;
		public static final int SCHEMA_TYPE = 2;
		public static final int DYNAMIC_TYPE = 3;
	}

	/**
	 * Labels for the three kinds of database object the migration code passes around, kept as
	 * strings so they can serve as map keys or tags.
	 */
	public static class DBObjectTypes {
		public static final String DYNAMIC_OBJECT = "DynamicObject";
		public static final String SCHEMA_OBJECT = "SchemaObject";
		public static final String DATA_OBJECT = "DataObject";
	}

	/**
	 * Keys under which different payloads are put into exchanged maps; ROW_LIST, for instance,
	 * carries a batch of audit rows from a probe.
	 */
	public static class ValueTypes {
		public static final String DATA_OBJ_VALUE = "DataObjectValue";
		public static final String DEVICE_VALUE = "DeviceValues";
		public static final String CONVERTER_VALUE = "ConverterValues";
		public static final String PASS_THRU_DEVICE_VALUE = "PassThruDeviceObject";
		public static final String PASS_THRU_VALUE = "PassThruObject";
		public static final String PASS_THRU_DEVICES_VALUE = "PassThruDevicesObject";
		public static final String PROBE2_CRITERIA_RETURN_LIST = "Probe2CriteriaReturnList";
		public static final String ROW_LIST = "ROW_LIST";
	}

	/**
	 * Keys for tracking progress through a dynamic table: which table is current, which are done,
	 * the time window, the status and the read offset.
	 */
	public static class DynamicTableSpecialConstants{
		public static final String CURRENT_TABLE = "CurrentTable"; 
		public static final String CURRENT_TABLE_NAME = "CurrentTableName"; 
		public static final String COMPLETED_TABLE_NAME = "CompletedTableNames"; 
		public static final String TABLE_START_TIME = "TableStartTime"; 
		public static final String TABLE_END_TIME = "TableEndTime"; 
		public static final String STATUS = "DynamicTableStatus"; 
		public static final String OFFSET = "Offset";
		/**
		 * Typed as Long rather than int, so it can be passed straight to code that takes a Long;
		 * it caps one read at 10,000 rows.
		 */
		public static final Long DYNAMIC_RETRIVE_LIMIT = 10000L;
	}
	
    /**
     * Keys for request values such as the user, the source and target probes, and the lists of
     * devices to process, completed or failed.
     */
    public static class UserInputConstants {

		public static final String USERNAME = "username";
		public static final String ENTITY = "Entity";
        public static final String FROM_PROBE ="fromProbe";
        public static final String TO_PROBE ="toProbe";
        public static final String DEVICE_TO_BE_PROCESSED_NAME_LIST ="DEVICE_TO_BE_PROCESSED_NAME_LIST";
        public static final String DEVICE_TO_BE_PROCESSED_ENTITY_LIST ="DEVICE_TO_BE_PROCESSED_ENTITY_LIST";
        public static final String DEVICE_TO_BE_PROCESSED_NAME ="NAME";
        public static final String DEVICE_PROCESSED_NAME_LIST ="DEVICE_PROCESSED_NAME_LIST";
        public static final String DEVICE_COMPLETED_NAME_LIST ="DEVICE_COMPLETED_NAME_LIST";
        public static final String DEVICE_COMPLETED_LIST ="DEVICE_COMPLETED_LIST";
        public static final String DEVICE_FAILED_NAME_LIST ="DEVICE_FAILED_NAME_LIST";
        public static final String DEVICE_FAILED_LIST ="DEVICE_FAILED_LIST";
        public static final String PROCESS_TOKEN="PROCESS_TOKEN";
	}
}
