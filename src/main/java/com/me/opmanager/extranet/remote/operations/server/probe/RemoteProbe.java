/*
 * Starts the distributed probe side of the server as soon as an instance is built. The constructor
 * records the instance in the static remoteProbe field and runs callMain. callMain marks the
 * server as distributed and registers the NCM listeners. When the regional session flag is set, it
 * also parses a fixed set of option pairs into argProps and starts the regional listeners and the
 * status updater. It then launches the device-migration sync, the dynamic-row sync and the health
 * and shared-folder checker threads before setting initialized, so isInitialized is true only
 * between a completed callMain and shutDown.
 */
package com.me.opmanager.extranet.remote.operations.server.probe;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.ncm.ncmee.NCMEEUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.RunProcessInterface;
import com.manageengine.opmanager.server.diagnostics.DataCollectionRate;
import com.me.opmanager.extranet.remote.communication.di.probe.RegionalLicenseListener;
import com.me.opmanager.extranet.remote.communication.di.probe.RegionalPollUnitObserver;
import com.me.opmanager.extranet.remote.communication.di.probe.RegionalReportsListener;
import com.me.opmanager.extranet.remote.communication.di.probe.RegionalTopoListener;
import com.me.opmanager.extranet.remote.communication.fw.probe.ProbeStatusUpdater;
import com.me.opmanager.extranet.remote.communication.fw.probe.SPPRegionalHandler;
import com.me.opmanager.extranet.remote.communication.fw.probe.SPPRegionalSession;
import com.me.opmanager.extranet.remote.services.probe.DistributedProbeUtil;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;
import com.me.opmanager.itomee.ProbeHealthChecker;
import com.me.opmanager.itomee.SharedFolderConnectionChecker;
import com.me.opmanager.itomee.fw.sync.devicemigration.DeviceMigrationListener;
import com.me.opmanager.itomee.fw.sync.devicemigration.EEDynamicDataMoveUtil;
import com.me.opmanager.itomee.ncm.common.NCMEEConfigletsListener;
import com.me.opmanager.itomee.ncm.common.NCMEEDeviceTemplateListener;
import com.me.opmanager.itomee.ncm.common.NCMEEFirmwareVulnerabilityListener;
import com.me.opmanager.itomee.ncm.common.NCMEEIntegrationsListener;
import com.me.opmanager.itomee.ncm.common.NCMEEInventoryListener;
import com.me.opmanager.itomee.ncm.common.NCMEESettingsListener;
import com.me.opmanager.itomee.ncm.noc.NCMEEDeviceSyncListener;

public class RemoteProbe implements RunProcessInterface
{
    /**
     * Set to true only as the last step of callMain; if any step before it throws, it stays false.
     */
    private boolean initialized = false;
    /**
     * Created only inside the regional branch of callMain, so it stays null when
     * SPPRegionalSession.ID_REQUEST_STATUS is false; readArgs writes into it and must run after it
     * is created.
     */
    private java.util.Properties argProps = null;
    /**
     * Holds the most recently constructed instance; each construction overwrites it before startup
     * runs.
     */
    public static RemoteProbe remoteProbe;

    public RemoteProbe() {
        remoteProbe =  this;
        callMain(null);
    }

