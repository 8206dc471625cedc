/*
 * Turns JSON parameters from API callers into Android intents and web view toolbar settings, and
 * turns result bundles back into plain lists. createIntent checks every field first and returns
 * null on any bad value, and only then builds the Intent. For extras it uses addExtraFromJson,
 * which decodes typed extra descriptors into a Bundle and recurses for nested Bundles.
 * bundleToExtrasList does the reverse, producing type/name/value maps for the result callbacks.
 * parseToolBarOptions and parseToolBarButton fill a ContentsWebViewOption.Builder and signal bad
 * input with IllegalArgumentException.
 */
package jp.co.gallarix.hybridapp.appbase.api.launcher;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.NoSuchElementException;

import jp.co.gallarix.hybridapp.appbase.BaseActivity;
import jp.co.gallarix.hybridapp.appbase.ColorUtilities;
import jp.co.gallarix.hybridapp.appbase.ContentsManager;
import jp.co.gallarix.hybridapp.appbase.ContentsWebViewOption;
import jp.co.gallarix.hybridapp.appbase.JSONUtilities;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Launcher 連携 API を実装するクラスです。<br>
 * <p>
 * 外部アプリケーションを起動するなどの動作を実行するための API です。<br>
 * </p>
 */
public class Launcher extends ApiExecutor {

    /**
     * インテントフラグ。
     */
    public enum IntentFlag {
        /**
         * {@link Intent#FLAG_ACTIVITY_CLEAR_TASK}
         */
        ACTIVITY_CLEAR_TASK(Intent.FLAG_ACTIVITY_CLEAR_TASK),

        /**
         * {@link Intent#FLAG_ACTIVITY_CLEAR_TOP}
         */
        ACTIVITY_CLEAR_TOP(Intent.FLAG_ACTIVITY_CLEAR_TOP),

        /**
         * {@link Intent#FLAG_ACTIVITY_MULTIPLE_TASK}
         */
        ACTIVITY_MULTIPLE_TASK(Intent.FLAG_ACTIVITY_MULTIPLE_TASK),

        /**
         * {@link Intent#FLAG_ACTIVITY_NEW_DOCUMENT}
         */
        ACTIVITY_NEW_DOCUMENT(Intent.FLAG_ACTIVITY_NEW_DOCUMENT),

        /**
         * {@link Intent#FLAG_ACTIVITY_NEW_TASK}
         */
        ACTIVITY_NEW_TASK(Intent.FLAG_ACTIVITY_NEW_TASK),

        /**
         * {@link Intent#FLAG_ACTIVITY_NO_ANIMATION}
         */
        ACTIVITY_NO_ANIMATION(Intent.FLAG_ACTIVITY_NO_ANIMATION),

        /**
         * {@link Intent#FLAG_ACTIVITY_SINGLE_TOP}
         */
        ACTIVITY_SINGLE_TOP(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        /**
         * Android flag bit for this constant; createIntent ORs together the bits of every listed
         * name.
         */
        public final int flagValue;

        IntentFlag(int flagValue) {
            this.flagValue = flagValue;
        }

        /**
         * Matches the exact, case-sensitive constant name, so "ACTIVITY_NEW_TASK" works but
         * "activity_new_task" does not. Null or unknown names throw IllegalArgumentException,
         * which createIntent turns into a null result.
         */
        public static IntentFlag parseFlag(String name) {
            if (name != null) {
                switch (name) {
                case "ACTIVITY_SINGLE_TOP":
                    return ACTIVITY_SINGLE_TOP;
                case "ACTIVITY_MULTIPLE_TASK":
                    return ACTIVITY_MULTIPLE_TASK;
                case "ACTIVITY_CLEAR_TOP":
                    return ACTIVITY_CLEAR_TOP;
                case "ACTIVITY_NEW_TASK":
                    return ACTIVITY_NEW_TASK;
                case "ACTIVITY_NO_ANIMATION":
                    return ACTIVITY_NO_ANIMATION;
                case "ACTIVITY_CLEAR_TASK":
                    return ACTIVITY_CLEAR_TASK;
                case "ACTIVITY_NEW_DOCUMENT":
                    return ACTIVITY_NEW_DOCUMENT;
                }
            }
            throw new IllegalArgumentException();
        }
    }

    /**
     * {@link Intent} に指定可能な extra の型。
     */
    public enum IntentExtraType {
        /**
         * Boolean 型
         */
        BOOLEAN("Boolean"),

        /**
         * Byte 型
         */
        BYTE("Byte"),

        /**
         * Char 型
         */
        CHAR("Char"),

