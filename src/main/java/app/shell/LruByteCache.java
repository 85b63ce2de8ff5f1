/*
 * Holds the byte arrays cached by a PakVault in access order, so iteration starts at the least
 * recently used entry, and evicts through the byte counter kept on that vault.
 */
package app.shell;

import java.util.LinkedHashMap;
import java.util.Map;

/** LRU by byte size; evicts oldest entries once cacheBytes > CACHE_MAX. */
public final class LruByteCache extends LinkedHashMap<String, byte[]> {
    public final PakVault vault;

    public LruByteCache(PakVault vault) {
        // The third argument, true, selects access order, so every get moves its entry to the end.
        super(32, 0.75f, true);
        this.vault = vault;
    }

    @Override
    public final boolean removeEldestEntry(Map.Entry<String, byte[]> eldest) {
        // Called by put after each insertion and drops at most one entry; PakVault.putCache
        // removes any further excess in its own loop.
        if (vault.cacheBytes > PakVault.CACHE_MAX) {
            vault.cacheBytes -= eldest.getValue().length;
            return true;
        }
        return false;
    }
}
