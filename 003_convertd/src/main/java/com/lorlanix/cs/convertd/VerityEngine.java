/*
 * Converts documents to HTML and extracts their text and summary metadata through the Verity
 * export and filter APIs, while guarding the server against documents that crash it. Before each
 * call, isCrashCandidate writes a marker file named by the document id into an in-processing
 * directory, and cleanup removes it in a finally block. Markers still present at startup therefore
 * belong to documents that were running when the process died. Those documents are retried once
 * out-of-process, and if that retry fails, cleanup moves the marker into a crash directory so that
 * hasCrashed rejects the id from then on. The set of startup markers and the mRecovered flag are
 * shared across calls and track when every leftover document has been retried.
 */
package com.lorlanix.cs.convertd;

import com.verity.api.export.ExportException;
import com.verity.api.export.HtmlExport;
import com.verity.api.export.HtmlOptionInfo;
import com.verity.api.export.HtmlTemplateInfo;
import com.verity.api.filter.DocFormatInfo;
import com.verity.api.filter.Filter;
import com.verity.api.filter.FilterException;
import com.verity.api.filter.SummaryInfo;
import com.lorlanix.common.util.Log;
import com.lorlanix.common.util.LogFactory;
import com.lorlanix.cs.convert.ConversionException;
import com.lorlanix.cs.convert.DocumentText;
import com.lorlanix.common.util.LorlanixLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * {@link TransformationEngine} backed by the Verity filter and HTML export APIs.
 * Documents that were being processed when the server went down are handled
 * out-of-process, and blacklisted if they fail again.
 */
public class VerityEngine implements TransformationEngine {
    
    /**
     * Used for marker-file bookkeeping messages, while conversion progress is logged through the
     * convert category.
     */
    private static Log mLog = LogFactory.getLog(VerityEngine.class);
    
    /**
     * Subdirectory names under the configured base directory; the marker files inside them are
     * named by document id.
     */
    private static final String DIR_CRASH = "crash";
    private static final String DIR_INPROCESSING = "inprocessing";
    
    /**
     * Verity summary element names mapped to Lorlanix attribute names. Names not listed here go only
     * into the combined "metadata" text.
     */
    private static Map<String, String> ATTRS_VERITY_LORLANIX = new HashMap<String, String>(10);
    static {
        // Several source names share one target: Author and LastAuthor both feed author, and Title
        // and Subject both feed title, so extract joins their values with a space.
        ATTRS_VERITY_LORLANIX.put("Author", "author");
        ATTRS_VERITY_LORLANIX.put("LastAuthor", "author");
        ATTRS_VERITY_LORLANIX.put("Title", "title");
        ATTRS_VERITY_LORLANIX.put("Subject", "title");
        ATTRS_VERITY_LORLANIX.put("Keywords", "keywords");
        ATTRS_VERITY_LORLANIX.put("Company", "company");
    }
    
    /**
     * Holds one empty marker file per document currently being converted or extracted; it is
     * non-empty at construction only if a previous run ended mid-document.
     */
    private File mInprocDir;
    /**
     * Holds the markers of documents whose out-of-process retry failed; a file here blocks that id
     * on every later call.
     */
    private File mCrashDir;
    /**
     * Marker names found when the engine was built, removed one by one as each is retried;
     * synchronized because cleanup from different calls updates it.
     */
    private Set<String> mInprocHashesAtStartup;
    /**
     * True once no startup markers remain to retry; while it is false, isCrashCandidate consults
     * mInprocHashesAtStartup.
     */
    private boolean mRecovered;
    /**
     * Maps Verity document-format names to MIME types, loaded once from mimetypes.properties; if
     * loading failed, every extract reports an empty MIME type.
     */
    private Map<String, String> mFmtToMime;
    
