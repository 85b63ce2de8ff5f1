/*
 * Derives an AES key from the app's signing certificate, package name, debug state and embedded
 * bytes. It then decrypts and inflates the JSON index of the bundled rvz_core.pak and keeps the
 * whole pak in memory. openVault can later switch to a downloaded file in the same format: its
 * index goes to entries and its path to vaultFile. downloadFile fetches such a file and posts
 * progress to the activity. putCache keeps small assets in a byte-bounded LRU that it shares with
 * LruByteCache through cacheBytes.
 */
package app.shell;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;
import android.os.Debug;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.InflaterInputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import online.syvero.games.russia.MainActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Encrypted asset vault: the AES-GCM index of the bundled pak or of a downloaded vault file,
 * plus a bounded LRU cache of small assets.
 */
public final class PakVault {

    /**
     * The cache holds at most 4 MiB in total, and no single item over 384 KiB is ever cached.
     */
    static final int CACHE_MAX = 4 * 1024 * 1024;
    private static final int CACHE_ENTRY_MAX = 384 * 1024;

    /**
     * Index of the bundled pak, fixed after construction.
     */
    public final HashMap<String, AssetEntry> index;
    /**
     * The whole bundled pak, header included.
     */
    public final byte[] vaultBytes;
    public final SecretKeySpec key;
    public final LruByteCache cache;
    /**
     * Running total of cached bytes. putCache changes it under the cache lock, and so does
     * LruByteCache.removeEldestEntry from inside put.
     */
    public int cacheBytes;
    public final Context context;

