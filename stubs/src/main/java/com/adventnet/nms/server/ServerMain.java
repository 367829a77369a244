// Stand-in for the host server's start: loads the server's settings into the system properties
// (a -D given on the command line wins), starts the communication relay and the project's parts
// for the server's role, then reads typed commands: "move FROMREGION TOREGION ID[,ID...] USER"
// on central, "quit" on any server.
package com.adventnet.nms.server;

import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;
import com.me.opmanager.extranet.remote.operations.server.probe.RemoteProbe;
import com.me.opmanager.extranet.utils.server.FileHandler;
import com.me.opmanager.itomee.fw.sync.devicemigration.DeviceMigrationListener;
import com.me.opmanager.itomee.fw.sync.devicemigration.EEDeviceMoveUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.Properties;

public class ServerMain {

    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        try (FileReader reader = new FileReader(args[0])) {
            settings.load(reader);
        }
        settings.forEach((key, value) -> System.getProperties().putIfAbsent(key, value));
        new File(System.getProperty("nms.rootdir"), "state").mkdirs();

        int role = NmsUtil.getServerRole();
        ITOMEEDataTransfer.getInstance().startListening();
        FileHandler.initializerForStaticBlock(role);
        if (role == 1) {
            DeviceMigrationListener.getInstance();
        } else {
            new RemoteProbe();
        }
        NmsUtil.webNMSModulesStarted = true;
        System.out.println("Server " + new File(args[0]).getName().replace(".properties", "") + " started");

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            String[] words = line.trim().split("\\s+");
            if (words[0].equals("quit")) {
                if (role == 2) {
                    RemoteProbe.remoteProbe.shutDown();
                }
                System.exit(0);
            } else if (words[0].equals("move") && words.length == 5 && role == 1) {
                try {
                    System.out.println(EEDeviceMoveUtil.getInstance().moveDevicesCentral(words[1], words[2], words[3], words[4]));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (!words[0].isEmpty()) {
                System.out.println(role == 1 ? "Commands: move FROMREGION TOREGION ID[,ID...] USER | quit" : "Commands: quit");
            }
        }
        // Without standard input the server runs until it is stopped.
        Thread.currentThread().join();
    }
}
