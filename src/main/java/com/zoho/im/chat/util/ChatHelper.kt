/*
 * Helpers for a chat screen built on the ZDChatSDK conversation library. They save downloaded
 * response bodies under per-app folders in filesDir, start GCChatActivity with org, flow or bot
 * and domain extras, and wipe a bot's SDK data, local folders and GcPreferences. Other helpers map
 * locale codes to the xx_YY form, derive a base URL, style the status bar, show a non-cancelable
 * end-chat dialog and read the navigation bar height. parseMessage turns a loosely typed map into
 * a Message holding a Chat and an Actor, and, for LAYOUT messages, parallel Layout and ChatLayout
 * lists. The object keeps no state of its own.
 */
package com.zoho.im.chat.util

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.view.WindowInsetsControllerCompat

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.zoho.desk.conversation.ZDChatSDK
import com.zoho.desk.conversation.pojo.Actor
import com.zoho.desk.conversation.pojo.Chat
import com.zoho.desk.conversation.pojo.ChatLayout
import com.zoho.desk.conversation.pojo.Layout
import com.zoho.desk.conversation.pojo.Message
import com.zoho.desk.conversation.util.ZDResourceUtil
import com.zoho.desk.conversation.util.ZDUtil
import com.zoho.gc.gc_base.Logger
import com.zoho.gc.gc_base.ZDChatCallback
import com.zoho.gc.gc_base.ZDThemeUtil
import com.zoho.gc.gc_base.ZFlowDetails
import com.zoho.gc.gc_base.ZInternalUtil
import com.zoho.im.chat.GCChatActivity
import com.zoho.im.chat.R

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.Hashtable

import okhttp3.ResponseBody

import org.json.JSONArray
import org.json.JSONObject


