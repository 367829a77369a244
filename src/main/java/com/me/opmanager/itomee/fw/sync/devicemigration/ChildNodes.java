/*
 * Loads a tree of entity relationships from XML and walks it to collect device rows for migration.
 * Each Entity element can name an entity to process first, keys to copy into a shared pass-through
 * map, and ChildEntity elements whose SQL query turns the parent's values into the child's device
 * names. retriveRows starts from a map holding the entity name under "Entity" and its identifiers
 * under "NAME". It hands row collection for each entity to DeviceTables.retriveRows, then recurses
 * into each child with the names that child's query returned. One outputValues map is threaded
 * through every call, and pass-through lists move values down to a child before its recursion and
 * back up to the parent after it.
 */
package com.me.opmanager.itomee.fw.sync.devicemigration;

import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.XmlUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.WritableDataObject;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ChildNodes {

    class Entity {
        /**
         * Stays null when the attribute is absent or empty; otherwise it names an entity that
         * retriveRows processes, with the same device list, before this one.
         */
        String procesEntity = null;
        /**
         * Comma-separated entries are split without trimming, so "a, b" gives "a" and " b".
         */
        ArrayList<String> passThrough = new ArrayList<String>();

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        String name;
        /**
         * Keyed by each ChildEntity's Child attribute, which is the entity name used for
         * recursion; a repeated Child value replaces the earlier entry.
         */
        HashMap<String, ChildEntity> childEntities = new HashMap<String, ChildEntity>();

        public String getProcesEntity() {
            return procesEntity;
        }

        public void setProcesEntity(String procesEntity) {
            this.procesEntity = procesEntity;
        }

        public HashMap<String, ChildEntity> getChildEntites() {
            return childEntities;
        }

        public void setChildEntites(HashMap<String, ChildEntity> childEntities) {
            this.childEntities = childEntities;
        }

        public String toString() {
            return "Entity{" +
                    "name='" + name + '\'' +
                    ", procesEntity='" + procesEntity + '\'' +
                    ", childEntites=" + childEntities +
                    '}';
        }

        public ArrayList getPassThrough() {
            return passThrough;
        }

        public void setPassThrough(ArrayList passThrough) {
            this.passThrough = passThrough;
        }

        public Entity(Element entityElement) throws Exception {
            name = entityElement.getAttribute("Name");
            if ( entityElement.getAttribute("processEntity")!=null && !entityElement.getAttribute("processEntity").equals("")  ) {
                procesEntity = entityElement.getAttribute("processEntity");
            }
            String passThrough = entityElement.getAttribute("passThrough");
            if ( passThrough != null && passThrough.length()>0 ) {
                this.passThrough.addAll( Arrays.asList( passThrough.split(",")));
            }
            // getElementsByTagName searches all descendants, so ChildEntity elements nested at any
            // depth below this Entity are attached to it.
            NodeList childEntityList = entityElement.getElementsByTagName("ChildEntity");
            for (int i = 0; i < childEntityList.getLength(); i++) {
                Element childEntityElement = (Element) childEntityList.item(i);
                String childName = childEntityElement.getAttribute("Child");
                childEntities.put(childName,new ChildEntity(childEntityElement));
            }

        }

        class ChildEntity {

            public String getName() {
                return name;
            }

            String name;
            /**
             * Kept with the %MONAME% marker, which getDeviceNameList replaces with a bound IN-list
             * at call time.
             */
            String query;
            /**
             * Any type other than "BIGINT" binds parent values as strings.
             */
            String type = "String";
            ArrayList<String> passThroughChild= new ArrayList<>();
            ArrayList<String> passThroughParent= new ArrayList<>();

            public ChildEntity(Element childEntityElement) throws Exception {
                name = childEntityElement.getAttribute("Name");
                String queryChk = childEntityElement.getAttribute("Query");
                query = queryChk;
                // The check runs on a copy with the marker replaced by a literal list, so the
                // validator sees a complete statement rather than the raw marker; a rejected query
                // stops the whole ChildNodes load.
                queryChk = queryChk.replaceAll("%MONAME%","('test')");
                if( APIDBUtil.getInstance().isSelectQueryVulnerable(queryChk) ) {
                    throw new Exception("Wrong query in ChildNodes retrieve");
                }
                if ( childEntityElement.getAttribute("type")!=null && !childEntityElement.getAttribute("type").equals("")  ) {
                    type = childEntityElement.getAttribute("type");
                }

                String passThroughChild = childEntityElement.getAttribute("pass-through-child");
                if ( passThroughChild != null && passThroughChild.length()>0 ) {
                    this.passThroughChild.addAll( Arrays.asList( passThroughChild.split(",")));
                }

                String passThroughParent = childEntityElement.getAttribute("pass-through-parent");
                if ( passThroughParent != null && passThroughParent.length()>0 ) {
                    this.passThroughParent.addAll( Arrays.asList( passThroughParent.split(",")));
                }

            }

            public String toString() {
                return "ChildEntity{" +
                        "name='" + name + '\'' +
                        ", query='" + query + '\'' +
                        ", passThroughChild=" + passThroughChild +
                        ", passThroughParent=" + passThroughParent +
                        '}';
            }


            /**
             * Looks up the parent's value list under this child's Name attribute, runs the query
             * with one bound parameter per value and returns the first column of every result row
             * as a string.
             */
            public ArrayList<String> getDeviceNameList(HashMap<String, Object> deviceValues) throws Exception {
                ArrayList<String> deviceList = new ArrayList<>();
                ArrayList<String> parentList = (ArrayList<String>) deviceValues.get(name);

                int size = parentList.size();
                StringBuilder placeholders = new StringBuilder();

                for (int i = 0; i < size; i++) {
                    placeholders.append("?,");
                }
                // An empty parent list has no children; "()" would not be valid SQL.
                if (size == 0) {
                    return deviceList;
                }
                // Removes the trailing comma.
                if (placeholders.length() > 0) {
                    placeholders.setLength(placeholders.length() - 1);
                }

                PreparedStatement ps = null;
                ResultSet rs = null;
                // For three parent values the marker becomes "(?,?,?)", and the values are bound
                // to positions 1 to 3 in list order.
                String finalquery = query.replace("%MONAME%", "(" + placeholders + ")");

                try {
                    ps = NmsUtil.relapi.getPreparedStatement(finalquery);
                    for (int i = 0; i < size; i++) {
                        if ( type.equals("BIGINT")){
                            // Long.parseLong throws NumberFormatException for a non-numeric value,
                            // which propagates after the statement is closed.
                            ps.setLong(i + 1, Long.parseLong(parentList.get(i)));
                        } else {
                            ps.setString(i + 1, parentList.get(i));
                        }
                    }
                    rs = ps.executeQuery();

                    while (rs.next()) {
                        deviceList.add(rs.getString(1));
                    }
                } catch (Exception e) {
                   throw e;
                }
                finally {
                    // Runs on success and on failure, so the statement and result set are released
                    // either way.
                    OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs,ps);
                }
                return deviceList;
            }

            public void passThroughToChild(HashMap<String, Object> toValue, HashMap<String, Object> fromValue){
                passThroughValues(passThroughChild,toValue,fromValue);
            }
            public void passThroughToParent( HashMap<String, Object> toValue, HashMap<String, Object> fromValue){
                passThroughValues(passThroughParent,toValue,fromValue);
            }
        }
    }


    /**
     * Keyed by Name; Entity elements anywhere in the document are loaded, and a later one with the
     * same Name replaces the earlier.
     */
    HashMap<String, Entity> entities= new HashMap<String, Entity>();

    /**
     * Parses the file with XmlUtil's document builder and normalizes the root before loading; the
     * Document constructor loads its input as given, without normalizing.
     */
    public ChildNodes(String xmlFilePath) throws Exception {
        DocumentBuilder dBuilder = XmlUtil.getSafeDocumentBuilder();
        Document doc = dBuilder.parse(new File(xmlFilePath));
        doc.getDocumentElement().normalize();
        populateChildNodes(doc);
    }

    public ChildNodes(Document doc) throws Exception {
        populateChildNodes(doc);
    }

    private void populateChildNodes(Document doc) throws Exception {
        NodeList entityList = doc.getElementsByTagName("Entity");
        for (int i = 0; i < entityList.getLength(); i++) {
            Element entityElement = (Element) entityList.item(i);
            String name = entityElement.getAttribute("Name");
            entities.put(name, new Entity(entityElement));
        }
    }
    public String toString() {
        return "ChildNodes{ entities=" + entities + "\n}";
    }

    /**
     * Collects rows for the entity named under "Entity" and the identifiers under "NAME", then
     * recurses through its child entities and returns the accumulated outputValues. Callers pass
     * null for outputValues on the first call.
     */
    public HashMap<String, Object> retriveRows(DeviceTables deviceTables, HashMap<String, Object> deviceValues, HashMap<String, Object> outputValues) throws Exception {
        // The top-level call creates the shared result map: a WritableDataObject for rows, a
        // schema map, and a shallow copy of the starting values whose "PassThruObject" map
        // receives entity-level pass-through values.
        if ( outputValues == null ){
            outputValues = new HashMap<>();
            outputValues.put("DataObject", new WritableDataObject());
            outputValues.put("SchemaObject", new HashMap<>());
            HashMap<String,Object> deviceValuesInnerClone =  (HashMap<String, Object>) deviceValues.clone();
            if ( deviceValuesInnerClone.get("PassThruObject") == null ){
                deviceValuesInnerClone.put("PassThruObject",new HashMap<>());
            }
            outputValues.put("PassThruDeviceObject", deviceValuesInnerClone );
        }

        ArrayList<String> deviceList = (ArrayList<String>) deviceValues.get("NAME");
        // An empty device list ends the branch, so a child query returning no rows reaches neither
        // DeviceTables nor deeper children.
        if ( deviceList.isEmpty() ) return outputValues;

        String entityStr = (String) deviceValues.get("Entity");
        Entity entity = entities.get(entityStr);
        // The clone lets "Entity" be switched and pass-through values be added without changing
        // the caller's map; the lists inside are still shared.
        HashMap<String, Object> deviceValuesClone = (HashMap<String, Object>) deviceValues.clone();
        if ( entity != null  && entity.getProcesEntity()!=null ){
            deviceValuesClone.put("Entity",entity.getProcesEntity());
            // The processEntity rows go into outputValues before this entity's own; "Entity" is
            // restored afterwards so DeviceTables sees the original name.
            outputValues = retriveRows(deviceTables,deviceValuesClone,outputValues);
            deviceValuesClone.put("Entity",entityStr);
        }
        outputValues = deviceTables.retriveRows(deviceValuesClone, outputValues);

        if ( entity == null ){
            return outputValues;
        }
        if ( entity.getPassThrough() != null && !entity.getPassThrough().isEmpty() ) {
            // Copies the listed keys from this entity's values into the PassThruObject map held in
            // PassThruDeviceObject, which is shared by all levels of the recursion.
            passThroughValues(entity.getPassThrough(),
                    ((HashMap<String,HashMap<String, Object>>)(outputValues.get("PassThruDeviceObject"))).get("PassThruObject"), deviceValuesClone);
        }
        if ( entity != null && (entity.getChildEntites() == null || !entity.getChildEntites().isEmpty() ) ) {
            HashMap<String, ChildNodes.Entity.ChildEntity> childs = entity.getChildEntites();
            // HashMap iteration order is not defined. Values passed up by one child can reach a
            // later sibling through deviceValuesClone, so sibling order can affect results.
            Iterator<String> itr = childs.keySet().iterator();

            while ( itr.hasNext() ) {
                // Each child starts from a fresh copy of the caller's values. NAME, Entity and the
                // pass-through-child keys are then replaced or added.
                HashMap<String, Object> childdeviceValues = (HashMap<String, Object>) deviceValues.clone();
                String childEntity = itr.next();
                Entity.ChildEntity child = childs.get(childEntity);

                // Reads the parent list from deviceValuesClone, so it can include values an
                // earlier sibling passed up.
                ArrayList<String> childDeviceList = child.getDeviceNameList(deviceValuesClone);
                childdeviceValues.put("NAME", childDeviceList);
                childdeviceValues.put("Entity",childEntity);
                child.passThroughToChild(childdeviceValues,deviceValuesClone);
                outputValues = retriveRows(deviceTables, childdeviceValues, outputValues);
                // Runs after the child's whole subtree, so values its descendants passed up to it
                // also reach this entity.
                child.passThroughToParent(deviceValuesClone,childdeviceValues );
            }
            return outputValues;
        }
        return outputValues;
    }
    /**
     * Appends each listed key's list from fromValue onto toValue. If toValue has no entry for the
     * key, the source list itself is stored, not a copy, and a later addAll on that key changes
     * the source list too. When both hold the same list, it is not appended to itself.
     */
    public static void passThroughValues(ArrayList<String> passThrough, HashMap<String, Object> toValue, HashMap<String, Object> fromValue){
        // Nothing is logged when no keys are listed.
        if ( passThrough.isEmpty() ) return;
        for (String key: passThrough) {
            ArrayList fromList = (ArrayList) fromValue.get(key);
            DeviceMigrationLogs.getInstance().addLog("Passing the value: key="+ key+"value="+fromList, (String) fromValue.get("Entity"),DeviceMigrationLogs.PASSTHROUGH, (String)fromValue.get("username"));
            // A key missing from fromValue is logged and skipped, leaving toValue unchanged for
            // it.
            if ( fromList == null ){
                DeviceMigrationLogs.getInstance().addLog("Key="+ key+"fromList is empty so not passing",(String) fromValue.get("Entity"),DeviceMigrationLogs.PASSTHROUGH,(String)fromValue.get("username"));
                continue;}
            ArrayList passList = (ArrayList) toValue.get(key);
            if ( passList == null ){
                passList = fromList;
            } else if ( passList != fromList )
                passList.addAll(fromList);

            // Example: if toValue holds [a] and fromValue holds [b] for the key, the list becomes
            // [a, b]; if toValue has no entry, the key maps to fromValue's own list [b].
            toValue.put(key,passList);

        }
    }

}