    /**
     * Both directories must exist or be creatable, otherwise construction fails with a
     * RuntimeException; a missing mimetypes file only logs an error.
     */
    public VerityEngine() {
        TransformationConfig config = TransformationConfig.getInstance();
        
        // Initialize Verity synchronization directories
        File base = config.getBaseDir();
        mInprocDir = new File(base, DIR_INPROCESSING);
        if (!mInprocDir.exists() && !mInprocDir.mkdirs()) {
            throw new RuntimeException("Cannot create in-processing directory: " + mInprocDir.getPath());
        }
        mCrashDir = new File(base, DIR_CRASH);
        if (!mCrashDir.exists() && !mCrashDir.mkdirs()) {
            throw new RuntimeException("Cannot create crash record directory: " + mCrashDir.getPath());
        }
        // Starts as recovered, and any leftover marker switches to recovery mode; for example, two
        // files found means two documents are retried out-of-process before mRecovered becomes
        // true again.
        mRecovered = true;
        mInprocHashesAtStartup = Collections.synchronizedSet(new HashSet<String>());
        // list() returns null if the directory cannot be read, and that case is treated the same
        // as an empty directory.
        String[] hashes = mInprocDir.list();
        if (hashes != null && hashes.length > 0) {
            mRecovered = false;
            for (int i = 0; i < hashes.length; i++) {
                mInprocHashesAtStartup.add(hashes[i]);
                LorlanixLog.convert.info("Found unfinished doc with hash %s", hashes[i]);
            }
        }
        
        // Load the Verity format to mime-type mappings
        Properties props = new Properties();
        FileInputStream fis = null;
        try {
            File path = new File(ConvLC.convertd_verity_conf_path.value(), "mimetypes.properties");
            fis = new FileInputStream(path);
            props.load(fis);
        } catch (IOException e) {
            LorlanixLog.convert.error("Unable to load Verity format to mime-type mapping configuration", e);
        }
        finally {
            // Built in finally so the map exists even when the file is missing or unreadable,
            // holding whatever entries were read, possibly none.
            mFmtToMime = new HashMap<String, String>();
            for (Object key : props.keySet()) {
                String sKey = (String) key;
                mFmtToMime.put(sKey, props.getProperty(sKey));
            }
            if (fis != null) {
                try { fis.close(); } catch (IOException e) {}
            }
        }
    }
    
