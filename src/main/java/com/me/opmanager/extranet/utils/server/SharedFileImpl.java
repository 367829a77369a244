/*
 * Wraps one java.io.File for a shared-folder path behind the SharedFileIfc operations. FileHandler
 * creates an instance and calls getSharedFileInstance to set the wrapped file. The delegating
 * methods then use that file, so calling them first throws NullPointerException, except
 * createNewFile and renameTo, which check for null. initializeBlock caches the shared folder url
 * in a static field, and checkNetworkConnectivity probes the share by creating and then removing a
 * temporary directory.
 */
package com.me.opmanager.extranet.utils.server;

import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

/**
 * SharedFileImpl is used to provide facilities for manipulating PathNames and Files.
 */
public class SharedFileImpl implements SharedFileIfc {

        /**
         * Null until getSharedFileInstance sets it; each call replaces it.
         */
        File file = null;
    /**
     * Shared by all instances; set only by initializeBlock and left unchanged when the credential
     * map is empty.
     */
    private static String url  = null;
    

	public SharedFileImpl(){
	}

	
	public static void initializeBlock(){

		 try{
          
           Map <String,String> credentials = FileHandler.getSharedCredentials();
           if(credentials.size()>0){ 
                    url                    = credentials.get("url");
           }
         
         }catch(Exception e){
         	e.printStackTrace();
         }
 
         
	}

	/**
	 * new File does not touch the disk, so the path need not exist; the catch covers a null name,
	 * for which File throws NullPointerException.
	 */
	public File getSharedFileInstance(String fileName){

            try{
                  file = new File(fileName);
                  return file; 
	        }
            catch(Exception e){                
             e.printStackTrace();
             return null;
            }

	}

	/**
	 * Instead of entering into i/o exception, we can do simple test to check whether SharedFolder is connected or not
	 * For this to achieve,create a temporary directory inside state folder. if it returns true, we can be sure that
	 * SharedFolder is connected else we cannot write into SharedFolder. The temporary directory is deleted afterwards.
	 */
	public boolean checkNetworkConnectivity() {
		boolean retVal = false;
		try {
			// Reads the credentials again on each call instead of using the cached url; if there
			// is no url entry, new File(null) throws NullPointerException, which the catch turns
			// into false.
			File stateFolder = new File(FileHandler.getSharedCredentials().get("url"));
			String tempDirName = "Test-"+System.currentTimeMillis();
			String targetDir = stateFolder.getAbsolutePath()+File.separator+tempDirName;
			File testDir = new File(targetDir);
			// The result of mkdir is the answer, so false also covers a directory that already
			// exists with this timestamp name; the test directory is removed only when it was
			// actually created.
			retVal = testDir.mkdir();
			if(retVal && testDir.isDirectory())
			{
				testDir.delete();
			}
			
		}
		catch(Exception ex)
		{
			OpManagerLogger.DISTOUT.log("[SharedFileImpl.checkNetworkConnectivity] : Network share disconnected, so returning false", 3);
			return false;
		}
		return retVal;
	}

	public int getSharedFileType(){

         return 1;
	}

	public boolean canRead() throws Exception
	{
		return file.canRead();
	}

	public boolean canWrite() throws Exception
	{
		return file.canWrite();
	}

	public boolean exists() throws Exception
	{
        return file.exists();
	}

	public void createNewFile() throws Exception
	{
        if(file != null)
                file.createNewFile();
	}

	public boolean delete() throws Exception{

           return file.delete();
	}


	/**
	 * Returns null on failure: a SecurityException is swallowed without output, while an
	 * IOException is printed.
	 */
	public String getCanonicalPath()
	{
		String sPath = null;
		try
		{
			sPath = file.getCanonicalPath();
		}
		catch(SecurityException e){

		}catch(IOException e){
		   e.printStackTrace();
		}

           return sPath;
	}



	public String getName()
	{
    	try{
             return file.getName();

    	}catch(SecurityException e){

             e.printStackTrace();
    	     return null;
		}

	}

	
	/**
	 * Returns 0 when the length cannot be read, the same value File.length gives for a missing or
	 * empty file.
	 */
	public long getLength()
	{

		try
		{
			return file.length();

		}catch(Exception e){

			e.printStackTrace();
		}
		return 0;
	}


	public String getAbsolutePath()
	{
		return file.getAbsolutePath();
	}


	public String getPath()
	{
		return file.getPath() ;
	}

	public boolean mkdir() throws Exception
	{
		return file.mkdir();
	}

	public boolean mkdirs() throws Exception
	{
		return file.mkdirs();
	}

	public InputStream getInputStream() throws IOException
	{
     
			return  new FileInputStream(file);
	}

	public OutputStream getOutputStream() throws IOException
	{
     
		return  new FileOutputStream(file);
	}

	public boolean isDirectory() throws Exception
	{
		try
		{
			return file.isDirectory();

		}catch (Exception e){
        
        	throw e;
		}
	}
    

   public boolean isFile() throws Exception{

		try
		{
			return file.isFile();

		}catch (Exception e){
			throw e;
		}
    }


    public  String[] list() throws Exception
	{

		try
		{
			return file.list();

		}catch (Exception e){
			throw e;
		}
	}


   public Object[] listFiles() throws Exception
   {

       return file.listFiles();
   }

   /**
    * A null wrapped file gives false instead of an exception; dest must be a File or the cast
    * throws ClassCastException.
    */
   public boolean renameTo(Object dest) throws Exception{

       return file != null && file.renameTo((File)dest);
   }

   
	public  URL toURL() throws MalformedURLException {

             return file.toURL();
    }

    public  Object getFile(){

            return file;
    }

}
