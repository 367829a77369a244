/*
 * Parses the CriteriaTable elements of an XML document into per-table rules and then uses them in
 * two phases. getCriteriaList runs each table's Retrive query with values taken from the caller's
 * map. It then loads the matching rows, with joined tables and decrypted columns, as lists of
 * column-name maps, grouped either by table name or under the names in a table's othertableList.
 * checkCriteria takes a map of the same shape, finds a local row that equals each incoming row on
 * its Check columns, and gathers Pass-Through value pairs into maps keyed "<pass name>.<value
 * name>Map". Both phases read the criteriaTables map that a constructor fills.
 */
package com.me.opmanager.itomee.fw.sync.devicemigration;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.itom.framework.ITOMSecurityUtil;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.XmlUtil;
import com.adventnet.nms.util.NmsUtil;

import java.io.File;
import java.sql.Connection;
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

/**
 * Holds every parsed table rule, keyed by its name attribute; one instance serves both the fetch
 * phase (getCriteriaList) and the matching phase (checkCriteria).
 */
public class Criterias {

    /**
     * One rule per CriteriaTable element. It is a non-static inner class, so each instance belongs
     * to an enclosing Criterias, and getRowsFromSelectQuery calls that instance's doDecrypt.
     */
    class CriteriaTable {

        private String tableName = null;
        /**
         * Filled by parseRetrive: "query" is always present, while "values" (a key into the
         * caller's DeviceValues map) and "columnname" (the filter column) are present only when
         * their attributes are non-empty.
         */
        private HashMap<String, String> retrive = new HashMap<>();
        /**
         * Stays null unless the element has a non-empty othertableList attribute; callers use null
         * versus non-null to tell plain tables from tables that only group other tables.
         */
        private ArrayList<String> otherTableList = null;

        class PassThroughValues {

            String name = null;
            String value = null;

            public PassThroughValues(String name, String value) {
                this.name = name;
                this.value = value;
            }

            public String getName() {
                return this.name;
            }

            public String getValue() {
                return this.value;
            }

            @Override
            public String toString() {
                return "PassThroughValues{" + "name='" + name + '\'' + ", value='" + value + '\'' + '}';
            }
        }

        /**
         * Names the value pairs to carry from an incoming row to the matched local row;
         * checkCriteria builds one map per value, keyed by this name, a dot, the value's name and
         * "Map".
         */
        class PassThrough {

            private String name;
            private ArrayList<PassThroughValues> passValues;

            /**
             * Every value element below the Pass-Through element is read, including nested ones,
             * because getElementsByTagName searches all descendants in document order.
             */
            public PassThrough(Element passThroughElement) {
                name = passThroughElement.getAttribute("name");
                passValues = new ArrayList<>();
                NodeList valueNodes = passThroughElement.getElementsByTagName("value");
                for (int i = 0; i < valueNodes.getLength(); i++) {
                    Element valueElement = (Element) valueNodes.item(i);
                    passValues.add(new PassThroughValues(valueElement.getAttribute("name"), valueElement.getAttribute("value")));
                }
            }

            public String getName() {
                return this.name;
            }
            public ArrayList<PassThroughValues> getPassValues() {
                return this.passValues;
            }


            @Override
            public String toString() {
                return "PassThrough{" + "name='" + name + "', " + "passValues=" + passValues + "'}";
            }
            
        }

        /**
         * A Check column entry: each listed column name must hold equal values in an incoming row
         * and a local row for the two to match.
         */
        class CriteraColumn {

            private String tableName;
            private String joinCol = null;
            private ArrayList<String> name = new ArrayList<>();

