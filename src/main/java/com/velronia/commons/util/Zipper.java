package com.velronia.commons.util;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.fileio.FileIOFactory;
import com.velronia.commons.util.jrespecific.SpecificFactory;
import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.StringTokenizer;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * <p>
 * This class provides you ability to construct a zip file. Class can be used to add files, folders and sub folders into an zipped archive.
 * <br>To add files/folders into an archive, use <b>Zipper zipper = new Zipper(zipFileName, compress)</b>. Then, use <b>zipper.add(...)</b> to add files
 * and folders and finally commit the file to the drive using <b>zipper.save()</b>
 */
public class Zipper {
  protected static final int DATA_BLOCK_SIZE = 2048;
  private static final String LOG_STR = "Zipper";
  
  /**
   * <p>This method is used to add files to an existing zipped file archive. Existing entries that have the same name
   * as a file being added are replaced, and the new zip replaces the existing zip under the same name.</p>
   *
   * @param zipFile
   * @param files
   * @param relativeFileNames <p>If set, the method will compress all the files stored inside files array in the parameter relativeFileNames.<br>
   * Use this method, if you want all the files to be zipped under certain directory under the zip file, then provide paths to each file
   * in the parameter relativeFileNames.</p>
   * If you do not provide this paramter, the method will use the parameter files and store the files in the zip archive
   * without keeping the parent directory.
   * @throws IOException
   * @throws VelroniaException
   */
  public static void addFilesToExistingZip(File zipFile, File[] files, String[] relativeFileNames) 
      throws IOException, VelroniaException {
    if (relativeFileNames != null && relativeFileNames.length != files.length) {
      throw new VelroniaException("Length of files and relativeFileNames must match.");
    }
    
    // The temp file is created only to get a unique name and then deleted, because the rename
    // below needs a free target. From here on the old archive lives only under tempFile. If a
    // file to add cannot be read, the partial zipFile is dropped and the old archive is put back.
    File tempFile = File.createTempFile(zipFile.getName(), null);
    tempFile.delete();
    boolean renameOk = FileIOFactory.createFileIO().renameFile(zipFile, tempFile);
    if (!renameOk) {
      throw new VelroniaException("could not rename the file " + zipFile.getAbsolutePath() 
          + " to " + tempFile.getAbsolutePath());
    }
    
    // Create a buffer for reading the files  
    byte[] buf = new byte[DATA_BLOCK_SIZE];
    
    ZipInputStream zin;
    ZipOutputStream out;
    // Before Java 7 the zip streams had no Charset constructor. From then on, names are read and
    // written explicitly as UTF-8. Versions such as "9" or "11" take the else branch.
    String vmSpec = System.getProperty("java.specification.version"); // set the encoding for versions 1.7 and on
    if (vmSpec.equals("1.6") || vmSpec.equals("1.5") || vmSpec.equals("1.4") || vmSpec.equals("1.3")) {
      zin = new ZipInputStream(new FileInputStream(tempFile));
      out = new ZipOutputStream(new FileOutputStream(zipFile));      
    } else {
      zin = new ZipInputStream(new FileInputStream(tempFile), Charset.forName("UTF-8"));
      out = new ZipOutputStream(new FileOutputStream(zipFile), Charset.forName("UTF-8")); 
    }
    
    // Copy the existing entries that are not being replaced
    ZipEntry entry = zin.getNextEntry();
    while (entry != null) {
      String name = entry.getName();
      boolean notInFiles = true;
      for (int i = 0; i < files.length; i++) {
        // A match means the entry is about to be replaced, so it is skipped here and written from
        // disk below. Matching is exact and case-sensitive.
        String toBeAddedFile = (relativeFileNames != null ? relativeFileNames[i] : files[i].getName());
        if (name.equals(toBeAddedFile)) {
          notInFiles = false;
          break;
        }
      }
      if (notInFiles) {
        // Add ZIP entry to output stream.  
        out.putNextEntry(new ZipEntry(name));  
        // Transfer bytes from the ZIP file to the output file  
        int len;  
        // read on a ZipInputStream stops at the end of the current entry, not the archive.
        while ((len = zin.read(buf)) > 0) {  
          out.write(buf, 0, len);  
        }  
      }
      entry = zin.getNextEntry();
    }
    // Close the streams        
    zin.close();
    try {
      for (int i = 0; i < files.length; i++) {  
        InputStream in = new FileInputStream(files[i]);  
        String toBeAddedFile = (relativeFileNames != null ? relativeFileNames[i] : files[i].getName());  
        // Add ZIP entry to output stream.  
        out.putNextEntry(new ZipEntry(toBeAddedFile));  
         // Transfer bytes from the file to the ZIP file  
        int len;  
        while ((len = in.read(buf)) > 0) {  
          out.write(buf, 0, len);  
        }  
        // Complete the entry  
        out.closeEntry();  
        in.close(); 
      } 
    
      out.close();    
    } catch (IOException e) {
      out.close();
      zipFile.delete();
      FileIOFactory.createFileIO().renameFile(tempFile, zipFile);
      throw e;
    }
    tempFile.delete();

  }
  
