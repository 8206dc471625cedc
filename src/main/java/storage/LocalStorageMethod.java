/*
 * Serves the page's localstorage calls from the static LocalStorage.database, which every instance
 * shares, with the index choosing the call. Without arguments, index 0 answers the key count, 5
 * deletes every key, and any other index answers with no value. With arguments, 1 answers the key
 * at a position, 2 a value, 3 stores a string under a key, and any other index deletes one key. A
 * missing argument answers error code 1.
 */
package storage;

import java.util.ArrayList;
import java.util.NoSuchElementException;

import jp.co.gallarix.hybridapp.LevelDB;
import jp.co.gallarix.hybridapp.appbase.JSONUtilities;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;
import jp.co.gallarix.hybridapp.appbase.api.localstorage.LocalStorage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * localstorage API実装: a Web Storage over the LevelDB that AppServiceHandler opens. index follows
 * the registration order in LocalStorage; keys come in the store's key order.
 */
public final class LocalStorageMethod implements ApiExecutor.NoArgMethod, ApiExecutor.ObjectArgsMethod {
	public LocalStorageMethod(LocalStorage storage, int index) {
		this.storage = storage;
		this.index = index;
	}
	@Override
	public final void invokeWithName(String callbackId) {
		LevelDB database = LocalStorage.database;
		switch (index) {
		case 0:
			storage.fireEvent(callbackId, database.getKeyStrings().size());
			break;
		case 5:
			// The key list is fetched once and each entry is deleted in turn; an empty store just
			// answers.
			for (String key : database.getKeyStrings()) {
				database.delete(key);
			}
			storage.fireEvent(callbackId);
			break;
		case 6:
		// Nothing in the app names a store to migrate from, so there is nothing to move.
		default:
			storage.fireEvent(callbackId);
			break;
		}
	}
	@Override
	public final void invokeWithArgs(String callbackId, JSONObject params) {
		LevelDB database = LocalStorage.database;
		try {
			switch (index) {
			case 1: {
				int position = JSONUtilities.requiredInteger("index", params).get();
				ArrayList<String> keys = database.getKeyStrings();
				// A position outside the list answers null, not an error: with keys [a, b], both 2
				// and -1 give null.
				storage.fireEvent(callbackId, (0 <= position && position < keys.size()) ? keys.get(position) : null);
				break;
			}
			case 2:
				storage.fireEvent(callbackId, database.getString(JSONUtilities.getString("key", params).get()));
				break;
			case 3:
				database.put(JSONUtilities.getString("key", params).get(), JSONUtilities.getString("value", params).get());
				storage.fireEvent(callbackId);
				break;
			case 4:
			default:
				database.delete(JSONUtilities.getString("key", params).get());
				storage.fireEvent(callbackId);
				break;
			}
		} catch (JSONException | NoSuchElementException e) {
			storage.reportError(1, callbackId);
		}
	}
	public final LocalStorage storage;
	public final int index;
}