            public CriteraColumn(Element columnElement) {
                String nameStr = columnElement.getAttribute("name");
                // A comma list such as "IPADDRESS,TYPE" gives two column names; an absent name
                // attribute gives "" and thus a single empty name.
                name = new ArrayList<>(Arrays.asList(nameStr.split(",")));
                tableName = columnElement.getAttribute("tablename");
                // DOM getAttribute returns "" for a missing attribute, so joinCol stays null
                // unless the attribute has text.
                if(columnElement.getAttribute("joinCol")!=null && !columnElement.getAttribute("joinCol").equals(""))
                {
                    joinCol = columnElement.getAttribute("joinCol");
                }
            }

            public ArrayList<String> getName() {
                return this.name;
            }

            public String getTableName() {
                return this.tableName;
            }

            @Override
            public String toString() {
                return "CriteraColumn{ name='" + name + '\'' + ", tableName='" + tableName + "'}";
            }

            public String getJoinCol(){
                return this.joinCol;
            }
        }

        /**
         * Names the columns whose values doDecrypt decodes, and the decrypt kind that selects the
         * key used.
         */
        class CriteraDecrypt {

            private String tableName;
            private String decrypt;
            private ArrayList<String> name = new ArrayList<>();

            public CriteraDecrypt(Element columnElement) {
                String nameStr = columnElement.getAttribute("name");
                name = new ArrayList<>(Arrays.asList(nameStr.split(",")));
                tableName = columnElement.getAttribute("tablename");
                decrypt = columnElement.getAttribute("decrypt");
            }

            public ArrayList<String> getName() {
                return this.name;
            }

            public String getTableName() {
                return this.tableName;
            }

            public String getDecrypt() {
                return this.decrypt;
            }

            @Override
            public String toString() {
                return "CriteraDecrypt{ name='" + name + '\'' + ", tableName='" + tableName + "'}";
            }
        }

        /**
         * One joined table: its rows are joined to the parent table on parentcolumn = column, and
         * all of its columns are selected.
         */
        class JoinTable {

            private String tableName;
            private String parentColumn;
            private String column;

            public JoinTable(Element element) {
                tableName = element.getAttribute("name");
                parentColumn = element.getAttribute("parentcolumn");
                column = element.getAttribute("column");
            }

            public String getTableName() {
                return this.tableName;
            }

            public String getParentColumn() {
                return this.parentColumn;
            }

            public String getColumn() {
                return this.column;

            }

            @Override
            public String toString() {
                return "JoinTable{" + " tableName='" + tableName + '\'' + ", parentColumn='" + parentColumn + '\'' + ", column='" + column + '\'' + '}';
            }

            /**
             * Adds the joined table's columns and a join from parentTable to it, then returns the
             * same query object so calls can be chained over every join.
             */
            public SelectQuery getJoin(SelectQuery sq, String parentTable) {
                sq.addSelectColumn(new Column(tableName, "*"));
                sq.addJoin(new Join(parentTable, tableName, new String[]{parentColumn}, new String[]{column}, 2));
                return sq;
            }
        }

        /**
         * Filled by the constructor: checks, joins and decrypts are read only when othertableList
         * is empty, while the retrieve rule and pass-through are read for every table.
         */
        private PassThrough passThrough = null;
        private ArrayList<CriteraColumn> checks = new ArrayList<>();
        private ArrayList<CriteraDecrypt> decrypts = new ArrayList<CriteraDecrypt>();
        private  ArrayList<JoinTable> joins = new ArrayList<JoinTable>();


        /**
         * Each element needs a Retrive child, because parseRetrive reads it without a null check.
         * Plain tables also need a Check child for the same reason, while JoinTable and Decrypt
         * may be left out.
         */
        public CriteriaTable(Element tableElement) throws Exception {
            tableName = tableElement.getAttribute("name");
            // A table that lists other tables only supplies lookup values for them, so it has no
            // checks, joins or decrypts of its own.
            if((tableElement.getAttribute("othertableList")!=null) && (!tableElement.getAttribute("othertableList").equals(""))){
                parseOtherTableList(tableElement);
            }else{
                // Only the first Check, JoinTable and Decrypt element found below this element is
                // used.
                parseCheck((Element) tableElement.getElementsByTagName("Check").item(0));
                parseJoin((Element) tableElement.getElementsByTagName("JoinTable").item(0));
                parseDecrypt((Element) tableElement.getElementsByTagName("Decrypt").item(0));
            }
            parseRetrive((Element) tableElement.getElementsByTagName("Retrive").item(0));
            Element passthruElement = (Element) tableElement.getElementsByTagName("Pass-Through").item(0);
            if (passthruElement != null) {
                passThrough = new PassThrough(passthruElement);
            }
        }