/** The chat helpers, called as ChatHelper.fn(). */
object ChatHelper {

/** The names the callers use for the helpers below. */
fun clearSessionData(context: Context, botId: String, clearDataInterface: ZDChatCallback.ZDClearDataCallback) =
    clearBotData(context, botId, clearDataInterface)

fun showEndChatDialog(context: Context, proceedTo: () -> Unit, close: () -> Unit) =
    endChatPopUp(context, proceedTo, close)

/**
 * Returns its argument unchanged, because getFileName does no rewriting.
 */
fun normalizeFileName(fileName: String): String = getFileName(fileName)

/**
 * Forwards to getBaseUrlForDomain; a traced example is given there.
 */
fun buildImUrl(domain: String): String = getBaseUrlForDomain(domain)

/**
 * Writes the body to filesDir/appId/destinationUri and returns that absolute path. A read or write
 * failure removes the partial file and is thrown to the caller.
 */
fun saveResponseToFile(
    context: Context,
    appId:String,
    destinationUri: String?,
    body: ResponseBody
): String {
    // The folder is created one level deep, directly under filesDir, which already exists.
    val filesFolder = File(context.filesDir.absolutePath,appId)
    if(!filesFolder.exists()) {
        filesFolder.mkdir()
    }
    // A null destinationUri makes File(File, String) throw NullPointerException here, before the
    // try block, so there is no partial file to remove.
    val file = File(filesFolder,destinationUri)
    // The separator is appended so that a sibling folder whose name merely starts with appId fails
    // the prefix test. A name such as "../x" resolves above filesFolder and is rejected before any
    // file is created.
    val basePath = filesFolder.canonicalPath + File.separator
    if (!file.canonicalPath.startsWith(basePath)) {
        throw IOException("File name resolves outside of the files folder")
    }
    var inputStream: InputStream? = null
    var outputStream: OutputStream? = null

    try {
        // read fills up to 4096 bytes per pass and returns the count, or -1 at end of stream.
        val fileReader = ByteArray(4096)

        // createNewFile returns false when the file already exists; FileOutputStream then
        // truncates it, so an earlier download at the same path is overwritten.
        file.createNewFile()
        inputStream = body.byteStream()
        outputStream = FileOutputStream(file)

        while (true) {
            val read = inputStream.read(fileReader)

            if (read == -1) {
                break
            }

            // Only the bytes just read are written, so a short final chunk does not append stale
            // bytes left in the buffer from the previous pass.
            outputStream.write(fileReader, 0, read)
        }

        outputStream.flush()
    } catch (e: Exception) {
        // The half-written file is removed before rethrowing, so a caller never receives a path to
        // incomplete data.
        file.delete()
        throw e
    } finally {
        // Close errors are swallowed so they cannot replace the original exception or undo a
        // completed write.
        try {
            inputStream?.close()
        } catch (e: IOException) {}
        try {
            outputStream?.close()
        } catch (e: IOException) {}
    }
    return file.absolutePath
}

/**
 * Starts GCChatActivity with orgId, flowId and domain extras. launchBotChat below differs only in
 * using the key botId.
 */
fun launchFlowChat(activity: Activity,orgId:String,flowId: String,domain:String) {
    val gcIntent = Intent(activity.applicationContext,
        GCChatActivity::class.java)
    var gcBundle = Bundle()
    gcBundle.putString("orgId",orgId);
    gcBundle.putString("flowId",flowId)
    gcBundle.putString("domain",domain)
    gcIntent.putExtras(gcBundle)
    activity.startActivity(gcIntent)
}

fun launchBotChat(activity: Activity,orgId:String,botId: String,domain:String) {
    val gcIntent = Intent(activity.applicationContext,
        GCChatActivity::class.java)
    var gcBundle = Bundle()
    gcBundle.putString("orgId",orgId);
    gcBundle.putString("botId",botId)
    gcBundle.putString("domain",domain)
    gcIntent.putExtras(gcBundle)
    activity.startActivity(gcIntent)
}

/**
 * Does the same work as clearBotData under another name; restartChat calls it once per flow.
 */
fun clearBotAndNotify(context: Context, botId: String, clearDataInterface: ZDChatCallback.ZDClearDataCallback) {
    clearBotData(context, botId, clearDataInterface)
}

/**
 * Asks ZDChatSDK to clear the bot's data through a DataClearCallback, then deletes local files,
 * then resets GcPreferences. The file and preference steps do not wait for the SDK callback.
 */
fun clearBotData(context: Context,botId:String,clearDataInterface:ZDChatCallback.ZDClearDataCallback) {
    ZDChatSDK.clearData(
        botId, context,
        DataClearCallback(context, botId,clearDataInterface)
    )
    // Any exception ends the remaining file steps silently; preferences are still cleared below.
    try {
        val botFolder = File(context.filesDir.absolutePath, botId)
        // listFiles returns null when the folder is missing or is not a directory, so that case is
        // skipped. Deletion is one level deep: a non-empty subfolder stays, and then the folder
        // delete also fails without error.
        if (botFolder.listFiles() != null) {
            val files = botFolder.listFiles()
            for (file in files) {
                file.delete()
            }
        }
        botFolder.delete()
        context.clearCroppedFiles()
        context.clearAttachmentFiles()
        Logger.checkAndLogMessage("Local Files Cleared")
    }catch (e:Exception){}
    // This runs outside the try block, so preferences are reset even when file deletion threw.
    GcPreferences(context).clear()
}

/**
 * Performs the local-file part of clearBotData under the Context's filesDir, without the SDK call
 * or the preference reset.
 */
private fun Context.clearBotFiles(botId: String) {
    try {
        val botFolder = File(this.filesDir.absolutePath, botId)
        if (botFolder.listFiles() != null) {
            val files = botFolder.listFiles()
            for (file in files) {
                file.delete()
            }
        }
        botFolder.delete()
        this.clearCroppedFiles()
        this.clearAttachmentFiles()
        Logger.checkAndLogMessage("Local Files Cleared")
    }catch (e:Exception){}

}

/**
 * Empties and removes the attachments folder, whose name comes from ZDUtil.attachmentsFolder.
 */
private fun Context.clearAttachmentFiles() {
    try {
        val botFolder = File(this.filesDir.absolutePath, ZDUtil.attachmentsFolder)
        if (botFolder.listFiles() != null) {
            val files = botFolder.listFiles()
            for (file in files) {
                file.delete()
            }
        }
        botFolder.delete()
        Logger.checkAndLogMessage("Local Files Cleared")
    }catch (e:Exception){}
}

/**
 * Empties and removes the fixed "cropped_folder" under filesDir, one level deep.
 */
private fun Context.clearCroppedFiles() {
    try {
        val croppedFolder = File(this.filesDir.absolutePath, "cropped_folder")
        if (croppedFolder.listFiles() != null) {
            val files = croppedFolder.listFiles()
            for (file in files) {
                file.delete()
            }
        }
        croppedFolder.delete()
        Logger.checkAndLogMessage("Cropped Files Cleared")
    }catch (e:Exception){}
}

/**
 * Variant of the local cleanup that takes a base directory path instead of a Context. It clears
 * the bot folder, the cropped folder and the attachments folder under that path.
 */
fun clearBotFilesAt(botId: String, absolutePath: String) {
    try {
        val botFolder = File(absolutePath, botId)
        if (botFolder.listFiles() != null) {
            val files = botFolder.listFiles()
            for (file in files) {
                file.delete()
            }
        }
        botFolder.delete()
        clearCroppedFilesAt(absolutePath)
        clearAttachmentFilesAt(absolutePath)
        Logger.checkAndLogMessage("Local Files Cleared")
    }catch (e:Exception){}
}

private fun clearAttachmentFilesAt(basePath: String){
    try {
        val botFolder = File(basePath, ZDUtil.attachmentsFolder)
        if (botFolder.listFiles() != null) {
            val files = botFolder.listFiles()
            for (file in files) {
                file.delete()
            }
        }
        botFolder.delete()
        Logger.checkAndLogMessage("Local Files Cleared")
    }catch (e:Exception){}
}
private fun clearCroppedFilesAt(basePath: String) {
    try {
        val croppedFolder = File(basePath, "cropped_folder")
        if (croppedFolder.listFiles() != null) {
            val files = croppedFolder.listFiles()
            for (file in files) {
                file.delete()
            }
        }
        croppedFolder.delete()
        Logger.checkAndLogMessage("Cropped Files Cleared")
    }catch (e:Exception){}
}

/**
 * Returns the name exactly as given.
 */
fun getFileName(fileName: String): String {
    return fileName
}

/**
 * Maps a locale code to the xx_YY form. The lookup is exact and case-sensitive: "en-gb" gives
 * en_GB, but "EN" or "en_gb" is not a key. The map is rebuilt on every call.
 */
fun toSupportedLocale(locale: String): String {
    val lookup = hashMapOf(
        "af" to "af_ZA",
        "ar" to "ar_EG",
        "bg" to "bg_BG",
        "bn" to "bn_IN",
        "ca" to "ca_ES",
        "cs" to "cs_CZ",
        "da" to "da_DK",
        "de" to "de_DE",
        "el" to "el_GR",
        "en" to "en_US",
        "en-gb" to "en_GB",
        "es" to "es_ES",
        "fa" to "fa_IR",
        "fi" to "fi_FI",
        "fr" to "fr_FR",
        "fr-ca" to "fr_CA",
        "gu" to "gu_IN",
        "he" to "he_IL",
        "hi" to "hi_IN",
        "hr" to "hr_HR",
        "hu" to "hu_HU",
        "id" to "id_ID",
        "it" to "it_IT",
        "ja" to "ja_JP",
        "ka" to "ka_GE",
        "kk" to "kk_KZ",
        "kn" to "kn_IN",
        "ko" to "ko_KR",
        "ml" to "ml_IN",
        "mr" to "mr_IN",
        "ms" to "ms_MY",
        "nb" to "nb_NO",
        "nl" to "nl_NL",
        "pl" to "pl_PL",
        "pt" to "pt_PT",
        "ro" to "ro_RO",
        "ru" to "ru_RU",
        "sk" to "sk_SK",
        "sl" to "sl_SI",
        "sv" to "sv_SE",
        "ta" to "ta_IN",
        "te" to "te_IN",
        "th" to "th_TH",
        "tr" to "tr_TR",
        "uk" to "uk_UA",
        "ur" to "ur_PK",
        "vi" to "vi_VN",
        "zh" to "zh_CN",
        "zh-tw" to "zh_TW",

        // Lowercase hyphenated locale formats
        "af-za" to "af_ZA",
        "ar-eg" to "ar_EG",
        "bg-bg" to "bg_BG",
        "bn-in" to "bn_IN",
        "ca-es" to "ca_ES",
        "cs-cz" to "cs_CZ",
        "da-dk" to "da_DK",
        "de-de" to "de_DE",
        "el-gr" to "el_GR",
        "en-us" to "en_US",
        "es-es" to "es_ES",
        "fa-ir" to "fa_IR",
        "fi-fi" to "fi_FI",
        "fr-fr" to "fr_FR",
        "gu-in" to "gu_IN",
        "he-il" to "he_IL",
        "hi-in" to "hi_IN",
        "hr-hr" to "hr_HR",
        "hu-hu" to "hu_HU",
        "id-id" to "id_ID",
        "it-it" to "it_IT",
        "ja-jp" to "ja_JP",
        "ka-ge" to "ka_GE",
        "kk-kz" to "kk_KZ",
        "kn-in" to "kn_IN",
        "ko-kr" to "ko_KR",
        "ml-in" to "ml_IN",
        "mr-in" to "mr_IN",
        "ms-my" to "ms_MY",
        "nb-no" to "nb_NO",
        "nl-nl" to "nl_NL",
        "pl-pl" to "pl_PL",
        "pt-pt" to "pt_PT",
        "ro-ro" to "ro_RO",
        "ru-ru" to "ru_RU",
        "sk-sk" to "sk_SK",
        "sl-si" to "sl_SI",
        "sv-se" to "sv_SE",
        "ta-in" to "ta_IN",
        "te-in" to "te_IN",
        "th-th" to "th_TH",
        "tr-tr" to "tr_TR",
        "uk-ua" to "uk_UA",
        "ur-pk" to "ur_PK",
        "vi-vn" to "vi_VN",
        "zh-cn" to "zh_CN",

        // Underscore locale formats
        "af_za" to "af_ZA",
        "ar_eg" to "ar_EG",
        "bg_bg" to "bg_BG",
        "bn_in" to "bn_IN",
        "ca_es" to "ca_ES",
        "cs_cz" to "cs_CZ",
        "da_dk" to "da_DK",
        "de_de" to "de_DE",
        "el_gr" to "el_GR",
        "en_us" to "en_US",
        "es_es" to "es_ES",
        "fa_ir" to "fa_IR",
        "fi_fi" to "fi_FI",
        "fr_fr" to "fr_FR",
        "gu_in" to "gu_IN",
        "he_il" to "he_IL",
        "hi_in" to "hi_IN",
        "hr_hr" to "hr_HR",
        "hu_hu" to "hu_HU",
        "id_id" to "id_ID",
        "it_it" to "it_IT",
        "ja_jp" to "ja_JP",
        "ka_ge" to "ka_GE",
        "kk_kz" to "kk_KZ",
        "kn_in" to "kn_IN",
        "ko_kr" to "ko_KR",
        "ml_in" to "ml_IN",
        "mr_in" to "mr_IN",
        "ms_my" to "ms_MY",
        "nb_no" to "nb_NO",
        "nl_nl" to "nl_NL",
        "pl_pl" to "pl_PL",
        "pt_pt" to "pt_PT",
        "ro_ro" to "ro_RO",
        "ru_ru" to "ru_RU",
        "sk_sk" to "sk_SK",
        "sl_si" to "sl_SI",
        "sv_se" to "sv_SE",
        "ta_in" to "ta_IN",
        "te_in" to "te_IN",
        "th_th" to "th_TH",
        "tr_tr" to "tr_TR",
        "uk_ua" to "uk_UA",
        "ur_pk" to "ur_PK",
        "vi_vn" to "vi_VN",
        "zh_cn" to "zh_CN"
    )

    // Unknown codes fall back to en_US; the "en_us" key is in the map, so the !! always succeeds.
    return lookup[locale] ?: lookup["en_us"]!!
}

// Keeps the scheme and first host label of the default URL and appends the given domain without its own first label
fun getBaseUrlForDomain(newBaseDomain: String): String {
    val result = Regex("(https?://[^.]+\\.).*").find("https://im.chat.example")
    return if (result != null) {
        result.groupValues[1] + newBaseDomain.substringAfter("https://").substringAfter(".")
    } else {
        "https://im.chat.example"
    }
}

/**
 * Sets the status bar color and asks for status bar icons suited to a dark background.
 */
fun setStatusBarColor2(activity: Activity, color: Int) = with(activity) {
    try {
        val window = this.window
        window.statusBarColor = color
        val windowInsetsController = WindowInsetsControllerCompat(window, window.decorView)
        // false means the status bar is not treated as light, so its icons are drawn in a light
        // color.
        windowInsetsController.isAppearanceLightStatusBars = false
    }catch (e:Exception){
        // If the insets controller setup throws, only the color is applied.
        this.window.statusBarColor = color
    }
}

/**
 * Builds and shows a themed end-chat dialog from R.layout.end_chat_pop_up, using SDK labels for
 * the title and description and accent colors for the buttons.
 */
fun endChatPopUp(context: Context, proceedTo: () -> Unit, close: () -> Unit) {
    val popUpBuilder = Dialog(context)

    var inflater = LayoutInflater.from(context)
    val view: View = inflater.inflate(R.layout.end_chat_pop_up, null)

    val proceed = view.findViewById<TextView>(R.id.proceed)
    val closeView = view.findViewById<TextView>(R.id.close_widget)
    val header = view.findViewById<TextView>(R.id.title)
    val desc = view.findViewById<TextView>(R.id.description)

    header.layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT
    view.setBackgroundColor(ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.WINDOW_BACKGROUND))
    header.text = ZDResourceUtil.renderLabel(ZDResourceUtil.ZDResourceName.CLOSED_CONVERSATION)
    header.setTextColor(ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.TEXT_COLOR_PRIMARY))
    desc.text = ZDResourceUtil.renderLabel(ZDResourceUtil.ZDResourceName.END_CONVERSATION)
    desc.setTextColor(ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.TEXT_COLOR_PRIMARY))

    // The dialog is dismissed before proceedTo runs, so the callback can start another screen
    // without the dialog still on top.
    proceed.setOnClickListener {
        popUpBuilder.dismiss()
        proceedTo.invoke()
    }
    proceed.text = "Proceed"
    proceed.setTextColor(ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.COLOR_ACCENT))
    proceed.setBackgroundColor(ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.WINDOW_BACKGROUND))


    // This listener calls close without dismissing the dialog.
    closeView.setOnClickListener {
        close.invoke()
    }
    closeView.text = "Close Widget"
    closeView.setTextColor(ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.COLOR_ACCENT))
    closeView.setBackgroundColor(ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.WINDOW_BACKGROUND))


    popUpBuilder.setContentView(view)
    // Back presses and touches outside do not close the dialog, so it leaves the screen only
    // through Proceed.
    popUpBuilder.setCancelable(false)
    popUpBuilder.show()
}
/**
 * Reads the platform dimen "navigation_bar_height" in pixels. getIdentifier returns 0 when the
 * resource does not exist, and the result then stays 0.
 */
