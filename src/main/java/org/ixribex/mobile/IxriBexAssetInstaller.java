/*
 * Installs a bundled, hash-checked copy of game data from the app's assets into the app's private
 * files directory, and reuses an existing install when its stored manifest and completion marker
 * already match the bundle. The manifest's revision is read first. The existing install is either
 * reused, extended in place by adding only new files, or replaced by a full install. A full
 * install copies every file into a staging directory, verifies each file's size and SHA-256, and
 * then swaps that directory in for the old one by renaming. Every path reports progress through an
 * optional listener and checks a cancel supplier between chunks.
 */
package org.ixribex.mobile;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.JsonReader;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static methods, and the private constructor blocks instances; every file it writes
 * sits under one fixed directory and its ".stage" and ".previous" siblings in the app's files
 * directory.
 */
final class IxriBexAssetInstaller {
    /**
     * Assets are read from ASSET_ROOT/bootstrap-manifest.json, and each file's data comes from
     * ASSET_ROOT/files/<path>.
     */
    private static final String ASSET_ROOT = "ixribex-bootstrap";
    private static final String MANIFEST_NAME = "bootstrap-manifest.json";
    private static final String DESTINATION_NAME = "ixribex-client-data";
    /**
     * Holds the bundle revision as US-ASCII text; a full install writes it only after every file
     * has been verified.
     */
    private static final String COMPLETE_NAME = ".bootstrap-complete";

    private IxriBexAssetInstaller() {
    }

    /**
     * The full install first calls onProgress with zero files and bytes done, then calls it once
     * for each copied file with running totals. The reuse path sends a single 1-of-1 call.
     */
    interface ProgressListener {
        void onProgress(String file, int filesDone, int filesTotal, long bytesDone, long bytesTotal);
    }

    /**
     * Convenience overload with no listener and a cancel supplier that always returns false.
     */
    static File install(Context context) throws IOException {
        return install(context, null, () -> false);
    }