        /**
         * For example, "A,B" becomes ["A","B"]; each name must match another CriteriaTable,
         * because the outer methods look it up and use the result without a null check.
         */
        private void parseOtherTableList(Element tableElement) throws Exception{
            String otherTableListStr = tableElement.getAttribute("othertableList");
            otherTableList = new ArrayList<>(Arrays.asList(otherTableListStr.split(",")));
        }
        public ArrayList<String> getOtherTableList(){
            return this.otherTableList;
        }

        /**
         * The query is stored with its %NAME% marker intact; the marker is filled in later by
         * executeQuery.
         */
        private void parseRetrive(Element retriveElement) throws Exception {
            String queryChk = retriveElement.getAttribute("query");
            retrive.put("query", queryChk);
            // A sample one-item list takes the marker's place so that the query is checked in the
            // same form it will have at run time.
            queryChk = queryChk.replaceAll("%NAME%", "('test')");
            // If APIDBUtil reports the query as unsafe, the constructor throws, and
            // populateCriterias then stops reading further tables.
            if(APIDBUtil.getInstance().isSelectQueryVulnerable(queryChk))
            {
                throw new Exception("Wrong query in criteria retrieve");
            }
            // The values attribute names the DeviceValues entry that executeQuery binds into the
            // query; without it executeQuery returns null and the table is skipped.
            if(retriveElement.getAttribute("values")!=null && !retriveElement.getAttribute("values").equals(""))
            {
                retrive.put("values", retriveElement.getAttribute("values"));
            }
            if(retriveElement.getAttribute("column-name")!=null && !retriveElement.getAttribute("column-name").equals(""))
            {
                retrive.put("columnname", retriveElement.getAttribute("column-name"));
            }
            
        }

        /**
         * Every Column element below the Check element becomes one entry of checks; checkCriteria
         * compares them in this order.
         */
        private void parseCheck(Element checkElement) {
            NodeList columnNodes = checkElement.getElementsByTagName("Column");
            for (int i = 0; i < columnNodes.getLength(); i++) {
                Element columnElement = (Element) columnNodes.item(i);
                checks.add(new CriteraColumn(columnElement));
            }
        }

        private void parseDecrypt(Element checkElement) {
            if((checkElement!= null) && (!checkElement.equals(""))){
                NodeList columnNodes = checkElement.getElementsByTagName("Column");
                for (int i = 0; i < columnNodes.getLength(); i++) {
                    Element columnElement = (Element) columnNodes.item(i);
                    decrypts.add(new CriteraDecrypt(columnElement));
                }
            }
        }

        /**
         * Each Table element below the JoinTable element adds one join; getSelelctQuery applies
         * them in this order.
         */
        private void parseJoin(Element checkElement){
            if(checkElement == null){
                return;
            }
            NodeList columnNodes = checkElement.getElementsByTagName("Table");
            for (int i = 0; i < columnNodes.getLength(); i++) {
                Element columnElement = (Element) columnNodes.item(i);
                    joins.add(new JoinTable(columnElement));
            }
        }

        @Override
        public String toString() {
            return "\nCriteriaTable{ \n" + "retrive=" + retrive + ",\n passThrough=" + passThrough + ",\n check=" + checks + ",\n otherTableList=" + otherTableList
                    + "\n}";
        }

        public String getTableName() {
            return this.tableName;
        }