    /* (non-Javadoc)
     * @see com.lorlanix.cs.convertd.TransformationEngine#convert(java.io.InputStream, java.lang.String, java.lang.String, java.lang.String)
     */
    public String convert(InputStream in, String docId, String path, String baseURL) 
                throws IOException, ConversionException {
        // Declared outside try so the finally block can end an out-of-process session once one has
        // been started.
        HtmlExport objHtmlExport = null;
        
        // oop marks a retry of a document left over from a crash, and success becomes true only if
        // convertTo returns; cleanup uses both.
        boolean oop = false;
        boolean success = false;
        try {
            LorlanixLog.convert.info("Converting document.  docId=%s, path=%s, baseURL=%s",
                                   docId, path, baseURL);
            // A blacklisted id is refused before isCrashCandidate gets a chance to write a marker
            // for it.
            if (hasCrashed(docId)) {
                LorlanixLog.convert.info("Skipping document that previously crashed convertd: %s", docId);
                throw new ConversionException("Cannot convert document.  docId=" + docId);
            }
            // Besides choosing the mode, this call writes the in-processing marker for a normal
            // run.
            if (isCrashCandidate(docId)) {
                oop = true;
                LorlanixLog.convert.info("Converting document out-of-process.  docId=%s", docId);
            }
            // The path is made absolute so getParentFile yields a real directory to create; a bare
            // name such as out.html would otherwise have a null parent.
            File doc = new File(path);
            doc = doc.getAbsoluteFile();
            File dir = doc.getParentFile();
            if (!dir.exists() && !dir.mkdirs()) {
                throw new IOException("Cannot create directory " + dir.getPath() + " for HTML conversion");
            }
            objHtmlExport = new HtmlExport();

            objHtmlExport.setIniFileName(ConvLC.convertd_verity_export_ini_path.value());   // Set Ini File Name containing the TagSet
            HtmlOptionInfo htmlOpt = new HtmlOptionInfo();  
            htmlOpt.setForceOutputCharSet(Boolean.TRUE);
            
            //set charset for converted document.
            htmlOpt.setOutputCharSet("KVCS_UTF8");  
                    
            htmlOpt.setNoPictures(Boolean.FALSE);       
            objHtmlExport.setOptionInfo(htmlOpt); 

            HtmlTemplateInfo templ = objHtmlExport.getTemplateInfo();
            // The page head embeds baseURL as the base href, so relative links in the exported
            // HTML resolve against it.
            templ.setMainTop(
                    new StringBuilder()
                    .append("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.0//EN\"> ")
                    .append("<html> ")
                    .append("<head> ")
                    .append("<title>$SUMMARY01</title> ")
                    .append("<meta http-equiv=\"content-type\" content=\"text/html; charset=$CHARSET\" /> ")
                    .append("<meta name=\"Author\" content=\"$SUMMARY03\" /> ")
                    .append("<base href=\"").append(baseURL).append("\">")
                    .append("</head> ")
                    .append("<body bgcolor=\"#ffffff\" link=\"#004080\" vlink=\"#8080C0\"> ")
                    .append("<p /> $HEADER<p />")
                    .toString());
            objHtmlExport.setTemplateInfo(templ);

            objHtmlExport.setExportDirectory(ConvLC.convertd_verity_export_bin_path.value());

            objHtmlExport.setInputSource(in);
            // Only a crash candidate runs the export in a separate session, keeping a repeat
            // failure away from this process so the finally block can blacklist the document.
            if (oop) {
                objHtmlExport.startOOPSession();
            }
            // Writes the HTML to the absolute path, which is also the value returned to the
            // caller.
            objHtmlExport.convertTo(doc.getPath());
            success = true;
            return doc.getPath();
        } catch (ExportException e) {
            LorlanixLog.convert.warn("HTML conversion failed", e);
            throw new ConversionException(e.getMessage());
        } finally {
            // Session errors are only logged so that cleanup always runs and the original result
            // or exception is kept.
            if (oop && objHtmlExport != null) {
                try {
                    objHtmlExport.endOOPSession(true);
                } catch (IOException e) {
                    LorlanixLog.convert.warn("Error ending out-of-process session", e);
                } catch (ExportException e) {
                    LorlanixLog.convert.warn("Error ending out-of-process session", e);
                }
            }
            // With oop set and no success, this moves the marker into the crash directory;
            // otherwise it simply deletes the marker.
            cleanup(docId, oop, success);
        }
    }
    
