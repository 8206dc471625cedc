/*
 * Describes the two tool bars of a WebView screen, primary and secondary, and carries them between
 * components as a Parcelable. Callers fill a Builder, whose two mutable ToolBar accumulators
 * collect text settings, colours, alignment and buttons. build() turns each accumulator into a
 * final-field ContentsWebViewToolBar snapshot. The parcel holds the two bars in a fixed order, and
 * ContentsWebViewToolBar writes and reads each one, so writeToParcel and the Parcel constructor
 * must stay in step.
 */
package jp.co.gallarix.hybridapp.appbase;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Vector;

/**
 * Options to customize the tool bars of a WebView.
 */
public class ContentsWebViewOption implements Parcelable {

    /**
     * Tool Bar Button Type
     */
    public enum ToolBarButtonType {
        /**
         * The codes are what goes into a parcel. ContentsWebViewToolBarButton maps them back with
         * its own switch, so a new constant or a changed code needs a matching case there.
         */
        CLOSE(0), BACK(1), FORWARD(2), RELOAD(3), SHARE(4);

        public final int code;

        ToolBarButtonType(int code) {
            this.code = code;
        }
    }

    /**
     * Tool Bar Button Alignment
     */
    public enum ToolBarButtonAlignment {
        /**
         * ContentsWebViewToolBar decodes these codes with a switch, which must list every one.
         */
        LEFT(0), CENTER(1), RIGHT(2), SPACE_BETWEEN(3), SPACE_AROUND(4);

        public final int code;

        ToolBarButtonAlignment(int code) {
            this.code = code;
        }
    }

    /**
     * Tool Bar Text Truncate
     */
    public enum ToolBarTextTruncate {
        /**
         * Parcelled by code and decoded by a switch in ContentsWebViewToolBar, which must list
         * every one.
         */
        NONE(0), START(1), END(2), MIDDLE(3);

        public final int code;

        ToolBarTextTruncate(int code) {
            this.code = code;
        }
    }

    /**
     * Primary or secondary Tool Bar object
     */
    public static class ToolBar {
        /**
         * Mutable builder state; nothing here reaches a parcel until create() copies it.
         */
        public float textSize;
        public int textColor;
        public int textMaxLines;
        public ToolBarTextTruncate textTruncate;
        public final Vector<Integer> backgroundColors;
        public ToolBarButtonAlignment alignment;
        public final Vector<ContentsWebViewToolBarButton> buttons;

        /**
         * Defaults: zero size, colour and line count, no truncation, left alignment, no colours
         * and no buttons.
         */
        public ToolBar() {
            this.textSize = 0;
            this.textColor = 0;
            this.textMaxLines = 0;
            this.textTruncate = ToolBarTextTruncate.NONE;
            this.backgroundColors = new Vector<Integer>();
            this.alignment = ToolBarButtonAlignment.LEFT;
            this.buttons = new Vector<ContentsWebViewToolBarButton>();
        }

        /**
         * Each call copies the colours and buttons into fresh arrays, so later builder edits don't
         * change a bar already created.
         */
        public final ContentsWebViewToolBar create() {
            int[] colors = new int[this.backgroundColors.size()];
            for (int i = 0, n = colors.length; i < n; i++) {
                colors[i] = this.backgroundColors.get(i);
            }
            ContentsWebViewToolBarButton[] buttons =
                    new ContentsWebViewToolBarButton[this.buttons.size()];
            // toArray fills the presized array in list order, which becomes the button order on
            // the bar.
            this.buttons.toArray(buttons);
            return new ContentsWebViewToolBar(this.alignment, this.textSize, this.textColor,
                    this.textMaxLines, this.textTruncate, colors, buttons);
        }
    }

    /**
     * Instance builder
     */
    public static class Builder {
        /**
         * Both bars always exist, so build() yields two bars even when nothing was set, each with
         * its defaults.
         */
        public final ToolBar primaryToolBar;
        public final ToolBar secondaryToolBar;

        public Builder() {
            this.primaryToolBar = new ToolBar();
            this.secondaryToolBar = new ToolBar();
        }

        /**
         * Can be called more than once; each call snapshots the current settings into new bars.
         */
        public final ContentsWebViewOption build() {
            return new ContentsWebViewOption(this.primaryToolBar.create(),
                    this.secondaryToolBar.create());
        }

