package jp.co.gallarix.hybridapp.appbase.api.console;

import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

import org.json.JSONObject;

/**
 * Adapts one Console log level to the ObjectArgsMethod interface. The index fixed at construction
 * picks the MethodName passed to Console.write: 0 VERBOSE, 1 DEBUG, 2 INFO, 3 WARN, 4 ERROR, and 5
 * or any other value LOG. Both fields are final, so each instance stays bound to one console and
 * one level.
 */
public final class ConsoleMethod implements ApiExecutor.ObjectArgsMethod {
	public ConsoleMethod(Console console, int index) {
		this.console = console;
		this.index = index;
	}
	@Override
	public final void invokeWithArgs(String callbackId, JSONObject params) {
		switch (index) {
		case 0:
			console.write(Console.MethodName.VERBOSE, callbackId, params);
			break;
		case 1:
			console.write(Console.MethodName.DEBUG, callbackId, params);
			break;
		case 2:
			console.write(Console.MethodName.INFO, callbackId, params);
			break;
		case 3:
			console.write(Console.MethodName.WARN, callbackId, params);
			break;
		case 4:
			console.write(Console.MethodName.ERROR, callbackId, params);
			break;
		case 5:
		default:
			console.write(Console.MethodName.LOG, callbackId, params);
			break;
		}
	}
	public final Console console;
	public final int index;
}