        /**
         * Short 型
         */
        SHORT("Short"),

        /**
         * Int 型
         */
        INT("Integer"),

        /**
         * Long 型
         */
        LONG("Long"),

        /**
         * Float 型
         */
        FLOAT("Float"),

        /**
         * Double 型
         */
        DOUBLE("Double"),

        /**
         * CharSequence 型
         */
        CHAR_SEQUENCE("CharSequence"),

        /**
         * String 型
         */
        STRING("String"),

        /**
         * Bundle 型
         */
        BUNDLE("Bundle");

        /**
         * Name used in the "type" field of an extra descriptor; addExtraFromJson reads it and
         * bundleToExtrasList writes it. INT uses "Integer", not "Int".
         */
        public final String typeName;

        IntentExtraType(String typeName) {
            this.typeName = typeName;
        }

        /**
         * Order matters: String is tested before CharSequence, so a String yields STRING even
         * though it is also a CharSequence. Null and any other class, such as an array or a
         * Parcelable, fall through to IllegalArgumentException.
         */
        public static IntentExtraType typeOf(Object value) {
            if (value instanceof Boolean) {
                return BOOLEAN;
            }
            if (value instanceof Byte) {
                return BYTE;
            }
            if (value instanceof Character) {
                return CHAR;
            }
            if (value instanceof Short) {
                return SHORT;
            }
            if (value instanceof Integer) {
                return INT;
            }
            if (value instanceof Long) {
                return LONG;
            }
            if (value instanceof Float) {
                return FLOAT;
            }
            if (value instanceof Double) {
                return DOUBLE;
            }
            if (value instanceof String) {
                return STRING;
            }
            if (value instanceof CharSequence) {
                return CHAR_SEQUENCE;
            }
            if (value instanceof Bundle) {
                return BUNDLE;
            }

            throw new IllegalArgumentException();
        }

        /**
         * Only valid on BOOLEAN; any other constant throws. Accepts a JSON boolean or an integer,
         * where any non-zero value is true: 2 gives true and 0 gives false. Strings such as "true"
         * are rejected.
         */
        public final boolean toBoolean(Object value) {
            if ("Boolean".equals(typeName)) {
                if (value instanceof Boolean) {
                    return (Boolean)value;
                } else if (value instanceof Integer) {
                    return (Integer)value != 0;
                }
            }

            throw new IllegalArgumentException();
        }

        /**
         * Only valid on CHAR. An integer is narrowed to a UTF-16 code unit, so 97 becomes 'a'. A
         * string must have exactly one character, so "" or "ab" throws.
         */
        public final char toChar(Object value) {
            if ("Char".equals(typeName)) {
                if (value instanceof Integer) {
                    return (char) ((Integer) value).intValue();
                } else if (value instanceof String) {
                    final String s = (String)value;
                    if (s.length() == 1) {
                        return s.charAt(0);
                    }
                }
            }

            throw new IllegalArgumentException();
        }

        /**
         * Only valid on LONG. Integers are widened to long, while fractional numbers and strings
         * throw.
         */
        public final long toLong(Object value) {
            if ("Long".equals(typeName)) {
                if (value instanceof Integer) {
                    return (Integer) value;
                } else if (value instanceof Long) {
                    return (Long) value;
                }
            }

            throw new IllegalArgumentException();
        }

        /**
         * Only valid on FLOAT. A double is narrowed with floatValue, so any precision beyond float
         * is lost.
         */
        public final float toFloat(Object value) {
            if ("Float".equals(typeName)) {
                if (value instanceof Integer) {
                    return (Integer) value;
                } else if (value instanceof Long) {
                    return (Long) value;
                } else if (value instanceof Float) {
                    return (Float) value;
                } else if (value instanceof Double) {
                    return ((Double) value).floatValue();
                }
            }

            throw new IllegalArgumentException();
        }

        /**
         * Only valid on DOUBLE. Accepts Integer, Long and Double values and throws for anything
         * else.
         */
        public final double toDouble(Object value) {
            if ("Double".equals(typeName)) {
                if (value instanceof Integer) {
                    return (Integer) value;
                } else if (value instanceof Long) {
                    return (Long) value;
                } else if (value instanceof Double) {
                    return (Double) value;
                }
            }

            throw new IllegalArgumentException();
        }
    }

