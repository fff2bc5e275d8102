/*
 * Robolectric tests that drive the chat SDK's own classes with one message shape, built by
 * imageMessage: a bot message whose chat links two IMAGE layouts. Three tests reshape that message
 * and feed it straight to ZDNewColumnAdapter or NewInViewHolder, then check the rows they make.
 * Three others store it through AppTestHost.io, open the carousel, view-all or clear-data paths,
 * and poll with AppTestHost.waitUntil until the screens or stores show the result. One more checks
 * the intent ZohoGC.show starts. Each store test uses its own message id, so no test reads what
 * another wrote.
 */
package com.dev.claireit.claireitdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.dev.claireit.claireitdev.AppTestHost.io;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import org.robolectric.RuntimeEnvironment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import com.google.android.material.slider.Slider;
import com.zoho.desk.conversation.carousel.ZDCarouselActivity;
import com.zoho.desk.conversation.chat.NewChatModel;
import com.zoho.desk.conversation.chat.ZDChatAction;
import com.zoho.desk.conversation.chat.ZDChatData;
import com.zoho.desk.conversation.chat.ZDChatQuery;
import com.zoho.desk.conversation.chat.adapter.ZDNewColumnAdapter;
import com.zoho.desk.conversation.chat.holder.NewInViewHolder;
import com.zoho.desk.conversation.chat.interfaces.ZDChatActionsInterface;
import com.zoho.desk.conversation.chat.database.NewChatDataStoreFactory;
import com.zoho.desk.conversation.detail.ZDViewAllActivity;
import com.zoho.desk.conversation.chat.database.NewChatDataStoreInterface;
import com.zoho.desk.conversation.pojo.Actor;
import com.zoho.desk.conversation.pojo.Chat;
import com.zoho.desk.conversation.pojo.ChatLayout;
import com.zoho.desk.conversation.pojo.Layout;
import com.zoho.desk.conversation.pojo.Message;
import com.zoho.desk.conversation.util.NewMessageItemAnimator;
import com.zoho.gc.ZohoGC;
import com.zoho.gc.gc_base.ZDChatCallback;
import com.zoho.im.chat.GCChatActivity;
import com.zoho.im.chat.database.ZDGCDatabase;
import com.zoho.im.chat.database.ZDGCSessionEntity;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The bundled chat SDK's entry, its stores and its carousel screen, as the SDK's classes join them. */
@RunWith(RobolectricTestRunner.class)
public class SdkChatCoreTest {

    /**
     * The test application is the context for the store factory, the session database and the
     * screens' intents.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** A bot message with two image layouts, as the chat stores it. */
    private static Message imageMessage(String appId, String messageId) {
        // The chat record is filled in place on the object getChat returns, so no setter is called
        // for it.
        Message message = new Message();
        Chat chat = message.getChat();
        chat.setMessageId(messageId);
        // The local index repeats the message id, so each built message is keyed by one value.
        chat.setLocalIndex(messageId);
        chat.setSessionId("s1");
        chat.setAppId(appId);
        chat.setActorId("bot");
        chat.setDirection("out");
        chat.setType("LAYOUT");
        chat.setStatus("DELIVERED");
        chat.setCreatedTime("1700000000000");
        Actor actor = new Actor();
        actor.setId("bot");
        actor.setName("Werkplaats bot");
        actor.setAppId(appId);
        message.setActor(actor);
        // Layouts and ChatLayout links are built in pairs with the same id, one pair per image.
        // The tests that reopen the stored message expect a count of two from them.
        ArrayList<Layout> layouts = new ArrayList<>();
        ArrayList<ChatLayout> chatLayouts = new ArrayList<>();
        // Layout ids are derived from the message id, so messages built for different tests never
        // share a layout id; for example "m1" gives img1_m1 and img2_m1.
        for (String id : Arrays.asList("img1_" + messageId, "img2_" + messageId)) {
            Layout layout = new Layout();
            layout.setId(id);
            layout.setType("IMAGE");
            layout.setAppId(appId);
            // The content is a JSON object with an image source, a caption of "Tyre " plus the id,
            // a value equal to the id and a REPLY action. Tests that turn a layout into a button,
            // input or slider replace this content whole.
            layout.setContent("{\"source\":\"http://127.0.0.1:18089/none.png\",\"text\":\"Tyre " + id + "\",\"value\":\"" + id + "\",\"action\":\"REPLY\"}");
            layouts.add(layout);
            ChatLayout chatLayout = new ChatLayout();
            chatLayout.setId(id);
            chatLayout.setMessageId(messageId);
            chatLayouts.add(chatLayout);
        }
        message.setLayouts(layouts);
        message.setChatLayouts(chatLayouts);
        return message;
    }

