/*
 * The two ids are fixed at construction; every other field is a plain mutable field set by the
 * sources and the organizer. writeToParcel and CREATOR must keep the same order: five strings, the
 * download count, then one array of nine flags.
 */
package yo.host.ui.landscape.holders;

import android.os.Parcel;
import android.os.Parcelable;

import yo.lib.gl.stage.landscape.LandscapeInfo;

/**
 * One landscape in a category of the organizer. It travels to the landscape card as a Parcelable,
 * without its LandscapeInfo, which stays in LandscapeInfoCollection.
 */
public class LandscapeItem implements Parcelable {
    public final String categoryId;
    public final String landscapeId;
    public String name;
    public String thumbnailUrl;
    /**
     * Not written to the Parcel, so an item read back has it null.
     */
    public LandscapeInfo landscapeInfo;
    public boolean editable;
    public boolean authorMode;
    public boolean myLandscape;
    public boolean selected;
    /**
     * A place holder shown until the category has loaded.
     */
    public boolean isStub;
    /**
     * Drawn out: the item the user has just picked.
     */
    public boolean highlighted;
    /**
     * Opens only with the full version.
     */
    public boolean paid;
    public boolean hasTitle;
    public String title;
    public boolean hasDownloads;
    public int downloadCount;

    public LandscapeItem(String categoryId, String landscapeId) {
        this.categoryId = categoryId;
        this.landscapeId = landscapeId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(categoryId);
        out.writeString(landscapeId);
        out.writeString(name);
        out.writeString(thumbnailUrl);
        out.writeString(title);
        out.writeInt(downloadCount);
        // The nine flags go as one array. Their order here must match the indexes read in
        // createFromParcel, so a new flag means changing both places and the array length.
        out.writeBooleanArray(new boolean[]{editable, authorMode, myLandscape, selected, isStub, highlighted, paid, hasTitle, hasDownloads});
    }

    public static final Creator<LandscapeItem> CREATOR = new Creator<LandscapeItem>() {
        @Override
        public LandscapeItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the first string read becomes categoryId
            // and the second landscapeId, the order they were written.
            LandscapeItem item = new LandscapeItem(in.readString(), in.readString());
            item.name = in.readString();
            item.thumbnailUrl = in.readString();
            item.title = in.readString();
            item.downloadCount = in.readInt();
            // Sized 9 to match the array written above.
            boolean[] flags = new boolean[9];
            in.readBooleanArray(flags);
            item.editable = flags[0];
            item.authorMode = flags[1];
            item.myLandscape = flags[2];
            item.selected = flags[3];
            item.isStub = flags[4];
            item.highlighted = flags[5];
            item.paid = flags[6];
            item.hasTitle = flags[7];
            item.hasDownloads = flags[8];
            return item;
        }

        @Override
        public LandscapeItem[] newArray(int size) {
            return new LandscapeItem[size];
        }
    };
}
