/*
 * A Room entity for the roms table, keyed by title, with a document uri that is set after
 * construction.
 */
package romdata;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A ROM in the library, known by its title.
 */
@Entity(tableName = "roms")
public class Rom {
    @PrimaryKey
    @NonNull
    public String title;
    /**
     * Not set in the constructor, so it stays null until assigned.
     */
    public Uri uri;

    public Rom(@NonNull String title) {
        this.title = title;
    }

    /**
     * The list shows a ROM by its title.
     */
    @NonNull
    @Override
    public String toString() {
        return title;
    }
}
