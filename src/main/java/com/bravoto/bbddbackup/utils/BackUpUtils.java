/*
 * Finds dated full-backup archives in a backup directory and copies, deletes and normalises files
 * and paths around them. Full copies are named by the day pattern of sd plus ".zip", while names
 * containing "__" come from the longer pattern of sdl and are skipped as delta copies. The two
 * lookup methods scan the directory with sd, using a sentinel date as "nothing found", and return
 * an empty string when no copy qualifies or an exception occurs. The copy and delete helpers
 * recurse through directory trees.
 */
package com.bravoto.bbddbackup.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BackUpUtils {

	 /**
	  * Day-level pattern shared by every method here; full backup names start with it, so both
	  * parsing and naming depend on it.
	  */
	 final static SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd");
	 /**
	  * Second-level pattern whose "__" separator is what the lookup methods test for to tell delta
	  * copies apart from full ones.
	  */
	 final static SimpleDateFormat sdl = new SimpleDateFormat("yyyy-MM-dd__HH-mm-ss");


     public static Connection getConnection(String connectionString) throws Exception {
          Connection con = DriverManager.getConnection(connectionString);
          return con;

     }

     /**
      * Returns the base path joined with the newest full copy's date, without ".zip", or an empty
      * string when none is found.
      */
     public static String getLastBackupCopyPath(String proyectBBDDPath) {
 		System.out.println("[getLastBackupCopyPath]:: proyectBBDDPath: "+proyectBBDDPath);
    	 String path = "";
    	  try {
    		  Date lastBackupDate = sd.parse("1900-01-01");
    		  sd.parse(formatDate());
    		  //comprova si ja s'ha fet la copia d'avui, és el màxim que es pot tenir
    		  if (new File(proyectBBDDPath + formatDate() + ".zip" ).exists()) {
    			  return proyectBBDDPath +formatDate();
    		  }

    		  //busca l'última copia i la retorna
    		  File backupDir = new File(proyectBBDDPath);
      		  // parse(String) reads only the leading date and ignores the rest, so a name like the
      		  // day pattern plus ".zip" parses; a name that does not start with a date throws, and
      		  // the catch returns the empty path.
      		  File backupFiles[] = backupDir.listFiles();
      		  for (int i=0; i < backupFiles.length;i++) {
      			  String bckupName = backupFiles[i].getName();

      			  //exclou les copies delta
      			if (bckupName.indexOf("__") > -1) continue;
  				Date fileDate = sd.parse(bckupName);

      			  if (fileDate.compareTo(lastBackupDate) > 0) lastBackupDate = fileDate;
      		  }
      		  // Still holding the sentinel means no full copy was seen, including an empty
      		  // directory.
      		  if (lastBackupDate.compareTo(sd.parse("1900-01-01")) == 0) return "";
      		  else {
      			System.out.println("[getLastBackupCopyPath]:: retorna:: "+proyectBBDDPath + sd.format(lastBackupDate));
      			  return proyectBBDDPath + sd.format(lastBackupDate);
      		  }

    	  }catch (Exception e) {
    		  e.printStackTrace();
    		  System.out.println("[getLastBackupCopyPath]:: error: retorna "+path);

    	  }
    	  return path;
     }

     /**
      * Returns, with forward slashes, the ".zip" path of the copy for copyDate if it exists;
      * otherwise that of the latest full copy dated strictly before copyDate, or an empty string.
      */
     public static String getCompleteBackupCopyPath(String proyectBBDDPath,String copyDate) {
  		System.out.println("[getCompleteBackupCopyPath]:: proyectBBDDPath: "+proyectBBDDPath+" - copyDate: "+copyDate);

     	 String path = "";

     	//comprova si ja existeix aquesta data, es el màxim que es pot tenir
   		  if (new File(proyectBBDDPath + copyDate + ".zip" ).exists()) {
   			  return formatPath(proyectBBDDPath + copyDate + ".zip");
   		  }

     	  try {
      		  Date backupDate = sd.parse(copyDate);
     		  Date lastBackupDate = sd.parse("1900-01-01");
     		  File backupDir = new File(proyectBBDDPath);
       		  File backupFiles[] = backupDir.listFiles();
       		  for (int i=0; i < backupFiles.length;i++) {
       			  String bckupName = backupFiles[i].getName();

       			  //exclou les copies delta
       			if (bckupName.indexOf("__") > -1) continue;
   				// Drops the last four characters (".zip") before parsing, so the name must be at
   				// least that long.
   				Date tmpDate = sd.parse(bckupName.substring(0,bckupName.length()-4));

       			 // Keeps the maximum among dates earlier than the requested one, so later copies
       			 // never qualify.
       			 if ((tmpDate.compareTo(backupDate) < 0) && (tmpDate.compareTo(lastBackupDate) > 0)) lastBackupDate = tmpDate;
       		  }
       		  if (lastBackupDate.compareTo(sd.parse("1900-01-01")) == 0) return path;
       		  if (lastBackupDate.compareTo(backupDate) == 0)
       			path = proyectBBDDPath + sd.format(backupDate)+ ".zip";
       		else
       			path = proyectBBDDPath + sd.format(lastBackupDate)+ ".zip";

     	  }catch (Exception e) {
    		  e.printStackTrace();
    		  return path;
     	  }
  		System.out.println("[getLastBackupCopyPath]:: getCompleteBackupCopyPath "+formatPath(path));

    	  return formatPath(path);
     }

     /**
      * Returns the text from the first "/" onward, checking "/" before "\\"; for example "dir/a/b"
      * gives "/a/b", and a string with neither is returned unchanged.
      */
     public static String getRelativePath(String f) {
    	 try {
        	 if (f.indexOf("/") > -1)
        		 return f.substring(f.indexOf("/"),f.length());
        	 else if (f.indexOf("\\") > -1)
        		 return f.substring(f.indexOf("\\"),f.length());
        	 else return f;

    	 }catch (Exception e) {
    		 e.printStackTrace();
    	 }
    	 return f;
     }

     public static String formatConnectionString(String con) {
      	// Converts forward slashes to the platform separator, the opposite direction of
      	// formatPath.
      	con = con.replace("/", File.separator);
      	return  con;
      }

      public static String formatPath(String con) {
         	con = con.replace("\\","/");
         	return  con;
         }
      public static String formatDate() {
    	  return  sd.format(new Date());
      }

      public static String formatLongDate() {
    	  return  sdl.format(new Date());
      }



    /**
     * A file argument is copied directly; for a directory, mkdir creates only the last level, so
     * dstDir's parent must exist before recursion fills it.
     */
    public static void copyDirectory(File srcDir, File dstDir) throws IOException
    {
      if (srcDir.isDirectory())
      {
          if (!dstDir.exists()) {
              dstDir.mkdir();
          }

          String[] children = srcDir.list();
          for (int i=0; i<children.length; i++) {
              copyDirectory(new File(srcDir, children[i]),
                      new File(dstDir, children[i]));
          }
      }
      else {
          copy(srcDir, dstDir);
      }
    }


     /**
      * Copies in 1024-byte chunks, overwriting dst; read returns -1 at end of stream, which ends
      * the loop.
      */
     public static void copy(File src, File dst) throws IOException
     {
      InputStream in = new FileInputStream(src);
      OutputStream out = new FileOutputStream(dst);

      // Transfer bytes from in to out
      byte[] buf = new byte[1024];
      int len;
      while ((len = in.read(buf)) > 0) {
          out.write(buf, 0, len);
        }
        in.close();
        out.close();
     }

    /**
     * Empties dir but keeps it; subdirectories are removed whole through borraDir.
     */
    static public void borraDirFiles (File dir) {
         File[] f = dir.listFiles();
         if (f != null ) {
        	 for (int i =0; i < f.length;i++) {
        		 // Permissions are opened before deleting so read-only entries can still be
        		 // removed.
        		 f[i].setWritable(true);
        		 f[i].setExecutable(true);
        		 f[i].setReadable(true);
        		 if (f[i].isDirectory()) {
        			 borraDir(f[i]);
        		 }
        		 // Runs after the recursive call because File.delete fails on a non-empty
        		 // directory.
        		 if (!f[i].delete())
        			 System.out.println("Error al borrar "+f[i].getName());

        	 }
         }
    }

    /**
     * Deletes contents depth-first and then dir itself; failures on children are printed, not
     * thrown.
     */
    static public void borraDir (File dir) {
        File[] f = dir.listFiles();
        if (f != null) {
       	 for (int i =0; i < f.length;i++) {
       		 f[i].setWritable(true);
       		 f[i].setExecutable(true);
       		 f[i].setReadable(true);


       		 if (f[i].isDirectory()) {
       			 borraDir(f[i]);
       		 }
       		 if (!f[i].delete()) {
       			 System.out.println("Error al borrar "+f[i].getName());

       		 }

       	 }
        }
        dir.setWritable(true);
		 dir.setExecutable(true);
		 dir.setReadable(true);
        dir.delete();
   }

    /**
     * Same chunked copy as copy, but handles its own exceptions instead of declaring them.
     */
    public static void copyFile(File f1, File f2) {
        try{
                InputStream in = new FileInputStream(f1);
                OutputStream out = new FileOutputStream(f2);

                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0){
                        out.write(buf, 0, len);
                }
                in.close();
                out.close();
                System.out.println("File copied.");
        }
        catch(FileNotFoundException ex){
            System.out.println(ex.getMessage() + " in the specified directory.");
            // A missing source or an unopenable target is passed on to the caller unchecked. Other I/O
            // errors are only printed.
            throw new RuntimeException(ex);
        }
        catch(IOException e){
            System.out.println(e.getMessage());
        }
    }

 }
