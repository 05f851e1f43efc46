package com.example.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Listed among GeoSigDatabase's entities. It holds its key alone: the generated GeoSigDatabase_Impl
 * creates no table for it, and nothing reads or writes it.
 */
@Entity(tableName = "shadow_events")
data class ShadowEventEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0
)