  protected static void buildDirectory(String entryName, String path) throws IOException {
    if (entryName == null) {
      return;
    }
    // Backslashes are normalised first so both separator styles split into folder levels.
    entryName = TGlob.replaceStr(entryName, "\\", "/", true);
    StringTokenizer st = new StringTokenizer(entryName, "/");
    // A name that does not end in "/" has a file name as its last token, so only the tokens before
    // it are folders. "a/b/c.txt" gives 3 tokens and 2 levels, and "path + a/b/" is created.
    // "a/b/" gives 2 levels as well.
    int levels = st.countTokens();
    if (!entryName.endsWith("/")) {
      levels -= 1;
    }
    StringBuffer directory = new StringBuffer();
    for (int i = 0; i < levels; i++) {
      directory.append(st.nextToken() + "/");
    }
    File newDir = new File(path + directory.toString());
    newDir.mkdirs();
  }

  public static boolean contains(File zippedFileName, String searchFor) throws IOException {
    JarFile jFile = new JarFile(zippedFileName);
    Enumeration<JarEntry> entries = jFile.entries();
    for (; entries.hasMoreElements();) {
      JarEntry entry = entries.nextElement();
      // The comparison is exact and case-sensitive against the full entry path.
      if (searchFor.equals(entry.getName())) {
        jFile.close();
        return true;
      }
    }
    jFile.close();
    return false;
  }

  /**
   * Return a collection of strings (file names and their paths) stored in a zipped archive of the data
   * provided as a byte array
   * 
   * @param zippedBytes
   * @return
   * @throws VelroniaException if the input is encrypted
   */
  public static List<String> extractContents(byte[] zippedBytes) throws VelroniaException {
    ZipInputStream sourceZipStream = SpecificFactory.createJreSpecificHandler().createZipInputStream(zippedBytes);
    List<String> result = new ArrayList<String>(10);
    ZipEntry theEntry = null;
    String entryName = null;
    try {
      while ((theEntry = sourceZipStream.getNextEntry()) != null) {
        entryName = theEntry.getName();
        // A null name ends the listing and returns what was collected so far.
        if (entryName == null) {
          return result;
        }
        result.add(entryName);
      }
      
    } catch (ZipException ze) {
      // Malformed or encrypted archives surface as ZipException. Every other failure is wrapped as
      // a VelroniaException.
      throw new VelroniaException("Unable to parse zipped file. Could be encrypted. Message: " + ze.getMessage(), ze);
    } catch (IOException ex) {
      throw new VelroniaException(ex.getMessage(), ex);
    } catch (Throwable th) {
      throw new VelroniaException("Unable to inspect a zipped file " + th.getMessage(), 200);
    }
    return result;
  }

