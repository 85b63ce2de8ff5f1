/*
 * Stand-in for the publisher's pack tool. Seals the game files kept in stubs/game/ into the vault
 * format that app.shell.PakVault reads: the bundled pack src/main/assets/rvz_core.pak from
 * game/core, the download pack stubs/rvz3d-vault-042.pak from game/pack, and the app's
 * src/main/assets/vault_meta.json that points the download at the game server stand-in.
 * Run from the project root: java stubs/PackBuilder.java
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;
import java.util.zip.DeflaterOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class PackBuilder {
    /** The game server stand-in listens here; vault_meta.json's url names it. */
    public static final int PORT = 47042;
    public static final String PACK = "rvz3d-vault-042.pak";
    /** Stands in for the app's release signing certificate. */
    public static final Path CERT = Path.of("stubs/release-cert.der");

    /**
     * The key PakVault derives for a build that is not debuggable: SHA-256 over the certificate's
     * SHA-256, the package name, the debug byte 0, keyPartA XOR keyPartB (16 zero bytes) and the
     * label.
     */
    public static byte[] key(byte[] cert) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        md.update(MessageDigest.getInstance("SHA-256").digest(cert));
        md.update("online.syvero.games.russia".getBytes(StandardCharsets.UTF_8));
        md.update((byte) 0);
        md.update(new byte[16]);
        md.update("RVZ3D-VAULT-AES256GCM-V1".getBytes(StandardCharsets.UTF_8));
        return md.digest();
    }

    /**
     * "RVZV0400", 12-byte nonce, 4-byte length, the sealed index, then each file deflated and sealed
     * with its own IV and its name as AAD; offsets count from the end of the index.
     */
    public static byte[] pack(byte[] key, Map<String, byte[]> files) throws Exception {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        StringBuilder index = new StringBuilder("{");
        for (Map.Entry<String, byte[]> f : new TreeMap<>(files).entrySet()) {
            byte[] iv = random(12);
            byte[] sealed = seal(key, iv, f.getKey().getBytes(StandardCharsets.UTF_8), deflate(f.getValue()));
            if (index.length() > 1) index.append(',');
            index.append('"').append(f.getKey()).append("\":[").append(data.size()).append(',')
                    .append(sealed.length).append(",\"").append(hex(iv)).append("\"]");
            data.write(sealed);
        }
        byte[] nonce = random(12);
        byte[] sealedIndex = seal(key, nonce, "RVZV-INDEX".getBytes(StandardCharsets.UTF_8),
                deflate(index.append('}').toString().getBytes(StandardCharsets.UTF_8)));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(out);
        dos.write("RVZV0400".getBytes(StandardCharsets.US_ASCII));
        dos.write(nonce);
        dos.writeInt(sealedIndex.length);
        dos.write(sealedIndex);
        data.writeTo(dos);
        return out.toByteArray();
    }

    static byte[] seal(byte[] key, byte[] iv, byte[] aad, byte[] plain) throws Exception {
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        c.updateAAD(aad);
        return c.doFinal(plain);
    }

    static byte[] deflate(byte[] plain) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (DeflaterOutputStream dos = new DeflaterOutputStream(out)) {
            dos.write(plain);
        }
        return out.toByteArray();
    }

    static byte[] random(int n) {
        byte[] b = new byte[n];
        new SecureRandom().nextBytes(b);
        return b;
    }

    public static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    /** Every file below dir, keyed by its path relative to dir with '/' separators. */
    public static Map<String, byte[]> files(Path dir) throws Exception {
        Map<String, byte[]> files = new TreeMap<>();
        try (Stream<Path> walk = Files.walk(dir)) {
            for (Path p : (Iterable<Path>) walk.filter(Files::isRegularFile)::iterator) {
                files.put(dir.relativize(p).toString().replace('\\', '/'), Files.readAllBytes(p));
            }
        }
        return files;
    }

    public static void main(String[] args) throws Exception {
        byte[] key = key(Files.readAllBytes(CERT));
        Files.write(Path.of("src/main/assets/rvz_core.pak"), pack(key, files(Path.of("stubs/game/core"))));
        byte[] download = pack(key, files(Path.of("stubs/game/pack")));
        Files.write(Path.of("stubs", PACK), download);
        String meta = "{\n  \"file\": \"" + PACK + "\",\n"
                + "  \"url\": \"http://127.0.0.1:" + PORT + "/russia/downloads/" + PACK + "\",\n"
                + "  \"sha256\": \"" + hex(MessageDigest.getInstance("SHA-256").digest(download)) + "\",\n"
                + "  \"bytes\": " + download.length + "\n}\n";
        Files.writeString(Path.of("src/main/assets/vault_meta.json"), meta);
        System.out.print(meta);
    }
}