    /* (non-Javadoc)
     * @see com.lorlanix.cs.convertd.TransformationEngine#extract(java.io.InputStream, java.lang.String, java.lang.String, java.util.Map)
     */
    public DocumentText extract(InputStream src, String filename, String docId, Map options) 
                throws IOException, ConversionException {
        LorlanixLog.convert.info("Extracting text from %s.  docId=%s", filename, docId);
        // Verity filter flags: retrieve text; 0x10000000 requests out-of-process filtering
        long filterFlags = 131072L; 
        boolean success = false;
        try {
            if (hasCrashed(docId)) {
                LorlanixLog.convert.warn("Skipping document that previously crashed convertd.  docId=%s", docId);
                throw new ConversionException("Cannot handle this document");
            }
            // A leftover document gets the out-of-process bit added to the flags, while a normal
            // one gets its marker written by this call.
            if (isCrashCandidate(docId)) {
                filterFlags |= 0x10000000L;
                LorlanixLog.convert.info("Extracting text out-of-process.  docId=%s", docId);
            }
    
            // 1. Create filter object.
            Filter objFilter = new Filter("KVCS_UTF8", filterFlags);
            objFilter.setFilterDirectory(ConvLC.convertd_verity_filter_bin_path.value());
            objFilter.setInputSource(src);
            
            // Format detection happens before filtering, so the MIME type is known even when the
            // document cannot be filtered; an unmapped format yields an empty string.
            DocFormatInfo fmtInfo = objFilter.getDocFormatInfo();
            String mimeType = mFmtToMime.get(fmtInfo.getDocumentFormat());
            if (mimeType == null)
                mimeType = "";
    
            byte[] result = new byte[0];
            // A non-negative limit, including zero, caps the text through
            // TruncatingByteArrayOutputStream, while a negative one such as -1 collects all
            // output.
            int maxBytes = ConvLC.convertd_extract_max_bytes.intValue();
            if (objFilter.canFilter()){
                if (maxBytes >= 0) {
                    TruncatingByteArrayOutputStream out = new TruncatingByteArrayOutputStream(maxBytes);
                    objFilter.filterTo(out);
                    if (out.isTruncated()) {
                        LorlanixLog.convert.info("Extracted text truncated at %d bytes, as specified by %s",
                                               out.size(), ConvLC.convertd_extract_max_bytes.key());
                    }
                    result = out.toByteArray();
                } else {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    objFilter.filterTo(out);
                    result = out.toByteArray();
                }
                LorlanixLog.convert.debug("Extracted %d bytes of text", result.length);
            } else {
               // This branch returns with success still false, so for a crash candidate the
               // finally block blacklists the document.
               LorlanixLog.convert.warn("KeyView is unable to filter document");
               // Return empty text with no metadata, keeping the detected mime type.
               return new DocumentText("".getBytes("UTF-8"), "UTF-8", Collections.EMPTY_MAP, mimeType);
            }
     
            // Each valid summary element adds its value plus a space to metadataBuf, and mapped
            // elements also feed metaAttrs; for example, Author "Ann" then LastAuthor "Bo" give
            // author "Ann Bo" and metadata "Ann Bo ".
            SummaryInfo[] sinfo = objFilter.getSummaryInfo();
            Map<String, String> metaAttrs = new HashMap<String, String>();
            StringBuffer metadataBuf = new StringBuffer();
            if (sinfo != null) {
                for (int i = 0; i < sinfo.length; i++) {
                    if (sinfo[i].getElementName() != null) {
                        String attrName = sinfo[i].getElementName();
                        String attrVal = null;
                        // Invalid elements, and elements with no data, leave attrVal null and are
                        // skipped entirely.
                        if (sinfo[i].getIsValid()) {
                            if (sinfo[i].isDateTimeType()) {
                                attrVal = sinfo[i].getDateTime(); 
                            } else {
                                byte[] data = sinfo[i].getData();
                                if (data != null) {
                                    // verity supports unicode - when we get character set information from 
                                    // verity we need to use it here
                                    attrVal = new String(data);
                                }
                            }
                        }
                        if (attrVal != null) {
                            metadataBuf.append(attrVal).append(" ");
                            // attrName is reused to hold the target name; unmapped names become
                            // null and stay only in the metadata text.
                            attrName = ATTRS_VERITY_LORLANIX.get(attrName);
                            if (attrName != null) {
                                String prevVal = metaAttrs.get(attrName);
                                if (prevVal != null) {
                                    attrVal = prevVal + " " + attrVal;
                                }
                                metaAttrs.put(attrName, attrVal);
                            }
                        }
                    }
                }
                // The metadata key is added only when at least one value was found, so a document
                // without summaries returns an empty attribute map.
                if (metadataBuf.length() > 0) {
                    metaAttrs.put("metadata", metadataBuf.toString());
                }
            }
            success = true;
            return new DocumentText(result, "UTF-8", metaAttrs, mimeType);
        } catch (FilterException e) {
            LorlanixLog.convert.warn("Verity filter error", e);
            throw new ConversionException(e.getMessage());
        } finally {
            // Recovers the crash-candidate decision from filterFlags, because the out-of-process
            // bit is the only record of it in this method.
            boolean crashCandidate = (filterFlags & 0x10000000L) != 0;
            cleanup(docId, crashCandidate, success);
        }
    }    
        
    /**
     * Returns false for ids that fileIn rejects, so such ids are never treated as blacklisted.
     */
    private boolean hasCrashed(String hash) {
        File crashFile = fileIn(mCrashDir, hash);
        return crashFile != null && crashFile.exists();
    }