  /**
   * Return a collection of strings stored in a zipped archive.
   * 
   * @param fileName
   * @return
   * @throws VelroniaException
   */
  public static List<String> extractContents(String fileName) throws VelroniaException {
    try {
      return extractContents(TGlob.readFileToBytes(fileName));
    } catch (IOException ex) {
      throw new VelroniaException(ex.getMessage(), ex);
    }
  }

  /**
   * 
   * @param zippedInput Should be closed/clean up processed afterward
   * @param output The output stream where the first matching data will be written. Make sure to close/clean up it afterward.
   * @param fileNameToExtract
   * @return Number of files found
   * @throws VelroniaException
   */
  public static int extractZipFile(InputStream zippedInput, OutputStream output, String fileNameToExtract)throws VelroniaException  {
    ZipEntry theEntry = null;
    String entryName = null;
    int filesCount = 0;
    BufferedOutputStream targetStream;

    if (fileNameToExtract == null || fileNameToExtract.trim().length() == 0) {
      throw new VelroniaException("File name to extract is null. You must provide a file name");
    }
    
    try {
      ZipInputStream sourceZipStream = new ZipInputStream(zippedInput);
      while ((theEntry = sourceZipStream.getNextEntry()) != null) {
        entryName = theEntry.getName();
        // A null name stops the scan and reports 0, even if files were already written.
        if (entryName == null) {
          return 0;
        }
        File candidateFile = new File(entryName);
        // Only the last path segment is compared, ignoring case, so "x/Report.TXT" matches
        // "report.txt".
        if (!candidateFile.getName().equalsIgnoreCase(fileNameToExtract)) {
          continue;
        }
        if (entryName.endsWith("/")) {
          continue;
        }
        if (filesCount == 0) {
          targetStream = new BufferedOutputStream(output, DATA_BLOCK_SIZE);
          int byteCount; 
          byte data[] = new byte[DATA_BLOCK_SIZE];
          while ((byteCount = sourceZipStream.read(data, 0, DATA_BLOCK_SIZE)) != -1) {
            targetStream.write(data, 0, byteCount);
          }
          targetStream.flush();
          targetStream.close();
        }
        filesCount++;
      }
      // Closing the ZipInputStream also closes zippedInput.
      sourceZipStream.close();
    } catch (IOException exc) {
      throw new VelroniaException(exc.getMessage(), exc);
    }
    return filesCount;
  }

  /**
   * Extract a zipped file to a specific location maintaining directory structure (if any)
   * 
   * @param zippedFileName
   * @param targetFolderName
   * @return
   * @throws VelroniaException
   */
  public static int extractZipFile(String zippedFileName, String targetFolderName) throws VelroniaException {
    return extractZipFile(zippedFileName, targetFolderName, null);
  }

  /**
   * Extract a zipped file to a specific location maintaining directory structure (if any). Optionally,
   * only extract the provided file name specified by parameter fileNameToExtract
   * 
   * @param zippedFileName
   * @param targetFolderName
   * @param fileNameToExtract
   * @return
   * @throws VelroniaException
   */
  public static int extractZipFile(String zippedFileName, String targetFolderName, String fileNameToExtract)
      throws VelroniaException {
    return extractZipFile(zippedFileName, targetFolderName, fileNameToExtract, null);
  }

