/*
 * Absent Option value. isPresent is false, get throws NoSuchElementException, and hashCode is 0,
 * which matches the hash of a PresentOption holding null.
 */
package jp.co.gallarix.hybridapp.appbase;

import java.util.NoSuchElementException;

final class EmptyOption<T> extends OptionBase<T> {
    public static final EmptyOption<?> INSTANCE = new EmptyOption<>();

    public EmptyOption() {
        // nop.
    }
    
    @Override
    public final boolean isPresent() {
        return false;
    }

    @Override
    public final T get() {
        throw new NoSuchElementException();
    }

    @Override
    public final int hashCode() {
        return 0;
    }
}