    /**
     * Resolves name inside dir only if its canonical path lies below dir's canonical path; a name
     * like ../x, or a failure to resolve, gives null. The separator suffix keeps a sibling such as
     * inprocessing2 from matching inprocessing.
     */
    private static File fileIn(File dir, String name) {
        File file = new File(dir, name);
        try {
            String dirPath = dir.getCanonicalPath();
            if (file.getCanonicalPath().startsWith(dirPath + File.separator)) {
                return file;
            }
        } catch (IOException e) {
            mLog.warn("Unable to resolve " + file.getPath());
        }
        return null;
    }

    /**
     * Runs in finally after every convert and extract; a null or rejected id has no marker to
     * handle.
     */
    private void cleanup(String hash, boolean crashCandidate, boolean success) {
        if (hash == null)
            return;
        File inProcFile = fileIn(mInprocDir, hash);
        if (inProcFile == null)
            return;
        // Only crash candidates can be blacklisted or advance recovery; a normal run just loses
        // its marker below.
        if (crashCandidate) {
            if (!success) {
                File crashFile = fileIn(mCrashDir, hash);
                // The rename moves the marker into the crash directory, so the delete below then
                // finds nothing; if the rename fails, the marker is deleted instead and the
                // document is not blacklisted.
                if (crashFile != null && inProcFile.renameTo(crashFile)) {
                    mLog.info("blacklist the document: " + hash);
                } else {
                    mLog.warn("Failed to blacklist document: " + inProcFile.getPath() + " to " +
                              (crashFile != null ? crashFile.getPath() : hash));
                }
            }
            // Each retried leftover counts whether it succeeded or not, and the removal and
            // emptiness check happen under the set's lock; for example, with three leftovers, the
            // third finished retry ends recovery.
            if (!mRecovered) {
                synchronized (mInprocHashesAtStartup) {
                    mInprocHashesAtStartup.remove(hash);
                    if (mInprocHashesAtStartup.isEmpty()) {
                        mRecovered = true;
                        mLog.info("All unfinished docs from last termination have been processed");
                    }
                }
            }
        }
        if (inProcFile.exists()) {
            if (inProcFile.delete()) {
                mLog.debug("deleted " + inProcFile);
            } else {
                mLog.warn("failed to delete " + inProcFile);
            }
        }
    }
    
    /**
     * Returns true only for an id left over from the previous run while recovery is still open.
     * Otherwise it returns false: it warns for a rejected id, and for any other id it first
     * creates a marker for this run, still returning false if the marker cannot be written.
     */
    private boolean isCrashCandidate(String hash) {
        File inProcessingFile = fileIn(mInprocDir, hash);
        if (inProcessingFile == null) {
            mLog.warn("Invalid document id for in-processing file: " + hash);
            return false;
        }
        if (!mRecovered && mInprocHashesAtStartup.contains(hash)) {
            // Server previous crashed while processing this doc.
            return true;
        }
        // createNewFile returns false rather than failing when the marker already exists.
        try {
            inProcessingFile.createNewFile();
        } catch (IOException e) {
            mLog.warn("Unable to create in-processing file " + inProcessingFile.getPath());
        }
        return false;
    }
    
    /**
     * Command-line driver that runs one convert or extract on a local file with a fixed id for
     * convert, writing the extracted text to outfile; any other command does nothing.
     */
    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            System.out.println(String.format("Usage: %s <convert | extract> infile outfile",
                                             VerityEngine.class.getName()));
            System.exit(1);
        }
        String command = args[0].toLowerCase();
        String infile = args[1];
        String outfile = args[2];
        VerityEngine engine = new VerityEngine();
        if (command.equals("convert")) {
            engine.convert(new FileInputStream(infile), "test", outfile, "http://convertd.example");
        } else if (command.equals("extract")) {
            // The input path doubles as the document id for marker files, and the options map is
            // passed as null.
            DocumentText text = engine.extract(new FileInputStream(infile), infile, infile, null);
            FileOutputStream fos = new FileOutputStream(outfile);
            fos.write(text.getContentBytes());
            fos.close();
        }
    }
}