    public Launcher(Context context) {
        super(context);

        // Each API name is bound to its own LauncherApiMethod, which holds this instance and a
        // distinct index from 0 to 4. A new API name needs its own registration here.
        registerObjectArgsMethod("canOpenUrl", new LauncherApiMethod(this, 0));
        registerObjectArgsMethod("openUrl", new LauncherApiMethod(this, 1));
        registerObjectArgsMethod("startActivity", new LauncherApiMethod(this, 2));
        registerObjectArgsMethod("canStartActivity", new LauncherApiMethod(this, 3));
        registerObjectArgsMethod("webView", new LauncherApiMethod(this, 4));
    }

    /**
     * インテントを作成します。
     * 
     * @param intentParams インテントを作成するのに必要なパラメータの JSON オブジェクト。
     * @return インテント。
     */
    public final Intent createIntent(JSONObject intentParams) {
        // Every field is read and checked before the Intent exists, so any bad value makes the
        // method return null rather than a partly built intent.
        String packageName;
        String className;
        String action;
        String dataString;
        String type;
        JSONArray categories;
        JSONArray extras;
        JSONArray flags;
        try {
            // Absent keys give null through the null defaults. A JSONException or
            // NoSuchElementException from any of these reads makes the whole call return null.
            packageName = JSONUtilities.optString(intentParams, "package", null).orNull();
            className = JSONUtilities.optString(intentParams, "class", null).orNull();
            action = JSONUtilities.optString(intentParams, "action", null).orNull();
            dataString = JSONUtilities.optString(intentParams, "data", null).orNull();
            type = JSONUtilities.optString(intentParams, "type", null).orNull();
            categories = JSONUtilities.optJSONArray(intentParams, "categories").orNull();
            extras = JSONUtilities.optJSONArray(intentParams, "extras").orNull();
            flags = JSONUtilities.optJSONArray(intentParams, "flags").orNull();
        } catch (JSONException | NoSuchElementException e) {
            return null;
        }

        String[] categoryStrings = null;
        if (categories != null) {
            // Every category must be a string; a mixed array such as ["a", 1] rejects the whole
            // intent.
            if (!JSONUtilities.isStringArray(categories)) {
                return null;
            }

            try {
                categoryStrings = JSONUtilities.toStringArray(categories);
            } catch (JSONException e) {
                return null;
            }
        }

        Bundle extrasBundle = null;
        if (extras != null) {
            // Each element must be an extra descriptor object. One failing element discards the
            // bundle and returns null, even if earlier elements were already added to it.
            extrasBundle = new Bundle();
            final int n = extras.length();
            for (int i = 0; i < n; ++i) {
                try {
                    addExtraFromJson(extrasBundle, extras.getJSONObject(i));
                } catch (IllegalArgumentException | JSONException e) {
                    return null;
                }
            }
        }

        int flagsValue = 0;
        if (flags != null) {
            final int n = flags.length();
            for (int i = 0; i < n; ++i) {
                try {
                    // Names are ORed, so ["ACTIVITY_NEW_TASK", "ACTIVITY_CLEAR_TOP"] yields
                    // FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_CLEAR_TOP. A repeated name changes
                    // nothing, while a non-string element or an unknown name returns null.
                    flagsValue |= IntentFlag.parseFlag(flags.getString(i)).flagValue;
                } catch (IllegalArgumentException | JSONException | NoSuchElementException e) {
                    return null;
                }
            }
        }

        // Parsed only when "data" was given; if it is absent, the intent carries no data.
        Uri data = null;
        if (dataString != null) {
            data = Uri.parse(dataString);
            if (data == null) {
                return null;
            }
        }

        // これまでのチェックでエラーが確認されなかったため、インテントの構築を開始。
        final Intent intent = new Intent();

        // A class name makes the intent explicit. A package alone only limits resolution to that
        // app, so the action, data and categories still pick the component.
        if (className != null) {
            if (packageName != null) {
                // パッケージ名とクラス名の両方が指定されているのでそのまま指定。
                intent.setClassName(packageName, className);
            } else {
                // パッケージ名が指定されていない場合、自身のパッケージのクラスとして指定。
                intent.setClassName(context, className);
            }
        } else if (packageName != null) {
            // クラス名が指定されていない場合、パッケージ名設定。
            intent.setPackage(packageName);
        }

        if (action != null) {
            intent.setAction(action);
        }

        if (data != null) {
            intent.setData(data);
        }

        if (type != null) {
            // setType alone would clear the data set above.
            if (data != null) {
                intent.setDataAndType(data, type);
            } else {
                intent.setType(type);
            }
        }

        if (categoryStrings != null) {
            for (String c : categoryStrings) {
                intent.addCategory(c);
            }
        }

        if (extrasBundle != null) {
            intent.putExtras(extrasBundle);
        }

        // Zero means no flags were listed, or the array was empty, so addFlags is skipped and the
        // intent keeps its default flags.
        if (flagsValue != 0) {
            intent.addFlags(flagsValue);
        }

        return intent;
    }

