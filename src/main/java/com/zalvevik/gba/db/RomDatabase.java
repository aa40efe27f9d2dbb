/*
 * A Room database with two tables, roms and patches, reached through a lazily built singleton
 * shared by the whole process. The Uri fields of both entities are stored as text through
 * UriConverter.
 */
package com.zalvevik.gba.db;

import android.content.Context;
import android.net.Uri;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverter;
import androidx.room.TypeConverters;

import romdata.Patch;
import romdata.PatchDao;
import romdata.Rom;
import romdata.RomDao;

/**
 * The ROM library and its patches. One instance per process.
 */
@Database(entities = {Rom.class, Patch.class}, version = 1, exportSchema = false)
@TypeConverters(RomDatabase.UriConverter.class)
public abstract class RomDatabase extends RoomDatabase {
    // Set once under the class lock in getInstance and never reset.
    private static RomDatabase instance;

    public abstract RomDao romDao();

    public abstract PatchDao patchDao();

    public static synchronized RomDatabase getInstance(Context context) {
        if (instance == null) {
            // The application context is used so that the singleton holds no activity.
            instance = Room.databaseBuilder(context.getApplicationContext(), RomDatabase.class, "roms.db")
                    .build();
        }
        return instance;
    }

    /**
     * A Uri is stored as its string.
     */
    public static class UriConverter {
        @TypeConverter
        public static String fromUri(Uri uri) {
            // Null maps to null in both directions, so an entity's uri column may be null.
            return uri == null ? null : uri.toString();
        }

        @TypeConverter
        public static Uri toUri(String value) {
            return value == null ? null : Uri.parse(value);
        }
    }
}
