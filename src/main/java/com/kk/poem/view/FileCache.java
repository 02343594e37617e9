/*
 * Maps each URL to a file in one cache directory under AppGlobals.rootDir, named by the lowercase
 * hex MD5 of the URL's bytes. Lookup, delete, listing and clearing all work on those names. A
 * download can be written to the ".temp" sibling from getTempFile and then moved under the final
 * name with commitTempFile, so the final name appears only once the data is in place.
 */
package com.kk.poem.view;

import android.content.Context;

import com.kk.poem.stats.Analytics;
import com.kk.poem.util.AppGlobals;

import java.io.File;
import java.security.MessageDigest;
import java.util.ArrayList;

public class FileCache {
    public static final String IMAGE_DIR = "image";
    private File cacheDir;

    public FileCache(Context context, String subdir) {
        // The subdirectory is resolved against the shared root, not against the context, and
        // mkdirs also creates any missing parents.
        cacheDir = new File(AppGlobals.rootDir, subdir);
        if(!cacheDir.exists())
            cacheDir.mkdirs();
    }

    public File getFile(String url){
        // MD5 yields 16 bytes, so every name is 32 hex characters, and the returned File need not
        // exist yet.
        String filename = md5Hex(url.getBytes());
        return new File(cacheDir, filename);
    }

    public File getTempFile(String url){
        String filename = md5Hex(url.getBytes()) + ".temp";
        return new File(cacheDir, filename);
    }

    public boolean commitTempFile(String url){
        String destname = md5Hex(url.getBytes());
        String tempname = destname + ".temp";
        File dest = new File(cacheDir, destname);
        File temp = new File(cacheDir, tempname);
        // Returns false when the temp file is missing or the rename fails, leaving the temp file
        // in place.
        return temp.renameTo(dest);
    }

    public boolean existsFile(String url){
        String filename = md5Hex(url.getBytes());
        File f = new File(cacheDir, filename);
        return f.exists();
    }

    public String getFilePath(String url) {
        String filename = md5Hex(url.getBytes());
        return cacheDir + "/" + filename;
    }

    public boolean deleteFile(String url){
        String filename = md5Hex(url.getBytes());
        return new File(cacheDir, filename).delete();
    }

    public File[] listAllFiles(){
        ArrayList<File> all = new ArrayList<File>();
        collectFiles(cacheDir, all);
        return all.toArray(new File[all.size()]);
    }

    public void clearAll(){
        // Deletes only direct children, so a subdirectory that still holds files stays, even
        // though listAllFiles descends into subdirectories.
        File[] files = cacheDir.listFiles();
        if(files != null){
            for(File f : files){
                f.delete();
            }
        }
    }

    /**
     * Walks depth first and adds only non-directories; a null listing, as for an unreadable
     * directory, adds nothing.
     */
    private void collectFiles(File file, ArrayList<File> fileList){
        File[] files = file.listFiles();
        if(files != null){
            for(File f : files){
                if(f.isDirectory()){
                    collectFiles(f, fileList);
                }else{
                    fileList.add(f);
                }
            }
        }
    }

    private String md5Hex(byte[] input){
        String md5 = "md5";
        char hexDigits[] = {'0','1','2','3','4','5','6',
                '7','8','9','a','b','c','d','e','f' };
        try {
            MessageDigest mdInst = MessageDigest.getInstance("MD5");
            mdInst.update(input);
            byte[] md = mdInst.digest();
            int j = md.length;
            char str[] = new char[j*2];
            int k = 0;
            for (int i = 0; i < md.length; i++) {
                byte byte0 = md[i];
                // Each byte gives two digits, high nibble first; for 0xAB the sign-extended int
                // shifted right by 4 and masked with 0xf is 10, giving 'a', then 11 gives 'b'.
                str[k++] = hexDigits[byte0 >>> 4 & 0xf];
                str[k++] = hexDigits[byte0 & 0xf];
            }
            return new String(str);
        } catch (Exception e) {
            StackTraceElement t = new Throwable().getStackTrace()[0];
            // After reporting, the fixed name held in md5 is returned, so in that case every URL
            // maps to the same file.
            Analytics.reportError(t.getFileName() + ":" + t.getLineNumber(), e.toString());
        }
        return md5;
    }
}