    /**
     * Resolves the path through the ContentsManager singleton. Returns true only when a non-null
     * file comes back and that file exists on disk; used to check toolbar button images.
     */
    public static boolean hasContentsFile(BaseActivity activity, String pathname) {

        final File f = ContentsManager.getInstance().resolveFile(activity, pathname, null);
        return f != null && f.exists();
    }

    public static void parseToolBarButton(BaseActivity activity,
        ContentsWebViewOption.Builder optionBuilder, JSONObject buttonObject,
        float density, boolean isPrimary) throws JSONException {

        ContentsWebViewOption.ToolBarButtonType type;
        // The required "type" must be one of the five exact names; any other value throws
        // IllegalArgumentException.
        switch (JSONUtilities.getString("type", buttonObject).get()) {
        case "RELOAD":
            type = ContentsWebViewOption.ToolBarButtonType.RELOAD;
            break;
        case "BACK":
            type = ContentsWebViewOption.ToolBarButtonType.BACK;
            break;
        case "FORWARD":
            type = ContentsWebViewOption.ToolBarButtonType.FORWARD;
            break;
        case "CLOSE":
            type = ContentsWebViewOption.ToolBarButtonType.CLOSE;
            break;
        case "SHARE":
            type = ContentsWebViewOption.ToolBarButtonType.SHARE;
            break;
        default:
            throw new IllegalArgumentException();
        }

        // Width and height default to 0 and are scaled by density below, so width 24 at density
        // 2.0 is passed as 48.0.
        final int width = JSONUtilities.optInt(buttonObject, "width", 0).get();
        final int height = JSONUtilities.optInt(buttonObject, "height", 0).get();
        final String imageActive = JSONUtilities.optString(buttonObject, "active", null).orNull();
        final String imagePressed = JSONUtilities.optString(buttonObject, "pressed", null).orNull();
        final String imageDisabled = JSONUtilities.optString(buttonObject, "disabled", null).orNull();
        // "url" may be absent, one string (wrapped as a one-element array) or an array of strings.
        // A number, an object or a mixed array throws.
        final Object url = buttonObject.opt("url");

        String[] urlStrings = null;
        if (url != null) {
            if (url instanceof String) {
                urlStrings = new String[] { (String)url };
            } else if (url instanceof JSONArray) {
                final JSONArray array = (JSONArray)url;
                // Every element must be a string; ["a", 1] throws before any URL is copied.
                if (!JSONUtilities.isStringArray(array)) {
                    throw new IllegalArgumentException();
                }

                final int size = array.length();
                urlStrings = new String[size];
                for (int i = 0; i < size; ++i) {
                    urlStrings[i] = array.getString(i);
                }
            } else {
                throw new IllegalArgumentException();
            }
        }

        // Each image path that is given must resolve to an existing contents file. Omitted images
        // are not checked.
        if (!(imageActive == null || hasContentsFile(activity, imageActive))
            || !(imagePressed == null || hasContentsFile(activity, imagePressed))
            || !(imageDisabled == null || hasContentsFile(activity, imageDisabled))) {

            throw new IllegalArgumentException();
        }

        // The builder takes its arguments in the order active, disabled, pressed, which differs
        // from the order the keys are read above.
        if (isPrimary) {
            optionBuilder.addPrimaryButton(type, width * density, height * density,
                imageActive, imageDisabled, imagePressed, urlStrings);
        } else {
            optionBuilder.addSecondaryButton(type, width * density, height * density,
                imageActive, imageDisabled, imagePressed, urlStrings);
        }
    }