        /**
         * Fills %NAME% with one placeholder per lookup value and returns the first column of every
         * result row as a string. For example, ["a","b","c"] turns "... IN %NAME%" into "... IN
         * (?,?,?)". Returns null when no values attribute was given. Any failure, including a
         * missing DeviceValues entry, is logged, and the list gathered so far is returned.
         */
        public  ArrayList<String> executeQuery(HashMap<String, Object> map) throws Exception {
            ArrayList<String> resultList = new ArrayList<>();
            PreparedStatement ps = null;
            ResultSet rs = null;
            try {

                String query = retrive.get("query");
                if(retrive.get("values")==null){
                    return null;
                }
                // The caller's map must hold a DeviceValues map, and the entry named by the values
                // attribute must be a list of strings.
                ArrayList<String> nameList = (ArrayList<String>) ((HashMap)map.get("DeviceValues")).get(retrive.get("values"));
                StringBuilder placeholders = new StringBuilder();
                for(int i=0;i<nameList.size();i++)
                {
                    placeholders.append("?,");
                }
                if(placeholders.length()>0)
                {
                    placeholders.setLength(placeholders.length() - 1); // Remove last comma
                }
                // Values are bound as parameters instead of being written into the SQL; for an
                // empty list the marker becomes "()".
                query = query.replace("%NAME%", "("+placeholders.toString()+")");
                ps = NmsUtil.relapi.getPreparedStatement(query);
                for (int i = 0; i < nameList.size(); i++) {
                    ps.setString(i+1, nameList.get(i));
                }
                rs = ps.executeQuery();
                while (rs.next()) {
                    resultList.add(rs.getString(1));
                }
            } catch (Exception e) {
                DeviceMigrationLogs.getInstance().addErrorLog("Criterias.java Problem in exeuting query ", e, tableName, DeviceMigrationLogs.CRITERIA_RETRIVE, (String)map.get("username"));
            } finally {
                // Runs on every path, the early null return included, so the statement and result
                // set are always released.
                OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
            }
            return resultList;
        }

        /**
         * Returns null for a null or empty lookup list; otherwise it returns this table's rows,
         * with joins and decryption applied. Those rows are filtered on column-name when that
         * attribute was given, and every row is returned when it was not.
         */
        public ArrayList getCriteriaList(HashMap<String, Object> map, ArrayList<String> criteriaList) throws Exception {
            if(criteriaList == null){
                DeviceMigrationLogs.getInstance().addDebugLog("GETTING criteria list for the table. Criteria not present: for this table",this.tableName, DeviceMigrationLogs.CRITERIA_RETRIVE, (String) map.get("username"));
                return null;
            }
            if(criteriaList.isEmpty()){
                return null;
            }

            SelectQuery sq = getSelelctQuery();
            if(this.retrive.get("columnname")!=null){
                // Filters column-name against every value in criteriaList.
                Criteria crt = new Criteria(new Column(this.tableName, this.retrive.get("columnname")), criteriaList.toArray(), QueryConstants.IN);
                sq.setCriteria(crt);
            }

            // The SQL text is produced only for the debug log; the rows come from the SelectQuery
            // itself.
            String queryStr = RelationalAPI.getInstance().getSelectSQL(sq);
            ArrayList rows = getRowsFromSelectQuery(sq);
            DeviceMigrationLogs.getInstance().addDebugLog("GETTING criteria list for the table. Query executed: "+queryStr, this.tableName, DeviceMigrationLogs.CRITERIA_RETRIVE, (String) map.get("username"));
            return rows;
        }

