/*
 * Keeps byte entries on disk, one file per key, with a running byte total that is used to trim the
 * directory by file age. get reads a file and touches its modification time. putEntry rewrites the
 * file, adds its length to the total and calls trim when the total passes the limit, and trim
 * deletes the least recently touched files first. mTotalBytes stays -1 until totalBytes() counts
 * the directory, and remove() only adjusts it once it is counted. All public methods are
 * synchronized on the instance.
 */
package com.android.Mobi.fmutils.cache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;

/**
 * 磁盘缓存: one file per key (named by the key's MD5) under rootDirectory. When the files pass
 * maxCacheSizeInBytes, the least recently used ones are deleted down to nine tenths of it.
 */
public class DiskCache {

    private final File mRoot;
    private final int mMaxBytes;
    /** Bytes of all files, counted on first use. */
    private long mTotalBytes = -1;

    public DiskCache(File rootDirectory, int maxCacheSizeInBytes) {
        mRoot = rootDirectory;
        mMaxBytes = maxCacheSizeInBytes;
    }

    /** The entry stored under key, or null. */
    public synchronized Entry get(String key) {
        File file = fileFor(key);
        if (!file.exists()) {
            return null;
        }
        try (DataInputStream in = new DataInputStream(
                new BufferedInputStream(new FileInputStream(file)))) {
            // Fields are read in the same order putEntry writes them: the expiry as a long, the
            // charset as a writeUTF string, the data length as an int, then the data bytes. A file
            // that is cut short makes a read throw EOFException, which lands in the catch.
            long expireTime = in.readLong();
            String charset = in.readUTF();
            byte[] data = new byte[in.readInt()];
            in.readFully(data);
            Entry entry = new Entry(data, charset);
            entry.expireTime = expireTime;
            // Touching the file marks it as recently used, so trim's oldest-first order deletes it
            // after files that have not been read since.
            file.setLastModified(System.currentTimeMillis());
            return entry;
        } catch (IOException e) {
            // An unreadable file is deleted so that later gets for the key miss instead of failing
            // again.
            remove(file);
            return null;
        }
    }

    public synchronized void putEntry(String key, Entry entry) {
        File file = fileFor(key);
        // The directory is counted before remove so that remove can subtract the old file's
        // length; with the total still -1, remove would skip the subtraction and the later
        // addition would start from -1.
        totalBytes();
        remove(file);
        mRoot.mkdirs();
        try (DataOutputStream out = new DataOutputStream(
                new BufferedOutputStream(new FileOutputStream(file)))) {
            out.writeLong(entry.expireTime);
            out.writeUTF(entry.charset);
            out.writeInt(entry.data.length);
            out.write(entry.data);
        } catch (IOException e) {
            // A partly written file is deleted, so file.length() below gives 0 and the total is
            // unchanged.
            file.delete();
        }
        mTotalBytes += file.length();
        // Example: with a limit of 1000 and a total of 1050 after this put, trim deletes the
        // oldest files until the total is 900 or less.
        if (mTotalBytes > mMaxBytes) {
            trim();
        }
    }

    /** 删除全部缓存文件 */
    public synchronized void clearCache() {
        File[] files = mRoot.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        mTotalBytes = 0;
    }

    private void trim() {
        File[] files = mRoot.listFiles();
        if (files == null) {
            return;
        }
        // Ascending lastModified puts the oldest files first, so they are deleted first.
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        for (File file : files) {
            // The product is a double; trimming below the limit leaves room so that the next put
            // does not trim at once.
            if (mTotalBytes <= mMaxBytes * 0.9) {
                break;
            }
            remove(file);
        }
    }

    private long totalBytes() {
        if (mTotalBytes < 0) {
            mTotalBytes = 0;
            File[] files = mRoot.listFiles();
            if (files != null) {
                for (File file : files) {
                    mTotalBytes += file.length();
                }
            }
        }
        return mTotalBytes;
    }

    private void remove(File file) {
        long length = file.length();
        // The length is read before the delete because a deleted file reports 0; the total changes
        // only on a successful delete, and only once it has been counted.
        if (file.delete() && mTotalBytes >= 0) {
            mTotalBytes -= length;
        }
    }

    private File fileFor(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5")
                    .digest(key.getBytes(StandardCharsets.UTF_8));
            // %032x zero-pads the MD5 hex to 32 characters, so digests with leading zero bits
            // still give names of the same length; BigInteger(1, ...) keeps the value positive.
            return new File(mRoot, String.format("%032x", new BigInteger(1, digest)));
        } catch (NoSuchAlgorithmException e) {
            // The fallback name is String.hashCode, which can be negative and can be shared by
            // different keys.
            return new File(mRoot, String.valueOf(key.hashCode()));
        }
    }

    /** 一条缓存: the raw answer, its charset and when it expires (ms since the epoch). */
    public static class Entry {
        public final byte[] data;
        public final String charset;
        public long expireTime;

        public Entry(byte[] data, String charset) {
            this.data = data;
            this.charset = charset;
        }

        public boolean isExpired() {
            // expireTime defaults to 0, so an Entry whose expireTime is never set counts as
            // expired.
            return expireTime < System.currentTimeMillis();
        }
    }
}