  /**
   * Extract files from the zipped archive to a target folder. The parameter alsoCollectTheseExtractedFileNames
   * is used to collect the name of the extracted files. The extracted file names will have the same folder structure
   * as they were in the archive, only the location would be the target folder.
   * 
   * @param zippedFileName
   * @param targetFolderName
   * @param fileNameToExtract
   * @param alsoCollectTheseExtractedFileNames If provided, each extracted file name prefixed with the target folder will be appended to this list
   * @return Number of files extracted
   * @throws VelroniaException
   */
  public static int extractZipFile(String zippedFileName, String targetFolderName, String fileNameToExtract
      , List<String> alsoCollectTheseExtractedFileNames) throws VelroniaException {
    FileInputStream fis = null;
    FileOutputStream fos = null;
    ZipEntry theEntry = null;
    String entryName = null;
    int filesCount = 0;
    String targetFileName;
    BufferedOutputStream targetStream;

    try {
      fis = new FileInputStream(zippedFileName);
      ZipInputStream sourceZipStream = new ZipInputStream(fis);
      while ((theEntry = sourceZipStream.getNextEntry()) != null) {
        entryName = theEntry.getName();
        // A null name stops the extraction and reports 0, even if files were already written.
        if (entryName == null) {
          return 0;
        }
        if (fileNameToExtract != null) {
          File candidateFile = new File(entryName);
          if (!candidateFile.getName().equalsIgnoreCase(fileNameToExtract)) {
            continue;
          }
        }
        // The containment check runs before any directory is created or file written. A failing
        // entry aborts the whole extraction, but files extracted before it stay on disk.
        if (!isInsideFolder(targetFolderName, entryName)) {
          throw new VelroniaException("Entry " + entryName + " would be extracted outside of " + targetFolderName);
        }
        // Folders are created for every entry, including directory entries, which are then not
        // counted as files.
        buildDirectory(entryName, targetFolderName);
        if (!entryName.endsWith("/")) {
          // This is plain concatenation, so targetFolderName must end with a separator.
          targetFileName = targetFolderName+entryName;
          fos = new FileOutputStream(targetFileName);
          targetStream = new BufferedOutputStream(fos, DATA_BLOCK_SIZE);
          int byteCount; 
          byte data[] = new byte[DATA_BLOCK_SIZE];
          while ((byteCount = sourceZipStream.read(data, 0, DATA_BLOCK_SIZE)) != -1) {
            targetStream.write(data, 0, byteCount);
          }
          targetStream.flush();
          targetStream.close();
          if (alsoCollectTheseExtractedFileNames != null) {
            alsoCollectTheseExtractedFileNames.add(targetFileName);
          }
          filesCount++;
        }
      }
      sourceZipStream.close();
    } catch (IOException exc) {
      throw new VelroniaException(exc.getMessage(), exc);
    } finally {
      if (fos != null) {
        try {
          fos.close();
        } catch (IOException ignored) {
          // nothing more to release
        }
      }
      if (fis != null) {
        try {
          fis.close();
        } catch (IOException ignored) {
          // nothing more to release
        }
      }
    }

    return filesCount;
  }

  private static boolean isInsideFolder(String targetFolderName, String entryName) throws IOException {
    // Callers append entry names straight onto targetFolderName, so it is expected to end with a
    // separator. Appending "x" and taking the parent yields that folder: "/data/out/" gives
    // "/data/out". Without the trailing separator, "/data/out" gives "/data" and the check is
    // looser. A name with no separator at all gives null, which falls back to the current
    // directory.
    File base = new File(targetFolderName + "x").getParentFile();
    if (base == null) {
      base = new File(".");
    }
    String basePath = base.getCanonicalPath();
    // Canonical paths resolve ".." and links, so an entry such as "../x" is measured against where
    // it would really land.
    String targetPath = new File(targetFolderName + entryName).getCanonicalPath();
    if (targetPath.equals(basePath)) {
      return true;
    }
    // The trailing separator keeps a sibling like "/data/output" from passing as inside
    // "/data/out".
    if (!basePath.endsWith(File.separator)) {
      basePath = basePath + File.separator;
    }
    return targetPath.startsWith(basePath);
  }

