/*
 * Parses one JSON content configuration into the rule collections and flags the rest of the app
 * reads: root folder and entry page, per-URL status bar and navigation bar styles, screen
 * orientation, back key handling, URL rewriting and redirects, screenshot protection, notification
 * channels and groups, user agent and media autoplay. The constructor does all the work in one
 * pass, reading each top-level key with opt and branching on the JSON type found, so most keys
 * accept a scalar shorthand, a single object or an array of objects. Entries of the wrong type or
 * with missing fields are dropped silently rather than reported. The add methods fill the instance
 * collections, while the static parse helpers only return values. The status bar and navigation
 * bar maps always hold a ".*" catch-all, the orientation and back key lists always end with their
 * DEFAULT_RULE, and the notification getters localize names against the device language when
 * called.
 */
package jp.co.gallarix.hybridapp.appbase;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * コンテンツ設定
 */
public class ContentsConfig {
	/** ルートフォルダ */
	public final String rootDirectory;
	/** エントリポイント */
	public final String entryPath;
	
	/** ステータスバー設定規則. キーはURLの正規表現パターン */
    public final LinkedHashMap<String, StatusBarRule> statusBarRules = new LinkedHashMap<>();
	/** ナビゲーションバー設定規則. キーはURLの正規表現パターン */
    public final LinkedHashMap<String, NavigationBarRule> navigationBarRules = new LinkedHashMap<>();
	/** 画面向き設定規則 */
    public final ArrayList<OrientationRule> orientationRules = new ArrayList<>();
	/** バックキー設定規則 */
    public final ArrayList<BackKeyRule> backKeyRules = new ArrayList<>();
	/** URL変更規則 */
    public final ArrayList<UrlModifierRule> urlModifierRules = new ArrayList<>();
	/** リダイレクト規則 */
    public final ArrayList<UrlRedirectRule> urlRedirectRules = new ArrayList<>();
	/** 通知チャンネルグループ設定 */
    public final LinkedHashMap<String, NotificationChannelGroupRule> notificationChannelGroupRules = new LinkedHashMap<>();
	/** 通知チャンネル設定 */
    public final LinkedHashMap<String, NotificationChannelRule> notificationChannelRules = new LinkedHashMap<>();
    /** スクリーンショット禁止設定 */
    public final ArrayList<SecureUrlRule> secureUrlRules = new ArrayList<>();
	/** カスタムユーザーエージェント文字列. 無設定の場合はnull */
	public String customUserAgent = null;
	/** カスタムユーザーエージェント文字列を設定するか. 無設定の場合はfalse */
	public boolean userAgentOverride = false;
    /** 自動音声再生許可 */
	public boolean allowAudioAutoPlay = false;
    /** 自動映像再生許可 */
	public boolean allowVideoAutoPlay = false;

	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 * @param config JSON形式の設定値
	 */
	public ContentsConfig(Context context, JSONObject config) {
		// ルートフォルダ指定を取得(未指定の場合は"./"を設定)
		Object configRootDirectory = config.opt("rootDir");
		// opt returns null for an absent key, and null or any non-string value (a number, say)
		// falls through to the "./" default.
		if (configRootDirectory instanceof String) {
			this.rootDirectory =  (String)configRootDirectory;
		} else {
			this.rootDirectory = "./";
		}
		
		// エントリポイント指定を取得(未指定の場合は"index.html"を設定)
		Object configEntryPath = config.opt("entryPath");
		// Only a string is taken as is, so "entryPath": 5 or a missing key both give "index.html".
		if (configEntryPath instanceof String) {
			this.entryPath =  (String)configEntryPath;
		} else {
			this.entryPath = "index.html";
		}
		
		// ステータスバー設定の登録
		int defaultBarColor = ContentsManager.InstanceHolder.INSTANCE.defaultBarColor;
		// The status bar value may be an array of rule objects, one rule object, a style name or a
		// boolean, and each form ends up as entries in statusBarRules keyed by URL pattern.
		Object statusBar = config.opt("statusBar");
		// When JSONUtilities.isNotEmpty rejects the array, no later branch matches an array, so
		// only the catch-all added after this chain is registered; non-object array items are
		// skipped one by one.
		if (statusBar instanceof JSONArray && JSONUtilities.isNotEmpty((JSONArray)statusBar)) {
			// 配列の場合(配列指定)
			JSONArray rules = (JSONArray)statusBar;
			int length = rules.length();
			for (int i = 0; i < length; i++) {
				Object rule = rules.opt(i);
				if (rule instanceof JSONObject) {
					// URL個別のステータスバー設定を解析
					addStatusBarRule((JSONObject)rule);
				}
			}
		} else if (statusBar instanceof JSONObject) {
			// JSONオブジェクトの場合(配列1件指定)
			// URL個別のステータスバー設定を解析
			addStatusBarRule((JSONObject)statusBar);
		} else if (statusBar instanceof String) {
			// 文字列指定
			// ステータスバスタイルを取得
			StatusBarStyle style = parseStatusBarStyle((String)statusBar);
			// 規則を作成
			StatusBarRule rule = new StatusBarRule(style, defaultBarColor, false, false);
			// A bare style name applies to every URL: "dark" gives a ".*" rule with DARK, the
			// default bar colour, not hidden and no overlay, and an unknown name gives NONE.
			this.statusBarRules.put(".*", rule);
		} else if (statusBar instanceof Boolean) {
			// 論理値指定
			// ステータスバースタイルを取得
			StatusBarStyle style = ((Boolean)statusBar) ? StatusBarStyle.DEFAULT : StatusBarStyle.NONE;
			// 規則を作成
			StatusBarRule rule = new StatusBarRule(style, defaultBarColor, false, false);
			// true maps to the DEFAULT style and false to NONE, both on ".*" with the default
			// colour.
			this.statusBarRules.put(".*", rule);
		}
		// 既定規則が未指定の場合は、既定値(アプリ基本設定の値)で登録
		if (!this.statusBarRules.containsKey(".*")) {
			// A rule object without "url" is already stored under ".*", so this only fills the
			// gap; because LinkedHashMap keeps the first insertion position on a replacing put, a
			// configured ".*" stays where it was in the order.
			StatusBarRule rule = new StatusBarRule(defaultBarColor);
			this.statusBarRules.put(".*", rule);
		}
		
		// ナビゲーションバー設定の登録
		defaultBarColor = ContentsManager.InstanceHolder.INSTANCE.defaultBarColor;
		// Same four forms as the status bar, with the same fallback to a ".*" rule built from the
		// app-level default bar colour.
		Object navigationBar = config.opt("navigationBar");
		// Array items are added in order, and a later item with the same "url" string replaces the
		// earlier rule under that key.
		if (navigationBar instanceof JSONArray && JSONUtilities.isNotEmpty((JSONArray)navigationBar)) {
			// 配列の場合(配列指定)
			JSONArray rules = (JSONArray)navigationBar;
			int length = rules.length();
			for (int i = 0; i < length; i++) {
				Object rule = rules.opt(i);
				if (rule instanceof JSONObject) {
					// URL個別のナビゲーションバー設定を解析
					addNavigationBarRule((JSONObject)rule);
				}
			}
		} else if (navigationBar instanceof JSONObject) {
			// JSONオブジェクトの場合(配列1件指定)
			// URL個別のナビゲーションバー設定を解析
			addNavigationBarRule((JSONObject)navigationBar);
		} else if (navigationBar instanceof String) {
			// 文字列指定
			// ナビゲーションバースタイルを取得
			NavigationBarStyle style = parseNavigationBarStyle((String)navigationBar);
			// 規則を作成
			NavigationBarRule rule = new NavigationBarRule(style, defaultBarColor, false, false);
			// The navigation bar style set has no DARK, so "dark" here falls through to NONE just
			// like any unknown name.
			this.navigationBarRules.put(".*", rule);
		} else if (navigationBar instanceof Boolean) {
			// 論理値指定
			// ナビゲーションバースタイルを取得
			NavigationBarStyle style = ((Boolean)navigationBar) ? NavigationBarStyle.DEFAULT : NavigationBarStyle.NONE;
			// 規則を作成
			NavigationBarRule rule = new NavigationBarRule(style, defaultBarColor, false, false);
			this.navigationBarRules.put(".*", rule);
		}
		// 既定規則が未指定の場合は、既定値(アプリ基本設定の値)で登録
		if (!this.navigationBarRules.containsKey(".*")) {
			// Guarantees a ".*" entry exists so a URL matching no configured pattern still has a
			// navigation bar rule.
			NavigationBarRule rule = new NavigationBarRule(defaultBarColor);
			this.navigationBarRules.put(".*", rule);
		}
		
		
		// 画面向き規則を登録
		Object orientation = config.opt("orientation");
		// Orientation values are bit masks, 1 for portrait and 2 for landscape, OR-ed together;
		// whatever form is given, DEFAULT_RULE with mask 0 and pattern ".*" is appended after it
		// as the last fallback.
		if (orientation instanceof String) {
			// 文字列指定
			// Preferred解析処理を呼び出す
			int preferredOrientation = parseOrientation((String)orientation);
			// 規則を作成
			OrientationRule rule = new OrientationRule(preferredOrientation);
			this.orientationRules.add(rule);
		} else if (orientation instanceof JSONArray) {
			JSONArray rules = (JSONArray)orientation;
			// A plain string array makes one rule for all URLs; otherwise a non-empty array is
			// treated as an array of rule objects.
			if (JSONUtilities.isStringArray(rules)) {
				// 文字列配列の場合
				// Preferred解析処理を呼び出す
				int preferredOrientation = 0;
				int length = rules.length();
				for (int i = 0; i < length; i++) {
					String o = rules.optString(i);
					// Unknown names add 0, so ["portrait", "landscape"] gives 3 and ["portrait",
					// "upside"] gives 1.
					preferredOrientation |= parseOrientation(o);
				}
				// 規則を作成
				OrientationRule rule = new OrientationRule(preferredOrientation);
				this.orientationRules.add(rule);
			} else if (JSONUtilities.isNotEmpty(rules)) {
				// 文字列配列ではなく、無指定でも無い場合(オブジェクト配列の場合)
				int length = rules.length();
				for (int i = 0; i < length; i++) {
					JSONObject o = rules.optJSONObject(i);
					// Each element becomes its own rule in array order, so earlier entries come
					// before later ones and before the default.
					this.orientationRules.add(parseOrientationRule(o));
				}
			}
		} else if (orientation instanceof JSONObject) {
			JSONObject orientationJSONObject = (JSONObject)orientation;
			// 規則を解析して登録
			OrientationRule rule = parseOrientationRule(orientationJSONObject);
			// A single object is read with the same parser as an element of the object array.
			this.orientationRules.add(rule);
		}
		// 既定の設定を登録(フォールバック用)
		this.orientationRules.add(OrientationRule.DEFAULT_RULE);
		
		// バックキー設定を登録
		Object backKey = config.opt("backKey");
		// A boolean makes one rule with no pattern, which the BackKeyRule constructor turns into
		// ".*".
		if (backKey instanceof Boolean) {
			// 論理値指定
			BackKeyRule rule = new BackKeyRule(null, (Boolean)backKey);
			this.backKeyRules.add(rule);
		} else if (backKey instanceof JSONArray) {
			JSONArray backKeyArray = (JSONArray)backKey;
			if (JSONUtilities.isNotEmpty(backKeyArray)) {
				// 1つ以上の指定がある場合
				int length = backKeyArray.length();
				for (int i = 0; i < length; i++) {
					JSONObject o = backKeyArray.optJSONObject(i);
					this.backKeyRules.add(parseBackKeyRule(o));
				}
			}
		} else if (backKey instanceof JSONObject) {
			// After any configured rules, BackKeyRule.DEFAULT_RULE is appended; it matches ".*"
			// with enabled false, so a URL no earlier rule matches falls through to a disabled
			// back key.
			this.backKeyRules.add(parseBackKeyRule((JSONObject)backKey));
		}
		// 既定の設定を登録(フォールバック用)
		this.backKeyRules.add(BackKeyRule.DEFAULT_RULE);
		
		// URL変換設定を登録
		Object urlModifier = config.opt("urlModifier");
		// URL modifier rules keep array order in urlModifierRules; items that are not objects,
		// lack a string pattern or target, or whose pattern does not compile are dropped.
		if (urlModifier instanceof JSONArray && JSONUtilities.isNotEmpty((JSONArray)urlModifier)) {
			// URL変更規則(配列の場合、配列指定)
			JSONArray rules = (JSONArray)urlModifier;
			int length = rules.length();
			for (int i = 0; i < length; i++) {
				Object rule = rules.opt(i);
				if (rule instanceof JSONObject) {
					// URL変更規則を解析
					addUrlModifierRule((JSONObject)rule);
				}
			}
		} else if (urlModifier instanceof JSONObject) {
			// URL変更規則(JSONObjectの場合、配列1件指定)
			// URL個別のURL変更設定を解析
			addUrlModifierRule((JSONObject)urlModifier);
		}
		
		// URLリダイレクト設定を登録
		Object redirect = config.opt("urlRedirect");
		// Redirect rules keep array order and store the pattern as a raw string, so unlike
		// modifier rules nothing is compiled or checked here.
		if (redirect instanceof JSONArray && JSONUtilities.isNotEmpty((JSONArray)redirect)) {
			// 配列の場合(配列指定)
			JSONArray rules = (JSONArray)redirect;
			int length = rules.length();
			for (int i = 0; i < length; i++) {
				Object rule = rules.opt(i);
				if (rule instanceof JSONObject) {
					// URLリダイレクト設定を解析
					addUrlRedirectRule((JSONObject)rule);
				}
			}
		} else if (redirect instanceof JSONObject) {
			// JSONオブジェクトの場合(配列1件指定)
			// URLリダイレクト設定を解析
			addUrlRedirectRule((JSONObject)redirect);
		}
		
		// 通知設定を登録
		Object notification = config.opt("notification");
		// Any non-object "notification" value is ignored and no channels or groups are registered.
		if (notification instanceof JSONObject) {
			JSONObject notificationObj = (JSONObject)notification;
			
			// 個別通知設定を解析
			Object channel = notificationObj.opt("channel");
			// "channel" and "group" each take an object or an array; the group and the channel
			// written at the root of "notification" are read whichever form they have.
			if (channel instanceof JSONObject) {
				// チャンネル設定(JSONObjectの場合、配列1件指定)
				addNotificationChannelRule(null, (JSONObject)channel);
			} else if (channel instanceof JSONArray && JSONUtilities.isNotEmpty((JSONArray)channel)) {
				// チャンネル設定(配列の場合、配列指定)
				JSONArray rules = (JSONArray)channel;
				int length = rules.length();
				for (int i = 0; i < length; i++) {
					JSONObject rule = rules.optJSONObject(i);
					// チャンネル解析
					addNotificationChannelRule(null, rule);
				}
			}
			
			// チャンネルグループ設定を解析
			Object channelGroup = notificationObj.opt("group");
			// Channels are read first from "channel", then from each group, and last the
			// notification object itself is tried as a channel (it needs its own "id" and "name");
			// since the map is keyed by id, a channel listed both under "channel" and inside a
			// group ends up with the group's id and settings.
			if (channelGroup instanceof JSONObject) {
				// チャンネルグループ設定(JSONObjectの場合、配列1件指定)
				addNotificationChannelGroupRule((JSONObject)channelGroup);
			} else if (channelGroup instanceof JSONArray && JSONUtilities.isNotEmpty((JSONArray)channelGroup)) {
				// チャンネルグループ設定(配列の場合、配列指定)
				JSONArray rules = (JSONArray)channelGroup;
				int length = rules.length();
				for (int i = 0; i < length; i++) {
					JSONObject rule = rules.optJSONObject(i);
					// チャンネルグループ解析
					addNotificationChannelGroupRule(rule);
				}
			}
			// オブジェクトルートに設定されているチャンネルを解析
			addNotificationChannelRule(null, notificationObj);
		}
		
		// スクリーンショット禁止設定を登録
		Object secureUrl = config.opt("secureUrl");
		// Screenshot protection rules keep array order; addSecureUrlRule decides per item whether
		// a rule is actually added.
		if (secureUrl instanceof JSONArray && JSONUtilities.isNotEmpty((JSONArray)secureUrl)) {
			// 配列の場合(配列指定)
			JSONArray rules = (JSONArray)secureUrl;
			int length = rules.length();
			for (int i = 0; i < length; i++) {
				Object rule = rules.opt(i);
				if (rule instanceof JSONObject) {
					// URL個別のスクリーンショット禁止設定を解析
					addSecureUrlRule((JSONObject)rule);
				}
			}
		} else if (secureUrl instanceof JSONObject) {
			// JSONオブジェクトの場合(配列1件指定)
			// URL個別のスクリーンショット禁止設定を解析
			addSecureUrlRule((JSONObject)secureUrl);
		}
		
		// カスタムユーザーエージェントを登録
		this.userAgentOverride = false;
		// Both fields are reset here so that a config without "customUserAgent" leaves null and
		// false.
		this.customUserAgent = null;
		Object userAgent = config.opt("customUserAgent");
		// A string gives just the user agent with override false; an object can set both, and any
		// other type leaves the defaults.
		if (userAgent != null) {
			if (userAgent instanceof String) {
				this.customUserAgent = (String)userAgent;
			} else if (userAgent instanceof JSONObject) {
				JSONObject userAgentValue = (JSONObject)userAgent;
				// optString and optBoolean fall back to their own defaults when "userAgent" or
				// "override" is missing, so an object without "override" keeps override false.
				this.customUserAgent = userAgentValue.optString("userAgent");
				this.userAgentOverride = userAgentValue.optBoolean("override");
			} 
		}
		// カスタムユーザーエージェント変数を変換
		if (this.customUserAgent != null) {
			// Placeholders of the form $NAME in the user agent are replaced with app, package and
			// device values; this needs the package info, so it runs only when a custom user agent
			// was set.
			try {
				// パッケージ情報を取得
				Context applicationContext = context.getApplicationContext();
				String packageName = applicationContext.getPackageName();
				PackageInfo packageInfo = applicationContext.getPackageManager().getPackageInfo(packageName, 0);
				long appBuild;
				// getLongVersionCode exists from API 28, and on older versions the int versionCode
				// is widened to long to keep one type.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
					appBuild = packageInfo.getLongVersionCode();
				} else {
					appBuild = (long)packageInfo.versionCode;
				}
				
				// アプリ情報を置換
				String s = this.customUserAgent.replaceAll("\\$APP_ID", packageName);
				// "$BASE_APP_VERSION" is not touched here because in it the dollar sign is
				// followed by "BASE_", not "APP_VERSION".
				s = s.replaceAll("\\$APP_VERSION", packageInfo.versionName);
				s = s.replaceAll("\\$APP_BUILD", String.valueOf(appBuild));
				// 独自変数を置換
				s = s.replaceAll("\\$APP_UUID", ApplicationPreferences.getUuid(context));
				// The base version placeholder is replaced with a fixed literal rather than a
				// value read from the package.
				s = s.replaceAll("\\$BASE_APP_VERSION", "0.14.0");
				// デバイス情報を置換
				s = s.replaceAll("\\$DEVICE_NAME", Build.MODEL);
				s = s.replaceAll("\\$PLATFORM_NAME", "Android");
				s = s.replaceAll("\\$PLATFORM_VERSION", Build.VERSION.RELEASE);
				// The field is written only after every replacement succeeds, so an exception part
				// way keeps the unreplaced template.
				this.customUserAgent = s;

			} catch (PackageManager.NameNotFoundException e) {
				// If the package lookup fails, customUserAgent keeps its placeholders unchanged.
				;
			}
		}
		
