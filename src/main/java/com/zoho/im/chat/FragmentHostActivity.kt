/*
 * Hosts the chat fragment in R.id.placeholder under the tag "chat". The fragment class depends on
 * ZInternalUtil.serviceType: ZIA, GC and every other type each map to one class, which is loaded
 * by name and built by FragmentFactory from the given bundle. showChatFragment adds a fragment
 * only if none is tagged "chat" yet, and otherwise shows the existing one. replaceChatFragment
 * swaps in a new instance only when a tagged fragment already exists, so it does nothing until
 * showChatFragment has run.
 */
package com.zoho.im.chat

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.zoho.gc.gc_base.ZInternalUtil
import com.zoho.im.chat.util.FragmentFactory

open class FragmentHostActivity : AppCompatActivity() {

    /**
     * The chat fragments are looked up by name: the answer bot's and the messaging chat's are SDK
     * pieces built separately from this chat base, and the group chat's is left out of the build
     * (README).
     */
    @Suppress("UNCHECKED_CAST")
    private fun fragmentClass(name: String) = Class.forName(name) as Class<androidx.fragment.app.Fragment>

    /**
     * When a "chat" fragment is already attached, it is reused as it is, and the bundle passed to
     * a later call is ignored.
     */
    fun showChatFragment(bundle: Bundle) {
        val serviceType = ZInternalUtil.serviceType
        val transaction = supportFragmentManager.beginTransaction()

        // The three branches differ only in the name of the fragment class.
        when (serviceType) {
            ZInternalUtil.ZDServiceType.ZIA -> {
                if (supportFragmentManager.findFragmentByTag("chat") == null) {
                    // Class.forName throws ClassNotFoundException when the named class is not in
                    // the app, so this branch throws at runtime if its fragment is not bundled.
                    transaction.replace(
                        R.id.placeholder,
                        FragmentFactory.createFragment(fragmentClass("com.zoho.answerbot.AnswerBotFragment"), bundle),
                        "chat"
                    )
                } else {
                    val fragment = supportFragmentManager.findFragmentByTag("chat")
                    transaction.show(fragment!!)
                }
            }
            ZInternalUtil.ZDServiceType.GC -> {
                if (supportFragmentManager.findFragmentByTag("chat") == null) {
                    transaction.replace(
                        R.id.placeholder,
                        FragmentFactory.createFragment(fragmentClass("com.zoho.gc.GCChatFragment"), bundle),
                        "chat"
                    )
                } else {
                    val fragment = supportFragmentManager.findFragmentByTag("chat")
                    transaction.show(fragment!!)
                }
            }
            else -> {
                if (supportFragmentManager.findFragmentByTag("chat") == null) {
                    transaction.replace(
                        R.id.placeholder,
                        FragmentFactory.createFragment(fragmentClass("com.zoho.chat.ui.ChatFragment2"), bundle),
                        "chat"
                    )
                } else {
                    val fragment = supportFragmentManager.findFragmentByTag("chat")
                    transaction.show(fragment!!)
                }
            }
        }

        // The commit runs for every service type, including when the transaction only shows an
        // existing fragment.
        transaction.commit()
    }

    /**
     * Restarts the chat with a fresh bundle. The old fragment is removed and a new instance is
     * created, so none of its state carries over.
     */
    fun replaceChatFragment(bundle: Bundle) {
        val serviceType = ZInternalUtil.serviceType
        val transaction = supportFragmentManager.beginTransaction()

        when (serviceType) {
            ZInternalUtil.ZDServiceType.ZIA -> {
                if (supportFragmentManager.findFragmentByTag("chat") != null) {
                    val fragment = supportFragmentManager.findFragmentByTag("chat")
                    // Replace only clears fragments in R.id.placeholder, so the explicit remove
                    // also takes out the tagged fragment if it sits elsewhere.
                    transaction.remove(fragment!!)
                    transaction.replace(
                        R.id.placeholder,
                        FragmentFactory.createFragment(fragmentClass("com.zoho.answerbot.AnswerBotFragment"), bundle),
                        "chat"
                    )
                    // The commit sits inside the check, so with no tagged fragment the transaction
                    // that was begun is never committed.
                    transaction.commit()
                }
            }
            ZInternalUtil.ZDServiceType.GC -> {
                if (supportFragmentManager.findFragmentByTag("chat") != null) {
                    val fragment = supportFragmentManager.findFragmentByTag("chat")
                    transaction.remove(fragment!!)
                    transaction.replace(
                        R.id.placeholder,
                        FragmentFactory.createFragment(fragmentClass("com.zoho.gc.GCChatFragment"), bundle),
                        "chat"
                    )
                    transaction.commit()
                }
            }
            else -> {
                if (supportFragmentManager.findFragmentByTag("chat") != null) {
                    val fragment = supportFragmentManager.findFragmentByTag("chat")
                    transaction.remove(fragment!!)
                    transaction.replace(
                        R.id.placeholder,
                        FragmentFactory.createFragment(fragmentClass("com.zoho.chat.ui.ChatFragment2"), bundle),
                        "chat"
                    )
                    transaction.commit()
                }
            }
        }
    }
}
