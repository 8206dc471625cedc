/*
 * Keeps a process-wide record of which unpacked content version is current, and serves that
 * version's files from a local HTTP server on localhost. extractContents hashes the zip, records
 * the pending digest and starts a ZipExtractor into a versioned directory. The extractor reports
 * back through onUnzipFinished. On success that method saves the digest and version to
 * SharedPreferences, makes them current, deletes other directories and sets the state. startServer
 * needs a current digest and version, loads contents.config.json, and serves the configured root
 * with its redirect rules. The lifecycle callbacks resume or restart the server and suspend it
 * through the handler, so handler must be assigned before they run.
 */
package jp.co.gallarix.hybridapp.appbase;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import jp.co.gallarix.hybridapp.LocalContentsServer;
import jp.co.gallarix.hybridapp.SHA;
import jp.co.gallarix.hybridapp.ZipExtractor;
import jp.co.gallarix.hybridapp.ZipExtractorListener;
import jp.co.gallarix.hybridapp.appbase.notification.BaseNotification;

import org.json.JSONException;
import org.json.JSONObject;

final public class ContentsManager
implements ZipExtractorListener,
ApplicationLifecycleListener {
    /**
     * Uses the holder idiom: the JVM creates INSTANCE lazily and once, when InstanceHolder is
     * first loaded.
     */
    public static ContentsManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Listeners are held weakly and iterated under a lock on this list; entries whose referent was
     * collected are skipped, not removed.
     */
    public final ArrayList<WeakReference<ContentsManagerListener>> listeners;
    public ContentsConfig config;
    public ContentsState state;
    /**
     * Last port obtained from the server; 0 while none. onApplicationCreate compares against it to
     * decide whether listeners are told.
     */
    public int port;
    public File pendingVersionDir;
    public WeakReference<Context> contextRef;
    public String pendingDigest;
    public int pendingVersion = -1; // -1 while no extraction is pending
    public String currentDigest;
    /**
     * Together with a non-null currentDigest, a value other than -1 is needed before any method
     * can locate the current version directory.
     */
    public int currentVersion = -1;
    /**
     * Deleted and cleared at the end of every onUnzipFinished, whatever the error code.
     */
    public File tempFile;
    public ContentsUpdateCallback updateCallback;
    public LocalContentsServer server;
    public ZipExtractor zipExtractor;

    /**
     * Colour for the fallback bar rules, used when config is null, url is null or no pattern
     * matches.
     */
    public int defaultBarColor;
    /**
     * Compared with currentDigest only when currentVersion is exactly 14, in hasValidContents.
     */
    public String bundledDigest;

    public Handler handler;
    /**
     * Suspends rather than stops the server, so ensureServerPort and onApplicationCreate can later
     * reopen it with resumeListening.
     */
    public final Runnable stopServerTask = new Runnable() {
        @Override
        public final void run() {
            if (server == null)
                { return; }
            server.suspendListening();
        }
    };

    public ContentsManager() {
        this.config = null;
        this.state = ContentsState.INIT;
        this.port = 0;
        this.listeners = new ArrayList<WeakReference<ContentsManagerListener>>();
    }

    public static final class InstanceHolder {
        public static final ContentsManager INSTANCE = new ContentsManager();
    }

    public enum ContentsState {
        INIT,
        EXTRACTING,
        EXTRACT_ERROR,
        READY
    }

    public enum LocalDirectoryRoot {
        CACHE,
        EXTERNAL_CACHE,
        FILES,
        CONTENTS;
    }

    @Override
    public void onApplicationCreate(Context ctx) {
        // Captured before any call below, because ensureServerPort and startServer overwrite
        // this.port themselves.
        final int previousPort = this.port;
        int port = 0;
        // Cancels a stop still queued from onApplicationTerminate, so the server is not suspended
        // right after being reused.
        handler.removeCallbacks(stopServerTask);
        if (null != server) {
            if (server.isSuspended()) {
                port = server.resumeListening();
            } else if (server.isListening()) {
                port = server.getListenPortNumber();
            }
        }

        // A result of 0 means neither resuming nor the live listener gave a port, so the full
        // ensure/start path runs, which may return -1.
        if (0 == port) {
            port = ensureServerPort(ctx);
        }

        // Listeners hear only of a real change. For example, previous 8080 and resumed 8080 gives
        // no notification, while previous 0 and a failed start of -1 does.
        if (port != previousPort) {
            synchronized (listeners) {
                for (WeakReference<ContentsManagerListener> lref : listeners) {
                    ContentsManagerListener l = lref.get();
                    if (null == l) { continue; }
                    l.onServerPortChanged();
                }
            }
        }

        this.port = port;
    }

    @Override
    public void onApplicationTerminate() {
        handler.removeCallbacks(stopServerTask);
        if (null != zipExtractor) {
            zipExtractor.cancel();
        }
        // A zero delay still queues the stop on the handler's looper, so an onApplicationCreate
        // arriving first can cancel it.
        handler.postDelayed(stopServerTask, 0L);
    }

    /**
     * Reuse order is: resume a suspended server, else report a listening one's port, else start a
     * new server with requested port 0.
     */
    public int ensureServerPort(Context ctx) {
        handler.removeCallbacks(stopServerTask);
        if (null != server) {
            if (server.isSuspended()) {
                this.port = server.resumeListening();
                return this.port;
            }
            if (server.isListening()) {
                this.port = server.getListenPortNumber();
                return this.port;
            }
        }
        return startServer(ctx, 0);
    }

    /**
     * Any existing server is stopped and dropped first. Returns -1, with this.port left at 0, when
     * there is no current version, no config, no root directory, or any exception.
     */
    public int startServer(Context ctx, int port) {
        handler.removeCallbacks(stopServerTask);
        if (null != server) {
            if (server.isListening()) {
                server.stopListening();
            }
            server = null;
        }

        this.port = 0;

        File currentVersionDir = null;
        if (null != currentDigest) {
            if (-1 != currentVersion) {
                currentVersionDir = getVersionDir(currentVersion, ctx, currentDigest);
            }
        }
        if (null == currentVersionDir) {
            return -1;
        }

        // Config is reread on every start so the root directory and redirect rules match the
        // version now current.
        loadConfig(ctx);
        if (null == config) {
            return -1;
        }

        File rootDir = new File(currentVersionDir, config.rootDirectory).getAbsoluteFile();

        try {
            LocalContentsServer.Builder builder = new LocalContentsServer.Builder();
            // A missing or non-directory root is raised into the catch below, giving -1.
            if (!rootDir.exists() || !rootDir.isDirectory()) {
                throw new FileNotFoundException();
            }
            builder.rootDirectory = rootDir.getCanonicalPath();
            builder.dirBrowsable = false;

            // Each redirect rule becomes a {pattern, target} pair, kept in config order.
            for (ContentsConfig.UrlRedirectRule r : config.urlRedirectRules) {
                builder.pathMappings.add(new String[]{r.pattern, r.target});
            }

            int size = builder.pathMappings.size();
            String[][] redirectRules = new String[size][];
            for (int i = 0; i < size; i++) {
                redirectRules[i] = builder.pathMappings.get(i);
            }

            // Only dirBrowsable and the mappings are set here; prefix, headers and mimeTypes are
            // passed as the Builder holds them.
            server = new LocalContentsServer(builder.rootDirectory, builder.prefix,
                builder.headers, builder.mimeTypes, builder.dirBrowsable, redirectRules);
            this.port = server.startListening(port);
            return this.port;

        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * A missing file, read error or JSON error all fall back to an empty JSONObject, so config is
     * non-null after this returns. Notification channels are synced after every load.
     */
    public void loadConfig(Context ctx) {
        JSONObject configObj = null;
        File configFile = null;

        if (null != currentDigest) {
            if (-1 != currentVersion) {
                File currentVersionDir = getVersionDir(currentVersion, ctx, currentDigest);
                configFile = new File(currentVersionDir, "contents.config.json");
            }
        }
        if (null != configFile) {
            if (configFile.isFile()) {
                FileReader fr = null;
                try {
                    StringBuilder sb = new StringBuilder();
                    fr = new FileReader(configFile);
                    char[] chars = new char[1024*4];
                    // Reads in 4 KB chunks while the reader reports ready; a non-positive read
                    // appends nothing.
                    while (fr.ready()) {
                        int len = fr.read(chars);
                        if (len <= 0) { continue; }
                        sb.append(chars, 0, len);
                    }
                    String configStr = sb.toString();
                    configObj = new JSONObject(configStr);

                } catch (IOException e) {
                    configObj = null;
                } catch (JSONException e) {
                    configObj = null;
                } finally {
                    if (null != fr) {
                        try {
                            fr.close();
                        } catch (IOException ignore) {}
                    }
                }
            }
        }

        if (null == configObj) {
            configObj = new JSONObject();
        }

        config = new ContentsConfig(ctx, configObj);

        BaseNotification.getInstance().syncChannels(ctx);
    }

    /**
     * Layout is <no-backup files>/contents/<version>/<digest>; for example, version 15 with digest
     * "ab12" gives contents/15/ab12. Locale.ENGLISH keeps %d in ASCII digits.
     */
    public static File getVersionDir(int version, Context ctx, String digest) {
        File root = new File(ctx.getNoBackupFilesDir(), "contents");
        return new File(root,
            String.format(Locale.ENGLISH, "%d%s%s", version, File.separator, digest));
    }

    public String getLocalRootUrl() {
        if (null == server) {
            return null;
        }

        int port = server.getListenPortNumber();
        if (0 >= port) {
            return null;
        }

        try {
            return new URL("http", "localhost", port, "/").toString();
        } catch (MalformedURLException e) {}

        return null;
    }

    public String getLocalUrl(String pagePath) {
        if (null == server) {
            return null;
        }

        int port = server.getListenPortNumber();
        if (0 >= port) {
            return null;
        }

        if (null == config) {
            return null;
        }

        try {
            return new URL("http", "localhost", port,
                null == pagePath ?
                    config.entryPath : pagePath).toString();
        } catch (MalformedURLException e) {}

        return null;
    }

    public String stripLocalhost(String url) {
        if (null == url) {
            return null;
        }

        final Uri uri = Uri.parse(url);
        if (port == uri.getPort()
            && "http".equalsIgnoreCase(uri.getScheme())
            && "localhost".equalsIgnoreCase(uri.getHost())) {

            return uri.buildUpon().scheme(null).authority(null).build().toString();
        }

        return url;
    }

    /**
     * Keys are regular expressions tried in the map's iteration order, and the first one found
     * anywhere in url wins. Keys that fail to compile are skipped, and patterns are compiled again
     * on every call.
     */
    public ContentsConfig.StatusBarRule getStatusBarRule(String url) {
        ContentsConfig.StatusBarRule r = null;
        if (null != config) {
            if (null != url) {
                Map<String, ContentsConfig.StatusBarRule> statusBarRules = config.statusBarRules;
                for (Map.Entry<String, ContentsConfig.StatusBarRule> entry : statusBarRules.entrySet()) {
                    try {
                        Pattern pattern = Pattern.compile(entry.getKey());
                        if (pattern.matcher(url).find()) {
                            r = entry.getValue();
                            break;
                        }
                    } catch (PatternSyntaxException ignore) {}
                }
            }
        }

        if (null == r) {
            r = new ContentsConfig.StatusBarRule(defaultBarColor);
        }
        return r;
    }

    /**
     * Same lookup as getStatusBarRule, over the navigation bar rules, with the same default-colour
     * fallback.
     */
    public ContentsConfig.NavigationBarRule getNavigationBarRule(String url) {
        ContentsConfig.NavigationBarRule r = null;
        if (null != config) {
            if (null != url) {
                Map<String, ContentsConfig.NavigationBarRule> navigationBarRules = config.navigationBarRules;
                for (Map.Entry<String, ContentsConfig.NavigationBarRule> entry : navigationBarRules.entrySet()) {
                    try {
                        Pattern pattern = Pattern.compile(entry.getKey());
                        if (pattern.matcher(url).find()) {
                            r = entry.getValue();
                            break;
                        }
                    } catch (PatternSyntaxException ignore) {}
                }
            }
        }

        if (null == r) {
            r = new ContentsConfig.NavigationBarRule(defaultBarColor);
        }
        return r;
    }

    public boolean hasValidContents(Context ctx) {
        boolean validDir = false;
        if (null != currentDigest) {
            if (-1 != currentVersion) {
                // The directory must exist and be a directory; a plain file at that path is
                // deleted, and the method reports false.
                File currentVersionDir = getVersionDir(currentVersion, ctx, currentDigest);
                if (currentVersionDir.exists()) {
                    if (currentVersionDir.isDirectory()) {
                        validDir = true;
                    } else {
                        FileUtilities.deleteAndCollect(null, currentVersionDir);
                    }
                }
            }
        }

        // versions below 14 are rejected; version 14 only counts when it matches the bundled digest
        if (validDir
            && currentVersion <= 14
            && (currentVersion != 14 || !bundledDigest.equals(currentDigest))) {
            return false;
        }
        return validDir;
    }

    /**
     * Returns false, with state and pending fields unchanged, if the zip will not open or hashing
     * fails. Otherwise the result arrives later through onUnzipFinished.
     */
    public boolean extractContents(Context ctx, File zip, ContentsUpdateCallback callback) {
        this.zipExtractor = new ZipExtractor();
        if (!this.zipExtractor.open(zip)) {
            return false;
        }
        byte[] digestsValue = new SHA().calcFileDigest(zip);
        if (digestsValue == null) {
            return false;
        }
        // Each digest byte becomes two lowercase hex digits: 0x0f gives "0f", and -1 gives "ff"
        // because %x treats a Byte as unsigned.
        StringBuilder hexString = new StringBuilder(2 * digestsValue.length);
        for (byte digestByte : digestsValue) {
            hexString.append(String.format("%02x", digestByte));
        }

        this.pendingDigest = hexString.toString();
        this.updateCallback = callback;

        // The target directory is built from whatever pendingVersion holds at this point.
        this.pendingVersionDir = getVersionDir(pendingVersion, ctx, this.pendingDigest);
        // Held weakly. If the context is collected before extraction ends, onUnzipFinished skips
        // persisting and cleanup.
        this.contextRef = new WeakReference<Context>(ctx);
        this.zipExtractor.listener = new WeakReference<ZipExtractorListener>(this);
        this.setState(ContentsState.EXTRACTING);
        // State is set to EXTRACTING before extraction starts, so a finish callback's final state
        // is not overwritten.
        this.zipExtractor.extract(pendingVersionDir);
        return true;
    }

    public File resolveFile(Context ctx, String uriString, LocalDirectoryRoot fallbackRoot) {
        File dir = null;
        File cacheDir = ctx.getCacheDir();
        File cacheDirEx = ctx.getExternalCacheDir();
        File filesDir = ctx.getFilesDir();

        File currentVersionDir = null;
        if (null != this.currentDigest) {
            if (-1 != currentVersion) {
                currentVersionDir = getVersionDir(this.currentVersion, ctx, this.currentDigest);
            }
        }

        String relativeFilePath = null;

        final Uri uri = Uri.parse(uriString);
        final String scheme = uri.getScheme();
        if ("file".equals(scheme)) {
            String line = uri.getPath();
            if (null == line) {
                return null;
            }
            String[] paths = line.split("\\/");
            if (2 > paths.length) {
                return null;
            }
            switch (paths[1]) {
                case "cache":
                    dir = cacheDir;
                    break;
                case "external-cache":
                    if (null == cacheDirEx) {
                        return null;
                    }
                    dir = cacheDirEx;
                    break;
                case "files":
                    dir = filesDir;
                    break;
                case "contents":
                    dir = currentVersionDir;
                    break;
                default:
                    return null;
            }
            StringBuilder sb = new StringBuilder();
            for (int i = 2; i < paths.length; i++) {
                sb.append(File.separator).append(paths[i]);
            }
            relativeFilePath = sb.toString();

        } else if (null == scheme && null != fallbackRoot) {
            dir = null;
            switch (fallbackRoot) {
                case CACHE:
                    dir = cacheDir;
                    break;
                case EXTERNAL_CACHE:
                    dir = cacheDirEx;
                    break;
                case FILES:
                    dir = filesDir;
                    break;
                case CONTENTS:
                    dir = currentVersionDir;
                    break;
                default:
                    return null;
            }
            relativeFilePath = uriString;

        } else {
            return null;
        }

        final File resolved = new File(dir, relativeFilePath);
        // Rejects a root that is not there (no current contents, no external cache) and paths such
        // as "../" that escape the root once canonicalized.
        if (null == dir || !isWithinDirectory(dir, resolved)) {
            return null;
        }
        return resolved;
    }

    /**
     * Compares canonical paths and appends a separator to the base, so a sibling such as
     * /data/files2 does not pass as inside /data/files. An IOException counts as outside.
     */
    private static boolean isWithinDirectory(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            String target = file.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.equals(base) || target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Reverse of resolveFile: the first root, in the order cache, external-cache, files, contents,
     * whose absolute path prefixes the file wins. For example, filesDir/img/a.png becomes
     * files/img/a.png. Paths are compared as plain strings, without canonicalizing.
     */
    public File toContentsPath(Context ctx, File file) {
        final File cacheDir = ctx.getCacheDir();
        final File cacheDirEx = ctx.getExternalCacheDir();
        final File filesDir = ctx.getFilesDir();

        File currentVersionDir = null;
        if (null != currentDigest) {
            if (-1 != currentVersion) {
                currentVersionDir = getVersionDir(currentVersion, ctx, currentDigest);
            }
        }

        String path = file.getAbsolutePath();
        String rootName;
        String relativePath;
        if (path.startsWith(cacheDir.getAbsolutePath())) {
            rootName = "cache";
            relativePath = path.substring(cacheDir.getAbsolutePath().length());
        } else if (null != cacheDirEx && path.startsWith(cacheDirEx.getAbsolutePath())) {
            rootName = "external-cache";
            relativePath = path.substring(cacheDirEx.getAbsolutePath().length());
        } else if (path.startsWith(filesDir.getAbsolutePath())) {
            rootName = "files";
            relativePath = path.substring(filesDir.getAbsolutePath().length());
        } else if (null != currentVersionDir && path.startsWith(currentVersionDir.getAbsolutePath())) {
            rootName = "contents";
            relativePath = path.substring(currentVersionDir.getAbsolutePath().length());
        } else {
            return null;
        }

        return new File(rootName, relativePath);
    }

    // <interface ZipExtractorListener>

    @Override
    public void onUnzipFinished(int errorCode) {
        if (null != contextRef) {
            final Context ctx = contextRef.get();
            if (null != ctx) {
                // Status 0 is success: the new digest and version are persisted, then become
                // current.
                if (0 == errorCode) {
                    // apply() writes asynchronously, while the in-memory current fields below
                    // change at once.
                    SharedPreferences sp =
                        ctx.getSharedPreferences("contents_manager", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString("current_contents_digest", pendingDigest);
                    editor.putInt("current_contents_version", pendingVersion);
                    editor.apply();

                    currentDigest = pendingDigest;
                    currentVersion = pendingVersion;

                    if (null != updateCallback) {
                        updateCallback.onCompleted();
                    }

                } else {
                    if (null != updateCallback) {
                        updateCallback.onFailed();
                    }
                }

                // cleanup
                final File[] contentsDirs =
                    (new File(ctx.getNoBackupFilesDir(), "contents")).listFiles(
                        new ContentsFileFilter(0,
                            String.valueOf(currentVersion)));
                // Every entry the filter accepts is deleted recursively; the loop stops at the
                // first deletion that fails. After a failure, currentVersion still names the
                // previous version.
                if (null != contentsDirs) {
                    for (final File contentsDir : contentsDirs) {
                        if (null == contentsDir) {
                            continue;
                        }
                        if (!FileUtilities.deleteRecursively(contentsDir, true)) {
                            break;
                        }
                    }
                }

                // A second pass inside the current version's directory, using a filter given this
                // manager.
                final File currentContentsDir =
                    new File(new File(ctx.getNoBackupFilesDir(), "contents"),
                        String.valueOf(currentVersion));
                final File[] otherContentsEntries = currentContentsDir.listFiles(
                    new ContentsFileFilter(1, this));
                if (null != otherContentsEntries) {
                    for (final File otherContentsEntry : otherContentsEntries) {
                        if (null == otherContentsEntry) {
                            continue;
                        }
                        if (!FileUtilities.deleteRecursively(otherContentsEntry, true)) {
                            break;
                        }
                    }
                }
            }

            // Cleared so the context is not kept once the extraction that captured it has ended.
            contextRef = null;
        }

        if (null != tempFile) {
            tempFile.delete();
            tempFile = null;
        }

        // Pending fields return to their idle values, so the next extractContents starts from a
        // clean state.
        pendingDigest = null;
        pendingVersion = -1;
        pendingVersionDir = null;
        zipExtractor = null;
        updateCallback = null;

        ContentsState newState;
        // Code 0 maps to READY, 1 to INIT, and any other code to EXTRACT_ERROR.
        switch (errorCode) {
            case 0:
                newState = ContentsState.READY;
                break;
            case 1:
                newState = ContentsState.INIT;
                break;
            default:
                newState = ContentsState.EXTRACT_ERROR;
                break;
        }
        setState(newState);
    }

    @Override
    public void onUnzipStarted() {
    }

    @Override
    public void onUnzipProgress(File fileName, File outputPath, int current, int total) {
    }

    // <interface ZipExtractorListener>

    public void setState(ContentsState state) {
        // Only assigns the field; no listener is told of the change.
        if (this.state == state) {
            return;
        }

        this.state = state;
    }
}
