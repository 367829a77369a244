/*
 * Reads one table's migration rules from an XML element and gives subclasses a shared base for
 * moving that table's rows. The constructor checks the table name, then collects the Retrive
 * blocks with their entities and columns, the named Pass-Through value lists, the column
 * converters of the first Convert element and the column names of the first Conflict element.
 * convertRow runs the parsed converters over a row through RowConverters and then copies the
 * listed columns across. getRetriveForEntity and checkEntity look up the parsed Retrive data,
 * while subclasses supply the retrieve, convert, insert and pass-through steps.
 */
package com.me.opmanager.itomee.fw.sync.devicemigration.devicetable;

import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.itomee.fw.sync.devicemigration.DeviceMigrationConstants;
import com.me.opmanager.itomee.fw.sync.devicemigration.DeviceMigrationLogs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Pattern;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Built only through subclasses, each passing the element that describes one table; all parsing
 * happens in the constructor.
 */
public abstract class DeviceTable {

    /**
     * Taken from the element's name attribute and checked before anything else is parsed; it also
     * labels every log entry this class writes.
     */
    protected String tableName;

    /**
     * Set only when the first Convert element has convertCentral="true"; convertRow checks each
     * Convert entry's own processCentral flag instead.
     */
    protected boolean convertInCentral = false;


    /**
     * MICKEY_TYPE prints as 'Mickey' in toString, any other value as 'Schema'; DynamicDeviceTable
     * sets DYNAMIC_TYPE.
     */
    protected int tableType = DeviceMigrationConstants.TableTypes.MICKEY_TYPE;

    /**
     * Entity names of all Retrive blocks, in document order, with duplicates kept.
     */
    private ArrayList<String> entities = new ArrayList<>();

    /**
     * Retrive blocks in document order; getRetriveForEntity returns the first one that lists the
     * requested entity.
     */
    private ArrayList<Retrive> retrive = new ArrayList<>();

    /**
     * Taken from the colnames attribute of the first Conflict element and split on commas without
     * trimming, so "A, B" gives "A" and " B".
     */
    protected ArrayList<String> conflict = new ArrayList<String>();

    /**
     * Keyed by each Pass-Through element's name; a later element with the same name replaces the
     * earlier list.
     */
    protected HashMap<String, ArrayList<PassThroughValue>> passThrough = new HashMap<>();
    /**
     * Column converters of the first Convert element, applied in this order by convertRow.
     */
    protected ArrayList<Convert> convert = new ArrayList<>();

    /**
     * getElementsByTagName searches all descendants, not just direct children, so nested Retrive,
     * Pass-Through, Convert and Conflict elements are read too. An invalid table name throws
     * before any of them is read.
     */
    protected DeviceTable(Element tableElement)throws Exception {
        tableName = tableElement.getAttribute("name");

        if (!isValidTableName(tableName)) {
            throw new Exception("Invalid table name found");
        }
        NodeList retriveList = tableElement.getElementsByTagName("Retrive");

        for(int i=0;i<retriveList.getLength();i++){
            Retrive r = new Retrive((Element) retriveList.item(i));
            retrive.add(r);
            entities.addAll(r.getEntityList());
        }
        NodeList passThroughList = tableElement.getElementsByTagName("Pass-Through");
        for (int j=0;j<passThroughList.getLength();j++) {
            Element passThroughElement = (Element) passThroughList.item(j);
            String passThroughName= passThroughElement.getAttribute("name");

            NodeList valueList = passThroughElement.getElementsByTagName("value");
            ArrayList<PassThroughValue> pass = new ArrayList<>();

            for(int i=0;i<valueList.getLength();i++) {
                Element valueElement = (Element) valueList.item(i);
                pass.add(new PassThroughValue(valueElement));
            }

            passThrough.put(passThroughName,pass);
        }

        NodeList convertList = tableElement.getElementsByTagName("Convert");

        // Only the first Convert element is read; any later ones are ignored.
        if(convertList!=null && convertList.getLength() >0){

            Element convertElement = (Element) convertList.item(0);
            if(convertElement.getAttribute("convertCentral")!=null && convertElement.getAttribute("convertCentral").equals("true")){
                convertInCentral = true;
            }

            NodeList columnList = convertElement.getElementsByTagName("Column");
            for(int i=0;i<columnList.getLength();i++){
                convert.add(new Convert((Element) columnList.item(i)));
            }
        }

        NodeList confictList = tableElement.getElementsByTagName("Conflict");
        if(confictList!=null && confictList.getLength() >0) {
            Element confictElement = (Element) confictList.item(0);
            if(confictElement!=null && !confictElement.equals("")){
                String[] confictStr = confictElement.getAttribute("colnames").split(",");
                conflict.addAll(Arrays.asList(confictStr));
            }


        }

    }

