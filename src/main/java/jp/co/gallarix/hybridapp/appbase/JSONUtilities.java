/*
 * Helpers that read typed values from org.json objects into Option wrappers, copy a JSONObject
 * into an Android Bundle, parse a loose literal into a Java value, and turn Java objects into JSON
 * text. The readers share one pattern: has(key) chooses between the strict org.json getter, which
 * throws JSONException on a wrong type, and a fallback. That fallback is a default wrapped as
 * present, OptionFactory.of(null), or NoSuchElementException. allElementsOf is the type test
 * behind the array checks that toBundle uses.
 */
package jp.co.gallarix.hybridapp.appbase;

import android.os.Bundle;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JSONUtilities {
    public static final SimpleDateFormat dateFormat
    = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ", Locale.US);

    /**
     * A missing key yields the default in a PresentOption, which is always present because the
     * boxed primitive is never null. A present key with a non-numeric value throws JSONException.
     */
    public static Option<Double> optDouble(JSONObject j, String key, double defaultValue) throws JSONException {
        if(j.has(key)){
            return OptionFactory.of(j.getDouble(key));
        }else{
            return new PresentOption<Double>(defaultValue);
        }
    }

    /**
     * A missing key throws the unchecked NoSuchElementException rather than JSONException. Unlike
     * optInt, the key comes first in the arguments.
     */
    public static Option<Integer> requiredInteger(String key, JSONObject j) throws JSONException {
        if (j.has(key)) {
            return OptionFactory.of(j.getInt(key));
        } else {
            throw new NoSuchElementException();
        }
    }

    public static Option<Integer> optInt(JSONObject j, String key, int defaultValue) throws JSONException {
        if(j.has(key)){
            return OptionFactory.of(j.getInt(key));
        } else {
            return new PresentOption<Integer>(defaultValue);
        }
    }

    /**
     * A present value that is not an array throws JSONException, and a missing key passes null to
     * OptionFactory.of.
     */
    public static Option<JSONArray> optJSONArray(JSONObject j, String key) throws JSONException {
        if(j.has(key)){
            return OptionFactory.of(j.getJSONArray(key));
        } else {
            return OptionFactory.of(null);
        }
    }

    public static Option<JSONObject> getObject(JSONObject j, String key) throws JSONException {
        if(j.has(key)){
            return OptionFactory.of(j.getJSONObject(key));
        } else {
            return OptionFactory.of(null);
        }
    }

    public static Option<Boolean> getBoolean(JSONObject j, String key, boolean defaultValue) throws JSONException {
        if(j.has(key)){
            return OptionFactory.of(j.getBoolean(key));
        } else {
            return new PresentOption<Boolean>(defaultValue);
        }
    }

    public static Option<Long> optionalLong(JSONObject j, String key, long defaultValue) throws JSONException {
        if(j.has(key)){
            return OptionFactory.of(j.getLong(key));
        } else {
            return new PresentOption<Long>(defaultValue);
        }
    }


    /**
     * Flattens json into the bundle. Nested objects recurse into the same bundle, so their keys
     * land at top level, and a later duplicate key overwrites an earlier one. Arrays are stored
     * only when every element has one type, tested in the order Boolean, Integer, Long, Double,
     * String. Mixed arrays and any other values are dropped.
     */
    public static void toBundle(Bundle bundle, JSONObject json) throws JSONException {
        Iterator<String> jsonIt = json.keys();
        while (jsonIt.hasNext()) {
            String key = jsonIt.next();
            Object jo = json.get(key);
            if (jo instanceof JSONObject) {
                toBundle(bundle, (JSONObject) jo);
            } else if (jo instanceof JSONArray) {
                JSONArray ja = (JSONArray) jo;
                // An empty array passes every allElementsOf test, so it lands here as an empty
                // boolean array. [1, 2.5] mixes Integer and Double, matches no branch and is
                // dropped.
                if (allElementsOf(ja, Boolean.class)) {
                    boolean[] ba = null;
                    if (ja != null) {
                        ba = new boolean[ja.length()];
                        for (int n = 0; n < ba.length; n++) {
                            ba[n] = ja.getBoolean(n);
                        }
                    }
                    bundle.putBooleanArray(key, ba);
                } else if (allElementsOf(ja, Integer.class)) {
                    int[] ia = null;
                    if (ja != null) {
                        ia = new int[ja.length()];
                        for (int n = 0; n < ia.length; n++) {
                            ia[n] = ja.getInt(n);
                        }
                    }
                    bundle.putIntArray(key, ia);
                } else if (allElementsOf(ja, Long.class)) {
                    long[] ja2 = null;
                    if (ja != null) {
                        ja2 = new long[ja.length()];
                        for (int n = 0; n < ja2.length; n++) {
                            ja2[n] = ja.getLong(n);
                        }
                    }
                    bundle.putLongArray(key, ja2);
                } else if (allElementsOf(ja, Double.class)) {
                    double[] d = null;
                    if (ja != null) {
                        d = new double[ja.length()];
                        for (int n = 0; n < d.length; n++) {
                            d[n] = ja.getDouble(n);
                        }
                    }
                    bundle.putDoubleArray(key, d);
                } else if (isStringArray(ja)) {
                    bundle.putStringArray(key, toStringArray(ja));
                }  // else: nop.
            } else if (jo instanceof Boolean) {
                bundle.putBoolean(key, (Boolean) jo);
            } else if (jo instanceof Integer) {
                bundle.putInt(key, (Integer) jo);
            } else if (jo instanceof Long) {
                bundle.putLong(key, (Long) jo);
            } else if (jo instanceof Double) {
                bundle.putDouble(key, (Double) jo);
            } else if (jo instanceof String) {
                bundle.putString(key, (String) jo);
            }  // else: nop.
        }
    }

    /**
     * Only a String value is accepted. A missing key or any other value type throws JSONException.
     */
    public static Option<String> getStringOption(JSONObject j, String key) throws JSONException {
        Object o = j.get(key);
        if (!(o instanceof String)) {
            throw new JSONException("invalid value.");
        } else {
            return new PresentOption<String>((String) o);
        }
    }

    /**
     * Tries the literal as boolean (any case), integer, floating point, double-quoted string, JSON
     * object, then JSON array, and returns null if none fits. The first four forms allow
     * surrounding whitespace. An integer too large for long fails parseLong and falls to the float
     * pattern, so it comes back as a Double. The exponent needs a lowercase e and a sign: 1e+5
     * gives 100000.0, while 1e5 matches no pattern and yields null.
     */
    public static Object parse(String literal) {
        Pattern pBoolean = Pattern.compile("^\\s*(?i)(true|false)\\s*$");
        Pattern pNumberInt = Pattern.compile("^\\s*([+\\-]?\\d+)\\s*$");
        Pattern pNumberFloat = Pattern.compile("^\\s*([+\\-]?\\d*(?:\\.\\d*)?(?:e[+\\-]\\d+)?)\\s*$");
        Pattern pstring = Pattern.compile("^\\s*\"((?:\\\\\"|[^\"])*)\"\\s*$");
        if (pBoolean.matcher(literal).matches()) {
            return Boolean.valueOf(literal.trim());
        }
        final Matcher mNumberInt = pNumberInt.matcher(literal);
        if (mNumberInt.matches() && mNumberInt.groupCount() > 0) {
            final String group = mNumberInt.group(1);
            if (group != null) {
                try {
                    return Long.parseLong(group);
                } catch (NumberFormatException e) {
                    // Ignore.
                }
            } else {
                return null;
            }
        }
        final Matcher mNumberFloat = pNumberFloat.matcher(literal);
        if (mNumberFloat.matches() && mNumberFloat.groupCount() > 0) {
            final String group = mNumberFloat.group(1);
            if (group != null) {
                try {
                    return Double.parseDouble(group);
                } catch (NumberFormatException e) {
                    // Ignore.
                }
            } else {
                return null;
            }
        }
        final Matcher mstring = pstring.matcher(literal);
        if (mstring.matches() && mstring.groupCount() > 0) {
            final String group = mstring.group(1);
            if (group != null) {
                // Only escaped quotes and backslashes are undone, quotes first. Other escapes,
                // such as \n, stay as the two characters.
                return group.replace("\\\"", "\"")
                    .replace("\\\\", "\\");
            } else {
                return null;
            }
        }

        try {
            return new JSONObject(literal);
        } catch (JSONException e) {
            // Ignore.
        }

        try {
            return new JSONArray(literal);
        } catch (JSONException e) {
            // Ignore.
        }

        return null;
    }

    /**
     * A missing key throws NoSuchElementException. A present value that is not a String, even a
     * number, throws JSONException via getStringOption.
     */
    public static Option<String> getString(String key, JSONObject j) throws JSONException {
        if (j.has(key)) {
            return getStringOption(j, key);
        } else {
            throw new NoSuchElementException();
        }
    }

    /**
     * A missing key wraps defaultValue, which may be null. A present JSON null or other non-String
     * value throws JSONException.
     */
    public static Option<String> optString(JSONObject j, String key, String defaultValue) throws JSONException {
        if(j.has(key)){
            return getStringOption(j, key);
        }else{
            return OptionFactory.of(defaultValue);
        }
    }

    /** Non-null and not empty. */
    public static boolean isNotEmpty(JSONArray j) {
        return j != null && j.length() > 0;
    }

    public static boolean isJSONObjectArray(JSONArray j) {
        return allElementsOf(j, JSONObject.class);
    }


    public static boolean isStringArray(JSONArray j) {
        return allElementsOf(j, String.class);
    }

    /**
     * Counts elements whose exact runtime class is C, so subclasses do not count, and a JSON null
     * element fails every check used here. An empty array returns true for any C because 0 == 0,
     * and a null array returns false.
     */
    public static boolean allElementsOf(JSONArray j, Class<?> C) {
        if (j == null) return false;
        int count = 0;
        final int jLen = j.length();
        for (int n = 0; n < jLen; n++) {
            if (j.opt(n).getClass() == C) {
                count++;
            }
        }
        return (jLen == count);
    }


    /**
     * A Map that JSONObject rejects with NullPointerException falls back to toString(). Strings
     * are written as JSON string literals.
     */
    public static String toJsonString(Object obj) {
        if (obj == null) {
            return "null";
        }
        if (obj instanceof Map) {
            try {
                return new JSONObject((Map<?, ?>) obj).toString();
            } catch (NullPointerException e) {
                // Ignore.
            }
        }
        // A Collection becomes JSON array text. Any other object, such as a number or boolean,
        // falls through to toString().
        if (obj instanceof Collection) {
            return new JSONArray((Collection<?> ) obj).toString();
        }
        if (obj instanceof String) {
            return JSONObject.quote((String) obj);
        }
        return obj.toString();
    }

    /**
     * In toBundle this runs only after isStringArray, so every element is already a String. A null
     * array returns null.
     */
    public static String[] toStringArray(JSONArray ja) throws JSONException {
        if (ja == null) {
            return null;
        }
        String a[] = new String[ja.length()];
        for (int n = 0; n < a.length; n++) {
            a[n] = ja.getString(n);
        }
        return a;
    }
}