  public static void main(String[] args) {
    try {
      String sourceFolder = null;
      String targetZippedFile = null;
      for (int i = 0; i < args.length; i++) {
        if (args[i].equals("-f")) {
          // A trailing -f or -t with no value makes this index run past the array, and that is
          // reported by the catch below.
          sourceFolder = args[i + 1];
          i++; // Skip next arg, already processed
        } else if (args[i].equals("-t")) {
          targetZippedFile = args[i + 1];
          i++; // Skip next arg, already processed
        }
      }
      if ((sourceFolder == null) || (targetZippedFile == null)) {
        System.out.println("Usage: Zipper -f SourceFolder -t TargetFileName.zip");
      } else {
        zipFolder(sourceFolder, targetZippedFile);
        if (new File(targetZippedFile).exists()) {
          System.out.println(targetZippedFile + " created successfully");
        } else {
          System.out.println("Unable to create zipped file");
        }
      }
    } catch (Exception ex) {
      System.out.println("Error: " + ex.getMessage());
    }
  }

  public static void zipFolder(String sourceFolder, String targetFileName) 
  throws VelroniaException, IOException, InvalidInputException {
    // Create a filter to avoid . and ..
    FilenameFilter filter = new FilenameFilter() {
      public boolean accept(File dir, String name) {
        if (name != null) {
          if (name.equals(".") || name.equals("..")) {
            return false;
          }
        }
        return true;
      }
    };
    
    zipFolder(sourceFolder, targetFileName, filter) ;
  }
  
  public static int zipFolder(String sourceFolder, String targetFileName, FilenameFilter filter) 
  throws VelroniaException, IOException, InvalidInputException {
    return zipFolder(sourceFolder, targetFileName, filter, null);
  }
  
  /**
   * Zip folder and its sub folders. Entries inside the zip file are stored relative to sourceFolder, so the
   * name of sourceFolder itself is not included, only the files and sub folders below it.
   * 
   * @param sourceFolder
   * @param targetFileName
   * @param filter
   * @param alsoCollectTheseAddedFiles
   * @return Total number of files added
   * @throws VelroniaException
   * @throws IOException
   * @throws InvalidInputException
   */
  public static int zipFolder(String sourceFolder, String targetFileName, FilenameFilter filter 
      , List<File> alsoCollectTheseAddedFiles) throws VelroniaException, IOException, InvalidInputException {
    Zipper zipper = new Zipper(targetFileName, true);
    zipper.setDeleteAfterAdding(false);
    zipper.setPreserveDirectories(true);
    // Entries are stored relative to sourceFolder, so the folder's own name is not part of any
    // entry.
    zipper.setStartingFolderPath(sourceFolder);
    int totalFiles;
    try {
      totalFiles = zipper.add(sourceFolder, filter, alsoCollectTheseAddedFiles);
    } catch (InvalidInputException ex) {
      zipper.output.close();
      throw ex;
    }
    zipper.save();   
    return totalFiles;
  }  

  private boolean deleteAfterAdding = false;

  private List<File> filesToBeDeleted = new ArrayList<>();

  private boolean preserveDirectories = true;
  
  private String startingFolderPath; // gets set if setStartingFolderPath gets called
  
  private String tempFile;

  private String zipFileName;

  private int zipMethod;

  private ZipOutputStream output;

  /**
   * All writes go to fileName + ".tmp" until save() moves that file over fileName. An existing
   * archive is left alone until then.
   */
  public Zipper(String fileName, boolean compress) throws VelroniaException {
    zipFileName = fileName;
    tempFile = zipFileName + ".tmp";
    if (compress) {
      zipMethod = ZipOutputStream.DEFLATED;
    } else {
      zipMethod = ZipOutputStream.STORED;
    }
    try {
      String vmSpec = System.getProperty("java.specification.version"); // set the encoding for versions 1.7 and on
      if (vmSpec.equals("1.6") || vmSpec.equals("1.5") || vmSpec.equals("1.4") || vmSpec.equals("1.3")) {
        output = new ZipOutputStream(new FileOutputStream(tempFile));      
      } else {
        output = new ZipOutputStream(new FileOutputStream(tempFile), Charset.forName("UTF-8"));
      }
      // The level only affects DEFLATED entries.
      output.setLevel(Deflater.BEST_COMPRESSION);
    } catch (FileNotFoundException ex) {
      throw new VelroniaException(ex.getMessage(), ex);
    }
  }

