/*
 * Downloads localized label resources for the current locale and stores them as label entities
 * tagged with the app id and locale. syncLabels fetches, parses and maps the labels. The database
 * write runs in a separate coroutine on scope and is not awaited, and refreshLabels simply repeats
 * the sync.
 */
package com.zoho.answerbot.usecases

import com.zoho.answerbot.network.ZiaRequestDispatcher
import com.zoho.desk.conversation.chat.database.ZDChatInterface
import com.zoho.desk.conversation.database.ZDLabelEntity
import com.zoho.desk.conversation.pojo.resources.ZDResources
import com.zoho.im.chat.util.ResponseUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import retrofit2.Response
import java.util.ArrayList
import java.util.HashMap
import kotlin.coroutines.CoroutineContext

class LabelSyncUseCase(
    private val appId: String,
    private var locale: String,
    integOrgId : String,
    private val remoteDataHandler: ZiaRequestDispatcher,
    val chatLocalDataSource: ZDChatInterface,
    private val ioDispatcher: CoroutineContext
) {
    private var scope = CoroutineScope(ioDispatcher)
    suspend fun syncLabels() {
        // Any exception during the fetch or the parse is caught and dropped, so the caller sees no
        // error and nothing is stored.
        try {
            val response = remoteDataHandler.fetchResources(locale, HashMap())
            //parse response
            val result = ResponseUtils.parser.parseResponse(response as Response<ZDResources>?)
            // When the response cannot be parsed, nothing is written.
            result.getOrNull()?.also { resource->
               val labelList = ArrayList<ZDLabelEntity>().also { labelEntities ->
                    resource.deskGcBot.labels.forEach { (key, value) ->
                        val label = ZDLabelEntity().also {
                            it.appId = appId
                            it.key = key
                            it.value = value
                            it.locale = locale
                        }
                        labelEntities.add(label)
                    }
                    // deskZiaBot labels are added after the deskGcBot ones, so a key present in
                    // both becomes two entries in the list.
                    resource.deskZiaBot.labels.forEach { (key, value) ->
                        val label = ZDLabelEntity().also {
                            it.appId = appId
                            it.key = key
                            it.value = value
                            it.locale = locale
                        }
                        labelEntities.add(label)
                    }
                }

                // The write may still be running after syncLabels has returned.
                scope.launch (ioDispatcher){
                    chatLocalDataSource.updateResource(labelList)
                }
            }
        }catch (e:Exception){

        }
    }

    suspend fun refreshLabels(){
        syncLabels()
    }
}
