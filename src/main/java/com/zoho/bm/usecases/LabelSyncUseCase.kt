/*
 * Keeps the stored chat labels for one app and locale in step with a remote resource service.
 * syncLabels reads the last label version saved under "labels::<locale>" and asks for resources
 * from that version. It turns the label maps of three resource groups into entities, saves them
 * through chatLocalDataSource and then records the new version. fetchConfig runs that sync inside
 * coroutineScope, which waits for its child, so the sync finishes before the config is fetched
 * from the second handler.
 */
package com.zoho.bm.usecases

import com.zoho.bm.network.RemoteDataHandler
import com.zoho.desk.conversation.chat.database.ZDChatInterface
import com.zoho.desk.conversation.database.ZDLabelEntity
import com.zoho.desk.conversation.pojo.resources.ZDResources
import com.zoho.im.chat.database.GCKeyValueEntity
import com.zoho.im.chat.database.SessionKeyValueDao
import com.zoho.im.chat.pojo.ZDConfig
import com.zoho.im.chat.util.ResponseUtils
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

class LabelSyncUseCase(
    val appId: String,
    val locale: String,
    domain: String,
    var localDataSource: SessionKeyValueDao,
    val remoteDataHandler: RemoteDataHandler,
    val imRemoteDataHandler: RemoteDataHandler,
    val chatLocalDataSource: ZDChatInterface
) {

    suspend fun launchSync() = coroutineScope { async { syncLabels() } }

    suspend fun syncLabels() {
        // The last stored label version for this locale is sent so only newer labels are fetched
        val labelVersionKey = "labels::$locale"
        val keyValueEntity = localDataSource.getKeyValue(appId, labelVersionKey)
        val obtainedValue = keyValueEntity?.value
        val version = if (keyValueEntity != null && obtainedValue != null) {
            obtainedValue.toInt()
        } else {
            // With no stored row or value, the fetch starts from version 0, so the first sync asks
            // for every label.
            0
        }
        val response = try {
            remoteDataHandler.fetchResources(version, hashMapOf())
        } catch (ex: Exception) {
            // A failed fetch leaves the stored version unchanged, so the next sync asks for the
            // same version again.
            return
        }
        try {
            val resources = ResponseUtils.parser.parseResponse(response)
            if (!resources.isSuccess) {
                return
            }
            val resList = resources.getOrNull() ?: return
            // Labels are saved before the version, so if saving fails the old version stays and
            // the next sync fetches them again.
            updateResourceLabels(resList)
            val newVersion = resList.version.toString()
            val storedEntity = GCKeyValueEntity().apply {
                this.appId = this@LabelSyncUseCase.appId
                key = labelVersionKey
                value = newVersion
            }
            localDataSource.insertKeyValue(storedEntity)
        } catch (e: Exception) {
            return
        }
    }

    suspend fun fetchConfig(): Result<ZDConfig> {
        coroutineScope { async { launchSync() } }
        return try {
            val response = imRemoteDataHandler.getConfig()
            ResponseUtils.parser.parseResponse(response)
        } catch (ex: Exception) {
            Result.failure(ex)
        }
    }

    fun updateResourceLabels(response: ZDResources) {
        val labels = arrayListOf<ZDLabelEntity>()
        // All three groups go into one list, so updateResource is called once per sync.
        appendLabels(response.deskGcBot.labels, labels)
        appendLabels(response.deskZiaBot.labels, labels)
        appendLabels(response.imtalk.labels, labels)
        chatLocalDataSource.updateResource(labels)
    }

    fun appendLabels(map: HashMap<String, String>, labels: ArrayList<ZDLabelEntity>) {
        // Each map entry becomes one entity tagged with this use case's app id and locale.
        val keyList = ArrayList(map.keys)
        for (i in keyList.indices) {
            val labelEntity = ZDLabelEntity()
            val key = keyList[i]
            val value = map[key]
            labelEntity.apply {
                this.appId = this@LabelSyncUseCase.appId
                this.key = key
                this.value = value
                this.locale = this@LabelSyncUseCase.locale
            }
            labels.add(labelEntity)
        }
    }
}