    public void callMain( String[] argv )
    {
        // The argv parameter is ignored; these fixed key/value pairs are what readArgs parses,
        // giving ENABLE_ALERTFILTER=true, ENABLE_SNMPHANDLER=true and SEND_EVENTS_IMMEDIATE=true.
        String[] args = {"ENABLE_ALERTFILTER", "true",
                "ENABLE_SNMPHANDLER", "true", "SEND_EVENTS_IMMEDIATE", "true"};
        NmsWrapperUtil.setDistributed(true);
        NmsWrapperUtil.setIsDMS(true);
        // A failure in any listener here is printed and skipped, so the later listeners in this
        // block are not created, but the rest of startup continues.
        try {
            NCMEESettingsListener.getInstance();
            // The extra NCM listeners are created only for a valid NCM installation whose server
            // role value is 2.
            if(NCMEEUtil.getInstance().isValidInstallation() && 2 == NmsUtil.getServerRole()){
                NCMEEDeviceSyncListener.getInstance();
                NCMEEDeviceTemplateListener.getInstance();
                NCMEEInventoryListener.getInstance();
                NCMEEFirmwareVulnerabilityListener.getInstance();
                NCMEEIntegrationsListener.getInstance();
                NCMEEConfigletsListener.getInstance();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(SPPRegionalSession.ID_REQUEST_STATUS) {
	          argProps = new java.util.Properties();
	          readArgs( args );
	          RegionalPollUnitObserver.getInstance();
            RegionalTopoListener.getInstance();
            RegionalLicenseListener.getInstance();
            RegionalReportsListener.getInstance();
	          // check for alert filter, and set flag.
            if (argProps.getProperty("ENABLE_ALERTFILTER") != null && argProps.getProperty("ENABLE_ALERTFILTER").equalsIgnoreCase("false")) {
                DistributedProbeUtil.setIsAlertFilterEnabled (false);
            }
            // Only an explicit true sets sendEventsImmediate; nothing here resets it to false.
            if (argProps.getProperty("SEND_EVENTS_IMMEDIATE") != null && argProps.getProperty("SEND_EVENTS_IMMEDIATE").equalsIgnoreCase("true")) {
                DistributedProbeUtil.sendEventsImmediate = true;
            }
            ProbeStatusUpdater.getInstance();
        }
        // To sync pending devices for Device migration.
        DeviceMigrationListener.getInstance();
        // To sync pending device templates dynamic rows data with OpManager on server start up
        EEDynamicDataMoveUtil.checkAndSendDynamicRows();

        
        new ProbeHealthChecker().startProbeHealthCheckerThread();
        
        new SharedFolderConnectionChecker().startSharedFolderCheckerThread();
        initialized = true;
    }

    public boolean isInitialized(){
        return initialized;
    }

    public void shutDown()
    {   
        DataCollectionRate.getInstance().shutDown();
        if(SPPRegionalSession.ID_REQUEST_STATUS) {
            SPPRegionalHandler.getInstance().shutDown();
        }
        ProbeStatusUpdater.getInstance().shutDown();
        initialized = false;
        OpManagerLogger.DISTOUT.log( "RemoteProbe : ShutDown called", 1);
    }

    /**
     * Reads args as key/value pairs into argProps. An odd count reports the usage failure unless
     * it is the single word NULL. With an even count, each key must be one of four accepted names,
     * including STATUSUPDATETIME, which the usage text omits; an unknown key reports the usage
     * failure and its pair is not stored. Example: the six fixed entries give three pairs, read at
     * i = 0, 2 and 4.
     */
    private void readArgs( String[] args )
    {
        int arglength = args.length;

        if( ( arglength % 2 ) != 0 )
        {
            if( !( ( arglength == 1 ) && ( args[ 0 ].equalsIgnoreCase( "NULL" ) ) ) )
            {
                OpManagerLogger.DISTERR.fail( "Usage: RemoteProbe [ENABLE_ALERTFILTER true/false] [ENABLE_SNMPHANDLER true/false] [SEND_EVENTS_IMMEDIATE true/false]", null );
            }
        }

        else
        {
            for( int i = 0; i < arglength; i += 2 )
            {
                String key = args[ i ];

                if( !key.equals( "ENABLE_ALERTFILTER" ) && !key.equals( "ENABLE_SNMPHANDLER" ) && !key.equals("SEND_EVENTS_IMMEDIATE") && !key.equals("STATUSUPDATETIME")) {
                	OpManagerLogger.DISTERR.fail( "Usage: RemoteProbe [ENABLE_ALERTFILTER true/false] [ENABLE_SNMPHANDLER true/false] [SEND_EVENTS_IMMEDIATE true/false]", null );
                }
                else {
	                // args[i + 1] always exists here because the count was checked to be even.
	                String value = args[ i + 1 ];
	                argProps.put( key, value );
                }
            }
        }
    }

}