    /** The chat screen's actions, which these rows report to and ask for nothing. */
    private static final ZDChatActionsInterface NO_ACTIONS = new ZDChatActionsInterface() {
        @Override
        public void onAction(ZDChatAction chatAction) {
        }

        @Override
        public void onDataFetch(ZDChatQuery chatQuery, Function1<? super ZDChatData, Unit> callback) {
        }

        @Override
        public RecyclerView.ViewHolder getCustomHolder(ViewGroup parent, int viewType, ZDChatActionsInterface actionListeners) {
            return null;
        }
    };

    /**
     * The first layout becomes a BUTTON and the second a TEXT input. The adapter then makes a
     * single row, of the out-text-input type, so the skip button gets no row of its own.
     */
    @Test
    public void theChatCardShowsTheInputAfterASkipButton() {
        Message message = imageMessage("bot1", "m4");
        Layout skip = message.getLayouts().get(0);
        skip.setId("Skip");
        skip.setType("BUTTON");
        skip.setContent("{\"text\":\"Skip\"}");
        Layout input = message.getLayouts().get(1);
        input.setType("INPUT");
        input.setContent("{\"type\":\"TEXT\"}");
        ZDNewColumnAdapter adapter = new ZDNewColumnAdapter(NO_ACTIONS, false, false);
        adapter.submitData(new NewChatModel.OutMessage(message));
        assertEquals(1, adapter.getItemCount());
        assertEquals(ZDNewColumnAdapter.Companion.getOUT_TEXT_INPUT_ITEM(), adapter.getItemViewType(0));
    }

    /**
     * A slider from 0 to 10 with a step of "0.5" (given as a string) is tapped 37% along its
     * track. Since 0.37 × 10 = 3.7 and its nearest half is 3.5, the head label must read "3.5",
     * not 3.7 or a whole number.
     */
    @Test
    public void aSliderWithAHalfStepStopsOnHalves() {
        Message message = imageMessage("bot1", "m5");
        Layout slider = message.getLayouts().get(0);
        slider.setType("INPUT");
        slider.setContent("{\"type\":\"SLIDER\",\"min\":0,\"max\":10,\"value\":5,\"step\":\"0.5\"}");
        // The layouts shrink to the slider alone, so the adapter holds exactly one row, at
        // position 0.
        message.setLayouts(new ArrayList<>(Arrays.asList(slider)));
        NewChatModel model = new NewChatModel.OutMessage(message);
        model.setClickable(true);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout parent = new FrameLayout(host);
        // The row is bound, attached to a set-up activity's window, and the main looper is idled.
        // This gives the slider a laid-out track before the tap position is computed from its
        // width.
        host.setContentView(parent);
        ZDNewColumnAdapter adapter = new ZDNewColumnAdapter(NO_ACTIONS, false, false);
        adapter.submitData(model);
        RecyclerView.ViewHolder row = adapter.createViewHolder(parent, adapter.getItemViewType(0));
        adapter.bindViewHolder(row, 0);
        parent.addView(row.itemView);
        shadowOf(Looper.getMainLooper()).idle();
        Slider bar = row.itemView.findViewById(com.zoho.desk.conversation.R.id.seek_bar);
        // The track side padding is where the track starts, so x lies 37% of the way along the
        // track.
        float x = bar.getTrackSidePadding() + bar.getTrackWidth() * 0.37f;
        long t = SystemClock.uptimeMillis();
        // A DOWN and an UP at the same point, 50 ms apart, make a tap, which the slider snaps to
        // its step.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        TextView head = row.itemView.findViewById(com.zoho.desk.conversation.R.id.head);
        assertEquals("3.5", head.getText().toString());
    }

