package com.vmware.mobile.share.base;

import com.vmware.mobile.share.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class FileUtil {
	static final public String _HTTP_ROOT = "http://";
	static final public String _HTTPS_ROOT = "https://";
	static final public String _FILE_PROTOCOL_HEADER = "file://";
	private static final String _WINDOWS_ROOTC = "c:";
	private static final String _UNIX_ROOTC = "/cygdrive/c";
	private static final String _WINDOWS_ROOTD = "d:";
	private static final String _UNIX_ROOTD = "/cygdrive/d";
	
	private static final String _UNIX_ROOT = "/bv";
	
	private static Logger       _Logger = Logger.getLogger(FileUtil.class);
	
	/**
	 * Get the file name (with extension) from the path.
	 * 
	 * @param path
	 * @return
	 */	
	public static String getFileNameFromPath(String path){
		// '/' wins. Backslash is searched only when the path holds no '/', e.g. "dir\sub\f.txt"
		// gives "f.txt".
		int index = path.lastIndexOf('/');
		if(index >= 0) path = path.substring(index+1);
		else{
			index = path.lastIndexOf('\\');
			if(index >= 0) path = path.substring(index+1);
		}
		return path;
	}
	
	/**
	 * create temp file
	 * @param prefix
	 * @param extension
	 * @return
	 * @throws Exception
	 */
	public static String creatTempFileName(String prefix, String extension) throws Exception{
		// createTempFile creates an empty file on disk, not just a name. The prefix must be at
		// least three characters or it throws IllegalArgumentException.
		File tmpFile = File.createTempFile(prefix, extension);
		return tmpFile.getCanonicalPath();
	}
	
	/**
	 * get the free space of particular file location
	 * 
	 * @param fileLocationStr
	 * @return
	 * @throws Exception
	 */
	public static long getFreeSpace(String fileLocationStr) throws Exception{
		long freeSpace = 0;
		// Only os.name prefixes "Windows" and "Linux" are handled; any other system throws.
		if(System.getProperty("os.name").startsWith("Windows")){
			freeSpace = FileUtil.getFreeSpaceOnWindows(new File(fileLocationStr));
		} else if(System.getProperty("os.name").startsWith("Linux")){
			freeSpace = FileUtil.getFreeSpaceOnLinux(new File(fileLocationStr));
		} else {
			throw new UnsupportedOperationException("The method getFreeSpace(String path) has not been " +
					"implemented for this operating system.");
		}
		 
		return freeSpace;
		
	}
	
	private static long getFreeSpaceOnWindows(File fileLocation) throws IOException  {
		long freeSpace = -1;
		
		// The script always has the same name in the temp directory and is overwritten on each
		// call.
		File scriptFile = new File(System.getProperty("java.io.tmpdir"), "script.bat");
             
		PrintWriter p = new PrintWriter(new FileWriter(scriptFile, false));
		p.println("dir " + quoteForBatch(fileLocation.getAbsolutePath()));
		p.close();
		
		Process process = Runtime.getRuntime().exec(scriptFile.getAbsolutePath());
		InputStream reader = new BufferedInputStream(process.getInputStream());
  
		StringBuffer buffer = new StringBuffer();
		while(true){
			int c = reader.read();
			if(c == -1){
				break;
			}
			buffer.append((char)c);
		}	

		String outputText = buffer.toString();
  
		reader.close();
         
        // Only a line of dir output ending in "bytes free" is used. Its third token is the count
        // with commas removed, e.g. "2 Dir(s)  1,234,567 bytes free" gives 1234567. The result
        // stays -1 if no such line appears.
        StringTokenizer tokenizer = new StringTokenizer(outputText, "\n");
        while(tokenizer.hasMoreTokens()) {
        	String line = tokenizer.nextToken().trim();
        	if(!line.endsWith("bytes free")) {
        		continue;
        	} 
        	
        	StringTokenizer lineTokenizer = new StringTokenizer(line, " ");
        	lineTokenizer.nextToken();
        	lineTokenizer.nextToken();
        	
        	String bytesFreeStr = lineTokenizer.nextToken();
        	bytesFreeStr = bytesFreeStr.replaceAll(",", "");
        	
        	freeSpace = Long.parseLong(bytesFreeStr);
        	break;
        }
        return freeSpace;
	}
	
	/**
	 * A quote, CR or LF would end the quoted argument or the batch command line, so such paths are
	 * rejected. '%' is doubled so that batch does not expand it as a variable, e.g. C:\a%b becomes
	 * "C:\a%%b".
	 */
	private static String quoteForBatch(String path) throws IOException {
		if(path.indexOf('"') != -1 || path.indexOf('\r') != -1 || path.indexOf('\n') != -1) {
			throw new IOException("Invalid path: " + path);
		}
		return "\"" + path.replace("%", "%%") + "\"";
	}
	
	private static long getFreeSpaceOnLinux(File fileLocation) throws Exception  {
		long freeSpace = -1;
		
		Process process = Runtime.getRuntime().exec(new String[] {"df", "-k", fileLocation.getAbsolutePath()});
		InputStream reader = new BufferedInputStream(process.getInputStream());
  
		StringBuffer buffer = new StringBuffer();
		while(true){
			int c = reader.read();
			if(c == -1){
				break;
			}
			buffer.append((char)c);
		}
		
		String outputText = buffer.toString();
  
		reader.close();
         
        // The first line of df output is a header and is skipped. The fourth field of the next
        // line is taken; in df's default layout that is the available column. The result stays -1
        // if that line has fewer than four fields.
        StringTokenizer tokenizer = new StringTokenizer(outputText, "\n");
        tokenizer.nextToken();
        if(tokenizer.hasMoreTokens()) {
        	String line = tokenizer.nextToken();
        	StringTokenizer lineTokenizer = new StringTokenizer(line, " ");
        	if(lineTokenizer.countTokens() >= 4) {
        		lineTokenizer.nextToken();
        		lineTokenizer.nextToken();
        		lineTokenizer.nextToken();
        		String bytesFreeStr = lineTokenizer.nextToken();        	
        		freeSpace = Long.parseLong(bytesFreeStr) * 1024;
        	}
        } else {
        	throw new Exception("Can not read the free space of " + fileLocation.getAbsolutePath());
        }
        
        return freeSpace;
	}
	
	/**
	 * Read the file from path
	 * 
	 * @param path 
	 * @param os 
	 * @return
	 * @throws Exception
	 */
	public static int readFile(String path, OutputStream os) throws Exception {
		int totalLen = 0;
		InputStream is = null;
		try{
			File file = new File(path);
			is = new FileInputStream(file);
			totalLen = copyStream(os, is);
		}
		finally{
			if(is != null) is.close();
		}
		return totalLen;
	}
	
	/**
	 * decompress the gzip file
	 * @param fileName
	 * @param toStream output stream
	 * @return
	 * @throws Exception
	 */
	public static int gunzip(String fileName, OutputStream toStream) throws Exception {
		InputStream is = null;
		int totalLen = 0;
		try{
			is = new FileInputStream(fileName);
			totalLen = streamGunzip(is, toStream);
		}
		finally{
			if(is != null) is.close();
		}
		return totalLen;
	}
	
	/**
	 * decompress steam
	 * 
	 * @param fromStream
	 * @param toStream
	 * @return
	 * @throws Exception
	 */
	public static int streamGunzip(InputStream fromStream,OutputStream toStream) throws Exception {
		GZIPInputStream is = null;
		int totalLen = 0;
		try{
			is = new GZIPInputStream(fromStream);
			byte buff[] = new byte[4096];
			while(true){
				int len = is.read(buff);
				if(len == -1){
					break;
				}
				else{
					toStream.write(buff, 0, len);
					totalLen += len;
				}
			}
		}
		finally{
			// Closing the GZIPInputStream also closes fromStream, so the caller's stream is closed
			// on return.
			if(is != null) is.close();
		}
		return totalLen;
	}
	
	/**
	 * compress a file as a gzip
	 * @param path
	 * @param os
	 * @return
	 * @throws Exception 
	 */
	public static int gzip(String path, OutputStream os) throws Exception {
		int totalLen = 0;
		InputStream fromStream = null;
		try{
			fromStream = new FileInputStream(path);
			totalLen = streamGzip(fromStream, os);
		}
		finally{
			if(fromStream != null) fromStream.close();
		}
		return totalLen;
	}
	
	/**
	 * compress a stream as a gzip
	 * 
	 * @param is
	 * @param os
	 * @return
	 * @throws Exception
	 */
	public static int streamGzip(InputStream is,OutputStream os) throws Exception {
		GZIPOutputStream toStream = null;
		int totalLen = 0;
		try{
			toStream = new GZIPOutputStream(os);
			byte buff[] = new byte[4096];
			while(true){
				int len = is.read(buff);
				if(len == -1){
					break;
				}
				else{
					toStream.write(buff, 0, len);
					totalLen += len;
				}
			}
		}
		finally{
			// finish() writes the gzip trailer but leaves os open, so the caller still owns and
			// closes os.
			if(toStream != null) toStream.finish();
		}
		return totalLen;
	}
	
	/**
	 * Read the zip file from path
	 * 
	 * @param path path
	 * @param os output stream
	 * @return
	 * @throws Exception
	 */
	public static void readZipFile(String path, OutputStream os) throws Exception {
		ZipFile zipFile = null;
		try{
			zipFile = new ZipFile(path);
			Enumeration entries = zipFile.entries();
			// Only the first entry in zip order is read; an empty archive writes nothing. The
			// entry stream is closed with the ZipFile.
			if(entries.hasMoreElements()) {
				ZipEntry entry = (ZipEntry)entries.nextElement();
				InputStream is = zipFile.getInputStream(entry);
				copyStream(os, is);
			}
		}
		finally{
			if(zipFile != null) zipFile.close();
		}
	}
	
	/**
	 * Read from input stream and write into output stream
	 * 
	 * @param os
	 * @param is
	 * @return
	 * @throws Exception
	 */
	public static int copyStream(OutputStream os,InputStream is) throws Exception {
		int totalLen = 0;
		byte buff[] = new byte[4096];
		while (true) {
			int len = is.read(buff);
			if (len == -1) {
				break;
			} else {
				os.write(buff, 0, len);
				totalLen += len;
			}
		}
		return totalLen;
	}
	
	/**
	 * Copy file
	 * 
	 * @param toPath
	 * @param fromPath
	 * @throws Exception
	 */
    public static void copyFile(String toPath, String fromPath) throws Exception{
		FileInputStream is = null;
		FileOutputStream os = null;
		File fromFile = new File(fromPath);
		File toFile   = new File(toPath);
		
		try{
		    if(toFile.exists()) toFile.delete();	
			is = new FileInputStream(fromFile);
			os = new FileOutputStream(toFile);
			copyStream(os, is);
		}
		catch(Exception e){
			_Logger.error("Unable to copy file", e);
			if(toFile.exists()) toFile.delete();	
			throw e;
		}
		finally{
			close(is);
			close(os);
		}
	}
	    
	/**
	 * Read the text content of the file
	 * @param path
	 * @return
	 * @throws Exception
	 */
	public static String readTextFile(String path) throws Exception{
		byte []buff = readFile(path);		
		// readFile returns null for an empty file
		if(buff == null) return "";
		// Decodes with the platform default charset; writeTextFile encodes the same way.
		String str = new String(buff);
		return str;
	}
	
	/**
	 * Read the content of the file into memory
	 * 
	 * @param path
	 * @return
	 * @throws Exception
	 */
	public static byte[] readFile(String path) throws Exception{
		// Returns null, not an empty array, for a zero-length file. The length is cast to int.
		RandomAccessFile f = null;
		byte []buff = null;
		try{
			f = new RandomAccessFile(path, "r");
			int len = (int)f.length(); 
			if(len > 0){
				buff = new byte[len];
				f.read(buff, 0, len);
			}
		}
		finally{
			try{ if(f != null) f.close(); } catch(Exception e){}
		}
		return buff;
	}

	/**
	 * Write the string into a text file
	 * 
	 * @param path
	 * @param str
	 * @throws Exception
	 */
	public static void writeTextFile(String path, String str) throws Exception{
		byte []buff = str.getBytes();
		writeFile(path, buff);
	}

	/**
	 * Check if we can create a file at this location
	 * 
	 * @param path
	 * @throws Exception
	 */
	public static void checkForCreate(String path) throws Exception{
		// Missing parent directories are created and any existing file is deleted; nothing new is
		// created at path.
		String fileDir = getDirectory(path);
		if((fileDir != null) && (fileDir.length() > 0)){
			getCreateDirectory(fileDir);
		}
		try{
			File f = new File(path);
			if(f.exists()) f.delete();
		}
		catch(Exception e){
			throw e;
		}
		return;
	}

	/**
	 * Write the buffer to a file. If the file location does not already exist,
	 * it will be created.
	 * 
	 * @param path
	 * @param buff
	 * @throws Exception
	 */
	public static void writeFile(String path, byte []buff) throws Exception{
		RandomAccessFile f = null;
		try{
			String fileDir = getDirectory(path);
			if((fileDir != null) && (fileDir.length() > 0)){
				getCreateDirectory(fileDir);
			}
			try{
				File checkf = new File(path);
				if(checkf.exists()) checkf.delete();				
			}
			catch(Exception e){
				throw e;
			}
			// A "rw" RandomAccessFile does not truncate, so the old file is deleted first. Without
			// that, writing a shorter buffer would leave the old trailing bytes in place.
			f = new RandomAccessFile(path, "rw");
			f.write(buff);
		}
		finally{
			try{ if(f != null) f.close(); } catch(Exception e){}	
		}
	}
	
	/**
	 * Check for the existence of a file at this location
	 * 
	 * @param path
	 * @return
	 */
	public static boolean exists(String path) {
		File fDir = new File(path);
		return fDir.exists();		
	}
	
	/**
	 * Create a directory only if it is not already existing. If this path
	 * exists in the file system, the directory will not be created and 
	 * the method will return the same path.
	 * 
	 * @param path
	 * @return
	 */
	public static String getCreateDirectory(String path) {
		File fDir = new File(path);
		if(!fDir.exists()) {
			boolean okay = fDir.mkdirs();
			if(!okay) return null;
		}
		return path;		
	}

	/**
	 * Get a list of items in the directory
	 * 
	 * @param path
	 * @return
	 * @throws Exception
	 */
	public static String[] getDirectoryList(String path) throws Exception {
		File fDir = new File(path);
		String []list = fDir.list();		
		return list;
	}
	
	/**
	 * Get the directory path from a full file path
	 * 
	 * @param fullpath
	 * @return
	 */
	public static String getDirectory(String fullpath){
		String dir = new String();
		// Only File.separatorChar is searched, so on Unix "a\b\c.txt" yields "". Returns "" rather
		// than null when there is no separator; "/a/b/c.txt" gives "/a/b".
		int index = fullpath.lastIndexOf(File.separatorChar);
		if(index != -1){
			dir = fullpath.substring(0, index);
		}
		return dir;
	}
	
	/**
	 * Construct a path using two elements
	 * 
	 * @param p1
	 * @param p2
	 */
	public static String constructPath(String p1, String p2){
		String fullpathStr;
		if(!p1.endsWith(File.separator))
			fullpathStr = p1 + File.separator + p2;
		else 
			fullpathStr = p1 + p2;
		
		// After joining, separators are unified, e.g. on Unix ("a\b", "c") gives "a/b/c".
		if(File.separatorChar == '/')
			fullpathStr = fullpathStr.replace('\\', '/');
		else
			fullpathStr = fullpathStr.replace('/', '\\');
		
		return fullpathStr;
	}

	/**
	 * Fix the file path separator for current file system
	 * 
	 * @param fullpath
	 */
	public static String fixPathSeparator(String fullpath){
		if(File.separatorChar == '/')
			fullpath = fullpath.replace('\\', '/');
		else
			fullpath = fullpath.replace('/', '\\');
		return fullpath;
	}
	
	/**
	 * Convert c:/ to windows format
	 * 
	 * @param logfilePath
	 * @return
	 */
	public static String convertToWindowsPath(String logfilePath){
		// String.replace acts on every occurrence, not only the prefix, and is case-sensitive, so
		// "C:" is left alone. "/cygdrive/c/bv/x" becomes "c:\bv\x".
		logfilePath = logfilePath.trim().replace(_UNIX_ROOTC, _WINDOWS_ROOTC).
			replace(_UNIX_ROOTD, _WINDOWS_ROOTD).replace('/', '\\');
		return logfilePath;
	}
	
	/**
	 * Convert the drive letter in the full path into the unix format
	 * 
	 * @param logfilePath
	 * @return
	 */
	public static String convertToUnixPath(String logfilePath){
		logfilePath = logfilePath.trim().replace(_WINDOWS_ROOTC, _UNIX_ROOTC).
			replace(_WINDOWS_ROOTD, _UNIX_ROOTD).replace('\\', '/');
		return logfilePath;
	}

	/**
	 * Convert /cygdrive/c/bv/logs/KPFDStats.log into http://hostname/bv/logs/KPFDStats.log
	 * 
	 * @param fullpath
	 * @param host
	 */
	public static String convertPathToUrl(String protocoltype, String host, String fullpath){
		String hostString = protocoltype + host;
		int index = fullpath.indexOf(':');
		if(index != -1){
			fullpath = hostString + fullpath.substring(index+1);
		}
		else{
			if(fullpath.startsWith(_UNIX_ROOTC)){
				fullpath = fullpath.replace(_UNIX_ROOTC, hostString);	
			}
			else if(fullpath.startsWith(_UNIX_ROOTD)){
				fullpath = fullpath.replace(_UNIX_ROOTD, hostString);
			}
			else{
				fullpath = hostString + fullpath;
			}
		}
		fullpath  = fullpath.replace('\\', '/');
		return fullpath;
	}

	/**
	 * Convert host name to the standard naming rule
	 * @param hostName
	 * @return
	 */
	public static String convertHost(String hostName){
		// Only names without a dot get a domain suffix, chosen by case-sensitive prefix. All other
		// names come back unchanged.
		if(hostName.indexOf('.') == -1){
			if(hostName.startsWith("bvtx")){
				hostName += ".hostingtx.company.example";				
			}
			else if(hostName.startsWith("bvca") || hostName.startsWith("cfca")){
				hostName += ".hostingca.company.example";				
			}
		}
		return hostName;
		
	}
	
	/**
	 *  /cygdrive/c/bv/xxx --> ./bv/xxx
     *  http://hostname/xxx --> . /xxx
     *  /bv/xxx --> . /bv/xxx
     *  c:/xxx --> ./xxx
     *  /cygdrive/c/xxx --> ./xxx
     *  
     * @param fullpath
     * @return
     */
    public static String convertToLocalPath(String fullpath, String localdir) {
        // This prefix test also matches names such as "/bvx", which get localdir prepended as
        // well.
        if(fullpath.startsWith(_UNIX_ROOT)){
			fullpath = localdir + fullpath;
		}
		else if(fullpath.startsWith(_UNIX_ROOTC)){
			fullpath = fullpath.replace(_UNIX_ROOTC, localdir);
		}
		else if(fullpath.startsWith(_WINDOWS_ROOTC)){
			fullpath = fullpath.replace(_WINDOWS_ROOTC, localdir);
		}
		else if(fullpath.startsWith(_UNIX_ROOTD)){
			fullpath = fullpath.replace(_UNIX_ROOTD, localdir);
		}
		else if(fullpath.startsWith(_WINDOWS_ROOTD)){
			fullpath = fullpath.replace(_WINDOWS_ROOTD, localdir);
		}
		else if(fullpath.startsWith(_HTTP_ROOT)){
			// The URL must carry a path after the host; otherwise index is -1 and substring
			// throws.
			int index = fullpath.indexOf('/', _HTTP_ROOT.length());
			fullpath = localdir + fullpath.substring(index);
		}
		else if(fullpath.startsWith(_HTTPS_ROOT)){
			int index = fullpath.indexOf('/', _HTTPS_ROOT.length());
			fullpath = localdir + fullpath.substring(index);
		}
		return fixPathSeparator(fullpath);
    }
    
    /**
     * Return the file separator based on fullpath format
     * 
     * @param fullpath path string
     * @return file separator
     */
    public static char findPathSeparator(String fullpath){
    		// Any '/' makes '/' the separator; a string with no separator at all yields '\\'.
    		return (fullpath.indexOf('/') == -1) ? '\\' : '/';
    }
    
    /**
     * Get the file name without path
     * 
     * @param fullpath path string
     * @return file name
     */
	public static String getFileName(String fullpath){
		String fileName = fullpath;
		char separator = findPathSeparator(fullpath);
		int index = fullpath.lastIndexOf(separator);
		if(index != -1)
			fileName = fullpath.substring(index+1);
		return fileName;
	}
	
	/**
	 * Check a string or a regular expression against the text contained in a file. 
	 * 
	 * @param filePath specify the complete path to the file.
	 * @param regEx  contains either a string or a regular expression. 
	 * @return true if a line of the file matches the string or regular expression.
	 * @throws Exception
	 */
	public static boolean match(String filePath, String regEx) throws Exception {
		InputStream is = null;
		try {
			File file = new File(filePath);
			is = new FileInputStream(file);
			return match(is, regEx);
		}
		finally {
			if(is != null) is.close();
		}
	}
	/**
	 * Check a string or a regular expression against the text contained in a ZIP file. 
	 * 
	 * @param filePath specify the complete path to the file.
	 * @param regEx  contains either a string or a regular expression. 
	 * @return true if a line of the first entry in the ZIP file matches the
	 * string or regular expression.
	 * @throws Exception
	 */
	public static boolean matchZip(String filePath, String regEx) throws Exception {
		ZipFile zipFile= null;
		try {
			zipFile = new ZipFile(filePath);
			Enumeration entries = zipFile.entries();
			// An archive with no entries returns false.
			if(entries.hasMoreElements()) {
				ZipEntry entry = (ZipEntry)entries.nextElement();
				InputStream is = zipFile.getInputStream(entry);
				return match(is, regEx);
			}
			return false;
		}
		finally {
			if(zipFile != null) zipFile.close();
		}
	}
	
	public static boolean match(InputStream is, String regEx) throws Exception {
		BufferedReader in  = new BufferedReader(new InputStreamReader(is));
		String line;
		while(true){
			line = in.readLine();
			if(line == null) return false;
			// String.matches needs the whole line to match, so a plain substring needs ".*" around
			// it. Stops at the first matching line and does not close the stream.
			if(line.matches(regEx)) return true;
		}
	}

	/**
	 * Get the temp directory 
	 * 
	 * @return Temp directory path
	 */
	public static String getTempDirectory(){
		return System.getProperty("java.io.tmpdir");
	}
	
	/**
	 * Delete files or directory given specified aging time
	 * 
	 * @param fullpath
	 * @param age  files last modified longer ago than this (ms) are removed; 0 removes all
	 * @throws Exception
	 */	
	public static void deleteDir(String fullpath, long age) throws Exception {
		// '?' or '*' marks a pattern. The last segment is used as a Java regular expression, not a
		// shell pattern, and must match whole names. A pattern path with no separator is silently
		// ignored.
		if(fullpath.indexOf('?') != -1 || fullpath.indexOf('*') != -1) {
			char separator = findPathSeparator(fullpath);
			int index = fullpath.lastIndexOf(separator);
			if(index == -1) return;
			String dirpath = fullpath.substring(0, index);
			String regEx   = fullpath.substring(index+1);
			File directory = new File(dirpath);
			FileNameFilter filter = new FileNameFilter(regEx);
			String[] nameList = directory.list(filter);
			if(nameList != null && nameList.length > 0) {
				File[] files = new File[nameList.length];
				for(int ifile=0; ifile < nameList.length; ifile++)
					files[ifile] = new File(dirpath + separator + nameList[ifile]);
				delete(files, age);
			} else {
				_Logger.info("No file found to delete : " + regEx);
			}
		} else {
			// A plain path may be a file or a directory. A directory has its contents removed and
			// is then itself removed if left empty.
			File[] files = new File[1];
			files[0] = new File(fullpath);
			delete(files, age);
		}			
	}
	
	/**
	 * Clean up the specified dir
	 * @param dirpath
	 * @param maxage
	 * @throws Exception
	 */
	public static void cleanupDir(String dirpath, long maxage) throws Exception {
		// Only the contents are removed, not dirpath itself. Errors are logged and not rethrown.
		try{
			_Logger.infoCat("----Clean up dir=" + dirpath);
			File dirFile = new File(dirpath);
			delete(dirFile.listFiles(), maxage);
		}
		catch(Exception e){
			_Logger.error("Unable to cleanup dir=" + dirpath);
		}
	}

	/**
	 * Delete a file at this location
	 * 
	 * @param path
	 * @throws Exception
	 */
	public static void delete(String path) throws Exception{
		File f = new File(path);
		if(f.exists()) f.delete();
	}
	
	/**
	 * Delete files under the directory
	 * 
	 * @param files
	 * @param age
	 * @throws Exception
	 */	
    public static void delete(File[] files, long age) throws Exception {
		// Files at this level go first, then each subdirectory recursively. A directory is deleted
		// only when nothing is left in it, so one still holding younger files survives.
		if(files != null){
			deleteFiles(files, age);
			for(int i=0; i < files.length; i++){
				if(files[i].isDirectory()){
					File dirName = files[i];
					delete(dirName.listFiles(), age);
					if( (dirName.listFiles().length == 0) && !dirName.delete()){
						_Logger.info("Unable to delete directory=" + dirName.getAbsolutePath());
					}
				}
			}
		}
	}
	
    private static void deleteFiles(File[] files, long age) throws Exception{
		if(files == null) return;
		for(int i=0; i < files.length; i++)
			if(files[i].isFile() && isAged(files[i], age)){
				if(!files[i].delete()){
					_Logger.info("Unable to delete file=" + files[i].getName());
				}
			}
	}
			
	private static boolean isAged(File file,long age){
		boolean result = false;
		// Age 0 deletes everything. Otherwise a file must be strictly older than age ms, e.g.
		// 86400000 removes files untouched for over a day. lastModified returns 0 for a missing
		// file, so such a file counts as aged.
		if(age == 0){
			result = true;
		}
		else{
			long fTime = file.lastModified();
			try{
				long cTime = System.currentTimeMillis();
				if((cTime - fTime) > age) result = true;
			}
			catch(Exception e){}
		}
		return result;
	}
	
	public static class FileNameFilter implements FilenameFilter {
	 	String _RegEx;
        public FileNameFilter(String regEx) {
            _RegEx = regEx;
            // When Util.isNull holds for the pattern, ".*" is used and every name is accepted.
            if(Util.isNull(_RegEx)) _RegEx = ".*";
        }
        
        public boolean accept(File dir, String name) {
            return name.matches(_RegEx);
        }
    }

	/**
	 * If the file name exists, try to generate a unique file name.
	 * 
	 * @param parent
	 * @param path
	 * @return
	 */
	public static File createUniqueFile(String parent, String path){
		File parentFile = new File(parent);
		return createUniqueFile(parentFile, path);
	}

	/**
	 * If the file name exists, try to generate a unique file name.
	 * 
	 * @param parentFile
	 * @param path
	 * @return
	 */
	public static File createUniqueFile(File parentFile, String path){
		// Only a name is picked; no file is created. An existing "report.txt" yields
		// "report-2.txt", then "-3", and so on. The suffix goes before the last dot, or at the end
		// when there is none.
		File tempFile = new File(parentFile, path);
		int index;
		if(tempFile.exists()){
			String name;
			String extension;
			index = path.lastIndexOf('.');
			if(index != -1){
				name = path.substring(0, index);
				extension = path.substring(index);
				path = name.replace("%", "%%") + "-%d" + extension.replace("%", "%%");
			}
			else{
				path = path.replace("%", "%%") + "-%d";
			}
			for(int i = 2; i < Integer.MAX_VALUE; i++){
				String nPath =  String.format(path, i);
				tempFile = new File(parentFile, nPath);
				if(!tempFile.exists()){
					return tempFile;
				}
			}
			// null is returned only when every numbered name up to Integer.MAX_VALUE exists.
			tempFile = null;
		}
		return tempFile;
	}
	
	/**
	 * Get the file extension with '.' included
	 * 
	 * @param path1
	 * @return
	 */
	public static String getExtension(String path1){
		String extensionStr = new String();
		// The dot is included and only the last one counts, e.g. "a.tar.gz" gives ".gz"; the
		// result is "" when there is no dot.
		int index = path1.lastIndexOf('.');
		if(index >= 0){
			extensionStr = path1.substring(index);
		}
		return extensionStr;
	}

	/**
	 * Null is tolerated and close failures are ignored, so these helpers can run in finally blocks
	 * without masking the first exception.
	 */
	public static void close(InputStream is){
		if(is != null){
			try{ is.close(); } catch(Exception e){}
		}
		return;
	}

	public static void close(OutputStream os){
		if(os != null){
			try{ os.close(); } catch(Exception e){}
		}
		return;
	}
}