		// メディア自動再生設定の登録
		Object allowAutoPlay = config.opt("allowAutoPlay");
		// A boolean sets audio and video autoplay alike; an object sets them separately, and any
		// other type keeps both false.
		if (allowAutoPlay instanceof Boolean) {
			allowVideoAutoPlay = allowAudioAutoPlay = (boolean)((Boolean)allowAutoPlay);
		} else if (allowAutoPlay instanceof JSONObject) {
			JSONObject json = (JSONObject)allowAutoPlay;
            // A missing "audio" or "video" key in the object defaults that kind to false.
            allowAudioAutoPlay = json.optBoolean("audio", false);
            allowVideoAutoPlay = json.optBoolean("video", false);
		}
	}
	
	/** 通知チャンネル重要度 */
	public enum NotificationChannelImportance {
		/** 未設定 */
		UNSPECIFIED,
		/** なし */
		NONE,
		/** 最低 */
		MIN,
		/** 低 */
		LOW,
		/** 既定 */
		DEFAULT,
		/** 高 */
		HIGH,
		/** 最高 */
		MAX
	}
	
	/**
	 * 指定チャンネルIDにおける通知チャンネルの説明を取得する
	 * @param channelId チャンネルID
	 * @return 通知チャンネルの説明(nullの場合は未設定)
	 */
	public final String getNotificationChannelDescription(String channelId) {
		// IDがnullの場合はnull
		if (channelId == null) {
			// A null id is answered with null before the map lookup so callers get the same result
			// as for an unknown channel.
			return null;
		}
		
		// 一致する設定を取得(見つからない場合はnull)
		NotificationChannelRule rule = this.notificationChannelRules.get(channelId);
		// Channels that failed validation in addNotificationChannelRule were never stored, so they
		// also come back as null here.
		if (rule == null) {
			return null;
		} else {
			// description is optional when parsing, so it can be null even though name cannot.
			if (rule.description == null) {
				return null;
			} else {
				String lang = Locale.getDefault().getLanguage();
				// localize uses the bare language code such as "ja"; a translations object without
				// that exact key yields null, while a plain string description is returned
				// whatever the language.
				return rule.description.localize(lang);
			}
		}
	}
	
	/**
	 * 指定グループIDにおける通知チャンネルグループの説明を取得する
	 * @param groupId チャンネルグループID
	 * @return 通知チャンネルグループの説明(null可能)
	 */
	public final String getNotificationChannelGroupDescription(String groupId) {
		// IDがnullの場合はnull
		if (groupId == null) {
			// Mirrors the channel description lookup but against the group map.
			return null;
		}
		
		// 一致する設定を取得(見つからない場合はnull)
		NotificationChannelGroupRule rule = this.notificationChannelGroupRules.get(groupId);
		if (rule == null) {
			return null;
		} else {
			if (rule.description == null) {
				return null;
			} else {
				String lang = Locale.getDefault().getLanguage();
				return rule.description.localize(lang);
			}
		}
	}
	
	/**
	 * 指定チャンネルIDにおける通知チャンネルグループIDを取得する
	 * @param channelId チャンネルID
	 * @return 通知チャンネルグループID(nullの場合は未設定)
	 */
	public final String getNotificationChannelGroupId(String channelId) {
		// IDがnullの場合はnull
		if (channelId == null) {
			// Returns the group id the channel was registered under, which is null for channels
			// read outside any group.
			return null;
		}
		
		// 一致する設定を取得(見つからない場合はnull)
		NotificationChannelRule rule = this.notificationChannelRules.get(channelId);
		// A later registration of the same channel id decides the result, because each put
		// replaces the stored rule.
		return (rule != null)? rule.groupId : null;
	}
	
	/**
	 * 指定グループIDにおける通知チャンネルグループの名前を取得する
	 * @param groupId チャンネルグループID
	 * @return 通知チャンネルグループの名前(nullの場合は未設定)
	 */
	public final String getNotificationChannelGroupName(String groupId) {
		// IDがnullの場合はnull
		if (groupId == null) {
			// Group names are looked up in notificationChannelGroupRules, which only
			// addNotificationChannelGroupRule fills.
			return null;
		}
		
		// 一致する設定を取得(見つからない場合はnull)
		NotificationChannelGroupRule rule = this.notificationChannelGroupRules.get(groupId);
		if (rule == null) {
			return null;
		} else {
			String lang = Locale.getDefault().getLanguage();
			// name cannot be null here, because addNotificationChannelGroupRule returns before
			// storing a group whose name fails to parse.
			return rule.name.localize(lang);
		}
	}
	
	/**
	 * 指定チャンネルIDにおける通知チャンネルの重要度を取得する
	 * @param channelId チャンネルID
	 * @return 通知チャンネルの重要度
	 */
	public final NotificationChannelImportance getNotificationChannelImportance(String channelId) {
		// IDがnullの場合は未設定として返す
		if (channelId == null) {
			// UNSPECIFIED doubles as the answer for null ids, unknown ids and channels whose
			// importance was absent or unrecognised.
			return NotificationChannelImportance.UNSPECIFIED;
		}
		
		// 一致する設定を取得(見つからない場合は未設定を返す)
		NotificationChannelRule rule = this.notificationChannelRules.get(channelId);
		// rule.importance is never null, since addNotificationChannelRule starts from UNSPECIFIED
		// and every switch branch assigns a value.
		return (rule != null)? rule.importance : NotificationChannelImportance.UNSPECIFIED;
	}
	
	/**
	 * 指定チャンネルIDにおける通知チャンネルの名前を取得する
	 * @param channelId チャンネルID
	 * @return 通知チャンネルの名前(nullの場合は未設定)
	 */
	public final String getNotificationChannelName(String channelId) {
		// IDがnullの場合はnull
		if (channelId == null) {
			// Same null and lookup handling as the description getter, but name is always present
			// on a stored rule.
			return null;
		}
		
		// 一致する設定を取得(見つからない場合はnull)
		NotificationChannelRule rule = this.notificationChannelRules.get(channelId);
		if (rule == null) {
			return null;
		} else {
			String lang = Locale.getDefault().getLanguage();
			// As with descriptions, a translations map without the current language code gives
			// null rather than falling back to another language.
			return rule.name.localize(lang);
		}
	}
	
	/** 通知チャンネルグループ設定規則 */
	public static class NotificationChannelGroupRule {
		// 名前
		public final LocalizedString name;
		// 説明
		public final LocalizedString description;
		
		/**
		 * コンストラクタ
		 * @param name チャンネルグループ名
		 * @param description チャンネルグループの説明
		 */
		public NotificationChannelGroupRule(LocalizedString name, LocalizedString description) {
			// Both values are kept as given; description may be null when the group config had
			// none.
			this.name = name;
			this.description = description;
		}
	}
	
	/** 通知チャンネル設定規則 */
	public static class NotificationChannelRule {
		// 名前
		public final LocalizedString name;
		// 説明
		public final LocalizedString description;
		// 重要度
		public final NotificationChannelImportance importance;
		// 所属するチャンネルグループID(nullの場合は未所属)
		public final String groupId;
		
		/**
		 * コンストラクタ
		 * @param name チャンネルの名前
		 * @param importance チャンネルの重要度
		 * @param description チャンネルの説明
		 * @param groupId 所属するチャンネルグループID(未所属の場合はnull)
		 */
		public NotificationChannelRule(LocalizedString name, NotificationChannelImportance importance, LocalizedString description, String groupId) {
			// groupId is null for channels registered at the notification root and the group's id
			// for channels nested in a group.
			this.name = name;
			this.importance = importance;
			this.description = description;
			this.groupId = groupId;
		}
	}
	
	/** URLリダイレクト規則 */
	public static class UrlRedirectRule {
		// パターン
		public final String pattern;
		// リダイレクト先
		public final String target;
		
		/**
		 * コンストラクタ
		 * @param pattern パターン
		 * @param target リダイレクト先
		 */
		public UrlRedirectRule(String pattern, String target) {
			// The pattern stays an uncompiled string, so whatever uses this rule has to interpret
			// it.
			this.pattern = pattern;
			this.target = target;
		}
	}
	
	/** URL変更規則 */
	public static class UrlModifierRule {
		// パターン
		public final Pattern pattern;
		// 変更先
		public final String target;
		
		/**
		 * コンストラクタ
		 * @param pattern パターン
		 * @param target 変更先
		 */
		public UrlModifierRule(Pattern pattern, String target) {
			// The pattern arrives already compiled by addUrlModifierRule, so a stored rule never
			// has an invalid pattern.
			this.pattern = pattern;
			this.target = target;
		}
	}
	
	/** スクリーンショット禁止効果 */
	public enum SecureUrlEffect {
		/** 制限なし */
		NONE,
		/** 黒画面 */
		BLACK,
		/** ボケ指定 */
		BLUR
	}
    
	/** 向き規則 */
    public static class OrientationRule {
    	/** 既定の規則 */
    	public static final OrientationRule DEFAULT_RULE = new OrientationRule();
    	// パターン(コンパイルできない場合はnull)
    	public final Pattern pattern;
    	// 向き(1: 縦, 2: 横, 0: 未指定の組み合わせ)
    	public final int orientation;
    	
    	/**
		 * コンストラクタ(既定用)
		 */
    	public OrientationRule() {
    		// Passing null selects the ".*" pattern, so the default rule has a compiled pattern.
    		this(0, null);
    	}
    	
    	/**
		 * コンストラクタ(パターン指定なし)
		 * @param preferredOrientation 向き規則
		 */
    	public OrientationRule(int preferredOrientation) {
    		// Passing null selects the ".*" pattern, so the rule covers all URLs.
    		this(preferredOrientation, null);
    	}
    	
    	/**
		 * コンストラクタ
		 * @param preferredOrientation 向き規則
		 * @param urlPattern URLパターン
		 */
    	public OrientationRule(int preferredOrientation, String urlPattern) {
    		// パターンのコンパイル
	  		if (urlPattern == null) {
	  			// A null pattern means the rule applies to every URL, which both the no-argument
	  			// and the orientation-only constructors rely on.
	  			urlPattern = ".*";
	  		}
			Pattern pattern = null;
			try {
				// A syntax error is swallowed, leaving pattern null on a rule that is still added
				// to the list.
				pattern = Pattern.compile(urlPattern);
			} catch (PatternSyntaxException e) {
				;
			}
			// The orientation mask is stored as given, so 0 means no preference and 3 means both
			// portrait and landscape.
			this.pattern = pattern;
			this.orientation = preferredOrientation;
		}
	}
    
	/** バックキー無効規則 */
    public static class BackKeyRule {
    	/** 既定の規則 */
    	public static final BackKeyRule DEFAULT_RULE = new BackKeyRule();
    	// パターン(コンパイルできない場合はnull)
    	public final Pattern pattern;
    	// バックキー有効・無効
    	public final boolean enabled;
    	
    	/**
		 * コンストラクタ(既定用)
		 */
    	public BackKeyRule() {
    		// The default back key rule matches every URL and has the back key disabled.
    		this(null, false);
    	}
    	
    	/**
		 * コンストラクタ
		 * @param urlPattern URLパターン(nullの場合は全URLに一致)
		 * @param enabled バックキー有効/無効(true: 有効, false: 無効)
		 */
    	public BackKeyRule(String urlPattern, boolean enabled) {
    		// 有効/無効の設定値を設定
    		this.enabled = enabled;

    		// パターンのコンパイル
	  		if (urlPattern == null) {
	  			// A null pattern, as from a boolean "backKey" or an object without "url", becomes
	  			// ".*" and so matches every URL.
	  			urlPattern = ".*";
	  		}
			Pattern pattern = null;
			try {
				// As with OrientationRule, an uncompilable pattern leaves the rule in the list
				// with a null pattern.
				pattern = Pattern.compile(urlPattern);
			} catch (PatternSyntaxException e) {
				;
			}
			this.pattern = pattern;
		}
	}

	/** 向き指定列挙型 */
    public enum PreferredOrientation {
	    PORTRAIT,
	    LANDSCAPE,
	    UNSPECIFIED
    }
    
    /**
     * 画面向き指定をParseする
     * @param preferedOrientationString 画面向き指定
     * @return 向き指定値(1: 縦, 2: 横, 0: 未指定)
     */
    public static int parseOrientation(String preferedOrientationString) {
		// 画面向きを取得(portraitもlandscapeも無指定の場合、もしくは未知の値を指定された場合はUnspecified)と判断
		if ("portrait".equalsIgnoreCase(preferedOrientationString)) {
			// 縦向きの場合
			return 1;
		} else if ("landscape".equalsIgnoreCase(preferedOrientationString)) {
			// 横向きのの場合
			return 2;
		} else {
			// Comparison ignores case, so "Portrait" gives 1, while null or any other text gives
			// 0, which adds nothing when OR-ed into a mask.
			return 0;
		}
    }
    
    /**
     * 向き設定をParseする
     * @param config JSONObject形式の向き規則
     * @return 向き設定
     */
    public static OrientationRule parseOrientationRule(JSONObject config) {
    	// 向き指定先のURLパターンを解析
		Object url = config.opt("url");
		// A missing or non-string "url" stays null, which the OrientationRule constructor turns
		// into ".*".
		String patternString = null;
    	if (url instanceof String) {
    		patternString = (String)url;
    	}
    	
		// Starting from 0 means an absent, non-string, non-array or unrecognised "preferred" gives
		// a rule with no orientation preference.
		int preferredOrientation = 0;
        // 画面向きを取得(portraitもlandscapeも無指定の場合、もしくは未知の値を指定された場合はUnspecifiedと判断)
	    Object preferredOrientationObj = config.opt("preferred");
	    if (preferredOrientationObj instanceof String) {
		    // Stringの場合も対応
		    preferredOrientation = parseOrientation((String)preferredOrientationObj);
	    }
	    
	    // Stringの場合は上で実行済の為、配列の場合のみ解析
	    if (preferredOrientationObj instanceof JSONArray) {
		    // Only arrays that JSONUtilities.isStringArray accepts are read; another array keeps
		    // the mask at 0.
		    JSONArray preferredOrientationArray = (JSONArray)preferredOrientationObj;
		    if (JSONUtilities.isStringArray(preferredOrientationArray)) {
		    	// 配列の場合は、optStringでString配列とみなしパース
			    int length = preferredOrientationArray.length();
			    // Each name is OR-ed in, so ["landscape", "LANDSCAPE"] still gives 2 and
			    // duplicates are harmless.
			    preferredOrientation = 0;
			    // 値を取得
			    for (int i = 0; i < length; i++) {
				    String o = preferredOrientationArray.optString(i);
				    preferredOrientation |= parseOrientation(o);
			    }
		    }
	    }
	    
    	// The rule carries the URL pattern so different pages can prefer different orientations.
    	return new OrientationRule(preferredOrientation, patternString);
    }
    
	/** スクリーンショット禁止設定規則 */
    public static class SecureUrlRule {
    	// パターン
    	public final Pattern pattern;
    	
    	/**
		 * コンストラクタ
		 * @param pattern URLパターン
		 */
    	public SecureUrlRule(Pattern pattern) {
			// Receives a pattern already compiled by addSecureUrlRule.
			this.pattern = pattern;
		}
	}
    
    /**
     * ナビゲーションバー規則を作成する
     * @param config JSONObject形式の規則
     */
    public final void addNavigationBarRule(JSONObject config) {
    	// 各項目の既定値を設定
    	NavigationBarStyle style = NavigationBarStyle.DEFAULT;
    	// The starting background color comes from the app-level defaultBarColor value. An absent
    	// or unparsable "background" keeps it.
    	int backgroundColor = ContentsManager.InstanceHolder.INSTANCE.defaultBarColor;	// 既定の背景色
    	// Without "hidden" or "overlay" the bar is shown and not overlaid; only real JSON booleans
    	// change these.
    	boolean hidden = false;
    	boolean overlay = false;
    	
  		// Without a string "url" the rule is stored under ".*" and so replaces any earlier
  		// catch-all.
  		String urlPattern = ".*";
		Object urlObj = config.opt("url");
    	if (urlObj instanceof String) {
    		urlPattern = (String)urlObj;
    	}
		
		// スタイルのパース
		Object styleObj = config.opt("style");
		if (styleObj instanceof String) {
			style = parseNavigationBarStyle((String)styleObj);
		}
		
		// 背景色のパース
		Object backgroundColorObj = config.opt("background");
		if (backgroundColorObj instanceof String) {
			try {
				// Color.parseColor throws IllegalArgumentException for text it cannot read, which
				// is caught so the default colour stays.
				backgroundColor = Color.parseColor((String)backgroundColorObj);
			} catch (IllegalArgumentException e) {
				;
			}
		}
		
		// 非表示設定のパース
		Object hiddenObj = config.opt("hidden");
		if (hiddenObj instanceof Boolean) {
			hidden = (Boolean)hiddenObj;
		}
		
		// オーバーレイ設定のパース
		Object overlayObj = config.opt("overlay");
		if (overlayObj instanceof Boolean) {
			overlay = (Boolean)overlayObj;
		}
		
		NavigationBarRule rule = new NavigationBarRule(style, backgroundColor, hidden, overlay);
		// Keyed by the pattern string, so a repeated "url" replaces the earlier rule while keeping
		// its first position in the map.
		navigationBarRules.put(urlPattern, rule);
    }

    /**
     * 通知チャンネル規則を作成する
     * @param groupId 所属させるチャンネルグループID(未所属の場合はnull)
     * @param config JSONObject形式の規則
     */
    public final void addNotificationChannelRule(String groupId, JSONObject config) {
    	// ID, nameの必須項目がない場合は処理なし
    	if (!(config.has("id") && config.has("name"))) {
    		// Both keys must exist before any type checks; the checks that follow then drop a
    		// non-string id or a name that is neither a string nor an object.
    		return;
    	}
    	
    	// ID値の取得
    	Object idStringObj = config.opt("id");
    	if (!(idStringObj instanceof String)) {
    		return;
    	}
    	String idString = (String)idStringObj;
    	
    	// 名前の取得
    	LocalizedString name = parseLocalizedString(config.opt("name"));
    	// parseLocalizedString returns null for numbers, booleans and arrays, so such a name drops
    	// the whole channel.
    	if (name == null) { 
    		return;
    	}
    	
    	// 重要度の初期値を設定
    	NotificationChannelImportance importance = NotificationChannelImportance.UNSPECIFIED;
		// 重要度の取得
		Object importanceObj = config.opt("importance");
		if (importanceObj instanceof String) {
			String importanceString = (String)importanceObj;
			// Matching is case sensitive, so "High" falls to the default branch and gives
			// UNSPECIFIED.
			switch (importanceString) {
			case "none":
				importance = NotificationChannelImportance.NONE;
				break;
			case "min":
				importance = NotificationChannelImportance.MIN;
				break;
			case "low":
				importance = NotificationChannelImportance.LOW;
				break;
			case "default":
				importance = NotificationChannelImportance.DEFAULT;
				break;
			case "high":
				importance = NotificationChannelImportance.HIGH;
				break;
			case "max":
				importance = NotificationChannelImportance.MAX;
				break;
			case "unspecified":
			default:
				// Both "unspecified" and any unknown text land here, treated alike.
				importance = NotificationChannelImportance.UNSPECIFIED;
				break;
			}
		}
    	
		// 説明の取得
		LocalizedString description = parseLocalizedString(config.opt("description"));
    	
		// 通知チャンネル規則を作成
		NotificationChannelRule rule = new NotificationChannelRule(name, importance, description, groupId);
		// The id is the map key, so registering a channel id a second time replaces the earlier
		// rule, including its group id.
		this.notificationChannelRules.put(idString, rule);
    	return;
    }
    
    /**
     * URLリダイレクト規則を作成する
     * @param config JSONObject形式の規則
     */
    public final void addUrlRedirectRule(JSONObject config) {
    	// 必要要素が無い場合は処理なし
    	Object patternObj = config.opt("pattern");
    	// Both pattern and target must be strings; a missing or non-string value drops the rule
    	// without a message.
    	if (!(patternObj instanceof String)) {
    		return;
    	}
    	String pattern = (String)patternObj;
    	
    	Object targetObj = config.opt("target");
    	if (!(targetObj instanceof String)) {
    		return;
    	}
    	String target = (String)targetObj;
    	
    	// URLリダイレクト規則を作成
    	UrlRedirectRule rule = new UrlRedirectRule(pattern, target);
    	// Rules are appended, so duplicates are kept and their order follows the configuration.
    	this.urlRedirectRules.add(rule);
    }
    
    /**
     * URL変更規則を作成する
     * @param config JSONObject形式の規則
     */
    public final void addUrlModifierRule(JSONObject config) {
    	// 必要要素が無い場合は処理なし
    	Object patternObj = config.opt("pattern");
    	// Same string checks as the redirect rule, applied before the pattern is compiled.
    	if (!(patternObj instanceof String)) {
    		return;
    	}
    	String pattern = (String)patternObj;
    	
    	Object targetObj = config.opt("target");
    	if (!(targetObj instanceof String)) {
    		return;
    	}
    	String target = (String)targetObj;
    	
    	// URL変更規則を作成
    	try {
    		// Compilation happens here so that only valid patterns reach urlModifierRules.
    		Pattern p = Pattern.compile(pattern);
    		UrlModifierRule rule = new UrlModifierRule(p, target);
    		this.urlModifierRules.add(rule);
    	} catch (PatternSyntaxException e) {
    		// A pattern that does not compile is skipped and the remaining rules are still read.
    		;
    	}
    }
    
    /**
     * チャンネルグループ規則を作成する
     * @param config JSONObject形式の規則
     */
    public final void addNotificationChannelGroupRule(JSONObject config) {
    	// 必須項目がない場合は処理なし
    	if (!(config.has("id") && config.has("name") && config.has("channel"))) {
    		// A group needs "channel" as well as "id" and "name"; a group without a "channel" key
    		// is not registered at all.
    		return;
    	}
    	
    	// IDの取得
    	Object idStringObj = config.opt("id");
    	if (!(idStringObj instanceof String)) {
    		return;
    	}
    	// A non-string id, such as a number, drops the group even though the key exists.
    	String idString = (String)idStringObj;
    	
    	// 名前の取得
    	LocalizedString name = parseLocalizedString(config.opt("name"));
    	if (name == null) {
    		return;
    	}
    	
    	// 説明の取得(任意のためnull確認が不要)
    	LocalizedString description = parseLocalizedString(config.opt("description"));
    	
    	// グループ作成
    	NotificationChannelGroupRule group = new NotificationChannelGroupRule(name, description);
    	// The group is stored before its channels are read, so it stays registered even when none
    	// of its channels is valid.
    	this.notificationChannelGroupRules.put(idString, group);
    	
    	// チャンネルを作成して紐付け(単体)
		Object channelObj = config.opt("channel");
		// Nested channels are passed this group's id, which addNotificationChannelRule stores as
		// the channel's groupId.
		if (channelObj instanceof JSONObject) {
			addNotificationChannelRule(idString, (JSONObject)channelObj);
		} else if (channelObj instanceof JSONArray) {
			// チャンネル(配列の場合)
			JSONArray valueArray = (JSONArray)channelObj;
			if (JSONUtilities.isNotEmpty(valueArray)) {
				int length = valueArray.length();
				for (int i = 0; i < length; i++) {
					// Every array element is handed to addNotificationChannelRule, whose own
					// checks decide whether it is stored.
					addNotificationChannelRule(idString, valueArray.optJSONObject(i));
				}
			}
		}
	    // The group map is keyed by id, so a repeated group id replaces the earlier group's name
	    // and description.
	    return;
    }
    
    /**
     * 多言語対応可能なテキストを解析する
     * @param config 文字列もしくは言語コードをキーとするJSONObject
     * @return 解析したテキスト(解析できない場合はnull)
     */
    public static LocalizedString parseLocalizedString(Object config) {
    	// Stays null for any input that is neither a JSON object nor a string, which callers use
    	// to reject a value.
    	LocalizedString localizedString = null;
    	// An object is taken as a map from language code to text, for example {"en": "News", "ja":
    	// "お知らせ"}.
    	if (config instanceof JSONObject) {
    		// 多言語オブジェクトの場合
    		JSONObject value = (JSONObject)config;
    		HashMap<String, String> translations = new HashMap<>();
    		
    		// 文字列値のキーをすべて登録
    		Iterator<String> keysIterator = value.keys();
    		// Keys with non-string values are skipped, so {"en": "News", "ja": 1} keeps only "en".
    		while (keysIterator.hasNext()) {
    			String key = keysIterator.next();
    			Object v = value.opt(key);
    			if (v instanceof String) {
    				translations.put(key, (String)v);
    			}
    		}
    		// An empty object still gives a non-null LocalizedString, just one whose localize
    		// always returns null.
    		localizedString = new LocalizedString(translations);
    	} else if (config instanceof String) {
    		// 文字列指定の場合
    		localizedString = new LocalizedString((String)config);
    	}
		// Callers treat null as "no text given", which is fatal for names and accepted for
		// descriptions.
		return localizedString;
    }
    
    /**
     * ステータスバー規則を作成する
     * @param config JSONObject形式の規則
     */
    public final void addStatusBarRule(JSONObject config) {
    	// 各項目の既定値を設定
    	StatusBarStyle style = StatusBarStyle.DEFAULT;
    	// The default background comes from defaultBarColor, which is the same value used for the
    	// catch-all rule in the constructor.
    	int backgroundColor = ContentsManager.InstanceHolder.INSTANCE.defaultBarColor;
    	// Defaults match the catch-all built in the constructor: DEFAULT style, default colour,
    	// shown and not overlaid.
    	boolean hidden = false;
    	boolean overlay = false;
    	
  		// A rule object without a string "url" applies to every URL and overwrites the catch-all
  		// entry.
  		String urlPattern = ".*";
		Object urlObj = config.opt("url");
    	if (urlObj instanceof String) {
    		urlPattern = (String)urlObj;
    	}
		
		// スタイルのパース
		Object styleObj = config.opt("style");
		if (styleObj instanceof String) {
			style = parseStatusBarStyle((String)styleObj);
		}
		
		// 背景色のパース
		Object backgroundColorObj = config.opt("background");
		if (backgroundColorObj instanceof String) {
			try {
				// An unreadable colour string is caught and the default bar colour is kept, while
				// the rule is still registered.
				backgroundColor = Color.parseColor((String)backgroundColorObj);
			} catch (IllegalArgumentException e) {
				;
			}
		}
		
		// 非表示設定のパース
		Object hiddenObj = config.opt("hidden");
		if (hiddenObj instanceof Boolean) {
			hidden = (Boolean)hiddenObj;
		}
		
		// オーバーレイ設定のパース
		Object overlayObj = config.opt("overlay");
		if (overlayObj instanceof Boolean) {
			overlay = (Boolean)overlayObj;
		}
		
		StatusBarRule rule = new StatusBarRule(style, backgroundColor, hidden, overlay);
		// Keyed by pattern string, so the last rule for a pattern wins while keeping its first
		// position.
		statusBarRules.put(urlPattern, rule);
    }
    
    /**
     * スクリーンショット禁止設定を作成する
     * @param config JSONObject形式の規則
     */
    public final void addSecureUrlRule(JSONObject config) {
    	// パターン指定がない場合は登録しない
    	Object patternObj = config.opt("url");
    	// The URL pattern is required, and without a string "url" nothing is added.
    	if (!(patternObj instanceof String)) {
    		return;
    	}
    	String pattern = (String)patternObj;

    	// スクリーンショット禁止効果があれば解析、なければデフォルト値
        Object effectObj = config.opt("effect");
        // BLACK is assumed when "effect" is missing.
        SecureUrlEffect effect = SecureUrlEffect.BLACK;
		if (effectObj != null) {
			// 指定する場合はStringのみ受け付け
			if (!(effectObj instanceof String)) {
				// A present but non-string effect, such as true, drops the rule rather than using
				// the default.
				return;
			}
			// 効果指定を解析
			effect = null;
			String effectString = (String)effectObj;
			// Effect names are compared ignoring case, so "Blur" is accepted.
			if ("none".equalsIgnoreCase(effectString)) {
				// 制限なし
				effect = SecureUrlEffect.NONE;
			} else if ("black".equalsIgnoreCase(effectString)) {
				// 黒画面
				effect = SecureUrlEffect.BLACK;
			} else if ("blur".equalsIgnoreCase(effectString)) {
				// ボケ
				effect = SecureUrlEffect.BLUR;
			}
			
			// 指定が未知の場合はnullになるので、その場合は追加しない
			if (effect == null) {
				// An unknown effect name leaves effect null, and this return keeps such an entry
				// out of secureUrlRules.
				return;
			}
		}
    	
    	// スクリーンショット禁止規則を作成
    	try {
    		// Only a pattern that compiles is added; an invalid one is skipped without stopping
    		// the rest of the array.
    		Pattern p = Pattern.compile(pattern);
    		SecureUrlRule rule = new SecureUrlRule(p);
    		this.secureUrlRules.add(rule);
    	} catch (PatternSyntaxException e) {
    		;
    	}
    }
    
    /** ステータスバー規則 */
    public static class StatusBarRule {
    	// ステータスバースタイル値
    	public final StatusBarStyle style;
    	// 背景色
    	public final int backgroundColor;
    	// 非表示
    	public final boolean hidden;
    	// オーバーレイ
    	public final boolean overlay;
    	
    	/**
		 * 既定値で作成するコンストラクタ
		 * @param backgroundColor 背景色
		 */
    	public StatusBarRule(int backgroundColor) {
    		// Shorthand used for the catch-all: DEFAULT style, the given colour, shown and not
    		// overlaid.
    		this(StatusBarStyle.DEFAULT, backgroundColor, false, false);
    	}
    	
    	/**
		 * コンストラクタ
		 * @param style ステータスバースタイル
		 * @param backgroundColor 背景色
		 * @param hidden 非表示
		 * @param overlay オーバーレイ表示
		 */
    	public StatusBarRule(StatusBarStyle style, int backgroundColor, boolean hidden, boolean overlay) {
    		// backgroundColor is an ARGB int as produced by Color.parseColor or the app's default
    		// bar colour.
    		this.style = style;
    		this.backgroundColor = backgroundColor;
    		this.hidden = hidden;
    		this.overlay = overlay;
		}
	}
    
    /** ナビゲーションバー規則 */
    public static class NavigationBarRule {
    	// ナビゲーションバースタイル
    	public final NavigationBarStyle style;
    	// 背景色
    	public final int backgroundColor;
    	// 非表示
    	public final boolean hidden;
    	// オーバーレイ
    	public final boolean overlay;
    	
    	/**
		 * 既定値で作成するコンストラクタ
		 * @param backgroundColor 背景色
		 */
    	public NavigationBarRule(int backgroundColor) {
    		// Same defaults as StatusBarRule's short constructor, for the navigation bar
    		// catch-all.
    		this(NavigationBarStyle.DEFAULT, backgroundColor, false, false);
    	}
    	
    	/**
		 * コンストラクタ
		 * @param style ナビゲーションバースタイル
		 * @param backgroundColor 背景色
		 * @param hidden 非表示
		 * @param overlay オーバーレイ表示
		 */
    	public NavigationBarRule(NavigationBarStyle style, int backgroundColor, boolean hidden, boolean overlay) {
    		this.style = style;
    		this.backgroundColor = backgroundColor;
    		this.hidden = hidden;
    		this.overlay = overlay;
		}
	}
    
    /**
     * ステータスバースタイルの文字列表現を解析できる形に変換する
     * @param styleText ステータスバー表現文字列
     * @return ステータスバースタイル
     */
    public static StatusBarStyle parseStatusBarStyle(String styleText) {
    	// Matching is case sensitive, and a null styleText would throw in the switch; callers only
    	// pass values already checked to be strings.
    	switch (styleText) {
		case "none":
			return StatusBarStyle.NONE;
		case "dark":
			return StatusBarStyle.DARK;
		case "light":
			return StatusBarStyle.LIGHT;
		case "default":
			return StatusBarStyle.DEFAULT;
		}
		// Any unrecognised text, such as "Dark", maps to NONE rather than DEFAULT.
		return StatusBarStyle.NONE;
    }
    
    /**
     * ナビゲーションバースタイルの文字列表現を解析できる形に変換する
     * @param styleText ナビゲーションバー表現文字列
     * @return ナビゲーションバースタイル
     */
    public static NavigationBarStyle parseNavigationBarStyle(String styleText) {
    	// Navigation bar styles accept only "none", "light" and "default", with the same
    	// case-sensitive matching.
    	switch (styleText) {
		case "none":
			return NavigationBarStyle.NONE;
		case "light":
			return NavigationBarStyle.LIGHT;
		case "default":
			return NavigationBarStyle.DEFAULT;
		}
		// "dark" and any other unknown value give NONE.
		return NavigationBarStyle.NONE;
    }

    /**
     * バックキー無効設定を解析する
     * @param config JSONObject形式の規則
     * @return バックキー無効規則
     */
    public static BackKeyRule parseBackKeyRule(JSONObject config) {
    	// 変換先のURLパターンを解析
		Object url = config.opt("url");
		// A null pattern is later turned into ".*" by the BackKeyRule constructor.
		String patternString = null;
    	if (url instanceof String) {
    		patternString = (String)url;
    	}
    	
    	// 有効・無効の取得
    	boolean enabled = false;
    	// Without a boolean "enabled" the rule disables the back key, the same as the default
    	// rule.
    	Object obj = config.opt("enabled");
    	if (obj instanceof Boolean) {
    		enabled = (boolean)obj;
    	}
    	
    	// Pattern compilation and its failure handling happen inside the BackKeyRule constructor.
    	return new BackKeyRule(patternString, enabled);
    }
    
    /** ステータスバースタイル表現 */
    public enum StatusBarStyle {
    	/** 既定 */
    	DEFAULT,
    	/** 白文字 */
    	LIGHT,
    	/** 黒文字 */
    	DARK,
    	/** 無し */
    	NONE
	}
    
    /** ナビゲーションバースタイル表現 */
    public enum NavigationBarStyle {
    	/** 既定 */
    	DEFAULT,
    	/** 白文字 */
    	LIGHT,
    	/** 表示しない */
    	NONE
	}
    
    /**
     * ローカライズ可能な文字列
     */
    public static class LocalizedString {
    	// ローカライズされていない場合の通常のテキスト(nullの場合は未設定)
    	public final String text;
    	// 多言語のテキスト(nullの場合はローカライズ非対応の文字列だった、もしくは未設定)
    	public final Map<String, String> translations;
    	
    	/**
		 * text表現でコンストラクタを実施
		 */
    	public LocalizedString(String text) {
    		// Plain text form; translations stays null, which is how localize knows to return text
    		// whatever the language.
    		this.text = text;
    		this.translations = null;
    	}
    	
    	/**
		 * translations表現でコンストラクタを実施
		 */
    	public LocalizedString(HashMap<String, String> translations) {
    		// Translation form; text stays null, so a missing language gives null instead of a
    		// fallback.
    		this.text = null;
    		this.translations = translations;
    	}
    	
    	/**
		 * 指定された言語のテキストを取得する
    	 * @param lang 言語コード
    	 * @return 取得したテキスト
		 */
    	public final String localize(String lang) {
    		// translationsがnullの場合、既定のテキストを返す
    		if (this.translations == null) {
    			// Only this form ignores lang, so a plain-string name is shown the same for every
    			// device language.
    			return this.text;
    		} else {
    			// 一致する言語のテキストを取得
    			return this.translations.get(lang);
    		}
		}
	}
}