    /**
     * Validates text, alignment and background first, and only then writes them into the builder
     * for the primary or secondary bar, before adding buttons. A bad button throws after those
     * settings and any earlier buttons have been written, so on failure the builder is left partly
     * filled.
     */
    public static void parseToolBarOptions(BaseActivity activity,
        ContentsWebViewOption.Builder optionBuilder, JSONObject options, float displayDensity,
        boolean isPrimary) throws JSONException {

        // -1 marks the value as absent. Only a positive size is applied, so 0 or a negative size
        // leaves the builder's text size unchanged.
        final double textSize = JSONUtilities.optDouble(options, "textSize", -1.0).get();
        final String textColor = JSONUtilities.optString(options, "textColor", null).orNull();
        // Without a textColor, the setter below still receives 0.
        final int textColorValue = textColor != null
            ? ColorUtilities.parseColor(textColor)
            : 0;

        // Defaults to 0 and is always passed to the builder; negative values throw.
        final int textMaxLines = JSONUtilities.optInt(options, "textMaxLines", 0).get();
        if (textMaxLines < 0) {
            throw new IllegalArgumentException();
        }

        final String textTruncate = JSONUtilities.optString(options, "textTruncate", null).orNull();
        ContentsWebViewOption.ToolBarTextTruncate truncate = null;
        // Must be exactly START, MIDDLE, END or NONE. If absent, truncate stays null and the
        // builder is not told.
        if (textTruncate != null) {
            switch (textTruncate) {
            case "START":
                truncate = ContentsWebViewOption.ToolBarTextTruncate.START;
                break;
            case "MIDDLE":
                truncate = ContentsWebViewOption.ToolBarTextTruncate.MIDDLE;
                break;
            case "END":
                truncate = ContentsWebViewOption.ToolBarTextTruncate.END;
                break;
            case "NONE":
                truncate = ContentsWebViewOption.ToolBarTextTruncate.NONE;
                break;
            default:
                throw new IllegalArgumentException();
            }
        }

        final String buttonAlignmentString = JSONUtilities.optString(options, "buttonAlignment", null).orNull();
        ContentsWebViewOption.ToolBarButtonAlignment buttonAlignment = null;
        if (buttonAlignmentString != null) {
            switch (buttonAlignmentString) {
            case "LEFT":
                buttonAlignment = ContentsWebViewOption.ToolBarButtonAlignment.LEFT;
                break;
            case "RIGHT":
                buttonAlignment = ContentsWebViewOption.ToolBarButtonAlignment.RIGHT;
                break;
            case "CENTER":
                buttonAlignment = ContentsWebViewOption.ToolBarButtonAlignment.CENTER;
                break;
            case "SPACE_BETWEEN":
                buttonAlignment = ContentsWebViewOption.ToolBarButtonAlignment.SPACE_BETWEEN;
                break;
            case "SPACE_AROUND":
                buttonAlignment = ContentsWebViewOption.ToolBarButtonAlignment.SPACE_AROUND;
                break;
            default:
                throw new IllegalArgumentException();
            }

            // テキストサイズ指定時は LEFT / RIGHT 以外の配置を受け付けない。
            if (0 < textSize) {
                // For example, textSize 14 with "CENTER" throws, while textSize 14 with "LEFT"
                // passes; so does any alignment when textSize is absent.
                if (!(buttonAlignment == ContentsWebViewOption.ToolBarButtonAlignment.LEFT
                         || buttonAlignment == ContentsWebViewOption.ToolBarButtonAlignment.RIGHT)) {

                    throw new IllegalArgumentException();
                }
            }
        }

        int[] background = null;
        final Object backgroundColor = options.opt("backgroundColor");
        // A single string becomes a one-element color array. An array is parsed element by element
        // in order, so two color strings give two ints. Any other JSON type, or a non-string
        // element, throws.
        if (backgroundColor != null) {
            if (backgroundColor instanceof String) {
                background = new int[]{ ColorUtilities.parseColor((String) backgroundColor) };
            } else if (backgroundColor instanceof JSONArray) {
                final JSONArray backgroundColorList = (JSONArray)backgroundColor;
                if (!JSONUtilities.isStringArray(backgroundColorList)) {
                    throw new IllegalArgumentException();
                }

                // A null result here is also rejected as invalid input.
                final String[] colorStrings = JSONUtilities.toStringArray(backgroundColorList);
                if (colorStrings == null) {
                    throw new IllegalArgumentException();
                }

                background = new int[colorStrings.length];
                for (int i = 0; i < colorStrings.length; ++i) {
                    background[i] = ColorUtilities.parseColor(colorStrings[i]);
                }
            } else {
                throw new IllegalArgumentException();
            }
        }

        // Only values that were given are set, except text color and max lines, which are set on
        // every call.
        if (isPrimary) {
            if (0 < textSize) {
                optionBuilder.setPrimaryTextSize((float) textSize);
            }

            optionBuilder.setPrimaryTextColor(textColorValue);
            optionBuilder.setPrimaryTextMaxLines(textMaxLines);

            if (truncate != null) {
                optionBuilder.setPrimaryTextTruncate(truncate);
            }

            if (buttonAlignment != null) {
                optionBuilder.setPrimaryAlignment(buttonAlignment);
            }

            if (background != null) {
                optionBuilder.setPrimaryBackgroundColors(background);
            }
        } else {
            if (0 < textSize) {
                optionBuilder.setSecondaryTextSize((float) textSize);
            }

            optionBuilder.setSecondaryTextColor(textColorValue);
            optionBuilder.setSecondaryTextMaxLines(textMaxLines);

            if (truncate != null) {
                optionBuilder.setSecondaryTextTruncate(truncate);
            }

            if (buttonAlignment != null) {
                optionBuilder.setSecondaryAlignment(buttonAlignment);
            }

            if (background != null) {
                optionBuilder.setSecondaryBackgroundColors(background);
            }
        }

        final Object buttons = options.opt("buttons");
        // "buttons" may be one object or an array of objects. Array buttons are added in order
        // through parseToolBarButton, and a non-object element rejects the array before any of its
        // buttons is added.
        if (buttons != null) {
            if (buttons instanceof JSONObject) {
                parseToolBarButton(activity, optionBuilder, (JSONObject)buttons,
                    displayDensity, isPrimary);
            } else if (buttons instanceof JSONArray) {
                final JSONArray buttonsArray = (JSONArray)buttons;
                if (!JSONUtilities.isJSONObjectArray(buttonsArray)) {
                    throw new IllegalArgumentException();
                }

                for (int i = 0, n = buttonsArray.length(); i < n; ++i) {
                    parseToolBarButton(activity, optionBuilder, buttonsArray.getJSONObject(i),
                        displayDensity, isPrimary);
                }
            } else {
                throw new IllegalArgumentException();
            }
        }
    }

