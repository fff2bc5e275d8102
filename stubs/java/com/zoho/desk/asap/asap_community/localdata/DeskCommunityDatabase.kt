package com.zoho.desk.asap.asap_community.localdata

import android.content.Context
import com.zoho.desk.asap.asap_community.entities.WidgetTopicEntity

/* Stand-in for the help-desk portal SDK (not the real SDK): the community's store, kept in memory
   for the app's run (the home widgets' topics). */
class DeskCommunityDatabase private constructor() {
    private val widgetTopics = ArrayList<WidgetTopicEntity>()

    inner class WidgetTopicDao {
        fun getWidgetTopics(widgetType: String?): List<WidgetTopicEntity> = widgetTopics.filter { it.widgetType == widgetType }

        fun deleteWidgetTopics(widgetType: String?) {
            widgetTopics.removeAll { it.widgetType == widgetType }
        }

        fun insertWidgetTopics(list: List<WidgetTopicEntity>) {
            widgetTopics.addAll(list)
        }
    }

    private val widgetTopicDao = WidgetTopicDao()

    fun deskWidgetTopicDAO() = widgetTopicDao

    companion object {
        private var instance: DeskCommunityDatabase? = null

        @JvmStatic
        fun getInMemoryDatabase(context: Context): DeskCommunityDatabase =
            instance ?: DeskCommunityDatabase().also { instance = it }
    }
}