    /**
     * Accepts 1 to 63 characters that start with a letter or underscore and go on with letters,
     * digits, _, $, @ or #. The name must then also pass APIDBUtil.isValidQuery. For example
     * "Device_Data" goes on to that check, while "9Data" or a 64-character name returns false at
     * once.
     */
    private boolean isValidTableName(String tableName){
        Pattern pattern = Pattern.compile("^(?![0-9])[a-zA-Z_][a-zA-Z0-9_$@#]{0,62}$");
        if(tableName == null || tableName.isEmpty()){
            // Tablename is null or empty
            return false;
        }
        // Check alphanumeric with special characters _, $, @ and #
        if(pattern.matcher(tableName).matches()){
            // Check the query backend validation
            return APIDBUtil.getInstance().isValidQuery(tableName);
        }else{
            return false;
        }
    }


    /**
     * Exact, case-sensitive match against the entities of all Retrive blocks.
     */
    public boolean checkEntity(String entity){
        return entities.contains(entity);
    }

    public String getTableName() {
        return tableName;
    }

    public int getTableType(){
        return tableType;
    }

    @Override
    public String toString() {
        return "DeviceTable{ \n" +
                "name='" + tableName + '\'' +
                ",\n" + "tableType="+(tableType ==DeviceMigrationConstants.TableTypes.MICKEY_TYPE?"'Mickey'":"'Schema'")+
                ",\n" + " entities="+entities+
                ",\n" + " retrive="+retrive+
                ",\n" + " retrievePassThrough="+passThrough+
                ",\n" + " convert="+convert+
                ",\n"+
                '}';
    }

    /**
     * One Retrive element: each nested Column becomes a map of its name, value and actualvalue
     * attributes, and the Entities attribute lists the entities this block serves.
     */
    class  Retrive{

        private ArrayList<HashMap<String,String>> retrive = new ArrayList<>();
        private ArrayList<String> entities = new ArrayList<>();

        public Retrive(Element  retriveElement) {

            NodeList columnList = retriveElement.getElementsByTagName("Column");
            for(int i=0;i<columnList.getLength() ;i++){
                Element columnElement = (Element)columnList.item(i);
                HashMap<String,String> columnMap =new HashMap<>();
                columnMap.put("name",columnElement.getAttribute("name"));
                if(columnElement.getAttribute("value")!=null) {
                    columnMap.put("value",columnElement.getAttribute("value"));
                }
                if(columnElement.getAttribute("actualvalue")!=null) {
                    columnMap.put("actualvalue",columnElement.getAttribute("actualvalue"));
                }
                retrive.add(columnMap);
            }
            // Entities="A,B" gives ["A", "B"]; spaces around commas stay part of the names.
            String[] entitiesStr = retriveElement.getAttribute("Entities").split(",");
            if(entitiesStr.length > 0){
               entities.addAll(Arrays.asList(entitiesStr));
            }

        }

        public ArrayList<String> getEntityList() {
            return entities;
        }

        public ArrayList<HashMap<String, String>> getRetriveList() {
            return retrive;
        }

        public boolean checkEntity(String entity){
            return entities.contains(entity);
        }


        @Override
        public String toString() {
            return "\nRetrive{" +
                    " entities =" + entities +
                    " retrive = " + retrive +
                    "}";
        }
    }

    /**
     * One value element under a Pass-Through: its name and value, plus the text of its pre-append
     * and post-append attributes.
     */
    class PassThroughValue{
        String name;
        String value;
        String preAppend =null;
        String postAppend =null;

        public PassThroughValue(Element  valueElement) {

          name= valueElement.getAttribute("name");
          value = valueElement.getAttribute("value");
          if(valueElement.getAttribute("pre-append")!=null) {
              preAppend = valueElement.getAttribute("pre-append");
          }
            if(valueElement.getAttribute("post-append")!=null) {
                postAppend = valueElement.getAttribute("post-append");
            }
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public String getPreAppend() {
            return preAppend;
        }

        public void setPreAppend(String preAppend) {
            this.preAppend = preAppend;
        }

        public String getPostAppend() {
            return postAppend;
        }

        public void setPostAppend(String postAppend) {
            this.postAppend = postAppend;
        }

        @Override
        public String toString() {
            return "PassThrough{" +
                    "name='" + name + '\'' +
                    ", value='" + value + '\'' +
                    ", preAppend='" + preAppend + '\'' +
                    ", postAppend='" + postAppend + '\'' +
                    '}';
        }
    }