    /**
     * Returns null for a null bundle. Otherwise returns one HashMap per reportable key, holding
     * "type" (an IntentExtraType name), "name" and "value". Keys whose value is null or of an
     * unsupported type are left out, and the list follows the bundle's key set order.
     */
    public static ArrayList bundleToExtrasList(Bundle b) {
        if (b == null) {
            return null;
        }

        final ArrayList list = new ArrayList();
        for (String k : b.keySet()) {
            // Primitive values come back boxed, for example an Integer, which is what typeOf tests
            // for; arrays come back as the array object.
            Object value = b.get(k);
            // A null value has no type to report and is left out, as unsupported types are.
            if (value == null) {
                continue;
            }
            final Class<?> valueClass = value.getClass();

            IntentExtraType type;
            // The do/while(false) block lets each match break out with type set. Reaching the end
            // of the block sets type to null.
            do {
                if (valueClass.isArray()) {
                    final Class<?> componentType = valueClass.getComponentType();
                    if (componentType != null) {
                        // For primitive arrays, getName returns the keyword: int[] gives "int" and
                        // maps to INT. The value stays the array itself.
                        final String componentTypeName = componentType.getName();
                        if (componentTypeName.equals("double")) {
                            type = IntentExtraType.DOUBLE;
                            break;
                        }
                        if (componentTypeName.equals("int")) {
                            type = IntentExtraType.INT;
                            break;
                        }
                        if (componentTypeName.equals("byte")) {
                            type = IntentExtraType.BYTE;
                            break;
                        }
                        if (componentTypeName.equals("char")) {
                            type = IntentExtraType.CHAR;
                            break;
                        }
                        if (componentTypeName.equals("long")) {
                            type = IntentExtraType.LONG;
                            break;
                        }
                        if (componentTypeName.equals("boolean")) {
                            type = IntentExtraType.BOOLEAN;
                            break;
                        }
                        if (componentTypeName.equals("float")) {
                            type = IntentExtraType.FLOAT;
                            break;
                        }
                        if (componentTypeName.equals("short")) {
                            type = IntentExtraType.SHORT;
                            break;
                        }
                        // Matching is by exact name. A String[] has the component
                        // "java.lang.String" and lands on STRING; only a declared CharSequence[]
                        // lands on CHAR_SEQUENCE.
                        if (CharSequence.class.getName().equals(componentTypeName)) {
                            type = IntentExtraType.CHAR_SEQUENCE;
                            break;
                        }
                        if (String.class.getName().equals(componentTypeName)) {
                            type = IntentExtraType.STRING;
                            break;
                        }
                    }
                } else {
                    // Non-array values are classified by typeOf. A Parcelable or any other class
                    // makes it throw, and the key is skipped.
                    try {
                        type = IntentExtraType.typeOf(value);
                    } catch (IllegalArgumentException e) {
                        // 未対応の型は無視する。
                        type = null;
                        break;
                    }
                    try {
                        // A nested Bundle is replaced by its own list. A Bundle holding "a" = 1
                        // becomes [{type: "Integer", name: "a", value: 1}], and the entry's type
                        // is still reported as "Bundle".
                        if (IntentExtraType.BUNDLE == type) {
                            value = bundleToExtrasList((Bundle) value);
                        }
                    } catch (IllegalArgumentException e) {
                        // 変換に失敗した場合は Bundle のまま格納する。
                    }
                    break;
                }

                // Arrays of other component types, such as Integer[] or Parcelable[], reach here
                // and are skipped.
                type = null;
            } while (false);

            if (type != null) {
                final HashMap m = new HashMap();
                m.put("type", type.typeName);
                m.put("name", k);
                m.put("value", value);

                list.add(m);
            }
        }

        return list;
    }

