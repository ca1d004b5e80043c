/*
 * Keeps named string values in one file per name under the no-backup directory. Each value is
 * encrypted with AES-GCM using a key created once in Android Keystore, with its name bound as
 * associated data. Names shaped account:<64 hex>:... go into a per-account subdirectory, which
 * clearAccount and clearAllAccounts delete as a whole. All reads, writes and deletes share one
 * static lock, so they never interleave across instances. digest supplies the SHA-256 hex used for
 * file names and for the account scopes in ScheduleNotifications.
 */
package dz.ahtravel.rafiq;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/** Stores values encrypted with an AES key kept in Android Keystore. */
public final class SecureStore {
  private static final String ALIAS = "rafiq.private.v1";
  /**
   * Static, so every SecureStore instance waits on the same lock.
   */
  private static final Object LOCK = new Object();
  private final File root;

  public SecureStore(Context context) {
    // getNoBackupFilesDir keeps these files out of automatic backups. The mkdirs result is ignored
    // because an existing directory is fine.
    root = new File(context.getNoBackupFilesDir(), "encrypted");
    //noinspection ResultOfMethodCallIgnored
    root.mkdirs();
  }

  /**
   * Lowercase hex SHA-256 of the UTF-8 value, always 64 characters. This is the only form file()
   * and clearAccount accept as an account directory name.
   */
  static String digest(String value) {
    try {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      byte[] data = digest.digest(value.getBytes(StandardCharsets.UTF_8));
      StringBuilder out = new StringBuilder();
      for (byte item : data) out.append(String.format("%02x", item));
      return out.toString();
    } catch (Exception exception) {
      throw new IllegalStateException(exception);
    }
  }

  /**
   * Creates the AES key under ALIAS on first use. Randomized encryption is required, so the cipher
   * picks the IV and put reads it back from the cipher.
   */
  private SecretKey key() throws Exception {
    KeyStore store = KeyStore.getInstance("AndroidKeyStore");
    store.load(null);
    if (!store.containsAlias(ALIAS)) {
      KeyGenerator generator = KeyGenerator.getInstance(
          KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
      generator.init(new KeyGenParameterSpec.Builder(ALIAS,
          KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
          .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
          .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
          .setRandomizedEncryptionRequired(true).build());
      generator.generateKey();
    }
    return (SecretKey) store.getKey(ALIAS, null);
  }

  /**
   * For example, "account:<64 hex>:cache" maps to root/<64 hex>/<digest of the whole name>. Any
   * other name, or a middle part that is not 64 lowercase hex characters, goes directly under
   * root.
   */
  private File file(String name) {
    File parent = root;
    if (name.startsWith("account:")) {
      String[] parts = name.split(":", 3);
      if (parts.length == 3 && parts[1].matches("[a-f0-9]{64}")) {
        parent = new File(root, parts[1]);
        //noinspection ResultOfMethodCallIgnored
        parent.mkdirs();
      }
    }
    return new File(parent, digest(name));
  }

  public void put(String name, String value) throws Exception {
    synchronized (LOCK) {
    byte[] clear = value.getBytes(StandardCharsets.UTF_8);
    // Values over 24 MiB of UTF-8 are rejected. get applies the same limit plus 64 bytes of room
    // for the header and tag.
    if (clear.length > 24 * 1024 * 1024) throw new IOException("حجم التخزين المحلي أكبر من المسموح");
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.ENCRYPT_MODE, key());
    // The name is authenticated as associated data, so a ciphertext copied into another name's
    // file fails to decrypt.
    cipher.updateAAD(name.getBytes(StandardCharsets.UTF_8));
    byte[] encrypted = cipher.doFinal(clear);
    File target = file(name);
    // The value is written to a temporary file in the same directory, synced, and then renamed.
    // This way a reader never sees a half-written target.
    File temporary = File.createTempFile("atomic-", ".tmp", target.getParentFile());
    try {
      try (FileOutputStream output = new FileOutputStream(temporary)) {
        // Layout: one byte for the IV length, then the IV, then the ciphertext with its GCM tag.
        output.write(cipher.getIV().length);
        output.write(cipher.getIV());
        output.write(encrypted);
        output.getFD().sync();
      }
      if (!temporary.renameTo(target)) throw new IOException("تعذر الحفظ الآمن");
    } finally {
      // After a successful rename the temporary file is gone, so this delete only cleans up after
      // failures.
      temporary.delete();
    }
    }
  }

  /**
   * Returns null for a missing, oversized, malformed or undecryptable file, because every
   * exception is caught.
   */
  public String get(String name) {
    synchronized (LOCK) {
    try {
      File target = file(name);
      if (!target.isFile() || target.length() > 24L * 1024 * 1024 + 64) return null;
      try (FileInputStream input = new FileInputStream(target);
           ByteArrayOutputStream output = new ByteArrayOutputStream()) {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = input.read(buffer)) > 0) output.write(buffer, 0, read);
        byte[] blob = output.toByteArray();
        if (blob.length < 30) return null;
        int length = blob[0] & 0xff;
        // Only a 12-byte IV is accepted. length + 17 covers the length byte, the IV and the
        // 16-byte tag.
        if (length != 12 || blob.length < length + 17) return null;
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // Uses a 128-bit tag, and the IV is read in place starting at offset 1 of blob.
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, blob, 1, length));
        cipher.updateAAD(name.getBytes(StandardCharsets.UTF_8));
        byte[] clear = cipher.doFinal(blob, length + 1, blob.length - length - 1);
        return new String(clear, StandardCharsets.UTF_8);
      }
    } catch (Exception ignored) {
      return null;
    }
    }
  }

  public boolean exists(String name) {
    synchronized (LOCK) {
      return file(name).isFile();
    }
  }

  public void remove(String name) {
    synchronized (LOCK) {
      //noinspection ResultOfMethodCallIgnored
      file(name).delete();
    }
  }

  /** Deletes every account-scoped directory; files outside them remain untouched. */
  public void clearAllAccounts() {
    synchronized (LOCK) {
      File[] children = root.listFiles();
      if (children == null) return;
      for (File child : children) {
        if (child.isDirectory() && child.getName().matches("[a-f0-9]{64}")) delete(child);
      }
    }
  }

  /** Removes only one account shard and never touches unrelated account caches. */
  public void clearAccount(String accountId) {
    synchronized (LOCK) {
      // An id that is not a 64-hex digest is ignored, so a raw user id must be passed through
      // digest first.
      if (accountId.matches("[a-f0-9]{64}")) delete(new File(root, accountId));
    }
  }

  /**
   * Deletes depth-first, because File.delete fails on a directory that still has children.
   */
  private void delete(File target) {
    if (target.isDirectory()) {
      File[] children = target.listFiles();
      if (children != null) for (File child : children) delete(child);
    }
    //noinspection ResultOfMethodCallIgnored
    target.delete();
  }
}
