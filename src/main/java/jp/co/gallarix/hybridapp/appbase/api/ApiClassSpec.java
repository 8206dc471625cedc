/*
 * Describes one registered API type: the name it is exposed under, its ApiExecutor subclass, and
 * optional hooks run when the application starts and terminates. The Builder takes class and name
 * in its constructor, leaves both hooks as public fields that start null, and build copies all
 * four into a spec whose fields are final.
 */
package jp.co.gallarix.hybridapp.appbase.api;

import jp.co.gallarix.hybridapp.appbase.BaseApplication;

/**
 * APIクラスの定義情報
 * <p>
 * APIクラス名、APIクラス、アプリケーションのライフサイクルで呼び出す処理を保持します。
 * </p>
 */
public final class ApiClassSpec {

    /** APIクラス */
    public final Class<? extends ApiExecutor> executorClass;

    /** APIクラス名 */
    public final String apiName;

    /** アプリ起動時イベント */
    public final OnApplicationCreate onCreate;
    /** アプリ停止イベント */
    public final OnApplicationTerminate onTerminate;

    /**
     * コンストラクタ
     * @param apiName APIクラス名
     * @param executorClass APIクラス
     * @param onCreate アプリ起動時イベント
     * @param onTerminate アプリ停止イベント
     */
    public ApiClassSpec(
            String apiName,
            Class<? extends ApiExecutor> executorClass,
            OnApplicationCreate onCreate,
            OnApplicationTerminate onTerminate) {
        // The hooks may be null, for example when a Builder is built without setting them.
        this.apiName = apiName;
        this.executorClass = executorClass;
        this.onCreate = onCreate;
        this.onTerminate = onTerminate;
    }

    /**
     * アプリケーション起動時処理
     */
    @FunctionalInterface
    public interface OnApplicationCreate {

        /**
         * アプリケーション起動時処理
         */
        void onCreate(BaseApplication application);

    }

    /**
     * アプリケーション停止時処理
     */
    @FunctionalInterface
    public interface OnApplicationTerminate {

        /**
         * アプリケーション停止時処理
         */
       void onTerminate();

    }

    /**
     * ApiClassSpec のビルダー
     */
    public static final class Builder {

        /** アプリ起動時イベント */
        public OnApplicationCreate onCreate;
        /** アプリ停止イベント */
        public OnApplicationTerminate onTerminate;

        /** クラス名 */
        public final String apiName;
        /** APIクラス */
        public final Class<? extends ApiExecutor> executorClass;

        /**
         * The argument order is class then name, the reverse of the ApiClassSpec constructor.
         */
        public Builder(Class<? extends ApiExecutor> clazz, String apiName) {
            this.apiName = apiName;
            this.executorClass = clazz;
        }

        /**
         * ApiClassSpec の生成
         *
         * @return ApiClassSpecオブジェクト
         */
        public final ApiClassSpec build() {
            // Each build creates a new spec from the current hook values, so a hook set after one
            // build affects only later builds.
            return new ApiClassSpec(
                    this.apiName,
                    executorClass,
                    onCreate,
                    onTerminate
            );
        }

    }

}