  public boolean add(String fileName) throws IOException {
    File input = new File(fileName);
    LoggingFW.log(Level.DEBUG_INT, LOG_STR, "Adding " + input.getPath());

    ZipEntry anEntry;
    if (preserveDirectories) {
      String path = input.getPath();
      // Stripping assumes the path starts with startingFolderPath character for character. With
      // start "C:\a\" and path "C:\a\aa\a1.txt", the entry is "aa/a1.txt".
      if (startingFolderPath != null && startingFolderPath.length()>0) {
        path = path.substring(startingFolderPath.length());  
      }
      path = path.replace('\\', '/'); // The JRE's make no assumption of directory separator style, but zipEntry is assuming some comformity in the API for OS independence
      anEntry = new ZipEntry(path);
    } else {
      anEntry = new ZipEntry(input.getName());
    }

    // A missing file is logged and reported as false, and no entry is created.
    if (input.exists()) {
      anEntry.setMethod(zipMethod);
      if (zipMethod == ZipOutputStream.STORED) {
        anEntry.setSize(input.length());
        anEntry.setCrc(TGlob.getCS(input.getPath()));
      }
      output.putNextEntry(anEntry);
      writeToOutput(input, output);
      output.flush();
      output.closeEntry();
      // Deletion is deferred to save(), so originals are removed only after the archive has been
      // renamed into place.
      if (deleteAfterAdding) {
        filesToBeDeleted.add(input);
      }
      return true;
    } else {
      LoggingFW.log(Level.WARN_INT, this, "Input file " + fileName + " not found");
      return false;
    }
  }

  /**
   * Add files and sub folders in a folder
   * 
   * @param directoryName
   * @param aFilter If not provided, all files and sub folders will be added to the archive
   * @return Total number of files added
   * @throws InvalidInputException
   * @throws IOException
   * @see add(String)
   */
  public int add(String directoryName, FilenameFilter aFilter) throws InvalidInputException, IOException {
    return add(directoryName, aFilter, null);
  }

  /**
   * Add files and sub folders in a folder
   * 
   * @param directoryName
   * @param aFilter If not provided, all files and sub folders will be added to the archive
   * @param alsoCollectTheseAddedFiles If not null then each added file will be collected in this list
   * @return Total number of files added
   * @throws InvalidInputException
   * @throws IOException
   * @see add(String)
   */  
  public int add(String directoryName, FilenameFilter aFilter, List<File> alsoCollectTheseAddedFiles) throws InvalidInputException, IOException {
    if (aFilter == null) {
      aFilter = new FilenameFilter() {
        public boolean accept(File dir, String name) {
          return true;
        }
      };
    }
    File directory = new File(directoryName);
    if (!directory.exists()) {
      throw new InvalidInputException("Directory " + directoryName + " is invalid");
    }
    if (!directory.isDirectory()) {
      throw new InvalidInputException(directoryName + " must be a directory, not a file");
    }
    File[] files = directory.listFiles(aFilter);
    int totalFilesAdded = 0;
    for (int i = 0; i < files.length; i++) {
      try {
        // Subfolders recurse with the same filter, so a filter that rejects a folder name also
        // skips everything under it.
        if (files[i].isDirectory()) {
          totalFilesAdded += add(files[i].getPath(), aFilter, alsoCollectTheseAddedFiles);
        } else {
          if (add(directory.getPath() + TGlob.FILE_SEP + files[i].getName())) {
            totalFilesAdded++;
            if (alsoCollectTheseAddedFiles != null) {
              alsoCollectTheseAddedFiles.add(files[i]);
            }
          }
        }
      } catch (IOException io) {
        // One unreadable file is logged and skipped. The rest of the folder is still added.
        LoggingFW.log(Level.WARN_INT, this, "Could not add " + files[i] + ". " + io.getMessage());
      }
    }
    return totalFilesAdded;
  }

