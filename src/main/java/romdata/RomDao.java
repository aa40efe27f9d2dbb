/*
 * Room queries for the roms table: read every row, insert or replace by title, and delete by
 * primary key.
 */
package romdata;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface RomDao {
    /**
     * There is no ORDER BY, so the row order is up to SQLite.
     */
    @Query("SELECT * FROM roms")
    List<Rom> getAll();

    /**
     * Inserts the ROM, or replaces the one with the same title.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void update(Rom rom);

    @Delete
    void delete(Rom rom);
}
