// Stand-in for DualCache 2.x's DualCache: string values in a RAM LRU cache (maxRamSize counts entries) and one file
// per key on disk (the disk size is not limited).
package com.vincentbrison.openlibraries.android.dualcache.lib;

import android.util.LruCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class DualCache<T> {
    private final LruCache<String, T> ram;
    private final File dir;

    DualCache(int maxRamSize, File dir) {
        ram = new LruCache<>(maxRamSize);
        this.dir = dir;
        dir.mkdirs();
    }

    @SuppressWarnings("unchecked")
    public synchronized T get(String key) {
        T value = ram.get(key);
        File file = new File(dir, key);
        if (value == null && file.exists()) {
            try (FileInputStream in = new FileInputStream(file)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, count);
                }
                // The bytes always come back as a String, whatever T is, so only String values
                // round-trip here, while the library serializes other types.
                value = (T) bytes.toString("UTF-8");
                ram.put(key, value);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return value;
    }

    public synchronized void put(String key, T value) {
        ram.put(key, value);
        try (FileOutputStream out = new FileOutputStream(new File(dir, key))) {
            out.write(String.valueOf(value).getBytes("UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public synchronized void delete(String key) {
        ram.remove(key);
        new File(dir, key).delete();
    }

    public synchronized void invalidate() {
        ram.evictAll();
        for (File file : dir.listFiles()) {
            file.delete();
        }
    }

    public void clear() {
        invalidate();
    }
}