     /**
      * One Column entry of the Convert element. Its name attribute may list several columns, and
      * all of them use the converter given by coverterName and coverterType.
      */
     class Convert{

        ArrayList<String> colNames = new ArrayList<>();

        String converterName;
        String converterType;
        protected boolean convertInCentral = false;

        public boolean isConvertInCentral() {
            return convertInCentral;
        }

        public Convert(Element columnElement) {

            String name = columnElement.getAttribute("name");
            // name="COL_A,COL_B" gives two column names; copying into a new ArrayList keeps the
            // list growable, unlike the fixed-size Arrays.asList view.
            colNames = new ArrayList<>(Arrays.asList(name.split(",")));
            converterName = columnElement.getAttribute("coverterName");
            converterType = columnElement.getAttribute("coverterType");
            // Decides whether convertRow applies this entry when running on the central server.
            if(columnElement.getAttribute("processCentral") != null && columnElement.getAttribute("processCentral").equals("true")) {
                convertInCentral = true;
            }
        }

        public ArrayList<String> getColNames() {
            return colNames;
        }

        public void setColNames(ArrayList<String> colNames) {
            this.colNames = colNames;
        }

        public String getConverterName() {
            return converterName;
        }

        public void setConverterName(String converterName) {
            this.converterName = converterName;
        }

        public String getConverterType() {
            return converterType;
        }

        public void setConverterType(String converterType) {
            this.converterType = converterType;
        }

        @Override
        public String toString() {
            return "Convert{" +
                    " colNames=" + colNames +
                    ", coverterName='" + converterName + '\'' +
                    ", coverterType='" + converterType +
                    ", convertInCentral=" + convertInCentral +
                    '}';
        }
    }


    /**
     * Starts a new row with the same type and table name, lets each applicable converter fill it
     * in turn, and then copies every column in colNameList from the original row into it. The
     * username entry of converterValues is cast to String for the log entries.
     */
    public MickeyOrMap convertRow(MickeyOrMap row,HashMap<String,Object> converterValues,ArrayList colNameList)throws Exception{
        DeviceMigrationLogs.getInstance().addDebugLog("Going to convert the row "+row,tableName, DeviceMigrationLogs.CONVERT,(String)converterValues.get("username"));


        MickeyOrMap toRet = new MickeyOrMap(row.getType(),row.getTableName());
        Iterator<Convert> itr = convert.iterator();
        while(itr.hasNext()){
            Convert convertValue = itr.next();
            //On central, only converters flagged with processCentral are applied.
            if(!NmsUtil.isCentral || convertValue.isConvertInCentral()) {
                ArrayList<String> colnames = convertValue.getColNames();
                String key = convertValue.getConverterType();


                // The running toRet is passed in and replaced by the result, so each converter
                // sees the changes of those before it.
                toRet = RowConverters.convertRow(row, converterValues, colNameList, colnames, tableName, key, convertValue.getConverterName(), toRet);
            }
        }

        //A row marked for deletion is returned without the other column values
        if(toRet.isDeleteRowSet()){
            return toRet;
        }

        // Now merge the remaining values from the old to new(toRet) row
        Iterator colIterator = colNameList.iterator();
        while (colIterator.hasNext()) {
            String colName = (String) colIterator.next();
            // Runs after all converters, taking each value from the unconverted row.
            toRet.set(colName, row.get(colName));
        }

         DeviceMigrationLogs.getInstance().addDebugLog("converted row "+toRet,tableName,DeviceMigrationLogs.CONVERT,(String)converterValues.get("username"));

         return toRet;

    }


    /**
     * Subclasses send pass-through data for the given rows, using the same deviceValues map that
     * retriveRows and convertRows receive.
     */
    public abstract void sendRetrievePassThroughData(Object rows,HashMap<String,Object>deviceValues)throws Exception;

    /**
     * Linear search in document order. When no block lists the entity, it throws instead of
     * returning null.
     */
    public Retrive getRetriveForEntity(String entity) throws Exception{
        Retrive r = null;
        for(Retrive r1 : retrive){
            if(r1.checkEntity(entity)) {
                r = r1;
                break;
            }
        }
        if(r == null){
            throw new Exception("error in getting rows");
        }
        return r;
    }
    /**
     * retriveRows reads rows using the state in deviceValues, convertRows changes them and
     * insertRows writes them for the given user. Each subclass decides the concrete type of the
     * rows object.
     */
    public abstract Object retriveRows(HashMap<String,Object> deviceValues)throws Exception;
    public abstract Object convertRows(Object rows,HashMap<String,Object> deviceValues)throws Exception;
    public abstract void insertRows(Object rows,String userName)throws Exception;

}
