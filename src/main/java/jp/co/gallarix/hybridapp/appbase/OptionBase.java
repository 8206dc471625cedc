/*
 * Shared base for Option types that writes orNull and equality once, using the subclass's
 * isPresent and get.
 */
package jp.co.gallarix.hybridapp.appbase;

import java.util.Objects;

abstract class OptionBase<T> implements Option<T> {

    // For use of subclasses only.
    public OptionBase() {
        // nop.
    }
    
    @Override
    public final T orNull() {
        return (this.isPresent()) ? this.get() : null ;
    }

    /**
     * Any two absent Options are equal. Present ones must both be present and compare values with
     * Objects.equals, and any Option implementation can be compared.
     */
    @Override
    public final boolean equals(Object anotherOption) {
        if (!(anotherOption instanceof Option)) {
            return false;
        }

        @SuppressWarnings("unchecked")
        final Option<T> o = (Option<T>) anotherOption;
        if (this.isPresent()) {
            return o.isPresent() && Objects.equals(this.get(), o.get());
        } else {
            return !o.isPresent();
        }
    }
}
