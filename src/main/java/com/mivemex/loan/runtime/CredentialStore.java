/*
 * Persists one RuntimeSession.State as AES-GCM ciphertext under a key held in the Android
 * Keystore, written through AtomicFile in the no-backup directory, next to a separate revocation
 * marker file. save(null) logs out by writing the marker and then deleting the credentials.
 * save(state) writes the credentials and then deletes the marker, so a crash between those steps
 * leaves the marker in place. load returns null while any marker file exists or when no
 * credentials file exists; otherwise it decrypts and rebuilds the state.
 */
package com.mivemex.loan.runtime;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

final class CredentialStore implements RuntimeSession.Store {
    private static final int VERSION = 1;
    /**
     * file holds the encrypted state; revoked holds the marker, whose mere presence means logged
     * out.
     */
    private final AtomicFile file, revoked;
    private final String alias;

    CredentialStore(Context context) {
        file = new AtomicFile(new File(context.getNoBackupFilesDir(), "native-runtime.credentials"));
        revoked = new AtomicFile(new File(context.getNoBackupFilesDir(), "native-runtime.revoked"));
        // The alias names the Keystore key and also serves as GCM associated data, which ties each
        // ciphertext to this package's alias.
        alias = context.getPackageName() + ".runtime.aes.v1";
    }

    private SecretKey key() throws Exception {
        KeyStore keys = KeyStore.getInstance("AndroidKeyStore");
        keys.load(null);
        // The key is created lazily on first use and stays inside the Keystore. GCM is configured
        // with no padding.
        if (!keys.containsAlias(alias)) {
            KeyGenerator generator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
            generator.generateKey();
        }
        return (SecretKey) keys.getKey(alias, null);
    }

    boolean isRevoked() {
        File marker = revoked.getBaseFile();
        // Also counts the .bak and .new siblings that AtomicFile may leave behind, so an
        // interrupted write or delete of the marker still reads as revoked.
        return marker.exists()
            || new File(marker + ".bak").exists()
            || new File(marker + ".new").exists();
    }

    @Override public synchronized RuntimeSession.State load() throws Exception {
        // A revocation marker takes precedence over any stored credentials.
        if (isRevoked()) return null;
        final byte[] raw;
        try { raw = file.readFully(); } catch (FileNotFoundException missing) { return null; }
        DataInputStream input = new DataInputStream(new ByteArrayInputStream(raw));
        // Layout is a 4-byte version, a 1-byte IV length (which must be 12), the IV, then the
        // ciphertext with its tag. Example: a 100-byte file leaves 100 - 17 = 83 bytes of
        // ciphertext, 16 of them the tag.
        if (input.readInt() != VERSION) throw new IOException("Credential format");
        int ivLength = input.readUnsignedByte();
        if (ivLength != 12) throw new IOException("Invalid IV");
        byte[] iv = new byte[ivLength];
        input.readFully(iv);
        // available() on a byte-array stream equals the remaining bytes, so everything after the
        // IV is read as ciphertext.
        byte[] encrypted = new byte[input.available()];
        input.readFully(encrypted);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // Uses a 128-bit tag. doFinal fails if the bytes or the associated data were altered, or
        // if the key differs.
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, iv));
        cipher.updateAAD(alias.getBytes("UTF-8"));
        JSONObject json = new JSONObject(
            new String(cipher.doFinal(encrypted), "UTF-8"));
        RuntimeSession.State state = new RuntimeSession.State();
        // getString throws for any missing field, so a partial record fails to load. Only tokens
        // are optional.
        state.handle = json.getString("handle");
        state.actor = json.getString("actor");
        state.device = json.getString("device");
        state.legacy = json.getString("legacy");
        state.pendingId = json.getString("pendingId");
        state.pendingType = json.getString("pendingType");
        if (json.has("tokens")) state.tokens = tokens(json.getJSONObject("tokens"));
        return state;
    }

    /**
     * Shared JSON-to-Tokens mapping; its keys match the ones save writes.
     */
    static RuntimeSession.Tokens tokens(JSONObject json) throws Exception {
        return new RuntimeSession.Tokens(
            json.getString("actor"), json.getString("sessionId"),
            json.getString("accessToken"), json.getString("refreshToken"),
            json.getLong("accessExpiresAt"), json.getLong("sessionExpiresAt"));
    }

    @Override public synchronized void save(RuntimeSession.State state)
            throws Exception {
        // Write the revocation marker before erasing credentials, so a failed
        // cleanup still leaves the session revoked.
        FileOutputStream output = null;
        // Logout path.
        if (state == null) {
            try {
                output = revoked.startWrite();
                output.write("revoked-v1".getBytes("UTF-8"));
                // output is set to null once the write finishes, so the catch calls failWrite only
                // on an unfinished stream and discards the partial marker.
                revoked.finishWrite(output); output = null;
            } catch (Exception markerError) {
                if (output != null) revoked.failWrite(output);
                throw markerError;
            }
            file.delete();
            // If any credential file survives, the error is raised but the marker stays, so load
            // keeps returning null.
            if (file.getBaseFile().exists()
                    || new File(file.getBaseFile() + ".bak").exists()
                    || new File(file.getBaseFile() + ".new").exists())
                throw new IOException("Credential cleanup failed; durable revocation marker retained");
            return;
        }
        JSONObject json = new JSONObject()
            .put("handle", state.handle).put("actor", state.actor)
            .put("device", state.device).put("legacy", state.legacy)
            .put("pendingId", state.pendingId)
            .put("pendingType", state.pendingType);
        if (state.tokens != null)
            json.put("tokens", new JSONObject()
                .put("actor", state.tokens.actor)
                .put("sessionId", state.tokens.sessionId)
                .put("accessToken", state.tokens.access)
                .put("refreshToken", state.tokens.refresh)
                .put("accessExpiresAt", state.tokens.accessExpiry)
                .put("sessionExpiresAt", state.tokens.sessionExpiry));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is supplied here; the cipher generates one, and getIV reads it back for the
        // header.
        cipher.init(Cipher.ENCRYPT_MODE, key());
        cipher.updateAAD(alias.getBytes("UTF-8"));
        byte[] encrypted = cipher.doFinal(json.toString().getBytes("UTF-8"));
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(raw);
        data.writeInt(VERSION);
        data.writeByte(cipher.getIV().length);
        data.write(cipher.getIV());
        data.write(encrypted);
        try {
            output = file.startWrite();
            output.write(raw.toByteArray());
            file.finishWrite(output); output = null;
        } catch (Exception writeError) {
            if (output != null) file.failWrite(output);
            throw writeError;
        }
        // The marker is removed only after the credentials are durable. If it cannot be removed,
        // the call fails and load still reports revoked.
        revoked.delete();
        if (revoked.getBaseFile().exists()
                || new File(revoked.getBaseFile() + ".bak").exists())
            throw new IOException("Cannot replace revocation marker; login not committed");
    }
}
