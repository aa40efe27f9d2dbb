/*
 * A Room entity for the patches table, keyed by name, with a document uri; PatchDao's insert
 * replaces an older row of the same name.
 */
package romdata;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * An IPS or UPS patch, named after its file less the extension.
 */
@Entity(tableName = "patches")
public class Patch {
    @PrimaryKey
    @NonNull
    public String name;
    public Uri uri;

    public Patch(@NonNull String name, Uri uri) {
        this.name = name;
        this.uri = uri;
    }
}