        /**
         * Reads all current local rows once, then requires each incoming row in dobj to equal some
         * local row on every Check column, treating null as equal to null. When an incoming row
         * matches, each pass value adds incoming value to local value in its map. Returns null as
         * soon as one incoming row has no match, and an empty map when dobj is empty.
         */
        public HashMap<String, HashMap> checkCriteria(ArrayList dobj, String userName) throws Exception {
            HashMap<String, HashMap> toRet = new HashMap<>();

            SelectQuery sq = getSelelctQuery();
            String queryStr = RelationalAPI.getInstance().getSelectSQL(sq);
            DeviceMigrationLogs.getInstance().addDebugLog("checking the criteria for the table"+this.tableName+" Query executed: "+queryStr, this.tableName, DeviceMigrationLogs.CRITERIA_CHECK, userName);
            ArrayList rows = getRowsFromSelectQuery(sq);
            Iterator<HashMap> itr = dobj.iterator();
            while (itr.hasNext()) {
                HashMap row = itr.next();
                Iterator<HashMap> itr1 = rows.iterator();
                // The loop over local rows stops at the first match, so at most one local row
                // supplies the pass-through values for a given incoming row.
                boolean notMatched = false;
                boolean matched = false;
                while (itr1.hasNext()) {
                    HashMap row1 = itr1.next();
                    notMatched = false;
                    Iterator checkitr = checks.iterator();
                    while (checkitr.hasNext()) {
                        // Once a column has failed, the remaining Check entries are not compared
                        // for this local row.
                        if(notMatched)break;
                        CriteraColumn check = (CriteraColumn) checkitr.next();
                        Iterator<String> namesItr = check.getName().iterator();
                        while (namesItr.hasNext()) {
                            String column = namesItr.next();
                            // A null in the incoming row matches only a null (or absent) value in
                            // the local row.
                            if(row.get(column) == null){
                                if(row1.get(column) == null){
                                    continue;
                                }else{
                                    notMatched = true;
                                    break;
                                }
                            }
                            // Values are compared with equals, so both sides must have the same
                            // type; for example, an Integer 5 does not equal a Long 5.
                            if(!row.get(column).equals(row1.get(column))){
                                notMatched = true;
                                break;
                            }
                        }
                    }
                    if(!notMatched){
                        // a row only counts as matched when there is a pass-through to carry over
                        if((row1 == null) || (passThrough == null)){
                            continue;
                        }

                        String passThroughName = passThrough.getName();
                        Iterator<PassThroughValues> pvitr = passThrough.getPassValues().iterator();
                        while(pvitr.hasNext()){
                            PassThroughValues ptv = pvitr.next();
                            HashMap map = toRet.get(passThroughName+"."+ptv.getName()+"Map");
                            if(map == null){
                                map = new HashMap();
                            }
                            // The incoming row's value is the key and the local row's value is the
                            // map value; when incoming values repeat, the later row's local value
                            // wins.
                            map.put(row.get(ptv.getValue()), row1.get(ptv.getValue()));
                            toRet.put(passThroughName+"."+ptv.getName()+"Map",map);
                        }

                        DeviceMigrationLogs.getInstance().addLog(" Crtiteria passed for this table", tableName, DeviceMigrationLogs.CRITERIA_CHECK, userName);
                        matched = true;
                        break;
                    }else{
                        continue;
                    }
                }
                // One unmatched incoming row fails the whole table, and the outer checkCriteria
                // then fails as a whole.
                if(!matched){
                    DeviceMigrationLogs.getInstance().addLog(" Crtiteria failed for this table", tableName, DeviceMigrationLogs.CRITERIA_CHECK, userName);
                    return null;
                }
            }
            return toRet;
        }

