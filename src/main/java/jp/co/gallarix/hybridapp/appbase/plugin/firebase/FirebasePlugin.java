/*
 * A plugin whose attach and detach do nothing, declared together with two listener interfaces that
 * have no methods.
 */
package jp.co.gallarix.hybridapp.appbase.plugin.firebase;

import jp.co.gallarix.hybridapp.appbase.BaseApplication;
import jp.co.gallarix.hybridapp.appbase.plugin.IPluginBase;

public class FirebasePlugin
implements IPluginBase {
    @Override
    public final void attach(BaseApplication application) {
    }

    @Override
    public final void detach(BaseApplication application) {
    }

    public interface OnGetInstanceIdListener {
    }

    public interface OnInstanceIdDeletedListener {
    }
}