    @NonNull
    static File install(Context context, @Nullable ProgressListener listener,
            @NonNull BooleanSupplier cancelSignal) throws IOException {
        AssetManager assets = context.getAssets();
        byte[] manifestBytes = readAll(assets.open(ASSET_ROOT + "/" + MANIFEST_NAME));
        String bundleRevision = readManifestRevision(manifestBytes);
        // The revision must be exactly 64 uppercase hex digits, the same form toHex produces for a
        // 32-byte SHA-256.
        if (!bundleRevision.matches("[0-9A-F]{64}")) {
            throw new IOException("Invalid IxriBex bootstrap revision");
        }
        File rootDirectory = context.getFilesDir();
        File dataDirectory = new File(rootDirectory, DESTINATION_NAME);
        File manifestFile = new File(dataDirectory, ".bootstrap-manifest.json");
        File completeMarker = new File(dataDirectory, COMPLETE_NAME);
        // Reuse needs the stored manifest copy to be byte-for-byte equal to the bundled one;
        // readAll closes the FileInputStream it is given.
        boolean manifestReusable = manifestFile.isFile()
                && Arrays.equals(manifestBytes, readAll(new FileInputStream(manifestFile)));
        // The marker must hold the same revision string as the bundle, compared as raw ASCII with
        // no trimming.
        boolean completeReusable = completeMarker.isFile()
                && bundleRevision.equals(new String(readAll(new FileInputStream(completeMarker)),
                        StandardCharsets.US_ASCII));
        // On REUSE nothing is copied or checked again, and the existing directory is returned as
        // is.
        if (IxriBexBootstrapInstallRules.evaluateExistingInstall(dataDirectory.isDirectory(),
                manifestReusable, completeReusable)
                == IxriBexBootstrapInstallRules.ExistingInstallDecision.REUSE) {
            if (listener != null) {
                // Reports 1 of 1 files and 1 of 1 bytes so a listener can show a finished state
                // without real totals.
                listener.onProgress("Ready", 1, 1, 1L, 1L);
            }
            return dataDirectory;
        }
        JSONObject requestedManifest;
        try {
            requestedManifest = new JSONObject(new String(manifestBytes, StandardCharsets.UTF_8));
        } catch (JSONException exception) {
            throw new IOException("Invalid IxriBex bootstrap manifest", exception);
        }

        File stagingDirectory = new File(rootDirectory, DESTINATION_NAME + ".stage");
        File previousDirectory = new File(rootDirectory, DESTINATION_NAME + ".previous");
        boolean appendOnlyEligible = false;
        List<IxriBexBootstrapInstallRules.EntryIdentity> installedEntries = null;
        // An append-only update is tried only when the data directory, the stored manifest and the
        // marker all exist.
        if (dataDirectory.isDirectory() && manifestFile.isFile() && completeMarker.isFile()) {
            try {
                InstalledManifestSnapshot installedManifest = readInstalledManifest(manifestFile);
                String installedRevision = new String(
                        readAll(new FileInputStream(completeMarker)),
                        StandardCharsets.US_ASCII);
                List<IxriBexBootstrapInstallRules.EntryIdentity> requestedEntries =
                        manifestEntries(requestedManifest);
                // The marker may already hold the requested revision while the stored manifest
                // still holds the old one, because installAppendOnly writes the marker before the
                // manifest. This lets an interrupted append run resume append-only.
                boolean coherentCompletion =
                        bundleRevision.equals(installedRevision);
                // Needs a well-formed installed revision, agreement between the marker and either
                // the installed or the requested revision, and the entry lists passing
                // isStrictAppendOnly.
                if (installedManifest.revision.matches("[0-9A-F]{64}")
                        && (installedManifest.revision.equals(installedRevision)
                                || coherentCompletion)
                        && IxriBexBootstrapInstallRules.isStrictAppendOnly(
                                installedManifest.entries, requestedEntries)) {
                    appendOnlyEligible = true;
                    installedEntries = installedManifest.entries;
                }
            } catch (JSONException | IOException | IllegalStateException ignored) {
            }
        }
        // If the append attempt throws one of the caught types, its own rollback has already run,
        // and the full staged install below replaces the directory.
        if (appendOnlyEligible) {
            try {
                return installAppendOnly(assets, dataDirectory, requestedManifest,
                        manifestBytes, bundleRevision, installedEntries,
                        listener, cancelSignal);
            } catch (JSONException | IOException | IllegalStateException ignored) {
                // Fall back to a full staged install.
            }
        }
        // If shouldRestoreBackup approves it, a ".previous" tree left by an interrupted rotation
        // is renamed back to the data directory before a new staging run starts.
        if (IxriBexBootstrapInstallRules.shouldRestoreBackup(dataDirectory.exists(),
                previousDirectory.isDirectory())
                && !previousDirectory.renameTo(dataDirectory)) {
            throw new IOException("Unable to restore interrupted IxriBex client data");
        }
        // Removes leftovers from an earlier staging run. mkdirs returns false when the directory
        // already exists, so this delete must come first.
        deleteTree(stagingDirectory);
        if (!stagingDirectory.mkdirs()) {
            throw new IOException("Unable to create IxriBex bootstrap staging directory");
        }

        try {
            JSONArray files = requestedManifest.getJSONArray("files");
            // The declared file_count must equal the length of the files array, so a truncated or
            // padded list is rejected before any copying.
            if (files.length() != requestedManifest.getInt("file_count")) {
                throw new IOException("IxriBex bootstrap file count mismatch");
            }
            long expectedBytes = 0L;
            for (int index = 0; index < files.length(); index++) {
                JSONObject entry = files.getJSONObject(index);
                long size = entry.getLong("size");
                // Guards the running sum against overflow. The check is written as MAX - sum <
                // size so it never overflows itself; for example, sizes 100 and 250 give a total
                // of 350.
                if (size < 0L || Long.MAX_VALUE - expectedBytes < size) {
                    throw new IOException("Invalid IxriBex bootstrap byte count");
                }
                expectedBytes += size;
            }
            if (listener != null) {
                listener.onProgress("Preparing game data", 0, files.length(), 0L, expectedBytes);
            }
            long copiedBytes = 0L;
            int copiedFiles = 0;
            for (int index = 0; index < files.length(); index++) {
                // Checked before each file as well as inside the copy loop, so cancelling between
                // files stops before the next asset is opened.
                throwIfCancelled(cancelSignal);
                JSONObject entry = files.getJSONObject(index);
                String relativePath = entry.getString("path");
                copiedBytes += copyVerifiedAsset(assets, stagingDirectory, relativePath,
                        entry.getLong("size"), entry.getString("sha256"), cancelSignal);
                copiedFiles++;
                if (listener != null) {
                    listener.onProgress(relativePath, copiedFiles, files.length(),
                            copiedBytes, expectedBytes);
                }
            }
            // Publishing goes ahead only if canPublish accepts the counted files and bytes against
            // the totals computed above.
            if (!IxriBexBootstrapInstallRules.canPublish(files.length(), copiedFiles,
                    expectedBytes, copiedBytes, true)) {
                throw new IOException("IxriBex bootstrap completion mismatch");
            }
            throwIfCancelled(cancelSignal);
            // The manifest and marker go into staging last, so a staging tree is never published
            // with them unless every file passed verification. Only the marker write is fsynced.
            writeAll(new File(stagingDirectory, ".bootstrap-manifest.json"), manifestBytes, false);
            writeAll(new File(stagingDirectory, COMPLETE_NAME),
                    bundleRevision.getBytes(StandardCharsets.US_ASCII), true);
            // The current data directory is moved aside to ".previous" instead of being deleted,
            // so it can be restored if the publish rename fails or the process dies.
            if (dataDirectory.exists()) {
                deleteTree(previousDirectory);
                if (!dataDirectory.renameTo(previousDirectory)) {
                    throw new IOException("Unable to rotate previous IxriBex client data");
                }
            }
            if (!stagingDirectory.renameTo(dataDirectory)) {
                // Tries to put the old tree back. Its result is not checked, and the publish
                // failure is thrown either way.
                if (previousDirectory.exists()) {
                    previousDirectory.renameTo(dataDirectory);
                }
                throw new IOException("Unable to publish IxriBex client data");
            }
            // The old tree is removed only after the new directory is in place under the data
            // directory's name.
            deleteTree(previousDirectory);
            return dataDirectory;
        } catch (Exception exception) {
            deleteTree(stagingDirectory);
            if (exception instanceof IOException) {
                throw (IOException) exception;
            }
            throw new IOException("IxriBex bootstrap extraction failed", exception);
        }
    }

