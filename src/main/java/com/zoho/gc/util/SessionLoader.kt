/*
 * Looks up the bot's stored session and posts the session variables under that session's id. load
 * subscribes on IO schedulers to a Maybe from the session repository. A found entity goes to
 * SessionLoadHandler, an error goes to NoOpErrorHandler, and an empty result completes with
 * nothing done. The handler picks the route: if ChatNetworkConfig already has a server URL, it
 * sends at once. Otherwise it builds an info client on the given domain and runs
 * GcSessionInfoFetcher, which sets the URL and then sends.
 */
package com.zoho.gc.util

import android.content.Context
import com.zoho.gc.gc_base.ZohoNetworkProvider
import com.zoho.gc.network.ZDGCInfoNetworkInterface
import com.zoho.gc.network.ZDGCInfoRepository
import com.zoho.im.chat.database.SessionRepository
import com.zoho.im.chat.database.ZDGCSessionEntity
import com.zoho.im.chat.network.ChatNetworkConfig
import com.zoho.im.chat.network.ChatNetworkProvider
import com.zoho.im.chat.network.DomainInterceptor
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

internal class SessionLoader(
    private val sessionRepository: SessionRepository,
    private val botId: String,
    private val context: Context,
    private val orgId: String,
    private val domain: String
) {

     /**
      * The subscription is not kept, so load returns at once. If no session is stored for the bot,
      * only the completion action runs and nothing is sent.
      */
     fun load() {

         sessionRepository.getSessionMaybe(botId)
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .subscribe(
                onSessionLoaded(SessionLoadHandler(context,orgId,botId,domain)::invoke),
                onSessionError(NoOpErrorHandler::invoke),
                { doNothing() }
            )
    }

    companion object {
        private fun onSessionLoaded(handler: (ZDGCSessionEntity) -> Unit): Consumer<ZDGCSessionEntity> = Consumer { entity ->
            handler(entity)
        }

        private fun onSessionError(handler: (Throwable) -> Unit): Consumer<Throwable> = Consumer { error ->
            handler(error)
        }

        private fun doNothing() = Unit
    }

    /**
     * Lookup errors end up here and are dropped, so no variables are sent for that attempt.
     */
    private object NoOpErrorHandler : (Throwable) -> Unit {
        override fun invoke(error: Throwable) {
        }

    }

    class SessionLoadHandler(
        private val context: Context,
        private val orgId: String,
        private val botId: String,
        private val domain: String
    ) : (ZDGCSessionEntity) -> Unit {

        override fun invoke(entity: ZDGCSessionEntity) {

            val sessionId = entity.sessionId
            // A non-empty URL means a server is already known. An empty one means it must first be
            // fetched from the domain.
            if (ChatNetworkConfig.getServerUrl().isNotEmpty() ) {
                BotSessionManager.sendSessionVariables(context,sessionId,orgId,botId)
            }else{
                // No server URL known yet: fetch the bot info from the domain first
                ChatNetworkProvider().apply {
                    // The domain serves as both the interceptor target and the Retrofit base URL
                    // for the info request.
                    val okHttpClient = ZohoNetworkProvider.clientBuilder
                        .addInterceptor(DomainInterceptor(domain))
                        .build()
                    val retrofit = Retrofit.Builder()
                        .baseUrl(domain)
                        .addConverterFactory(GsonConverterFactory.create())
                        .client(okHttpClient)
                        .build()
                    val network = ZDGCInfoRepository(retrofit.create(
                        ZDGCInfoNetworkInterface::class.java))
                    // fetch is a suspend function, and this handler runs on an RxJava IO thread,
                    // so it gets its own coroutine.
                    val scope = CoroutineScope(Dispatchers.IO)
                    scope.launch {
                        GcSessionInfoFetcher(
                            network, orgId, botId, context,sessionId
                        ).fetch()
                    }

                }

            }
        }

    }
}
