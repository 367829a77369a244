package com.me.opmanager.extranet.utils.server;

import com.adventnet.management.transaction.PreparedStatementWrapper;
import com.adventnet.me.itom.framework.fos.ITOMFosUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.security.authorization.Coding;
import com.me.opmanager.itomee.SharedFolderConnectionChecker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Checks whether the given path is a shared folder (UNC path) or a local path, then creates the appropriate instance.
 */
 public class FileHandler {

	/**
	 * Prepared statement id set by initializerForStaticBlock. It stays -1 until that runs with
	 * role 1 or 2.
	 */
	private static int  credentialSelectID    = -1;
    /**
     * Shared-folder details shared by every FileHandler. An empty map means local storage, and
     * getFileStorageType then returns 3.
     */
    private static Map <String,String> credentials=new HashMap<String,String>();
    private static Object synObj = new Object();
    private static boolean networkShareDisconnected = false;
    private static int timeoutPeriod = 1;

    //Instances
    SharedFileIfc   ifcInstance = null;
    File            fileInstance = null;

	/**
	 * A path starting with "\\" or "//" is type 1 and gets a SharedFileImpl. Any other path,
	 * including null, is type 3 and gets a plain File. Exactly one of ifcInstance and fileInstance
	 * is set by this constructor.
	 */
	public FileHandler(String fileUrl) {

		  	
		  if(getSharedFileType(fileUrl) == 3) {
		         fileInstance = new File(fileUrl);
		  }
		  else {
		     
             switch(getSharedFileType(fileUrl))    {
              
	          case    1:
	                                                   ifcInstance = new SharedFileImpl();
	                                                   	SharedFileImpl sharedFile = (SharedFileImpl)ifcInstance;
	                                                   	sharedFile.getSharedFileInstance(fileUrl);
	
	                                                   	break;
				default: 
					
					 break;
                      
	        }
              // Track whether the network share is currently disconnected
              if(SharedFolderConnectionChecker.isNetworkShareDisconnected())
      		  {
            	OpManagerLogger.DISTOUT.log("FileHandler : Network share disconnected, so state folder reset to local ", 3);
      			if ( !FileHandler.networkShareDisconnected )
      			{
      				FileHandler.networkShareDisconnected = true;
      			}
      		}
      		else
      		{
      			FileHandler.networkShareDisconnected = false;
      		}
		  	
		  }
    }

     public static Object getSyncObject(){

           return FileHandler.synObj;
     }
     
    /*
     * Used to return whether the state folder's network share is in disconnected condition
     */
     public static boolean isNetworkShareDisconnected()
     {
     	return FileHandler.networkShareDisconnected;
     }
     
	/**
	* Returns the local state folder path for a UNC path; other paths are returned unchanged.
	* @param uncPath path of the file
	* @return localFolderPath
	*/
	public static String getLocalStateFolderUrl(String uncPath){

         String localFolderPath = uncPath;
         // For a UNC path, the leading configured url plus one separator character is replaced by
         // rootDir + "state". If url is "\\\\h\\s" (6 characters) and the path is
         // "\\\\h\\s\\a.txt", the result is rootDir + "state" + separator + "a.txt". This requires
         // credentials to hold "url" and the path to begin with it.
         if(uncPath.startsWith("\\") ||  uncPath.startsWith("//"))
		 	localFolderPath = PureUtils.rootDir+"state"+File.separator+uncPath.substring((credentials.get("url").length()+1));
         
         return localFolderPath;
	}


    public static int getFileStorageType() {

    	if(credentials.size()>0){
             // Throws NumberFormatException when "type" is missing or not numeric.
             return Integer.parseInt(credentials.get("type"));
        }
        else {
        	return 3;
        }
    }

    public  int getSharedFileType(String defaultPath) {

        if ( (defaultPath != null) && (defaultPath.startsWith("\\") || defaultPath.startsWith("//")) ){
           		return 1;
        }
        return 3;
    }

    /**
     * Returns a path under the shared url only for storage type 1. Any other type, missing
     * credentials, or a parse failure falls back to the local state folder.
     */
    public static String getFilePath(String fileName) {

        try {
            if(credentials.size()>0){
                int folderType = Integer.parseInt(credentials.get("type"));
                switch(folderType){

                    case 1  :  return credentials.get("url")+File.separator+fileName;

                    default :  break;
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return PureUtils.rootDir+"state"+File.separator+fileName;
    }

    /**
     * Role 2 reads the folder row for this probe's region, and role 1 reads the row with BATCHID
     * -1. Any other role returns early and leaves credentials empty. This must run before
     * getSharedCredentials, because that method uses credentialSelectID.
     */
    public static void initializerForStaticBlock(int serverRole){
           try {
        	   if(serverRole == 2) {
        		   credentialSelectID = NmsUtil.relapi.getPreparedStatementID("SELECT * from SharedStateFolderDetails where BATCHID=(select PROBEID from ManagedObject where TYPE='Region')");
        	   }
        	   else if(serverRole == 1) {
        		   credentialSelectID = NmsUtil.relapi.getPreparedStatementID("SELECT * from SharedStateFolderDetails where BATCHID=-1");
        	   }
        	   else {
        		   return;
        	   }
        	   credentials = getSharedCredentials();
               switch(getFileStorageType()){


                  case 1   :  SharedFileImpl.initializeBlock();
                              break;

                  default  :  break;
                              

               }//switch          
           }
           catch ( Exception ex ){

               ex.printStackTrace() ;
           }
    }

    public File getFileInstance(){
          return fileInstance;
    }


    /**
     * Returns the shared instance only when credentials are loaded with type 1. In every other
     * case it returns null, even if ifcInstance was set.
     */
    public SharedFileIfc getSharedFileInstance(){

         try{
              
              
            if(credentials.size()<=0){
                    
                    return null;
            }  
            int folderType    = Integer.parseInt(credentials.get("type"));              
            
			SharedFileIfc ifcObj =null;

			switch(folderType){            

                case 1   : ifcObj = (ifcInstance);  
                                                break;

				default         :   
                                                return null;                
            }                   

            return ifcObj;

         }catch(Exception ex){
         
            ex.printStackTrace();
            return null;
         }
    }

	public static int getTimeoutPeriod() {

		return timeoutPeriod;
	}

	/**
     * Returns the shared state folder details: url and type, and for database entries also id, user name,
     * password, domain, host name and folder. Returns an empty map if reading the database fails.
     */
	public static  Map <String,String> getSharedCredentials(){

		Map<String,String> credentials = new HashMap <String,String>();

    	// With FOS enabled, the FOS state folder is used as a type 1 share, and the database is
    	// not read.
    	if(ITOMFosUtil.getInstance().isMickeyFosEnabled()){

			credentials.put("url",ITOMFosUtil.getInstance().getFOSStateFolder());
			credentials.put("type","1");

		}
		else {
			PreparedStatementWrapper ps      =   NmsUtil.relapi.fetchPreparedStatement(credentialSelectID);
			ResultSet               rs      =   null;
			try{
				PreparedStatement stat =   ps.getPreparedStatement();
				rs      =   NmsUtil.relapi.executeQuery(stat);
				// If several rows match, each row overwrites the previous one, so the last row
				// wins. With no rows the map stays empty, which callers treat as local storage.
				while ( rs.next() ) {
					credentials.put("id",rs.getString("BATCHID"));
					credentials.put("userName",rs.getString("USERNAME"));

					String passwd = rs.getString("PASSWORD");

					// The stored password is decoded through Coding.convertFromBase before it is
					// kept in the map.
					credentials.put("password", (passwd!=null) ?  Coding.convertFromBase(passwd) : null);

					credentials.put("domain",rs.getString("DOMAINNAME"));
					credentials.put("type",rs.getString("SHAREDTYPE"));

					credentials.put("url",rs.getString("SHAREDURL"));

					String url = rs.getString("SHAREDURL");

					// Expects the form "\\\\host\\folder...". For "\\\\h1\\share\\x", hostName is
					// "h1" and folder is "share\\x". A url without a backslash after position 2
					// throws, and the whole map is then discarded as empty.
					if(url != null) {
						credentials.put("hostName",url.substring(2, url.indexOf("\\",2)));
						credentials.put("folder",url.substring(url.indexOf("\\",2)+1));
					}

				}
			}catch(Exception e){
				e.printStackTrace();
				// Any failure returns an empty map, so callers fall back to local storage.
				return new HashMap<String,String>();
			}finally {
				// The statement is returned to the pool before the result set is closed.
				NmsUtil.relapi.returnPreparedStatement(ps);
				try {
					if(rs!=null){
						rs.close();
					}
				} catch (Exception e) {}

			}


    	}


    	return credentials;
    }


     /**
    * Tests wheather the file or directory denoted by this abstract pathname exists.
    * @return Returns the status wheather it exists
    */
    public  boolean exists() {

            try{
                 // These delegating methods use fileInstance when it is set, and otherwise
                 // ifcInstance. When neither is set, the exception is caught here and false is
                 // returned.
                 return ( (fileInstance != null) ? fileInstance.exists() : ifcInstance.exists() );
            }catch(Exception ex){

                ex.printStackTrace();
                return false;
            }
       }

     /**
    * Creates a new, empty file named by this abstract pathname if and only if a file with this name does not yet exist.
    */
   public  void createNewFile() {

           try {               
               if(ifcInstance != null)
                  ifcInstance.createNewFile();
               else if(fileInstance != null)
                  fileInstance.createNewFile();


            }catch(Exception ex ){
                ex.printStackTrace();
            }

     
   }

    /**
    * Returns the name of the file or directory denoted by this abstract pathname.
    *
    * @return Returns the Name of the file.
    */
    public  String getName() {
            
            try {
                if(ifcInstance != null)
                  return ifcInstance.getName();
                else if(fileInstance == null)
                  return null;
                else
                  return fileInstance.getName();     
                        
            }catch(Exception e){
                e.printStackTrace();
                return null;
            }

           
        
    }


    /**
    * Returns the length of the file denoted by this abstract pathname.
    *
    * @return returns the length of the file.
    */
    public long length() {
           try {

              return (fileInstance != null) ? fileInstance. length() : ifcInstance.getLength();

            }catch(Exception exp ){
               exp.printStackTrace();
               return 0;
            }
           
    }
        
        
   /**
    * Deletes the file or directory denoted by this abstract pathname.
    *
    * @return returns the status of the file.
    */
    public boolean delete() {
          try{

             return ( (fileInstance != null) ? fileInstance.delete() :  ifcInstance.delete());

		  }catch(Exception ex){
		  	ex.printStackTrace();
		  }
           return  false;
    }


     /**
    *  Returns the canonical pathname string of this abstract pathname.
    *
    * @return Returns the Path in canonical form.
    */
   public  String getCanonicalPath() {
          
          try{
		  
            return ( (fileInstance != null) ? fileInstance.getCanonicalPath() :  ifcInstance.getCanonicalPath());

		  }catch(Exception ex){
		  	ex.printStackTrace();
		  }
           return  null;
        
  }


   /**
    *  Returns the  absolute path.
    *
    * @return Returns the Absolute Path.
    */
    public  String getAbsolutePath() {

      // Not guarded by a catch, so a NullPointerException propagates when neither instance is set.
      // The same applies to getPath, mkdir, mkdirs, list, toString, toURL and getFile.
      return ( (fileInstance != null) ? fileInstance.getAbsolutePath() :  ifcInstance.getAbsolutePath());

    }

    /**
    * Converts this abstract pathname into a pathname string.
    *
    * @return Returns the Path.
    */
    public  String getPath() {

        return ((fileInstance != null) ? fileInstance.getPath() :  ifcInstance.getPath());
    }



    /**
    * Creates the directory named by this abstract pathname.
    *
    * @return Returns the Status of the directory.
    */
     public  boolean mkdir() throws Exception{

   
        return  ( (fileInstance != null) ? fileInstance.mkdir() :  ifcInstance.mkdir());

     }



    /**
    * Creates the directory named by this abstract pathname, including any necessary but nonexistent parent directories.
    *
    * @return Returns the Status of the directory.
    */
    public  boolean mkdirs() throws Exception{

       return  ((fileInstance != null) ? fileInstance.mkdirs() :  ifcInstance.mkdirs());

    }


   /**
    * Returns InputStream of the File.
    *
    * @return Returns the InputStream of the file
    */
    public InputStream getInputStream() throws FileNotFoundException {
           
           try {
                if(fileInstance != null)
                   return new FileInputStream(fileInstance);
                else if(ifcInstance == null)  
                   return null;
                else
                   return  ifcInstance.getInputStream();
                   
            }
             catch(FileNotFoundException fnf) {
               // FileNotFoundException is rethrown so callers can tell a missing file apart. Any
               // other failure returns null.
               throw fnf;
             }
             catch(Exception ex ){
                ex.printStackTrace();
                return null;
             }

       
    }


    /**
    * Returns Outputstream of the File.
    *
    * @return Returns OutputStream of the File
    */
    public OutputStream getOutputStream() {
            
             try {

                if(fileInstance != null)
                   return new FileOutputStream(fileInstance);
                else if(ifcInstance == null)  
                   return null;
                else
                   return  ifcInstance.getOutputStream();

            }catch(Exception ex ){
                ex.printStackTrace();
                return null;
            }
      
    }

    /**
    * Tests whether the file denoted by this abstract pathname is a directory.
    *
    * @return Returns the status whether it is directory or not.
    */
     public boolean isDirectory() {

           try {

                return ( (fileInstance != null) ? fileInstance.isDirectory() :  ifcInstance.isDirectory());

            }catch(Exception ex ){
            
                ex.printStackTrace();
                return false;
            }
    
    }
    
    
    /**
    * Tests whether the file denoted by this abstract pathname is a file.
    *
    * @return Returns the status whether it is file or not.
    */
    public boolean isFile() {

         try {

                return ( (fileInstance != null) ? fileInstance.isFile() :  ifcInstance.isFile());

            }catch(Exception ex ){
            
                ex.printStackTrace();
                return false;
            }
    
    
    }

    /**
    * Returns an array of strings naming the files and directories in the directory denoted by this abstract pathname.
    *
    * @return Returns the list .
    */
    public String[] list() throws Exception{
     
           return  ( (fileInstance != null) ? fileInstance.list() :  ifcInstance.list());

    }


     /**
    * Returns an array of abstract pathnames denoting the files and directories in the directory denoted by this abstract pathname.
    *
    * @return Returns the Array of abstract pathnames.
    */
    public Object[] listFiles() {

              try {

                    return (fileInstance != null) ? fileInstance.listFiles() :  ifcInstance.listFiles();                  

		          }catch(Exception e){
                      e.printStackTrace();
                      return null;
			      }
	     
    }
    

    /**
    * Renames the file denoted by this abstract pathname.
    *
    * @return Returns true if the file was renamed.
    */
    public boolean renameTo(Object dest) {

		      try{
                   if(fileInstance != null)
                       return fileInstance.renameTo((File)dest);
                   else     
                       return ifcInstance.renameTo(dest);

		      }catch(Exception e) {
		           e.printStackTrace();
		           return false;
		      }
		 
    }

    /**
    * Converts this abstract pathname into a pathname string.
    *
    * @return Returns the Path in String .
    */
    public  String toString() {
      
           return (fileInstance != null) ? fileInstance.toString() :  ifcInstance.toString();
    
    }


    /**
    * Converts the abstract pathname into a URL.
    *
    * @return Returns the URL .
    */

           public URL toURL() throws MalformedURLException {

           return (fileInstance != null) ? fileInstance.toURL() :  ifcInstance.toURL();
    
    }

    public Object getFile(){
           
         return (fileInstance != null) ? fileInstance :  ifcInstance.getFile();
    }

}