        public final void addPrimaryButton(ToolBarButtonType type, float width, float height,
                String activeImage, String disabledImage, String pressedImage, String[] urlRegexps) {
            // Buttons are appended in call order, and the list keeps growing across build() calls.
            this.primaryToolBar.buttons.add(new ContentsWebViewToolBarButton(type, width, height,
                    activeImage, disabledImage, pressedImage, urlRegexps));
        }

        public final void setPrimaryTextSize(float value) {
            this.primaryToolBar.textSize = value;
        }

        public final void setPrimaryTextColor(int value) {
            this.primaryToolBar.textColor = value;
        }

        public final void setPrimaryTextMaxLines(int value) {
            this.primaryToolBar.textMaxLines = value;
        }

        public final void setPrimaryTextTruncate(ToolBarTextTruncate textTruncate) {
            this.primaryToolBar.textTruncate = textTruncate;
        }

        /**
         * Replaces rather than appends the colour list.
         */
        public final void setPrimaryBackgroundColors(int[] values) {
            this.primaryToolBar.backgroundColors.clear();
            for (int v : values) {
                this.primaryToolBar.backgroundColors.add(v);
            }
        }

        public final void setPrimaryAlignment(ToolBarButtonAlignment value) {
            this.primaryToolBar.alignment = value;
        }

        public final void addSecondaryButton(ToolBarButtonType type, float width, float height,
                String activeImage, String disabledImage, String pressedImage, String[] urlRegexps) {
            this.secondaryToolBar.buttons.add(new ContentsWebViewToolBarButton(type, width, height,
                    activeImage, disabledImage, pressedImage, urlRegexps));
        }

        public final void setSecondaryTextSize(float value) {
            this.secondaryToolBar.textSize = value;
        }

        public final void setSecondaryTextColor(int value) {
            this.secondaryToolBar.textColor = value;
        }

        public final void setSecondaryTextMaxLines(int value) {
            this.secondaryToolBar.textMaxLines = value;
        }

        public final void setSecondaryTextTruncate(ToolBarTextTruncate textTruncate) {
            this.secondaryToolBar.textTruncate = textTruncate;
        }

        /**
         * Like the primary setter, this clears before adding, so an empty array leaves no colours.
         */
        public final void setSecondaryBackgroundColors(int[] values) {
            this.secondaryToolBar.backgroundColors.clear();
            for (int v : values) {
                this.secondaryToolBar.backgroundColors.add(v);
            }
        }

        public final void setSecondaryAlignment(ToolBarButtonAlignment value) {
            this.secondaryToolBar.alignment = value;
        }
    }

    public final ContentsWebViewToolBar primaryToolBar;
    public final ContentsWebViewToolBar secondaryToolBar;

    public ContentsWebViewOption(ContentsWebViewToolBar primaryToolBar,
                                 ContentsWebViewToolBar secondaryToolBar) {
        this.primaryToolBar = primaryToolBar;
        this.secondaryToolBar = secondaryToolBar;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor reads the primary bar first and then the secondary, so this order
        // must not change.
        dest.writeTypedObject(this.primaryToolBar, flags);
        dest.writeTypedObject(this.secondaryToolBar, flags);
    }

    /**
     * The platform uses this to rebuild the option from a parcel; newArray only allocates.
     */
    public static final Parcelable.Creator<ContentsWebViewOption> CREATOR =
            new Parcelable.Creator() {
                public ContentsWebViewOption createFromParcel(Parcel in) {
                    return new ContentsWebViewOption(in);
                }

                public ContentsWebViewOption[] newArray(int size) {
                    return new ContentsWebViewOption[size];
                }
            };

    /**
     * Reads back exactly what writeToParcel wrote, letting ContentsWebViewToolBar.CREATOR rebuild
     * each bar.
     */
    public ContentsWebViewOption(Parcel in) {
        this.primaryToolBar = in.<ContentsWebViewToolBar>readTypedObject(ContentsWebViewToolBar.CREATOR);
        this.secondaryToolBar = in.<ContentsWebViewToolBar>readTypedObject(ContentsWebViewToolBar.CREATOR);
    }
}