fun getNavigationBarHeight(context: Context): Int {
    var result = 0
    var resourceId =
        context.resources.getIdentifier("navigation_bar_height", "dimen", "android")
    if (resourceId > 0) result = context.resources.getDimensionPixelSize(resourceId)
    return result
}

/**
 * Clears data for every flow in ZFlowDetails.flows, passing each flowId as the bot id with
 * callbacks that do nothing, then starts GCChatActivity.
 */
fun restartChat(activity: Activity) {
  ZFlowDetails.flows.forEach {
      clearBotAndNotify(activity.applicationContext, it.flowId,object : ZDChatCallback.ZDClearDataCallback {
          override fun onSuccess() {
          }

          override fun onFailed(exception: Exception) {
          }
      })
  }
    // The activity is started right after the clear calls return and without extras, unlike
    // launchFlowChat and launchBotChat.
    activity.startActivity(Intent(activity.applicationContext,GCChatActivity::class.java))
}

/**
 * Builds a Message from a map. Each key is copied only when present. The type name then picks a
 * typed payload, and LAYOUT messages also get one Layout and one ChatLayout per column.
 */
fun parseMessage(msgTable:Map<String, Any?>, sessionId: String, appId: String): Message{
    val message = Message()
    val chat = Chat()
    val actor = Actor()
    chat.appId = appId
    val gsonBuilder = Gson()
    if(msgTable.containsKey("id")){
        // toString on a present null value yields the text "null", not null. The id fills both
        // messageId and localIndex.
        chat.messageId = msgTable["id"].toString()
        chat.localIndex = msgTable["id"].toString()
    }
    if(msgTable.containsKey("displayMessage")){
        chat.message = msgTable["displayMessage"].toString()
    }
    if(msgTable.containsKey("index")){
        // Int, Double and Long are all accepted; a Double is truncated, so 12.0 gives 12 and 3.9
        // gives 3. Any other type leaves index unset.
        if(msgTable["index"] is Int) {
            chat.index = msgTable["index"].toString().toLong()
        } else if (msgTable["index"] is Double) {
            chat.index = (msgTable["index"] as Double).toLong()
        }else if (msgTable["index"] is Long) {
            chat.index = msgTable["index"] as Long
        }
    }
    if(msgTable.containsKey("type")){
        chat.type = msgTable["type"].toString()
    }
    if(msgTable.containsKey("createdTime")){
        chat.createdTime = msgTable["createdTime"].toString()
    }
    if(msgTable.containsKey("direction")){
        chat.direction = msgTable["direction"].toString()
    }
    if(msgTable.containsKey("status")){
        chat.status = msgTable["status"].toString()
    }
    if(msgTable.containsKey("meta")){
        // A String meta is kept as is; any other value is stored as its Gson JSON text.
        chat.meta = if(msgTable["meta"] is String){
            msgTable["meta"].toString()
        }else{
            gsonBuilder.toJson(msgTable["meta"])
        }
    }
    if(msgTable.containsKey("actor")){
        // The actor is round-tripped through Gson into a HashMap, so its numbers come back as
        // Double.
        val actorTable = gsonBuilder.fromJson(gsonBuilder.toJson(msgTable["actor"]), HashMap::class.java)
        if(actorTable.containsKey("service")){
            actor.service = actorTable["service"].toString()
        }
        if(actorTable.containsKey("name")){
            actor.name = actorTable["name"].toString()
        }
        if(actorTable.containsKey("type")){
            actor.type = actorTable["type"].toString()
        }
        if(actorTable.containsKey("id")){
            // The id must be a String: a numeric id fails this cast with ClassCastException.
            actor.id = actorTable["id"] as String
            chat.actorId = actor.id
        }
        if(actorTable.containsKey("photoURL")){
            actor.photoUrl = actorTable["photoURL"].toString()
        }
        // When both spellings are present, photoUrl overrides photoURL.
        if(actorTable.containsKey("photoUrl")){
            actor.photoUrl = actorTable["photoUrl"].toString()
        }
        actor.appId = chat.appId
    }
    chat.sessionId = sessionId
    // The type is lowercased and each "_x" becomes "X", so "ABC_DEF" becomes "abcDef" and "LAYOUT"
    // becomes "layout". The value under that key becomes typeObject.
    val upperString = chat.type.lowercase().replace("_[a-z]".toRegex()){
        it.value.uppercase().removePrefix("_")
    }
    if(msgTable.containsKey(upperString)) {
        chat.typeObject = gsonBuilder.toJson(msgTable[upperString])
    }
    if(chat.type == "LAYOUT"){
        // Each key of the layout map holds a list of rows. Every row has an arrangement and a list
        // of columns, and the columns cast fails if the key is missing.
        val layout:Map<String,Any>? = msgTable["layout"] as Map<String, Any>?
        val layouts = ArrayList<Layout>()
        val chatLayouts = ArrayList<ChatLayout>()
        layout?.keys?.forEach {
            val gsonBuilder1 = Gson()
            val type1 = object : TypeToken<ArrayList<HashMap<String,Any>>>() {}.type
            val layoutList = gsonBuilder1.fromJson<ArrayList<HashMap<String,Any>>>(
                gsonBuilder1.toJson(
                    layout[it]
                ), type1
            )

            var selectedList: ArrayList<String> = arrayListOf()
            var selectValue = ""
            val metaObject = chat.meta
            // meta is parsed again for each layout key and must be JSON array text here, or
            // JSONArray throws out of parseMessage.
            if (metaObject.isNotEmpty()) {
                val metaArray = JSONArray(metaObject)


                for (i in 0 until metaArray.length()) {
                    val item = metaArray.getJSONObject(i)
                    // The first GC_SELECTED entry gives selectValue as raw text and, when that
                    // text parses as a JSON array, the selected strings. A parse failure leaves
                    // selectedList empty.
                    if (item.get("name") == "GC_SELECTED") {
                        selectValue = item.get("value").toString()
                        try {
                            val selectedStringList =
                                gsonBuilder1.fromJson(selectValue, ArrayList::class.java)
                            selectedStringList.forEach {
                                selectedList.add(it.toString())
                            }
                        }catch (e:Exception){

                        }
                        break
                    }
                }
            }

            for(i in layoutList.indices){
                val layoutTable = layoutList[i]
                val arrangement = layoutTable["arrangement"].toString()
                val columns = layoutTable["columns"] as ArrayList<Any>
                val columnSize = columns.size
                for(j in columns.indices){
                    val layoutModel = Layout()
                    val chatLayout = ChatLayout()
                    val columnsTable = gsonBuilder.fromJson(gsonBuilder.toJson(columns[j]), HashMap::class.java) as HashMap<String, Any>
                    layoutModel.arrangement = arrangement
                    // Zia messages, and columns with no id when the actor has no service, get
                    // positional ids: message "m1", row 0, column 2 gives "m1_0_2". Otherwise CARD
                    // columns get "id_messageId", such as "c7_m1", and other types keep their own
                    // id.
                    layoutModel.id = if(actor.service == "DESK_ZIA_BOT" || ZInternalUtil.serviceMap[chat.appId] == ZInternalUtil.ZDServiceType.ZIA|| (!columnsTable.containsKey("id") && actor.service.isEmpty())
                        ){"${chat.messageId}_$i"+"_$j"} else{
                           if(columnsTable["type"].toString() != "CARD") {
                               columnsTable["id"].toString()
                           } else {
                               "${columnsTable["id"]}_${chat.messageId}"
                           }
                        }
                    if(columnsTable.containsKey("type")){
                        // Only a URL in the last column is renamed: with three columns, a URL at j
                        // = 2 becomes URL_LAST, while a URL at j = 1 stays URL.
                        layoutModel.type = if(columnsTable["type"] == "URL" && j == columnSize-1){
                            "${columnsTable["type"]}_LAST"
                        } else {
                            columnsTable["type"].toString()
                        }
                    }
                    layoutModel.rowIndex = i
                    layoutModel.appId = chat.appId
                    // The payload key is the column's original type in lowercase, so both URL and
                    // URL_LAST read "url".
                    val columnTypeObj = columnsTable["type"].toString().lowercase()
                    if(columnsTable.containsKey(columnTypeObj)){
                        layoutModel.content = gsonBuilder.toJson(columnsTable[columnTypeObj])
                    }
                    chatLayout.id = layoutModel.id
                    chatLayout.messageId = chat.messageId
                    // Without braces this if covers only the next line, so only INPUT columns
                    // receive selectValue.
                    if(layoutModel.type == "INPUT")
                    chatLayout.value = selectValue
                    // content must be JSON object text here. A column is selected when its content
                    // has a "value" that appears in selectedList.
                    chatLayout.selected = JSONObject(layoutModel.content).has("value") && selectedList.contains(JSONObject(layoutModel.content).getString("value"))
                    layouts.add(layoutModel)
                    chatLayouts.add(chatLayout)
                }
            }
        }
        // The two lists are filled in the same order with matching ids, so index k in each
        // describes the same column.
        message.layouts = layouts
        message.chatLayouts = chatLayouts
    }
    // The actor is attached even when the map had no actor key; its appId is set only when that
    // key is present.
    message.actor = actor
    message.chat = chat
    return message
}
}
