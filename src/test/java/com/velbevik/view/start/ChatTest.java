/*
 * Follows a chat notification from end to end. Firestore is seeded with a user, a two-member
 * thread for voyage 44 and two messages. The splash activity is launched with voyageID and
 * threadID extras, its two dialogs are dismissed, and the intent it starts builds the journal
 * activity that hosts the conversation fragment. The test then reads the RecyclerView rows, sends
 * a reply, checks the stored documents, and has the other user add, edit and add messages, the
 * last after a pause and resume. done and settle only advance the main looper, so both rely on
 * Firestore work finishing within that idling.
 */
package com.velbevik.view.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.velbevik.guides.R;
import com.velbevik.tools.AppPreferences;
import com.velbevik.view.GuideContainerSplashScreenActivity;
import com.velbevik.view.fragment.chat.ChatConversationFragment;
import com.velbevik.view.fragment.chat.data.documents.MessageDoc;
import com.velbevik.view.journal.GuideTripJournalActivity;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /**
     * A tapped chat notification (the launcher with voyageID and threadID) opens, past the splash and the journal,
     * the conversation the other traveller wrote: their name and their two messages in createdAt order. Send is off
     * until a reply is typed; the reply shows as the third message and is stored with the thread's last message and
     * the user's read mark. A message the other side adds, then edits, shows at once, in its place; so does one added
     * after the user left the conversation and came back, with no message shown twice.
     */
    @Test
    public void notificationOpensTheConversationAndSendsAReply() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The stored profile's user id as a string, since the thread's users map is keyed by
        // string ids.
        String me = "" + AppPreferences.getInstance(context).loadUserInfo(context).userId;
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        String other = done(db.collection("apps/mtrip_guides/users").add(Collections.singletonMap("userName", "Ingrid"))).getId();
        Map<String, Object> thread = new HashMap<>();
        thread.put("voyageID", "44");
        thread.put("type", "conversation");
        Map<String, Object> users = new HashMap<>();
        // Both members are marked active in the thread's users map.
        users.put(me, Collections.singletonMap("active", true));
        users.put(other, Collections.singletonMap("active", true));
        thread.put("users", users);
        String threadId = done(db.collection("apps/mtrip_guides/threads").add(thread)).getId();
        CollectionReference messages = db.collection("apps/mtrip_guides/threads/" + threadId + "/messages");
        // The message added first is stamped 60 s after the second. Insertion order is therefore
        // the reverse of createdAt order, and the expected rows show the screen sorts by
        // createdAt.
        long first = System.currentTimeMillis() - 120000;
        done(messages.add(message(other, "The ferry leaves at ten.", first + 60000)));
        done(messages.add(message(other, "Are you at the harbour?", first)));

        Intent tapped = new Intent(context, GuideContainerSplashScreenActivity.class)
                .putExtra("voyageID", "44").putExtra("threadID", threadId);
        GuideContainerSplashScreenActivity splash = Robolectric.buildActivity(GuideContainerSplashScreenActivity.class, tapped).setup().get();
        Screens.settle(splash);
        ShadowDialog.getLatestDialog().cancel(); // Play services
        Screens.settle(splash);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // Continue
        // settle returns the intent the splash started, which is then used to build the journal.
        Intent next = Screens.settle(splash);
        ActivityController<GuideTripJournalActivity> journalScreen = Robolectric.buildActivity(GuideTripJournalActivity.class, next).setup();
        GuideTripJournalActivity journal = journalScreen.get();
        ChatConversationFragment chat = null;
        // The conversation fragment can appear only after several rounds, so this polls up to 100
        // times before asserting.
        for (int i = 0; i < 100 && chat == null; i++) {
            Screens.settle(journal);
            chat = (ChatConversationFragment) journal.getSupportFragmentManager().findFragmentByTag(ChatConversationFragment.class.toString());
        }
        assertNotNull(chat);
        View screen = chat.getView();
        settle();
        assertEquals("Ingrid", ((TextView) screen.findViewById(R.id.currentSendNameTV)).getText().toString());
        assertEquals(Arrays.asList("Are you at the harbour?", "The ferry leaves at ten."), rows(screen));

        View send = screen.findViewById(R.id.sendBtn);
        // Send is disabled while the input is empty and turns on once text is set.
        assertFalse(send.isEnabled());
        ((EditText) screen.findViewById(R.id.userMessage)).setText("On my way!");
        assertTrue(send.isEnabled());
        send.performClick();
        settle();
        assertEquals(Arrays.asList("Are you at the harbour?", "The ferry leaves at ten.", "On my way!"), rows(screen));
        assertEquals("", ((TextView) screen.findViewById(R.id.userMessage)).getText().toString());
        // After sending, the input is cleared and Send is off again.
        assertFalse(send.isEnabled());
        String replyId = null;
        // The reply is found by its text and creator among all stored messages; replyId stays null
        // if neither matches.
        for (DocumentSnapshot stored : done(messages.get()).getDocuments()) {
            if ("On my way!".equals(stored.get("text")) && me.equals(stored.get("creatorID"))) replyId = stored.getId();
        }
        assertNotNull(replyId);
        DocumentSnapshot stored = done(db.document("apps/mtrip_guides/threads/" + threadId).get());
        // A dotted field path reads the nested users.<id>.lastReadMessage. Both this and
        // lastCreatedMessage must equal the reply's id.
        assertEquals(replyId, stored.get("lastCreatedMessage"));
        assertEquals(replyId, stored.get("users." + me + ".lastReadMessage"));

        // Stamped one second ahead so that it sorts after the reply.
        String answer = done(messages.add(message(other, "See you there.", new Date().getTime() + 1000))).getId();
        settle();
        // Only the last two rows are compared, since rows returns just the laid-out children and
        // not every adapter item.
        assertEquals(Arrays.asList("On my way!", "See you there."), lastTwo(rows(screen)));
        done(db.document("apps/mtrip_guides/threads/" + threadId + "/messages/" + answer)
                .update(Collections.singletonMap("text", "See you at the ferry.")));
        settle();
        // The edited text replaces the old one in the same row rather than adding a row.
        assertEquals(Arrays.asList("On my way!", "See you at the ferry."), lastTwo(rows(screen)));

        journalScreen.pause().resume(); // the user leaves the conversation and comes back
        settle();
        // Stamped two seconds ahead so that it sorts after the edited answer.
        done(messages.add(message(other, "Bring a jacket.", new Date().getTime() + 2000)));
        settle();
        assertEquals(Arrays.asList("See you at the ferry.", "Bring a jacket."), lastTwo(rows(screen)));
        // Five items: two seeded, the reply, the edited answer and the new message. A duplicate
        // delivered after resume would make it six.
        assertEquals(5, ((RecyclerView) screen.findViewById(R.id.recyclerViewList)).getAdapter().getItemCount());
    }

    private static MessageDoc message(String creator, String text, long createdAt) {
        MessageDoc message = new MessageDoc();
        message.creatorID = creator;
        message.text = text;
        message.createdAt = new Date(createdAt);
        return message;
    }

    private static <T> T done(Task<T> task) {
        ShadowLooper.idleMainLooper();
        // Idles the main looper once and then reads the result, so the task must have completed
        // during that idle.
        return task.getResult();
    }

    private static void settle() {
        // Ten rounds that each advance the looper clock by 100 ms, one second of looper time in
        // all, so delayed UI work also runs.
        for (int i = 0; i < 10; i++) ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    /** The texts of the message rows on screen, top to bottom. */
    private static List<String> rows(View screen) {
        RecyclerView list = screen.findViewById(R.id.recyclerViewList);
        List<String> texts = new ArrayList<>();
        // Children are only the rows the RecyclerView has laid out, top to bottom.
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(R.id.msg_txt_tv)).getText().toString());
        }
        return texts;
    }

    private static List<String> lastTwo(List<String> rows) {
        // Needs at least two rows; with fewer, subList gets a negative start and throws.
        return rows.subList(rows.size() - 2, rows.size());
    }
}