        /**
         * Turns each result row into a map keyed by column name, with no table prefix. If joined
         * tables share a column name, the later column in the result replaces the earlier one.
         * Each decrypt rule then runs over the rows in turn.
         */
        private ArrayList getRowsFromSelectQuery(SelectQuery sq) throws Exception {

            ArrayList rows = new ArrayList();
                // Try-with-resources closes the DataSet and then the connection, even when reading
                // fails, and the exception still reaches the caller.
                try (Connection conn = RelationalAPI.getInstance().getConnection();
                    DataSet ds = RelationalAPI.getInstance().executeQuery(sq, conn)) {
                        int columnCount = ds.getColumnCount();
                        while (ds.next()) {
                            HashMap row = new HashMap();
                            for (int i = 1; i <= columnCount; i++) {
                                String columnName = ds.getColumnName(i);
                                Object columnValue = ds.getValue(i);
                                row.put(columnName, columnValue);
                            }
                            rows.add(row);
                    }
                } catch (Exception ee) {
                    throw ee;
                }
            // Decryption happens only after the connection is closed, so no connection is held
            // while keys are fetched.
            if(!this.getDecrypts().isEmpty()){
                for(CriteraDecrypt decrypt : this.getDecrypts()){
                    rows = doDecrypt(decrypt, rows);
                }
            }
            return rows;
        }

        /**
         * Always starts from all columns of this table; each join adds its table's columns and a
         * join on this table.
         */
        private SelectQuery getSelelctQuery() {
            SelectQuery sq = new SelectQueryImpl(new Table(tableName));
            sq.addSelectColumn(new Column(tableName, "*"));
            for (JoinTable join : joins) {
                sq = join.getJoin(sq, tableName);
            }
            return sq;
        }

        public ArrayList<CriteraDecrypt> getDecrypts() {
            return this.decrypts;
        }
    }

    /**
     * Filled only by populateCriterias; when two elements share a name, the later one replaces the
     * earlier.
     */
    HashMap<String, CriteriaTable> criteriaTables = new HashMap<>();

    public Criterias(String xmlFilePath) throws Exception {
        DocumentBuilder dBuilder = XmlUtil.getSafeDocumentBuilder();
        Document doc = dBuilder.parse(new File(xmlFilePath));
        // Normalizing merges adjacent text nodes before the elements are read.
        doc.getDocumentElement().normalize();
        populateCriterias(doc);

    }

    /**
     * Lets a caller pass an already-parsed document; populateCriterias does all the work.
     */
    public Criterias(Document doc) throws Exception {
        populateCriterias(doc);
    }

