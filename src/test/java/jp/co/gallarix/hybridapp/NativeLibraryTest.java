/*
 * Drives the native-backed classes directly under Robolectric: file SHA-256 digests, ZipExtractor
 * working on its own thread, the LevelDB store and the local contents server. Zip archives are
 * built in a temporary folder from name/text pairs. Extraction is observed through a Recorder
 * listener that counts down a latch when the extractor reports its end. The tests wait on that
 * latch or on real HTTP responses.
 */
package jp.co.gallarix.hybridapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** libnative_jni through the Java classes, as the app calls them (the app class loads the library). */
@RunWith(RobolectricTestRunner.class)
public class NativeLibraryTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void shaGivesTheFileSha256OrNullWhenUnreadable() throws Exception {
    File file = tmp.newFile();
    // The expected digest is MessageDigest's SHA-256 over the same three bytes, so the native
    // result must match byte for byte; a missing file must give null.
    Files.write(file.toPath(), "abc".getBytes(StandardCharsets.US_ASCII));
    assertArrayEquals(MessageDigest.getInstance("SHA-256").digest("abc".getBytes(StandardCharsets.US_ASCII)),
        new SHA().calcFileDigest(file));
    assertNull(new SHA().calcFileDigest(new File(tmp.getRoot(), "missing")));
  }

  /**
   * Records each progress call as "source>destination-name index/count" and keeps the finishing
   * code; when cancelOnStart is set, the extractor is cancelled from inside onUnzipStarted, after
   * the work has begun.
   */
  static final class Recorder implements ZipExtractorListener {
    final CountDownLatch finished = new CountDownLatch(1);
    final List<String> progress = new ArrayList<>();
    ZipExtractor cancelOnStart;
    int status = -1;
    @Override public void onUnzipStarted() { if (cancelOnStart != null) cancelOnStart.cancel(); }
    @Override public void onUnzipProgress(File source, File unzipTo, int entryCount, int entryIndex) {
      progress.add(source.getPath() + ">" + unzipTo.getName() + " " + entryIndex + "/" + entryCount);
    }
    @Override public void onUnzipFinished(int errorCode) { status = errorCode; finished.countDown(); }
  }

  /**
   * Arguments alternate entry name and entry text, so an odd count fails on i + 1; each text is
   * written as UTF-8.
   */
  private File zip(String... namesAndTexts) throws Exception {
    File zip = tmp.newFile();
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
      for (int i = 0; i < namesAndTexts.length; i += 2) {
        out.putNextEntry(new ZipEntry(namesAndTexts[i]));
        out.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
      }
    }
    return zip;
  }

  private Recorder extract(File zip, File dest, boolean cancel) throws Exception {
    ZipExtractor extractor = new ZipExtractor();
    Recorder recorder = new Recorder();
    if (cancel) recorder.cancelOnStart = extractor;
    // The listener field takes a WeakReference, and the local recorder keeps the listener
    // reachable while this method waits.
    extractor.listener = new java.lang.ref.WeakReference<>(recorder);
    assertTrue(extractor.open(zip));
    extractor.extract(dest);
    // extract returns before the work is done, so the latch waits up to ten seconds for
    // onUnzipFinished.
    assertTrue(recorder.finished.await(10, TimeUnit.SECONDS));
    return recorder;
  }

  @Test
  public void zipExtractorUnzipsOnItsOwnThreadRejectsEscapesAndCancels() throws Exception {
    File dest = new File(tmp.getRoot(), "out/a");
    File archive = zip("index.html", "<p>hi</p>", "css/site.css", "p{}");
    Recorder ok = extract(archive, dest, false);
    assertEquals(0, ok.status);
    assertEquals("<p>hi</p>", new String(Files.readAllBytes(new File(dest, "index.html").toPath()), StandardCharsets.UTF_8));
    assertTrue(new File(dest, "css/site.css").isFile());
    // Progress comes once per entry with a zero-based index, so two entries give 0/2 and 1/2, and
    // each line names the destination folder a.
    assertEquals(List.of(archive.getPath() + ">a 0/2", archive.getPath() + ">a 1/2"), ok.progress);

    File escaped = new File(tmp.getRoot(), "evil.txt");
    // An entry whose path climbs out with .. must fail with a code above 1 and write nothing
    // outside the destination.
    assertTrue(extract(zip("../evil.txt", "x"), new File(tmp.getRoot(), "out/b"), false).status > 1);
    assertFalse(escaped.exists());

    // Cancelling from onUnzipStarted finishes with code 1, and an empty file must not open as an
    // archive.
    assertEquals(1, extract(zip("a.txt", "a", "b.txt", "b"), new File(tmp.getRoot(), "out/c"), true).status);
    assertFalse(new ZipExtractor().open(tmp.newFile()));
  }

  @Test
  public void levelDbStoresInKeyOrderAndKeepsDataAcrossReopen() throws Exception {
    LevelDB.OptionsBuilder b = new LevelDB.OptionsBuilder();
    LevelDB.Options options = new LevelDB.Options(true, b.write_buffer_size, b.max_open_files, b.block_size,
        b.block_restart_interval, b.max_file_size, b.compression.value);
    String path = tmp.newFolder().getPath();
    LevelDB db = new LevelDB(path, options);
    db.put("b", "2");
    db.put("a", "1");
    db.put("c", "3");
    db.delete("c");
    assertEquals("2", db.getString("b"));
    assertNull(db.getString("c"));
    // Keys come back sorted, not in insertion order: b was put before a, yet the list reads a, b,
    // and the deleted c is absent.
    assertEquals(List.of("a", "b"), db.getKeyStrings());
    db.close();
    // After close, reads answer null rather than throwing; reopening the same path must still see
    // the data written earlier.
    assertNull(db.getString("a"));

    LevelDB reopened = new LevelDB(path, options);
    assertEquals("1", reopened.getString("a"));
    reopened.close();
  }

  private static int status(String url) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    // Redirects are not followed, so a 302 can be seen as it is.
    c.setInstanceFollowRedirects(false);
    return c.getResponseCode();
  }

  @Test
  public void contentsServerServesRootRedirectsAndSuspendsOnItsPort() throws Exception {
    File root = tmp.newFolder("root");
    Files.write(new File(root, "index.html").toPath(), "<title>t</title>".getBytes(StandardCharsets.UTF_8));
    tmp.newFile("secret.txt");
    LocalContentsServer server = new LocalContentsServer(root.getCanonicalPath(), "", new HashMap<>(), new HashMap<>(),
        false, new String[][] {{"^/old/(.*)$", "/new/$1"}});
    // Listening on 0 must give back a positive port number, which the rest of the test uses.
    int port = server.startListening(0);
    assertTrue(port > 0);
    String base = "http://127.0.0.1:" + port;
    HttpURLConnection c = (HttpURLConnection) new URL(base + "/").openConnection();
    try (InputStream in = c.getInputStream()) {
      assertEquals("<title>t</title>", new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }
    assertEquals("text/html; charset=utf-8", c.getContentType());
    assertEquals(404, status(base + "/missing.html"));
    // A path climbing above the root toward the existing secret.txt must answer 404.
    assertEquals(404, status(base + "/../secret.txt"));
    HttpURLConnection redirect = (HttpURLConnection) new URL(base + "/old/x.html").openConnection();
    redirect.setInstanceFollowRedirects(false);
    assertEquals(302, redirect.getResponseCode());
    assertEquals("/new/x.html", redirect.getHeaderField("Location"));

    // Suspending stops listening, resuming must come back on the same port, and after stopping the
    // port reads 0.
    server.suspendListening();
    assertTrue(server.isSuspended());
    assertFalse(server.isListening());
    assertEquals(port, server.resumeListening());
    assertEquals(200, status(base + "/index.html"));
    server.stopListening();
    assertEquals(0, server.getListenPortNumber());
  }
}