    /**
     * Decodes one descriptor {"type", "name", "value"} into parent. Missing keys throw
     * JSONException, and bad types or values throw IllegalArgumentException. Puts already made
     * into parent by earlier or nested calls are not undone.
     */
    public static void addExtraFromJson(Bundle parent, JSONObject jobj) throws JSONException {
        final IntentExtraType type;

        // Must match an IntentExtraType name exactly and case-sensitively, so "Integer" works and
        // "Int" throws.
        final String typeName = jobj.getString("type");
        if ("Boolean".equals(typeName)) {
            type = IntentExtraType.BOOLEAN;
        } else if ("Byte".equals(typeName)) {
            type = IntentExtraType.BYTE;
        } else if ("Char".equals(typeName)) {
            type = IntentExtraType.CHAR;
        } else if ("Short".equals(typeName)) {
            type = IntentExtraType.SHORT;
        } else if ("Integer".equals(typeName)) {
            type = IntentExtraType.INT;
        } else if ("Long".equals(typeName)) {
            type = IntentExtraType.LONG;
        } else if ("Float".equals(typeName)) {
            type = IntentExtraType.FLOAT;
        } else if ("Double".equals(typeName)) {
            type = IntentExtraType.DOUBLE;
        } else if ("CharSequence".equals(typeName)) {
            type = IntentExtraType.CHAR_SEQUENCE;
        } else if ("String".equals(typeName)) {
            type = IntentExtraType.STRING;
        } else if ("Bundle".equals(typeName)) {
            type = IntentExtraType.BUNDLE;
        } else {
            throw new IllegalArgumentException();
        }

        final String name = jobj.getString("name");
        // A JSON null arrives as JSONObject.NULL, which none of the branches below accept, so it
        // throws.
        final Object value = jobj.get("value");
        // A JSON array becomes a typed array of the same length, so an empty array gives an empty
        // typed array. "Bundle" arrays are rejected.
        if (value instanceof JSONArray) {
            final JSONArray jArray = (JSONArray)value;
            final int size = jArray.length();
            switch (type) {
            case BUNDLE:
                throw new IllegalArgumentException();

            case BOOLEAN:
                final boolean[] boolArray = new boolean[size];
                for (int i = 0; i < size; ++i) {
                    boolArray[i] = type.toBoolean(jArray.get(i));
                }
                parent.putBooleanArray(name, boolArray);
                break;
            case BYTE:
                final byte[] byteArray = new byte[size];
                for (int i = 0; i < size; ++i) {
                    final Object e = jArray.get(i);
                    // Elements must be JSON integers. byteValue keeps the low 8 bits, so 300 is
                    // stored as 44 without an error.
                    if (!"Byte".equals(type.typeName) || !(e instanceof Integer)) {
                        throw new IllegalArgumentException();
                    }
                    byteArray[i] = ((Integer) e).byteValue();
                }
                parent.putByteArray(name, byteArray);
                break;
            case CHAR:
                final char[] charArray = new char[size];
                for (int i = 0; i < size; ++i) {
                    charArray[i] = type.toChar(jArray.get(i));
                }
                parent.putCharArray(name, charArray);
                break;
            case SHORT:
                final short[] shortArray = new short[size];
                for (int i = 0; i < size; ++i) {
                    final Object e = jArray.get(i);
                    // Same as bytes but keeping 16 bits, so 70000 is stored as 4464.
                    if (!"Short".equals(type.typeName) || !(e instanceof Integer)) {
                        throw new IllegalArgumentException();
                    }
                    shortArray[i] = ((Integer) e).shortValue();
                }
                parent.putShortArray(name, shortArray);
                break;
            case INT:
                final int[] intArray = new int[size];
                for (int i = 0; i < size; ++i) {
                    final Object e = jArray.get(i);
                    if (!"Integer".equals(type.typeName) || !(e instanceof Integer)) {
                        throw new IllegalArgumentException();
                    }
                    intArray[i] = (Integer) e;
                }
                parent.putIntArray(name, intArray);
                break;
            case LONG:
                final long[] longArray = new long[size];
                for (int i = 0; i < size; ++i) {
                    // Each element goes through the type's converter, which throws on the first
                    // unsuitable element.
                    longArray[i] = type.toLong(jArray.get(i));
                }
                parent.putLongArray(name, longArray);
                break;
            case FLOAT:
                final float[] floatArray = new float[size];
                for (int i = 0; i < size; ++i) {
                    floatArray[i] = type.toFloat(jArray.get(i));
                }
                parent.putFloatArray(name, floatArray);
                break;
            case DOUBLE:
                final double[] doubleArray = new double[size];
                for (int i = 0; i < size; ++i) {
                    doubleArray[i] = type.toDouble(jArray.get(i));
                }
                parent.putDoubleArray(name, doubleArray);
                break;
            case CHAR_SEQUENCE:
                final CharSequence[] charSequences = new CharSequence[size];
                for (int i = 0; i < size; ++i) {
                    final Object e = jArray.get(i);
                    // Elements must be JSON strings; they are stored as CharSequence.
                    if (!"CharSequence".equals(type.typeName) || !(e instanceof String)) {
                        throw new IllegalArgumentException();
                    }
                    charSequences[i] = (String) e;
                }
                parent.putCharSequenceArray(name, charSequences);
                break;
            case STRING:
                final String[] stringArray = new String[size];
                for (int i = 0; i < size; ++i) {
                    final Object e = jArray.get(i);
                    if (!"String".equals(type.typeName) || !(e instanceof String)) {
                        throw new IllegalArgumentException();
                    }
                    stringArray[i] = (String) e;
                }
                parent.putStringArray(name, stringArray);
                break;
            }
        } else if (value instanceof JSONObject) {
            // A JSON object is allowed only for "Bundle". Each of its values must itself be a
            // descriptor object, decoded recursively into a child Bundle.
            if (IntentExtraType.BUNDLE != type) {
                throw new IllegalArgumentException();
            }

            final Bundle child = new Bundle();
            final JSONObject jChild = (JSONObject)value;
            for (Iterator<String> i = jChild.keys(); i.hasNext();) {
                // The key in jChild is not used; the entry's name comes from the descriptor's own
                // "name" field.
                addExtraFromJson(child, jChild.getJSONObject(i.next()));
            }
            parent.putBundle(name, child);
        } else {
            // Scalar values. "Bundle" with a scalar is rejected.
            switch (type) {
            case BUNDLE:
                throw new IllegalArgumentException();

            case BOOLEAN:
                parent.putBoolean(name, type.toBoolean(value));
                break;
            case BYTE:
                if (!"Byte".equals(type.typeName) || !(value instanceof Integer)) {
                    throw new IllegalArgumentException();
                }
                // Truncates as in the array case, so 300 is stored as 44.
                parent.putByte(name, ((Integer) value).byteValue());
                break;
            case CHAR:
                parent.putChar(name, type.toChar(value));
                break;
            case SHORT:
                if (!"Short".equals(type.typeName) || !(value instanceof Integer)) {
                    throw new IllegalArgumentException();
                }
                // Keeps the low 16 bits, so 70000 is stored as 4464.
                parent.putShort(name, ((Integer) value).shortValue());
                break;
            case INT:
                // Only a JSON integer passes. A number beyond int range, such as 5000000000,
                // arrives as Long and throws.
                if (!"Integer".equals(type.typeName) || !(value instanceof Integer)) {
                    throw new IllegalArgumentException();
                }
                parent.putInt(name, (Integer) value);
                break;
            case LONG:
                // toLong also accepts int-range numbers, so 5 is stored as 5L.
                parent.putLong(name, type.toLong(value));
                break;
            case FLOAT:
                parent.putFloat(name, type.toFloat(value));
                break;
            case DOUBLE:
                parent.putDouble(name, type.toDouble(value));
                break;
            case CHAR_SEQUENCE:
                if (!"CharSequence".equals(type.typeName) || !(value instanceof String)) {
                    throw new IllegalArgumentException();
                }
                parent.putCharSequence(name, (String) value);
                break;
            case STRING:
                if (!"String".equals(type.typeName) || !(value instanceof String)) {
                    throw new IllegalArgumentException();
                }
                parent.putString(name, (String) value);
                break;
            }
        }
    }

}