    /**
     * Reads every CriteriaTable element, nested ones included. An exception while building one
     * table is printed rather than thrown, and that stops the loop. Tables read before it stay in
     * criteriaTables, and the constructor still returns normally.
     */
    private void populateCriterias(Document doc) throws Exception {
        try {

            NodeList tableList = doc.getElementsByTagName("CriteriaTable");
            for (int i = 0; i < tableList.getLength(); i++) {
                Element tableElement = (Element) tableList.item(i);
                criteriaTables.put(tableElement.getAttribute("name"), new CriteriaTable(tableElement));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        return "Criteria{" + " criteriaTable=" + criteriaTables + '}';
    }

    /**
     * Runs each table's lookup with the caller's map and keeps only non-empty results. A plain
     * table maps its name to its row list. A grouping table maps its name to a map from each
     * listed table's name to the rows of that table whose column-name is among the grouping
     * table's lookup values.
     */
    public HashMap getCriteriaList(HashMap map) throws Exception {
        HashMap finalDobj = new HashMap();
        Iterator<String> itr = criteriaTables.keySet().iterator();
        while (itr.hasNext()) {
            String tableName = itr.next();
            CriteriaTable table = criteriaTables.get(tableName);
            Object tableDataObject = null;
            // Listed tables are also visited on their own pass of this loop, where they use their
            // own Retrive query and values.
            if(table.getOtherTableList() != null){
                ArrayList<String> criteriaList =  table.executeQuery(map);
                if(criteriaList == null || criteriaList.isEmpty()){
                    continue;
                }
                HashMap dobjMap = new HashMap();
                Iterator<String> otherItr = table.getOtherTableList().iterator();
                while(otherItr.hasNext()){
                    String otherTableName = otherItr.next();
                    CriteriaTable otherTable = criteriaTables.get(otherTableName);
                    ArrayList dobj = otherTable.getCriteriaList(map,criteriaList);
                    // Listed tables that return no rows are left out, so the grouping map holds
                    // only non-empty lists.
                    if((dobj != null) && (dobj.size() >= 1)){
                        dobjMap.put(otherTableName, dobj);
                    }
                }
                tableDataObject = dobjMap;
            }else{
                ArrayList<String> criteriaList = table.executeQuery(map);
                if(criteriaList == null || criteriaList.isEmpty()){
                    continue;
                }
                tableDataObject = table.getCriteriaList(map, criteriaList);
            }

            // A result is kept only if it is non-null and, whether it is a list or a map, not
            // empty.
            if((tableDataObject != null) 
            && ((!(tableDataObject instanceof ArrayList)) || (((ArrayList)tableDataObject).size() >= 1)) 
            && ((!(tableDataObject instanceof HashMap)) || (!(((HashMap)tableDataObject).isEmpty())))){

                if(tableDataObject instanceof ArrayList){
                    ArrayList oldtableDataObject = (ArrayList) finalDobj.get(tableName);
                    if(oldtableDataObject !=null){
                        ((ArrayList) tableDataObject).addAll(oldtableDataObject);
                    }
                }
                finalDobj.put(tableName, tableDataObject);

            }
        }
        return finalDobj;
    }

    /**
     * Decodes each named column of every row with a key chosen by the decrypt kind. For example,
     * decrypt="RESTAPIUSERAUTH" with name="PASSWORD" replaces every row's PASSWORD value with its
     * decrypted text. Row maps are changed in place; an empty list is returned as it is.
     */
    private ArrayList doDecrypt(CriteriaTable.CriteraDecrypt decrypt, ArrayList dobj) throws Exception{
        if(dobj.size()<1){
            return dobj;
        }
        // The decrypt value comes from getAttribute, which gives "" when the attribute is absent,
        // so a missing attribute reaches the default branch.
        switch (decrypt.getDecrypt()) {
            case "RESTAPIUSERAUTH":{
                Iterator<HashMap> rows = dobj.iterator();
                ArrayList toret = new ArrayList();
                while(rows.hasNext()){
                    HashMap row = rows.next();
                    Iterator<String> itr = decrypt.getName().iterator();
                    while(itr.hasNext()){
                        String column = itr.next();
                        String password = (String) row.get(column);
                        // The key is looked up again for every column of every row.
                        String key  = ITOMSecurityUtil.getInstance().getModuleSpecificEARKey("CREDENTIAL_RESTAPIUSERAUTH");
                        password = ITOMSecurityUtil.getInstance().decryptWithKey(key, password);
                        row.put(column, password);
                    }
                    toret.add(row);
                }
                return toret;
            }
            case "RESTAPIKEYAUTH":{
                Iterator<HashMap> rows = dobj.iterator();
                ArrayList toret = new ArrayList();
                while(rows.hasNext()){
                    HashMap row = rows.next();
                    Iterator<String> itr = decrypt.getName().iterator();
                    while(itr.hasNext()){
                        String column = itr.next();
                        String password = (String) row.get(column);
                        String key  = ITOMSecurityUtil.getInstance().getModuleSpecificEARKey("CREDENTIAL_RESTAPIKEYAUTH");
                        password = ITOMSecurityUtil.getInstance().decryptWithKey(key, password);
                        row.put(column, password);
                    }
                    toret.add(row);
                }
                return toret;
            }
            // For any other kind, the rows are returned unchanged and a log entry is written.
            default:
                DeviceMigrationLogs.getInstance().addLog(" No decryptor available", "doDecrypt", DeviceMigrationLogs.CRITERIA_CHECK, "system");
                return dobj;
        }
    }

    /**
     * Expects a map shaped like getCriteriaList output, and each key must name a table in
     * criteriaTables. Every table's incoming rows are matched against local rows, and all
     * pass-through maps are merged into one result, with maps under the same key combined. Returns
     * null as soon as any table, or any table listed by a grouping table, fails.
     */
    public HashMap checkCriteria(HashMap dobj, String userName) throws Exception {
        HashMap toRet = new HashMap();
        HashMap temp = null;
        Iterator<String> itr = dobj.keySet().iterator();
        while (itr.hasNext()) {
            temp = new HashMap();
            String tableName = itr.next();
            Object obj = dobj.get(tableName);
            CriteriaTable table = criteriaTables.get(tableName);
            // For a grouping table, the value is a map from each listed table name to that table's
            // incoming rows.
            if(table.getOtherTableList() != null){
                HashMap map = (HashMap) obj;
                Iterator itr1 = map.keySet().iterator();
                while(itr1.hasNext()){
                    String otherTableName = (String) itr1.next();
                    ArrayList dobjTable = (ArrayList) map.get(otherTableName);
                    CriteriaTable otherTable = criteriaTables.get(otherTableName);
                    // Each listed table is matched on its own Check columns and pass-through, not
                    // on the grouping table's.
                    HashMap otherTableMaps = otherTable.checkCriteria(dobjTable, userName);
                    if(otherTableMaps == null){
                        return null;
                    }
                    CriteriaTable.PassThrough otherTablesPassThru = otherTable.passThrough;
                    CriteriaTable.PassThrough tablePassThru = table.passThrough;
                    // When the grouping table has its own pass-through, each listed table's maps
                    // are renamed to the grouping table's names. For example, a listed table's
                    // "Dev.idMap", with a grouping value name="deviceId" value="id" under pass
                    // name "Grp", is copied into "Grp.deviceIdMap".
                    if(tablePassThru != null){
                        String otherTablePassName = otherTablesPassThru.getName();
                        Iterator<CriteriaTable.PassThroughValues> pvitr = otherTablesPassThru.getPassValues().iterator();
                        while(pvitr.hasNext()){
                            CriteriaTable.PassThroughValues ptv = pvitr.next();
                            String passThroughName = tablePassThru.getName();
                            Iterator<CriteriaTable.PassThroughValues> ptivitr = tablePassThru.getPassValues().iterator();
                            while(ptivitr.hasNext()){
                                CriteriaTable.PassThroughValues ptv1 = ptivitr.next();
                                // A grouping pass value is used only when its value attribute
                                // equals the name of the listed table's pass value; other pairs
                                // are ignored.
                                if(ptv1.getValue().equals(ptv.getName())){
                                    HashMap idmap = (HashMap) temp.get(passThroughName+"."+ptv1.getName()+"Map");
                                    if(idmap == null){
                                        idmap = new HashMap();
                                    }
                                    idmap.putAll((HashMap)otherTableMaps.get(otherTablePassName+"."+ptv.getName()+"Map"));
                                    temp.put(passThroughName+"."+ptv1.getName()+"Map", idmap);
                                }

                            }
                        }
                    }else{
                        // Without a pass-through on this table, each other table's maps are
                        // gathered into temp.
                        temp.putAll(otherTableMaps);
                        continue;
                    }
                }
            }else{
                // A plain table's value is its incoming row list, and its maps become this round's
                // results directly.
                ArrayList dobjTable = (ArrayList) obj;
                temp = table.checkCriteria(dobjTable, userName);
                if(temp == null){
                    return null;
                }
            }

            // Adds this table's maps to the result; the first map for a key is stored as it is,
            // and later maps for the same key are added to it.
            Iterator tempitr = temp.keySet().iterator();
            while(tempitr.hasNext()){
                String key = (String)tempitr.next();
                HashMap idmap = (HashMap) toRet.get(key);

                if(idmap == null){
                    idmap = (HashMap)temp.get(key);
                }
                else{
                    idmap.putAll((HashMap)temp.get(key));
                }

                toRet.put(key, idmap);
            }
        }
        return toRet;
    }

}
