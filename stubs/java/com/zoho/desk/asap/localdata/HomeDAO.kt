package com.zoho.desk.asap.localdata

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.zoho.desk.asap.entities.ZDPWidgetEntity

/* Stand-in for the help-desk portal SDK (not the real SDK): the home's widgets in ZDPHomeDatabase,
   in the order the portal listed them. */
@Dao
interface HomeDAO {
    @Query("SELECT * FROM ZDPWidgets ORDER BY rowId")
    fun getWidgets(): List<ZDPWidgetEntity>

    @Query("DELETE FROM ZDPWidgets")
    fun clearWidgets()

    @Insert
    fun insertWidgets(widgets: List<ZDPWidgetEntity>)
}
