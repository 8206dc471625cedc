/*
 * Fixed appearance of one WebView tool bar, built by ContentsWebViewOption.ToolBar.create() and
 * sent through parcels. writeToParcel stores the fields as a flat sequence, and the Parcel
 * constructor reads them back in the same order, turning enum codes back into constants. Enums are
 * parcelled by code rather than by name, so the codes declared in ContentsWebViewOption define the
 * stored form.
 */
package jp.co.gallarix.hybridapp.appbase;

import android.os.Parcel;
import android.os.Parcelable;

import jp.co.gallarix.hybridapp.appbase.ContentsWebViewOption.ToolBarButtonAlignment;
import jp.co.gallarix.hybridapp.appbase.ContentsWebViewOption.ToolBarTextTruncate;

class ContentsWebViewToolBar implements Parcelable {
    public final float textSize;
    public final int textColor;
    public final int textMaxLines;
    public final ToolBarTextTruncate textTruncate;
    public final int[] backgroundColors;
    public final ToolBarButtonAlignment alignment;
    public final ContentsWebViewToolBarButton[] buttons;

    /**
     * Arguments are stored as given, without copying the arrays; create() already passes fresh
     * ones.
     */
    public ContentsWebViewToolBar(ToolBarButtonAlignment alignment, float textSize,
                                  int textColor, int textMaxLines, ToolBarTextTruncate textTruncate,
                                  int[] backgroundColors, ContentsWebViewToolBarButton[] buttons) {
        this.alignment = alignment;
        this.textSize = textSize;
        this.textColor = textColor;
        this.textMaxLines = textMaxLines;
        this.textTruncate = textTruncate;
        this.backgroundColors = backgroundColors;
        this.buttons = buttons;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // The layout is: alignment code, text size, colour, max lines, truncate code, colour
        // array, button array. The Parcel constructor must read in exactly this order.
        dest.writeInt(this.alignment.code);
        dest.writeFloat(this.textSize);
        dest.writeInt(this.textColor);
        dest.writeInt(this.textMaxLines);
        dest.writeInt(this.textTruncate.code);
        dest.writeIntArray(this.backgroundColors);
        dest.writeTypedArray(this.buttons, flags);
    }

    public static final Parcelable.Creator<ContentsWebViewToolBar> CREATOR =
            new Parcelable.Creator() {
                public ContentsWebViewToolBar createFromParcel(Parcel in) {
                    return new ContentsWebViewToolBar(in);
                }

                public ContentsWebViewToolBar[] newArray(int size) {
                    return new ContentsWebViewToolBar[size];
                }
            };

    public ContentsWebViewToolBar(Parcel in) {
        int alignmentInt = in.readInt();
        // Maps the alignment code back. A code outside 0 to 4, as from a parcel with a different
        // layout, throws IllegalArgumentException.
        switch (alignmentInt) {
            case 0:
                this.alignment = ToolBarButtonAlignment.LEFT;
                break;
            case 1:
                this.alignment = ToolBarButtonAlignment.CENTER;
                break;
            case 2:
                this.alignment = ToolBarButtonAlignment.RIGHT;
                break;
            case 3:
                this.alignment = ToolBarButtonAlignment.SPACE_BETWEEN;
                break;
            case 4:
                this.alignment = ToolBarButtonAlignment.SPACE_AROUND;
                break;
            default:
                throw new IllegalArgumentException();
        }
        this.textSize = in.readFloat();
        this.textColor = in.readInt();
        this.textMaxLines = in.readInt();
        int textTruncateInt = in.readInt();
        // The same mapping for truncation, with codes 0 to 3.
        switch (textTruncateInt) {
            case 0:
                this.textTruncate = ToolBarTextTruncate.NONE;
                break;
            case 1:
                this.textTruncate = ToolBarTextTruncate.START;
                break;
            case 2:
                this.textTruncate = ToolBarTextTruncate.END;
                break;
            case 3:
                this.textTruncate = ToolBarTextTruncate.MIDDLE;
                break;
            default:
                throw new IllegalArgumentException();
        }
        this.backgroundColors = in.createIntArray();
        // Each button is rebuilt through its own CREATOR, in the written order.
        this.buttons = in.createTypedArray(ContentsWebViewToolBarButton.CREATOR);
    }
}
