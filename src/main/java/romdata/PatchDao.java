/*
 * Room access to the patches table; inserting an existing name overwrites its row.
 */
package romdata;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;

@Dao
public interface PatchDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(Patch patch);
}