    /**
     * The list starts empty and gets its row through notifyItemInserted, so NewMessageItemAnimator
     * runs an add animation on it. After two seconds of looper time the row must be recyclable
     * again; a row is not recyclable while an animation holds it.
     */
    @Test
    public void aSentMessageRowIsRecyclableAfterItsEntrance() {
        Message message = imageMessage("bot1", "m6");
        message.getChat().setType("TEXT");
        message.getChat().setStatus("SUBMITTED");
        message.getChat().setTypeObject("{\"message\":\"Banden gewisseld\"}");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(host);
        list.setLayoutManager(new LinearLayoutManager(host));
        list.setItemAnimator(new NewMessageItemAnimator());
        // A one-slot array lets the anonymous adapter read a count that the test changes after
        // attaching it.
        int[] count = {0};
        list.setAdapter(new RecyclerView.Adapter<NewInViewHolder>() {
            @Override
            public NewInViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = android.view.LayoutInflater.from(parent.getContext())
                        .inflate(com.zoho.desk.conversation.R.layout.chat_in_message, parent, false);
                return new NewInViewHolder(view, NO_ACTIONS);
            }

            @Override
            public void onBindViewHolder(NewInViewHolder holder, int position) {
                // Every bind uses the same TEXT message with status SUBMITTED, wrapped as an
                // OutMessage.
                holder.bind(new NewChatModel.OutMessage(message));
            }

            @Override
            public int getItemCount() {
                return count[0];
            }
        });
        host.setContentView(list);
        // The first layout pass runs with no rows, so the later row counts as an insertion rather
        // than initial content.
        shadowOf(Looper.getMainLooper()).idle();
        count[0] = 1;
        list.getAdapter().notifyItemInserted(0);
        // idleFor advances the looper clock, so timed animation steps run to their end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
        assertNotNull(row);
        assertTrue(row.isRecyclable());
    }

    /**
     * ZohoGC.show is observed only through the shadow's record of started activities, and the chat
     * screen is not launched. The intent must name GCChatActivity and carry the bot and org ids as
     * extras.
     */
    @Test
    public void showOpensTheGroupChatScreenForTheBot() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ZohoGC.show(host, "org1", "bot1", "http://127.0.0.1:18089/");
        Intent started = shadowOf(host).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(GCChatActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("bot1", started.getStringExtra("botId"));
        assertEquals("org1", started.getStringExtra("orgId"));
    }

    /**
     * The message is stored once; the carousel is then opened, checked and destroyed twice. The
     * second pass shows the stored message and its two images still load after the first screen's
     * teardown.
     */
    @Test
    public void theChatDatabaseKeepsAMessageAcrossAReopenedCarousel() {
        NewChatDataStoreInterface store = NewChatDataStoreFactory.Companion.create(context);
        // io takes a block that returns a value, as the later findMessage read uses, so the insert
        // returns null.
        io(() -> { store.insertMessage(imageMessage("bot1", "m1")); return null; });
        for (int open = 0; open < 2; open++) {
            // The carousel is pointed at the message by its id and the IMAGE type, both passed as
            // intent extras.
            Intent intent = new Intent(context, ZDCarouselActivity.class)
                    .putExtra("messageId", "m1").putExtra("type", "IMAGE");
            ActivityController<ZDCarouselActivity> carousel =
                    Robolectric.buildActivity(ZDCarouselActivity.class, intent).setup();
            ViewPager pager = carousel.get().findViewById(com.zoho.desk.conversation.R.id.pager);
            // The pager's adapter arrives after setup, so the check polls until the adapter exists
            // and has one page per image layout.
            AppTestHost.waitUntil("the stored message's two images in the carousel",
                    () -> pager.getAdapter() != null && pager.getAdapter().getCount() == 2);
            // A full pause, stop and destroy ends this screen before the next pass builds a new
            // one.
            carousel.pause().stop().destroy();
        }
    }

    /**
     * View-all is opened on the stored message id and polled until its column list holds both of
     * the message's layouts.
     */
    @Test
    public void viewAllListsEveryLayoutOfTheCard() {
        NewChatDataStoreInterface store = NewChatDataStoreFactory.Companion.create(context);
        io(() -> { store.insertMessage(imageMessage("bot1", "m3")); return null; });
        Intent intent = new Intent(context, ZDViewAllActivity.class).putExtra("messageId", "m3");
        ZDViewAllActivity viewAll = Robolectric.buildActivity(ZDViewAllActivity.class, intent).setup().get();
        RecyclerView list = viewAll.findViewById(com.zoho.desk.conversation.R.id.column_list);
        AppTestHost.waitUntil("the message's two layouts in the list",
                () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
    }

    /**
     * The data for bot2 is a message plus a session entity with app id bot2. clearData must report
     * success and then leave neither behind.
     */
    @Test
    public void clearDataRemovesTheBotsMessagesAndSession() {
        NewChatDataStoreInterface store = NewChatDataStoreFactory.Companion.create(context);
        io(() -> { store.insertMessage(imageMessage("bot2", "m2")); return null; });
        ZDGCSessionEntity session = new ZDGCSessionEntity();
        session.setSessionId("s2");
        session.setAppId("bot2");
        io(() -> { ZDGCDatabase.Companion.getDatabase(context).getSessionDao().insertSession(session); return null; });
        // An AtomicBoolean is a final holder that the callback can set and the polling lambda can
        // read.
        AtomicBoolean cleared = new AtomicBoolean();
        ZohoGC.clearData(context, "bot2", new ZDChatCallback.ZDClearDataCallback() {
            @Override
            public void onSuccess() {
                cleared.set(true);
            }

            @Override
            public void onFailed(Exception exception) {
            }
        });
        AppTestHost.waitUntil("the clear to finish", cleared::get);
        // The message's absence is polled, while the session is read once after that poll has
        // passed.
        AppTestHost.waitUntil("the bot's message gone", () -> io(() -> store.findMessage("m2")) == null);
        assertNull(io(() -> ZDGCDatabase.Companion.getDatabase(context).getSessionDao().getSession("bot2")));
    }
}
