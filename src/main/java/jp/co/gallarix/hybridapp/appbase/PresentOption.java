package jp.co.gallarix.hybridapp.appbase;

import java.util.Objects;

/**
 * A null value makes this report absent, so get() and orNull() both return null.
 */
final class PresentOption<T> extends OptionBase<T> {
    public final T value;

    public PresentOption(T value){
        this.value = value;
    }

    @Override
    public final boolean isPresent() {
        return (value != null);
    }

    @Override
    public final T get() {
        return value;
    }

    @Override
    public final int hashCode() {
        return (this.value != null) ? Objects.hashCode(this.value) : 0;
    }
}
