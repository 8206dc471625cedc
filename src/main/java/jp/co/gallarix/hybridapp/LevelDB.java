/*
 * Wraps a native key-value store reached through the long handle that nativeCreateInstance
 * returns, and every public operation passes that handle to a matching native method. Options
 * carries the open settings to native code. String overloads convert with String.getBytes() and
 * new String(byte[]), so they use the platform default charset. Iteration goes through
 * LevelDBIterator, which holds its own native iterator handle, and getKeys and getKeyStrings walk
 * it to list every key.
 */
package jp.co.gallarix.hybridapp;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class LevelDB implements AutoCloseable {
    /**
     * Set by the constructor and set to 0 by close, and every native call uses whatever value it
     * holds at that moment.
     */
    public long handle;

    private native long nativeCreateInstance(String path, Options options);
    private native void nativeDestroyInstance(long instance);
    private native void nativeClose(long instance);
    private native long nativeNewIterator(long instance);
    private native void nativeDestroyIterator(long iterator);
    private native boolean nativeIteratorHasNext(long iterator);
    private native Map.Entry<byte[], byte[]> nativeIteratorNext(long iterator);
    private native void nativePut(long instance, byte[] key, byte[] value);
    private native void nativeDelete(long instance, byte[] key);
    private native byte[] nativeGet(long instance, byte[] key);

    public LevelDB(String name, Options options) {
        handle = nativeCreateInstance(name, options);
    }

    @Override
    public final void close() {
        nativeClose(handle);
        // After close, any later call, finalize included, passes 0 to native code instead of the
        // old instance.
        handle = 0;
    }

    @Override
    public final void finalize() {
        nativeDestroyInstance(handle);
    }

    public final Iterator<Map.Entry<byte[], byte[]>> iterator() {
        long instance = nativeNewIterator(handle);
        // A zero iterator handle from native code makes this return null instead of a wrapper.
        return 0 != instance ? new LevelDB.LevelDBIterator(instance) : null;
    }

    public final void delete(String key) {
        // The key bytes come from the default charset, so a key stored through put(String, String)
        // is matched only when both calls encode it the same way.
        nativeDelete(handle, key.getBytes());
    }

    public final void delete(byte[] key) {
        nativeDelete(handle, key);
    }

    public final String getString(String key) {
        byte[] bytes = nativeGet(handle, key.getBytes());
        // Native code returning null means the key is absent, and that becomes a null String.
        return bytes != null ? new String(bytes) : null;
    }

    public final byte[] get(byte[] key) {
        return nativeGet(handle, key);
    }

    /**
     * Synchronized on this, so getKeys and getKeyStrings exclude each other, but the other methods
     * take no lock.
     */
    public synchronized final ArrayList<byte[]> getKeys() {
        ArrayList<byte[]> list = new ArrayList<>();
        // A fresh iterator visits the whole store, and only keys are kept, in iterator order,
        // while values are dropped.
        for (Iterator<Map.Entry<byte[], byte[]>> itr = this.iterator(); itr.hasNext(); ) {
            Map.Entry<byte[], byte[]> entry = itr.next();
            list.add(entry.getKey());
        }
        return list;
    }

    public synchronized final ArrayList<String> getKeyStrings() {
        ArrayList<String> list = new ArrayList<>();
        for (Iterator<Map.Entry<byte[], byte[]>> itr = this.iterator(); itr.hasNext(); ) {
            Map.Entry<byte[], byte[]> entry = itr.next();
            byte[] key = entry.getKey();
            list.add(new String(key));
        }
        return list;
    }

    public final void put(String key, String value) {
        nativePut(handle, key.getBytes(), value.getBytes());
    }

    public enum Status {
        Ok,
        NotFound,
        Corruption,
        NotSupported,
        InvalidArgument,
        IOError
    }

    public enum CompressionType {
        /**
         * Options.compression is an int, so pass the value field, for example
         * SnappyCompression.value, which is 1.
         */
        NoCompression(0x0),
        SnappyCompression(0x1);

        public final int value;

        CompressionType(int value) {
            this.value = value;
        }
    }

    /**
     * An inner, non-static class, so it can call the outer instance's native iterator methods, and
     * its handle names a native iterator, not the store.
     */
    public class LevelDBIterator implements Iterator<Map.Entry<byte[], byte[]>> {
        public final long handle;

        public LevelDBIterator(long handle) {
            this.handle = handle;
        }

        @Override
        public final void finalize() {
            // Nothing frees the native iterator except collection of this wrapper.
            nativeDestroyIterator(handle);
        }

        @Override
        public final boolean hasNext() {
            return nativeIteratorHasNext(handle);
        }

        @Override
        public final Map.Entry<byte[], byte[]> next() {
            return nativeIteratorNext(handle);
        }
    }

    public static class OptionsBuilder {
        /**
         * Fixed defaults: 4 * 1024 * 1024 gives a 4,194,304-byte write buffer, block_size is 4096
         * bytes, 1 << 4 gives a restart interval of 16, and max_file_size is 2,097,152 bytes.
         */
        public final long write_buffer_size = 4 * 1024 * 1024;
        public final int max_open_files = 1000;
        public final long block_size = 4 * 1024;
        public final int block_restart_interval = 1 << 4;
        public final long max_file_size = 2 * 1024 * 1024;
        public final CompressionType compression = CompressionType.SnappyCompression;

        public OptionsBuilder() {
        }
    }

    public static class Options {
        final boolean create_if_missing;
        final boolean error_if_exists;
        final boolean paranoid_checks;
        final long write_buffer_size;
        final int max_open_files;
        final long block_size;
        final int block_restart_interval;
        final long max_file_size;
        final int compression;

        /**
         * error_if_exists and paranoid_checks are always false here, and only the other settings
         * come from the caller.
         */
        public Options(boolean create_if_missing, long write_buffer_size, int max_open_files, long block_size, int block_restart_interval, long max_file_size, int compression) {
            this.create_if_missing = create_if_missing;
            this.error_if_exists = false;
            this.paranoid_checks = false;
            this.write_buffer_size = write_buffer_size;
            this.max_open_files = max_open_files;
            this.block_size = block_size;
            this.block_restart_interval = block_restart_interval;
            this.max_file_size = max_file_size;
            this.compression = compression;
        }
    }
}
