/*
 * Pins down JSONUtilities' argument readers, its JSON writing and parsing, the conversion from
 * JSONObject to Bundle, and the FileUtilities tree helpers. The required readers throw
 * NoSuchElementException for a missing key and JSONException for a value of the wrong type, while
 * the optional readers return an option that holds the default. Runs under Robolectric because
 * Bundle and the application context need the Android runtime.
 */
package jp.co.gallarix.hybridapp.appbase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The argument rules every API rests on, and the file helpers the file APIs use. */
@RunWith(RobolectricTestRunner.class)
public class JSONUtilitiesTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void requiredAndOptionalValuesAndWrongTypes() throws Exception {
    JSONObject j = new JSONObject("{\"s\":\"x\",\"n\":5,\"b\":true}");
    assertEquals("x", JSONUtilities.getString("s", j).get());
    assertThrows(NoSuchElementException.class, () -> JSONUtilities.getString("missing", j));
    // No coercion: the number 5 under n is not accepted as a string.
    assertThrows(JSONException.class, () -> JSONUtilities.getString("n", j));
    // A null default gives an empty option, and orNull turns that back into null.
    assertNull(JSONUtilities.optString(j, "missing", null).orNull());
    assertEquals("d", JSONUtilities.optString(j, "missing", "d").get());
    // A present value of the wrong type fails even when a default is given; the default only
    // covers a missing key.
    assertThrows(JSONException.class, () -> JSONUtilities.optString(j, "b", "d"));
    assertEquals(Boolean.TRUE, JSONUtilities.getBoolean(j, "b", false).get());
    assertThrows(JSONException.class, () -> JSONUtilities.getBoolean(j, "s", false));
    assertEquals(Integer.valueOf(5), JSONUtilities.requiredInteger("n", j).get());
    assertThrows(NoSuchElementException.class, () -> JSONUtilities.requiredInteger("missing", j));
    assertEquals(Long.valueOf(7), JSONUtilities.optionalLong(j, "missing", 7).get());
    assertNull(JSONUtilities.getObject(j, "missing").orNull());
    // getObject on a missing key returns an empty option instead of throwing; only get on that
    // option throws.
    assertThrows(NoSuchElementException.class, () -> JSONUtilities.getObject(j, "missing").get());
    // OptionFactory.of(null) returns the shared EmptyOption instance, so empty options can be
    // compared by identity.
    assertSame(EmptyOption.INSTANCE, OptionFactory.of(null));
  }

  @Test
  public void toJsonStringAndParseAsWritten() throws Exception {
    assertEquals("\"a\\\"b\"", JSONUtilities.toJsonString("a\"b"));
    assertEquals("null", JSONUtilities.toJsonString(null));
    Map<String, Object> map = new HashMap<>();
    map.put("k", Arrays.asList(1, "two"));
    assertEquals("{\"k\":[1,\"two\"]}", JSONUtilities.toJsonString(map));
    assertEquals("[true,3]", JSONUtilities.toJsonString(new ArrayList<>(List.of(true, 3))));
    // Booleans are parsed without regard to case, after the surrounding spaces are trimmed.
    assertEquals(Boolean.FALSE, JSONUtilities.parse(" FALSE "));
    assertEquals(Boolean.TRUE, JSONUtilities.parse(" true "));
    // Whole numbers come back as Long, and numbers with a fraction or exponent as Double, so
    // 1.5e+3 gives 1500.0.
    assertEquals(42L, JSONUtilities.parse("42"));
    assertEquals(1500.0, JSONUtilities.parse("1.5e+3"));
    assertEquals("a\"b", JSONUtilities.parse("\"a\\\"b\""));
    assertEquals(1, ((JSONObject) JSONUtilities.parse("{\"a\":1}")).getInt("a"));
    assertEquals(2, ((JSONArray) JSONUtilities.parse("[1,2]")).length());
    // The text undefined parses to null.
    assertNull(JSONUtilities.parse("undefined"));
  }

  @Test
  public void toBundleFlattensObjectsAndTypesArrays() throws Exception {
    Bundle bundle = new Bundle();
    JSONUtilities.toBundle(bundle, new JSONObject(
        "{\"s\":\"v\",\"i\":1,\"d\":2.5,\"inner\":{\"b\":true},\"ints\":[1,2],\"strs\":[\"a\",\"b\"],\"mixed\":[1,2.5]}"));
    assertEquals("v", bundle.getString("s"));
    assertEquals(1, bundle.getInt("i"));
    assertEquals(2.5, bundle.getDouble("d"), 0);
    // The nested inner object is flattened: its key b lands at the top level and inner itself is
    // not stored.
    assertTrue(bundle.getBoolean("b"));
    assertFalse(bundle.containsKey("inner"));
    // An array whose items all have one type becomes a typed array; the mixed int and double array
    // is left out.
    assertArrayEquals(new int[] {1, 2}, bundle.getIntArray("ints"));
    assertArrayEquals(new String[] {"a", "b"}, bundle.getStringArray("strs"));
    assertFalse(bundle.containsKey("mixed"));
  }

  @Test
  public void fileUtilitiesListAndDeleteTrees() throws Exception {
    File dir = tmp.newFolder("d");
    new File(dir, "sub").mkdir();
    Files.write(new File(dir, "sub/f.txt").toPath(), new byte[] {1});
    ArrayList<File> listed = new ArrayList<>();
    // The recursive listing returns sub and sub/f.txt but not the root itself, hence 2.
    FileUtilities.listFilesInto(listed, dir, true);
    assertEquals(2, listed.size());
    ArrayList<File> deleted = new ArrayList<>();
    FileUtilities.deleteAndCollect(deleted, dir);
    assertFalse(dir.exists());
    // Deletion collects every removed entry, the root included: f.txt, sub and d make 3.
    assertEquals(3, deleted.size());

    // With no current contents, the contents root is not there, so nothing resolves under it.
    assertNull(new ContentsManager().resolveFile(RuntimeEnvironment.getApplication(), "file:///contents/etc/hosts", null));
  }
}
