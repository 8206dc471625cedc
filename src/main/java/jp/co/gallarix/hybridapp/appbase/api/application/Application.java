/*
 * Registers two no-argument API methods on the executor, each handled by an ApplicationMethod
 * chosen by its index: 0 for terminate and 1 for openApplicationSettings.
 */
package jp.co.gallarix.hybridapp.appbase.api.application;

import android.content.Context;

import appactions.ApplicationMethod;

import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

/**
 * application API実装
 *
 */
public final class Application extends ApiExecutor {
	public Application(Context context) {
		super(context);

		registerNoArgMethod("terminate", new ApplicationMethod(this, 0));
		registerNoArgMethod("openApplicationSettings", new ApplicationMethod(this, 1));
	}
}