  public int add(String directoryName, final String pattern) throws InvalidInputException, IOException {
    // The order of replacements matters. "*" is replaced first, then literal dots are escaped, and
    // "?" becomes "." last so its dot is not escaped. "a?.log" becomes "a.\.log", and "*.txt"
    // becomes "[\S]*\.txt".
    String regexPattern = TGlob.replaceStr(pattern, "*", "[\\S]*"); 
    regexPattern = TGlob.replaceStr(regexPattern, ".", "\\."); 
    final String ffregexPattern = TGlob.replaceStr(regexPattern, "?", "."); 
    // The same filter is applied to subfolder names during recursion, so a folder whose name does
    // not match the pattern is not descended into.
    FilenameFilter aFilter = new FilenameFilter() {
      public boolean accept(File dir, String name) {
        return name.matches(ffregexPattern);
      }
    };
    return add(directoryName, aFilter);    
  }

  public void save() throws VelroniaException {
    try {
      // finish writes the central directory. Nothing can be added after this call.
      output.finish();
      output.close();
      File originalFile = new File(zipFileName);
      // The old archive is deleted first so renameTo has a free target. If the rename then fails,
      // the archive exists only as the .tmp file.
      if (originalFile.exists()) {
        if (!originalFile.delete()) {
          throw new VelroniaException("Could not overwrite " + zipFileName);
        }
      }
      File tmpFile = new File(tempFile);
      if (!tmpFile.renameTo(originalFile)) {
        throw new VelroniaException("Could not overwrite " + zipFileName + ". Failed to write tmp file to original");
      }
      for (int i = 0; i < filesToBeDeleted.size(); i++) {
        File aFile = filesToBeDeleted.get(i);
        if (!aFile.delete()) {
          LoggingFW.log(Level.WARN_INT, this, "Unable to delete " + aFile.getAbsolutePath()
              + " after archiving it");
        }
      }
    } catch (IOException ex) {
      throw new VelroniaException(ex.getMessage(), ex);
    }
  }

  public void setDeleteAfterAdding(boolean newValue) {
    deleteAfterAdding = newValue;
  }

  public void setPreserveDirectories(boolean newValue) {
    preserveDirectories = newValue;
  }

  /**
   * Given a folder structure where C:\a\aa\ has four files, a1.txt, a2.txt .... and you provide C:\a then the zipped folder would have "aa/a1.txt", "aa/a2.txt" and so on. If instead you
   * provide C:\a\aa then the zipped folder would have a1.txt, a2.txt and so on
   * @param startingFolderPath
   */
  public void setStartingFolderPath(String startingFolderPath) {
    // A trailing separator is added so stripped entry names do not start with one. An empty value
    // is kept and disables stripping in add. A null value is not accepted.
    if (startingFolderPath.length()>0) { // make sure it ends with a separator
      if (!startingFolderPath.endsWith("/") && !startingFolderPath.endsWith("\\") ) {
        startingFolderPath = startingFolderPath + TGlob.FILE_SEP;
      }
    }
    this.startingFolderPath = startingFolderPath;
  }

  private void writeToOutput(File input, OutputStream out) throws IOException {
    InputStream in = new BufferedInputStream(new FileInputStream(input));
    try {
      byte[] buffer = new byte[1024];
      int got = 0;
      // This copies until the stream reports end of file. The caller owns out and is responsible
      // for closing the entry.
      while ((got = in.read(buffer, 0, buffer.length)) > 0) {
        out.write(buffer, 0, got);
      }
    } finally {
      /* always close input */
      in.close();
    }
  }
}