    public PakVault(Context ctx) throws PackageManager.NameNotFoundException, IOException,
            InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        // entries starts empty; only openVault fills it.
        this.entries = Collections.emptyMap();
        this.cacheBytes = 0;
        this.cache = new LruByteCache(this);
        this.context = ctx.getApplicationContext();
        PackageManager pm = this.context.getPackageManager();
        String pkg = this.context.getPackageName();
        byte[] certDigest;
        // From API 28 the signing info is read instead of the signatures field. Either way only
        // the first certificate returned is hashed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageInfo pi = pm.getPackageInfo(pkg, PackageManager.GET_SIGNING_CERTIFICATES);
            SigningInfo si = pi.signingInfo;
            Signature[] sigs = si.hasMultipleSigners()
                    ? si.getApkContentsSigners() : si.getSigningCertificateHistory();
            certDigest = MessageDigest.getInstance("SHA-256").digest(sigs[0].toByteArray());
        } else {
            PackageInfo pi = pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES);
            certDigest = MessageDigest.getInstance("SHA-256").digest(pi.signatures[0].toByteArray());
        }
        // A debuggable build or an attached debugger changes one byte of the key input, so the
        // derived key differs and index decryption throws.
        boolean dbg = (this.context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0
                || Debug.isDebuggerConnected();
        byte[] keyRaw = new byte[16];
        // Each key byte is the XOR of the two embedded arrays at the same position.
        for (int i = 0; i < 16; i++) {
            keyRaw[i] = (byte) (keyPartA[i] ^ keyPartB[i]);
        }
        // AES key = SHA-256(signing cert digest, package name, debug flag, embedded bytes, label).
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        md.update(certDigest);
        md.update(pkg.getBytes(StandardCharsets.UTF_8));
        md.update((byte) (dbg ? 1 : 0));
        md.update(keyRaw);
        md.update("RVZ3D-VAULT-AES256GCM-V1".getBytes(StandardCharsets.UTF_8));
        // The digest is 32 bytes, so the key is AES-256.
        this.key = new SecretKeySpec(md.digest(), "AES");
        ByteArrayOutputStream bos = new ByteArrayOutputStream(8192);
        try (InputStream is = this.context.getAssets().open("rvz_core.pak")) {
            byte[] buf = new byte[16384];
            int n;
            // The whole asset is read into memory, and the asset closed, before parsing.
            while ((n = is.read(buf)) != -1) {
                bos.write(buf, 0, n);
            }
        }
        byte[] data = bos.toByteArray();
        // Layout: 8-byte magic, 12-byte nonce, int length, encrypted deflated JSON index, then data.
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
        byte[] magic = new byte[8];
        dis.readFully(magic);
        // A wrong magic throws here instead of returning, so construction fails.
        if (!"RVZV0400".equals(new String(magic, StandardCharsets.US_ASCII))) {
            throw new SecurityException("Invalid vault magic");
        }
        byte[] nonce = new byte[12];
        dis.readFully(nonce);
        int encLen = dis.readInt();
        byte[] enc = new byte[encLen];
        dis.readFully(enc);
        // The AAD must match the one used when the index was sealed; a wrong key, nonce or AAD, or
        // altered bytes, make the GCM tag check throw.
        byte[] plainZ = decryptAesGcm(this.key, nonce, "RVZV-INDEX".getBytes(StandardCharsets.UTF_8), enc);
        byte[] indexPlain = inflate(plainZ);
        String indexJson = new String(indexPlain, StandardCharsets.UTF_8);
        this.index = parseIndex(indexJson);
        this.vaultBytes = data;
        // The header is 8 + 12 + 4 bytes, so this is the offset just past the index; encLen 1000
        // gives 1024.
        this.initialDataEnd = 24L + encLen;
    }

    /**
     * Returns false on any failure instead of throwing. It is synchronized so that two calls can't
     * interleave their field updates.
     */
    public final synchronized boolean openVault(File file, String expectedSha256) {
        // Anything under 64 bytes is rejected before any reading.
        if (!file.isFile() || file.length() < 64) return false;
        try {
            long size = file.length();
            long mtime = file.lastModified();
            if (expectedSha256 != null && !expectedSha256.isEmpty()) {
                // Re-hash the file only when it differs from the last verified one.
                SharedPreferences sp = context.getSharedPreferences("russia_syvero_vault_sig", Context.MODE_PRIVATE);
                // Matching name, length, mtime and stored hash mean this exact file passed before;
                // a change in any of them forces a full re-hash.
                boolean cachedOk = file.getName().equals(sp.getString("name", ""))
                        && size == sp.getLong("len", -1)
                        && mtime == sp.getLong("mtime", -1)
                        && expectedSha256.equalsIgnoreCase(sp.getString("sha256", ""));
                if (!cachedOk) {
                    String actual = fileSha256(file);
                    if (!expectedSha256.equalsIgnoreCase(actual)) return false;
                    // This is stored only after a successful comparison, so the record always
                    // describes a file that passed.
                    sp.edit().putString("name", file.getName()).putLong("len", size)
                      .putLong("mtime", mtime).putString("sha256", actual).apply();
                }
            }
            try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
                byte[] magic = new byte[8];
                raf.readFully(magic);
                if (!"RVZV0400".equals(new String(magic, StandardCharsets.US_ASCII))) return false;
                byte[] nonce = new byte[12];
                raf.readFully(nonce);
                int encLen = raf.readInt();
                // GCM ciphertext ends in a 16-byte tag, so 16 bytes or fewer hold no index. The 4
                // MiB cap bounds the allocation when the length field is corrupt.
                if (encLen <= 16 || encLen > 4 * 1024 * 1024) return false;
                byte[] enc = new byte[encLen];
                raf.readFully(enc);
                byte[] plainZ = decryptAesGcm(this.key, nonce, "RVZV-INDEX".getBytes(StandardCharsets.UTF_8), enc);
                byte[] indexPlain = inflate(plainZ);
                String indexJson = new String(indexPlain, StandardCharsets.UTF_8);
                // The fields switch to the new file only after its index has decrypted and parsed.
                this.entries = parseIndex(indexJson);
                this.dataEnd = 24L + encLen;
                this.vaultFile = file;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public final void putCache(String key, byte[] data) {
        // Null or empty arrays and items over 384 KiB are never cached.
        if (data == null || data.length == 0 || data.length > CACHE_ENTRY_MAX) return;
        synchronized (cache) {
            // put may itself evict the eldest entry through removeEldestEntry, which already
            // subtracts that entry's size.
            byte[] prev = cache.put(key, data);
            if (prev != null) {
                cacheBytes -= prev.length;
            }
            cacheBytes += data.length;
            // Keys iterate from least to most recently accessed, so the oldest goes first. At 3.9
            // MiB, adding 300 KiB gives 4.2 MiB, and entries are removed until the total is at
            // most 4 MiB.
            while (cacheBytes > CACHE_MAX && !cache.isEmpty()) {
                String eldest = cache.keySet().iterator().next();
                byte[] ev = cache.remove(eldest);
                if (ev != null) {
                    cacheBytes -= ev.length;
                }
            }
        }
    }

    /**
     * Synchronous download of the vault file; checks its SHA-256 when one is given and deletes
     * every other file in the target folder.
     */
    public static void downloadFile(String urlStr, File dest, String expectedSha256,
            ActivityRef ref) throws IOException, NoSuchAlgorithmException {
        File dir = dest.getParentFile();
        if (dir != null && !dir.exists()) dir.mkdirs();
        // Data goes to a .part file first, so dest is replaced only after a complete download that
        // matches the hash.
        File tmp = new File(dir, dest.getName() + ".part");
        URL url = new URL(urlStr);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setInstanceFollowRedirects(true);
            // Asking for identity encoding keeps the reported length equal to the bytes actually
            // read and hashed.
            conn.setRequestProperty("Accept-Encoding", "identity");
            int code = conn.getResponseCode();
            if (code != 200) throw new IOException("HTTP " + code);
            long total = conn.getContentLengthLong();
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            try (InputStream is = conn.getInputStream();
                 FileOutputStream fos = new FileOutputStream(tmp)) {
                byte[] buf = new byte[32 * 1024];
                long done = 0;
                int n;
                while ((n = is.read(buf)) != -1) {
                    fos.write(buf, 0, n);
                    md.update(buf, 0, n);
                    done += n;
                    MainActivity activity = ref.activity;
                    // When the server sends no length, activity.packBytes is used as the total.
                    long denom = total > 0 ? total : activity.packBytes;
                    // Progress in tenths of a percent; 500 when the size is unknown.
                    int progress;
                    if (denom > 0) {
                        // Capped at 990, so 100% never shows before verification and rename. 5 MiB
                        // of 20 MiB gives 250, which is posted along with 25 and both sizes in
                        // MiB.
                        progress = (int) Math.min(990, done * 1000 / denom);
                    } else {
                        progress = 500;
                    }
                    // One update is posted to the main-thread handler for every buffer read,
                    // because this method blocks its calling thread.
                    activity.mainHandler.post(new ProgressUpdateTask(activity, progress, progress / 10, denom,
                            done / 1048576.0, denom / 1048576.0));
                }
                // The data is synced to disk before the hash check and rename, so a renamed file
                // holds its full content.
                fos.getFD().sync();
            }
            String actual = toHex(md.digest());
            if (expectedSha256 != null && !expectedSha256.isEmpty() && !expectedSha256.equalsIgnoreCase(actual)) {
                tmp.delete();
                throw new SecurityException("Vault SHA-256 integrity mismatch");
            }
            if (dest.exists()) dest.delete();
            if (!tmp.renameTo(dest)) throw new IOException("Rename failed");
            // Clearing the flags for everyone and then setting them for the owner leaves the file
            // readable and writable only by the owner.
            dest.setReadable(false, false);
            dest.setReadable(true, true);
            dest.setWritable(false, false);
            dest.setWritable(true, true);
            // Every other file in the folder is deleted, including older vaults and leftover .part
            // files.
            File[] olds = dir != null ? dir.listFiles() : null;
            if (olds != null) {
                for (File f : olds) {
                    if (!f.getName().equals(dest.getName())) f.delete();
                }
            }
        } finally {
            conn.disconnect();
        }
    }

    /** Parses the index JSON: name -> [offset, length, hex IV]. */
    public static HashMap<String, AssetEntry> parseIndex(String json) throws JSONException {
        JSONObject obj = new JSONObject(json);
        // Doubling the capacity keeps the map under the default load factor, so it never resizes
        // while filling.
        HashMap<String, AssetEntry> map = new HashMap<>(obj.length() * 2);
        Iterator<String> keys = obj.keys();
        while (keys.hasNext()) {
            String k = keys.next();
            JSONArray arr = obj.getJSONArray(k);
            long offset = arr.getLong(0);
            int length = arr.getInt(1);
            String ivHex = arr.getString(2);
            int len = ivHex.length();
            // Each pair of hex digits becomes one byte, so "0a1f" gives {0x0A, 0x1F}.
            byte[] iv = new byte[len / 2];
            for (int i = 0; i < len; i += 2) {
                iv[i / 2] = (byte) ((Character.digit(ivHex.charAt(i), 16) << 4)
                        + Character.digit(ivHex.charAt(i + 1), 16));
            }
            map.put(k, new AssetEntry(offset, length, iv));
        }
        return map;
    }

    public static byte[] decryptAesGcm(SecretKeySpec key, byte[] iv, byte[] aad, byte[] ciphertext)
            throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        // A 128-bit tag is expected at the end of the ciphertext.
        c.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, iv));
        // A null or empty AAD is skipped, so nothing extra is authenticated.
        if (aad != null && aad.length > 0) c.updateAAD(aad);
        return c.doFinal(ciphertext);
    }

    public static byte[] inflate(byte[] raw) throws IOException {
        // InflaterInputStream with its default Inflater expects zlib-wrapped deflate data.
        try (InflaterInputStream iis = new InflaterInputStream(new ByteArrayInputStream(raw))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream(8192);
            byte[] buf = new byte[16384];
            int n;
            while ((n = iis.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }

    public static String fileSha256(File file) throws IOException, NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        // The file is streamed 32 KiB at a time, so it never has to fit in memory.
        try (InputStream is = new FileInputStream(file)) {
            byte[] buf = new byte[32 * 1024];
            int n;
            while ((n = is.read(buf)) != -1) md.update(buf, 0, n);
        }
        return toHex(md.digest());
    }

    public static String toHex(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // Masking after the shift handles negative bytes: (byte) 0xF0 >> 4 is -1, and & 0xF
            // turns that into 15, giving 'f'. Output is lowercase, and every comparison uses
            // equalsIgnoreCase.
            sb.append(Character.forDigit((b >> 4) & 0xF, 16));
            sb.append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }

    /**
     * Index of the file opened by openVault, with vaultFile as its path and dataEnd as the offset
     * just past its index. initialDataEnd is that offset for the bundled pak.
     */
    public Map<String, AssetEntry> entries;
    public File vaultFile;
    public long dataEnd;
    public final long initialDataEnd;

    /**
     * XORed byte by byte with keyPartB in the constructor to form one input of the key digest.
     */
    public static final byte[] keyPartA = {
            0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0
    };
    public static final byte[] keyPartB = {
            0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0
    };
}
