/*
 * One tool bar button: its action type, size, image strings for the active, disabled and pressed
 * states, and the urlRegexps strings. It is carried in parcels inside ContentsWebViewToolBar. The
 * type is parcelled by its code and mapped back by a switch in the Parcel constructor, so the
 * write and read orders must match.
 */
package jp.co.gallarix.hybridapp.appbase;

import android.os.Parcel;
import android.os.Parcelable;

import jp.co.gallarix.hybridapp.appbase.ContentsWebViewOption.ToolBarButtonType;

class ContentsWebViewToolBarButton implements Parcelable {
    public final ToolBarButtonType type;
    public final float width;
    public final float height;
    public final String activeImage;
    public final String disabledImage;
    public final String pressedImage;
    public final String[] urlRegexps;

    /**
     * Values are stored as given; the urlRegexps array is kept by reference.
     */
    public ContentsWebViewToolBarButton(ToolBarButtonType type, float width, float height,
                                        String activeImage, String disabledImage,
                                        String pressedImage, String[] urlRegexps) {
        this.type = type;
        this.width = width;
        this.height = height;
        this.activeImage = activeImage;
        this.disabledImage = disabledImage;
        this.pressedImage = pressedImage;
        this.urlRegexps = urlRegexps;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // The field order here is the read order in the Parcel constructor: type code, width,
        // height, the three image strings, then urlRegexps.
        dest.writeInt(this.type.code);
        dest.writeFloat(this.width);
        dest.writeFloat(this.height);
        dest.writeString(this.activeImage);
        dest.writeString(this.disabledImage);
        dest.writeString(this.pressedImage);
        dest.writeStringArray(this.urlRegexps);
    }

    public static final Parcelable.Creator<ContentsWebViewToolBarButton> CREATOR =
            new Parcelable.Creator() {
                public ContentsWebViewToolBarButton createFromParcel(Parcel in) {
                    return new ContentsWebViewToolBarButton(in);
                }

                public ContentsWebViewToolBarButton[] newArray(int size) {
                    return new ContentsWebViewToolBarButton[size];
                }
            };

    public ContentsWebViewToolBarButton(Parcel in) {
        int typeInt = in.readInt();
        // Codes 0 to 4 map to CLOSE, BACK, FORWARD, RELOAD and SHARE as in ToolBarButtonType. Any
        // other code throws IllegalArgumentException, so the parcel cannot be read.
        switch (typeInt) {
            case 0:
                this.type = ToolBarButtonType.CLOSE;
                break;
            case 1:
                this.type = ToolBarButtonType.BACK;
                break;
            case 2:
                this.type = ToolBarButtonType.FORWARD;
                break;
            case 3:
                this.type = ToolBarButtonType.RELOAD;
                break;
            case 4:
                this.type = ToolBarButtonType.SHARE;
                break;
            default:
                throw new IllegalArgumentException();
        }
        this.width = in.readFloat();
        this.height = in.readFloat();
        this.activeImage = in.readString();
        this.disabledImage = in.readString();
        this.pressedImage = in.readString();
        this.urlRegexps = in.createStringArray();
    }
}
