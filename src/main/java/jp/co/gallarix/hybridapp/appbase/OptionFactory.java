package jp.co.gallarix.hybridapp.appbase;

public final class OptionFactory<T> {

    /** Wraps a value, or returns the empty option for null. */
    public static <T> Option<T> of(T t) {
        // Every null shares the single empty instance.
        if (t == null) {
            return (Option<T>) EmptyOption.INSTANCE;
        }
        return new PresentOption<T>(t);
    }
}
