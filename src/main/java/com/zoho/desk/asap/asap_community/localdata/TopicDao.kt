/*
 * Reads, writes and deletes community topic rows in the DeskCommunityTopic table through Room,
 * partly with generated queries and partly with hand-built SQL. The category listing and the
 * category delete both add the WHERE conditions from buildFilterClause to a base statement,
 * binding only the category id as an argument. The other helpers load a topic by id, change fields
 * on that entity and write it back with updateTopic. When no row has the id, they do nothing.
 */
package com.zoho.desk.asap.asap_community.localdata

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.RawQuery
import androidx.room.Update
import androidx.sqlite.db.SimpleSQLiteQuery
import com.zoho.desk.asap.asap_community.entities.TopicEntity
import java.util.Locale

@Dao
abstract class TopicDao {

    @RawQuery
    abstract fun queryTopics(query: SimpleSQLiteQuery): MutableList<TopicEntity>

    @RawQuery
    abstract fun queryTopicList(query: SimpleSQLiteQuery): MutableList<TopicEntity>


    /**
     * A topic that collides with a stored row replaces it rather than failing the whole batch.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertTopics(topics: ArrayList<TopicEntity>)

    @Update
    abstract fun updateTopic(topic: TopicEntity)

    @Query("DELETE FROM DeskCommunityTopic WHERE id =:id")
    abstract fun deleteTopic(id: String)

    @Query("DELETE FROM DeskCommunityTopic WHERE categoryId =:categoryId")
    abstract fun deleteTopicsByCategoryId(categoryId: String)

    @Query("DELETE FROM DeskCommunityTopic")
    abstract fun deleteAllTopics()

    @Query("SELECT * FROM DeskCommunityTopic WHERE id = :id")
    abstract fun getTopic(id: String?): TopicEntity?


    fun getTopicsByCategory(
        categoryId: String?,
        postAccessType: String?,
        labelId: String?
    ): MutableList<TopicEntity> {
        // The category id is the only bound argument, while type and label are written into the
        // SQL text by buildFilterClause.
        val basicQuery = "SELECT * from DeskCommunityTopic WHERE categoryId =?"
        // "mostvoted" stands in place of a label: no label filter and no recency ordering
        val query = basicQuery + if (labelId == "mostvoted") {
            buildFilterClause(postAccessType, null)
        } else {
            buildFilterClause(postAccessType, labelId) + " ORDER BY latestCommentTime DESC"
        }

        return queryTopicList(SimpleSQLiteQuery(query, arrayOf<Any?>(categoryId)))
    }

    fun deleteByCategory(categoryId: String?, postAccessType: String?, labelId: String?) {
        val basicQuery = "DELETE from DeskCommunityTopic WHERE categoryId =?"

        // The same filters apply as in the listing, but with no ORDER BY, and "mostvoted" removes
        // only the label condition.
        val query = basicQuery + buildFilterClause(postAccessType, if (labelId == "mostvoted") null else labelId)
        queryTopics(SimpleSQLiteQuery(query, arrayOf<Any?>(categoryId)))
    }

    fun toggleFollowing(id: String?) {
        getTopic(id)?.let {
            it.isFollowing = !(it.isFollowing)
            updateTopic(it)
        }
    }

    fun likeTopic(id: String?) {
        getTopic(id)?.let {topicEntity ->
            topicEntity.likeCount = topicEntity.likeCount?.let { (it.toInt() + 1) }?.toString()
            topicEntity.voted = true
            updateTopic(topicEntity)

        }
    }
    fun mergeTopicDetails(id: String?, topicFrmResponse: TopicEntity) {
        getTopic(id)?.let { existingTopic ->
            topicFrmResponse.rowId = existingTopic.rowId
            topicFrmResponse.detailsFetched = true
            topicFrmResponse.latestCommentTime = existingTopic.latestCommentTime
            // The response's viewCount is bumped by one, e.g. "10" is stored as "11".
            topicFrmResponse.viewCount = topicFrmResponse.viewCount?.let { (it.toInt() + 1 ) }?.toString()
            updateTopic(topicFrmResponse)
        }

    }

    fun updateCommentCount(topicId: String?, commentCount: String?, commentTime: String?) {
        getTopic(topicId)?.let { topicEntity ->

            if (commentTime!= null) {
                topicEntity.latestCommentTime = commentTime
            } else {
                // Without a comment time the creation time is used, so ordering by
                // latestCommentTime still has a value for this topic.
                topicEntity.latestCommentTime = topicEntity.createdTime
            }

            topicEntity.commentCount = commentCount
            updateTopic(topicEntity)

        }
    }
    fun buildFilterClause(postAccessType: String?, labelId: String?): String {
        // Unreplied posts ignore both type and label and keep only rows with no comments.
        return if (postAccessType == "UNREPLIEDPOSTS"){
            " AND commentCount == 0"
        } else {
            val typeClause = postAccessType?.let { " AND type='${it.replace("'", "''")}' " } ?: ""
            // Quotes are doubled for SQL and the label is upper-cased, so "o'k" yields " AND
            // label='O''K' ".
            val labelClause = labelId?.let { " AND label='${it.uppercase(Locale.ROOT).replace("'", "''")}' " } ?: ""
           "$typeClause$labelClause"
        }

    }

    /**
     * Performs the same merge and view-count increment as mergeTopicDetails.
     */
    fun mergeTopicDetailsFromResponse(id: String?, topicFrmResponse: TopicEntity) {
        getTopic(id)?.let { existingTopic ->
            topicFrmResponse.rowId = existingTopic.rowId
            topicFrmResponse.detailsFetched = true
            topicFrmResponse.latestCommentTime = existingTopic.latestCommentTime
            topicFrmResponse.viewCount = topicFrmResponse.viewCount?.let { (it.toInt() + 1 ) }?.toString()
            updateTopic(topicFrmResponse)
        }

    }
}
