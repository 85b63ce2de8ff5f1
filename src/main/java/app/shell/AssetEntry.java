/*
 * One file of a vault index, as PakVault.parseIndex reads it from name -> [offset, length, hex IV]:
 * where its sealed bytes start after the index, how many there are, and the IV they were sealed
 * with.
 */
package app.shell;

public final class AssetEntry {
    public final long offset;
    public final int length;
    public final byte[] iv;

    public AssetEntry(long offset, int length, byte[] iv) {
        this.offset = offset;
        this.length = length;
        this.iv = iv;
    }
}