    /**
     * Streams only the two fields needed for the reuse check without building a full JSONObject,
     * and skips every other value. Schema version 1 and a present revision are required.
     */
    @NonNull
    private static String readManifestRevision(@NonNull byte[] manifestBytes) throws IOException {
        int schemaVersion = -1;
        String revision = null;
        try (JsonReader reader = new JsonReader(new InputStreamReader(
                new ByteArrayInputStream(manifestBytes), StandardCharsets.UTF_8))) {
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if (name.equals("schema_version")) {
                    schemaVersion = reader.nextInt();
                } else if (name.equals("bundle_revision")) {
                    revision = reader.nextString();
                } else {
                    reader.skipValue();
                }
            }
        } catch (IllegalStateException | NumberFormatException exception) {
            throw new IOException("Invalid IxriBex bootstrap manifest", exception);
        }
        if (schemaVersion != 1) {
            throw new IOException("Unsupported IxriBex bootstrap manifest schema");
        }
        if (revision == null) {
            throw new IOException("Invalid IxriBex bootstrap manifest");
        }
        return revision;
    }

    /**
     * Parses the stored manifest with a streaming reader and returns its revision and entries.
     * Missing fields keep their -1 or null defaults, so they fail the check below.
     */
    @NonNull
    private static InstalledManifestSnapshot readInstalledManifest(@NonNull File manifestFile)
            throws IOException {
        int schemaVersion = -1;
        int fileCount = -1;
        String revision = null;
        List<IxriBexBootstrapInstallRules.EntryIdentity> entries = null;
        try (JsonReader reader = new JsonReader(new InputStreamReader(
                new FileInputStream(manifestFile), StandardCharsets.UTF_8))) {
            reader.beginObject();
            while (reader.hasNext()) {
                switch (reader.nextName()) {
                    case "schema_version":
                        schemaVersion = reader.nextInt();
                        break;
                    case "bundle_revision":
                        revision = reader.nextString();
                        break;
                    case "file_count":
                        fileCount = reader.nextInt();
                        break;
                    case "files":
                        entries = new ArrayList<>();
                        reader.beginArray();
                        while (reader.hasNext()) {
                            entries.add(readInstalledManifestEntry(reader));
                        }
                        reader.endArray();
                        break;
                    default:
                        reader.skipValue();
                        break;
                }
            }
            reader.endObject();
        }
        // The stored file_count must match the number of parsed entries, and the revision must be
        // 64 uppercase hex digits, as for the bundled one.
        if (schemaVersion != 1 || revision == null || !revision.matches("[0-9A-F]{64}")
                || entries == null || fileCount != entries.size()) {
            throw new IOException("Invalid installed IxriBex bootstrap manifest");
        }
        return new InstalledManifestSnapshot(revision, entries);
    }

    /**
     * Reads one {path, size, sha256} object; unknown keys are skipped, and any missing key makes
     * validation fail.
     */
    @NonNull
    private static IxriBexBootstrapInstallRules.EntryIdentity readInstalledManifestEntry(
            @NonNull JsonReader reader) throws IOException {
        String path = null;
        long size = -1L;
        String sha256 = null;
        reader.beginObject();
        while (reader.hasNext()) {
            switch (reader.nextName()) {
                case "path":
                    path = reader.nextString();
                    break;
                case "size":
                    size = reader.nextLong();
                    break;
                case "sha256":
                    sha256 = reader.nextString();
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();
        if (!isSafeRelativePath(path) || size < 0L || sha256 == null
                || !sha256.matches("[0-9A-F]{64}")) {
            throw new IOException("Invalid installed IxriBex bootstrap entry");
        }
        return new IxriBexBootstrapInstallRules.EntryIdentity(path, size, sha256);
    }

    /**
     * Turns the requested manifest into entry identities, checking the schema version, the file
     * count, each path, size and digest, and that no path repeats. For example, two entries for
     * "a.dat" fail when the second add to the set returns false.
     */
    @NonNull
    private static List<IxriBexBootstrapInstallRules.EntryIdentity> manifestEntries(
            @NonNull JSONObject manifest) throws JSONException, IOException {
        if (manifest.getInt("schema_version") != 1) {
            throw new IOException("Unsupported installed bootstrap manifest schema");
        }
        JSONArray files = manifest.getJSONArray("files");
        if (files.length() != manifest.getInt("file_count")) {
            throw new IOException("IxriBex bootstrap file count mismatch");
        }
        List<IxriBexBootstrapInstallRules.EntryIdentity> entries =
                new ArrayList<>(files.length());
        Set<String> paths = new HashSet<>();
        for (int index = 0; index < files.length(); index++) {
            JSONObject entry = files.getJSONObject(index);
            String path = entry.getString("path");
            long size = entry.getLong("size");
            String sha256 = entry.getString("sha256");
            if (!isSafeRelativePath(path) || size < 0L
                    || !sha256.matches("[0-9A-F]{64}")
                    || !paths.add(path)) {
                throw new IOException("Invalid IxriBex bootstrap manifest entry");
            }
            entries.add(new IxriBexBootstrapInstallRules.EntryIdentity(path, size, sha256));
        }
        return entries;
    }

    /**
     * Appends only paths absent from the verified installed manifest. The
     * current manifest and complete marker remain the previous authoritative
     * ready tree until every added file has been published and digest-verified.
     */
    @NonNull
    private static File installAppendOnly(
            @NonNull AssetManager assets,
            @NonNull File dataDirectory,
            @NonNull JSONObject manifest,
            @NonNull byte[] manifestBytes,
            @NonNull String bundleRevision,
            @NonNull List<IxriBexBootstrapInstallRules.EntryIdentity> installedEntries,
            @Nullable ProgressListener listener,
            @NonNull BooleanSupplier cancelSignal) throws IOException, JSONException {
        // Installed entries indexed by path; only path presence is used below, because matching
        // sizes and digests were already checked by isStrictAppendOnly in install.
        Map<String, IxriBexBootstrapInstallRules.EntryIdentity> installedPaths =
                new HashMap<>();
        for (IxriBexBootstrapInstallRules.EntryIdentity entry : installedEntries) {
            installedPaths.put(entry.path, entry);
        }
        List<IxriBexBootstrapInstallRules.EntryIdentity> additions = new ArrayList<>();
        for (IxriBexBootstrapInstallRules.EntryIdentity entry : manifestEntries(manifest)) {
            if (!installedPaths.containsKey(entry.path)) {
                additions.add(entry);
            }
        }
        // A manifest with no new paths cannot be handled here. The exception makes install fall
        // back to a full staged install.
        if (additions.isEmpty()) {
            throw new IOException("Append-only bootstrap update has no additions");
        }
        long expectedBytes = 0L;
        for (IxriBexBootstrapInstallRules.EntryIdentity entry : additions) {
            if (Long.MAX_VALUE - expectedBytes < entry.size) {
                throw new IOException("Invalid append-only bootstrap byte count");
            }
            expectedBytes += entry.size;
        }

        // Records only targets this run moved into place, so rollback never deletes files that
        // were already installed.
        List<File> addedFiles = new ArrayList<>();
        try {
            if (listener != null) {
                listener.onProgress("Updating game data", 0, additions.size(), 0L, expectedBytes);
            }
            long copiedBytes = 0L;
            for (int index = 0; index < additions.size(); index++) {
                throwIfCancelled(cancelSignal);
                IxriBexBootstrapInstallRules.EntryIdentity entry = additions.get(index);
                copiedBytes += copyVerifiedAppendAsset(assets, dataDirectory, entry,
                        cancelSignal, addedFiles);
                if (listener != null) {
                    listener.onProgress(entry.path, index + 1, additions.size(),
                            copiedBytes, expectedBytes);
                }
            }
            // Both count arguments are additions.size(), because the loop either finishes every
            // addition or throws.
            if (!IxriBexBootstrapInstallRules.canPublish(additions.size(), additions.size(),
                    expectedBytes, copiedBytes, true)) {
                throw new IOException("Append-only bootstrap completion mismatch");
            }
            throwIfCancelled(cancelSignal);
            // The marker is replaced before the manifest; install's coherentCompletion check
            // accepts the state between the two writes.
            writeAllAtomic(new File(dataDirectory, COMPLETE_NAME),
                    bundleRevision.getBytes(StandardCharsets.US_ASCII));
            writeAllAtomic(new File(dataDirectory, ".bootstrap-manifest.json"), manifestBytes);
            return dataDirectory;
        } catch (Exception exception) {
            // Deletes the added files newest-first. If any delete fails, the update stops with an
            // IOException whose cause is the original failure.
            for (int index = addedFiles.size() - 1; index >= 0; index--) {
                File file = addedFiles.get(index);
                if (file.exists() && !file.delete()) {
                    throw new IOException("Unable to roll back append-only IxriBex asset", exception);
                }
            }
            if (exception instanceof IOException) {
                throw (IOException) exception;
            }
            throw new IOException("IxriBex append-only update failed", exception);
        }
    }

    /**
     * Copies one new file next to its final location through a hidden temporary, verifies it, then
     * moves it into place. It returns the bytes counted toward progress.
     */
    private static long copyVerifiedAppendAsset(
            @NonNull AssetManager assets,
            @NonNull File dataDirectory,
            @NonNull IxriBexBootstrapInstallRules.EntryIdentity entry,
            @NonNull BooleanSupplier cancelSignal,
            @NonNull List<File> addedFiles) throws IOException, NoSuchAlgorithmException {
        File target = resolveSafeDestination(dataDirectory, entry.path);
        File parent = target.getParentFile();
        if (parent == null || (!parent.isDirectory() && !parent.mkdirs())) {
            throw new IOException("Unable to create append-only asset directory");
        }
        // A target that already exists, left from an interrupted run, is accepted only if its size
        // and digest match. It is then counted as copied but not recorded for rollback.
        if (target.exists()) {
            if (!target.isFile() || target.length() != entry.size
                    || !sha256File(target, cancelSignal).equals(entry.sha256)) {
                throw new IOException("Existing append-only asset identity mismatch: " + entry.path);
            }
            return entry.size;
        }
        // The temporary is named ".<name>.append" in the same directory, so the move is a rename
        // within one file system.
        File temporary = new File(parent, "." + target.getName() + ".append");
        if (temporary.exists() && !temporary.delete()) {
            throw new IOException("Unable to remove stale append-only temporary");
        }
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        long copied = 0L;
        try {
            try (InputStream input = assets.open(ASSET_ROOT + "/files/" + entry.path);
                    FileOutputStream output = new FileOutputStream(temporary)) {
                byte[] buffer = new byte[64 * 1024];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    throwIfCancelled(cancelSignal);
                    output.write(buffer, 0, read);
                    digest.update(buffer, 0, read);
                    copied += read;
                }
                // Flushes the data to storage before the move so the published name never points
                // at unwritten content.
                output.getFD().sync();
            }
            // Both size and digest must match; for example, a 10-byte asset whose entry says 12
            // fails even when its hash is correct.
            if (copied != entry.size || !toHex(digest.digest()).equals(entry.sha256)) {
                throw new IOException("IxriBex append-only asset verification failed: " + entry.path);
            }
            Files.move(temporary.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE);
            // Recorded only after the move succeeds, so rollback deletes only files that reached
            // their final name.
            addedFiles.add(target);
        } finally {
            // After a successful move the temporary no longer exists; this only cleans up after a
            // failed copy or verification.
            if (temporary.exists() && !temporary.delete()) {
                throw new IOException("Unable to remove append-only temporary");
            }
        }
        return copied;
    }

    /**
     * Hashes an existing file in 64 KiB chunks and checks cancellation between chunks; the result
     * uses toHex's uppercase form.
     */
    @NonNull
    private static String sha256File(@NonNull File file, @NonNull BooleanSupplier cancelSignal)
            throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                throwIfCancelled(cancelSignal);
                digest.update(buffer, 0, read);
            }
        }
        return toHex(digest.digest());
    }

    /**
     * Rejects null, empty and absolute paths, backslashes, any "../" and a bare "..". For example,
     * "maps/a.dat" passes and "maps/../a.dat" fails. Callers that write files also run the
     * canonical-path check.
     */
    private static boolean isSafeRelativePath(@Nullable String path) {
        return path != null
                && !path.isEmpty()
                && !path.startsWith("/")
                && !path.contains("\\")
                && !path.contains("../")
                && !path.equals("..");
    }

    @NonNull
    private static File resolveSafeDestination(@NonNull File root, @Nullable String path)
            throws IOException {
        if (!isSafeRelativePath(path)) {
            throw new IOException("Unsafe IxriBex bootstrap path: " + path);
        }
        File candidate = new File(root, path);
        // The separator is appended so a sibling such as "ixribex-client-data2/x" cannot pass a
        // prefix test for "ixribex-client-data".
        String rootCanonical = root.getCanonicalPath() + File.separator;
        if (!candidate.getCanonicalPath().startsWith(rootCanonical)) {
            throw new IOException("IxriBex bootstrap path escaped destination root");
        }
        return candidate;
    }

    /**
     * Writes to a synced hidden ".new" file, then atomically renames it over the target, so
     * readers see either the old or the new content in full.
     */
    private static void writeAllAtomic(@NonNull File target, @NonNull byte[] data)
            throws IOException {
        File parent = target.getParentFile();
        if (parent == null || !parent.isDirectory()) {
            throw new IOException("Missing IxriBex atomic publish directory");
        }
        File temporary = new File(parent, "." + target.getName() + ".new");
        if (temporary.exists() && !temporary.delete()) {
            throw new IOException("Unable to remove stale IxriBex publish file");
        }
        try {
            try (FileOutputStream output = new FileOutputStream(temporary)) {
                output.write(data);
                output.getFD().sync();
            }
            Files.move(temporary.toPath(), target.toPath(),
                    StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            if (temporary.exists() && !temporary.delete()) {
                throw new IOException("Unable to remove IxriBex publish temporary");
            }
        }
    }

    /**
     * Writes directly into the staging tree with no temporary, because nothing in staging is
     * published until every file is verified. Size and SHA-256 are checked after the streams
     * close.
     */
    private static long copyVerifiedAsset(
            @NonNull AssetManager assets,
            @NonNull File stagingDirectory,
            @NonNull String relativePath,
            long expectedSize,
            @NonNull String expectedSha256,
            @NonNull BooleanSupplier cancelSignal) throws IOException, NoSuchAlgorithmException {
        if (!isSafeRelativePath(relativePath)) {
            throw new IOException("Unsafe IxriBex bootstrap path: " + relativePath);
        }
        File output = new File(stagingDirectory, relativePath);
        String stagingCanonical = stagingDirectory.getCanonicalPath() + File.separator;
        // Canonical resolution catches escapes the string check misses, such as a symbolic link in
        // the path.
        if (!output.getCanonicalPath().startsWith(stagingCanonical)) {
            throw new IOException("IxriBex bootstrap path escaped staging root");
        }
        File parent = output.getParentFile();
        if (parent == null || (!parent.isDirectory() && !parent.mkdirs())) {
            throw new IOException("Unable to create IxriBex asset directory");
        }
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        long copied = 0L;
        try (InputStream input = assets.open(ASSET_ROOT + "/files/" + relativePath);
                FileOutputStream os = new FileOutputStream(output)) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                throwIfCancelled(cancelSignal);
                os.write(buffer, 0, read);
                digest.update(buffer, 0, read);
                copied += read;
            }
        }
        // Hex comparison against the manifest's uppercase digest; a lowercase digest in the
        // manifest would never match.
        String actualSha256 = toHex(digest.digest());
        if (copied != expectedSize || !actualSha256.equals(expectedSha256)) {
            throw new IOException("IxriBex bootstrap asset verification failed: " + relativePath);
        }
        return copied;
    }

    @NonNull
    private static String toHex(@NonNull byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            builder.append(String.format(Locale.ROOT, "%02X", value & 0xFF));
        }
        return builder.toString();
    }

    @NonNull
    static byte[] readAll(@NonNull InputStream input) throws IOException {
        // Binding the given stream in try-with-resources closes it, so callers can pass a freshly
        // opened stream inline.
        try (InputStream source = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[16 * 1024];
            int read;
            while ((read = source.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }

    /**
     * The sync flag lets callers fsync only the files whose durability matters.
     */
    private static void writeAll(@NonNull File file, @NonNull byte[] data, boolean sync)
            throws IOException {
        try (FileOutputStream output = new FileOutputStream(file)) {
            output.write(data);
            if (sync) {
                output.getFD().sync();
            }
        }
    }

    /**
     * Throws InterruptedIOException, an IOException, so cancellation passes through the
     * IOException handling unchanged instead of being wrapped.
     */
    private static void throwIfCancelled(@Nullable BooleanSupplier cancelSignal)
            throws InterruptedIOException {
        if (cancelSignal != null && cancelSignal.getAsBoolean()) {
            throw new InterruptedIOException("IxriBex bootstrap extraction cancelled");
        }
    }

    /**
     * Deletes depth-first because File.delete fails on a non-empty directory; a path that does not
     * exist is treated as already removed.
     */
    private static void deleteTree(@NonNull File directory) throws IOException {
        if (!directory.exists()) {
            return;
        }
        File[] children = directory.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        if (!directory.delete()) {
            throw new IOException("Unable to remove generated IxriBex path: " + directory.getName());
        }
    }

    /**
     * Revision and entries read from the stored manifest, already validated by
     * readInstalledManifest.
     */
    private static final class InstalledManifestSnapshot {
        final String revision;
        final List<IxriBexBootstrapInstallRules.EntryIdentity> entries;

        InstalledManifestSnapshot(@NonNull String revision,
                @NonNull List<IxriBexBootstrapInstallRules.EntryIdentity> entries) {
            this.revision = revision;
            this.entries = entries;
        }
    }
}
