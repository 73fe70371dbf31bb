/*
 * Shows one chat thread as a full-screen dialog backed by Firestore. onResume removes any old
 * listeners and then listens to the thread document. Each thread snapshot may start listening to
 * the recipient's user document and to the messages subcollection ordered by createdAt, whose
 * changes are copied into the adapter's list and drawn as grouped bubbles. onActivityCreated must
 * fill currentUserId, threadId and the date formats before onResume attaches the listeners that
 * read them. Scrolling forward writes read status back to the thread, and sending adds a message,
 * records it on the thread and pushes it to the other active participants.
 */
package com.velbevik.view.fragment.chat;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.velbevik.guides.R;
import com.velbevik.api.PushNotifier;
import com.velbevik.time.TimeUtils;
import com.velbevik.tools.Analytics;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.KeyboardUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.GuideIAMtripActivity;
import com.velbevik.view.adapter.decorator.UtilsRecyclerView;
import com.velbevik.view.component.list.StickyListHeadersRecyclerGridView;
import com.velbevik.view.fragment.chat.data.documents.MessageDoc;
import com.velbevik.view.fragment.chat.data.documents.ThreadDoc;
import com.velbevik.view.fragment.chat.data.documents.UserDoc;
import com.velbevik.view.fragment.chat.ui.ChatBubbles;
import com.velbevik.view.fragment.chat.ui.model.ChatMessage;
import com.velbevik.view.fragment.chat.ui.model.ChatThread;
import com.velbevik.view.fragment.dialog.FirestoreDialogFragment;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ChatConversationFragment extends FirestoreDialogFragment {

    /**
     * Latest parsed thread document; null until the first thread snapshot and again after
     * onDestroy, which is why the receiver and notifyRecipients test it first.
     */
    ChatThread thread;
    /**
     * Set from the arguments in onActivityCreated and formatted into every thread and message path
     * below.
     */
    String threadId;

    /**
     * Dismisses whatever is shown under this class's tag before showing a new instance, so
     * repeated calls leave one conversation dialog; the ids travel in the arguments bundle.
     */
    public static void showConversation(FragmentManager fragmentManager, String threadId, String voyageID) {
        dismissDialog(fragmentManager, ChatConversationFragment.class.toString());
        ChatConversationFragment threadsListFragment = new ChatConversationFragment();
        threadsListFragment.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        Bundle args = new Bundle();

        args.putString("threadId", threadId);
        args.putString("voyageID", voyageID);

        threadsListFragment.setArguments(args);
        threadsListFragment.show(fragmentManager, ChatConversationFragment.class.toString());
    }

    StickyListHeadersRecyclerGridView messageList;

    /**
     * Created with the fragment rather than in onViewCreated, so its items list already exists
     * when the first snapshots clear or fill it.
     */
    MessageAdapter adapter = new MessageAdapter();

    /**
     * Built with "" + so any stored userId type becomes a String; it is compared
     * case-insensitively with creatorID values and thread user keys.
     */
    String currentUserId;

    @Override
    public void onPause() {
        super.onPause();
        // unregisterReceiver throws when the receiver is not registered, for example when onResume
        // had no activity, so the exception is swallowed here.
        try {
            FragmentActivity activity = getActivity();
            if (activity != null)
                activity.unregisterReceiver(receiver);
        } catch (Exception ignore) {
        }
    }

    @Override
    public void onDestroy() {
        // Releases views, the adapter list, the name cache and the formats, and detaches the three
        // Firestore listeners through removeListeners.
        super.onDestroy();
        threadId = null;
        thread = null;
        if (messageList != null)
            messageList.setAdapter(null);
        messageList = null;
        currentUserId = null;
        receiver = null;
        intentFilter = null;
        goToBottomBtn = null;
        lastReadMessageId = null;
        recipientNameTV = null;
        messageInput = null;

        removeListeners();

        if (adapter != null && adapter.items != null) {
            adapter.items.clear();
            adapter.items = null;
        }
        adapter = null;
        intentFilter = null;
        if (userNames != null)
            userNames.clear();
        userNames = null;
        messageInput = null;
        dateFormat = null;
        timeFormat = null;
    }

    /**
     * Cache from uid to trimmed userName, filled by onUserNamesLoaded and read when binding; a
     * missing entry makes onMessagesSnapshot queue that author for loading.
     */
    HashMap<String, String> userNames = new HashMap<>();

    @Override
    public void onResume() {
        super.onResume();

        FirebaseFirestore db = FirebaseFirestore.getInstance();

        // Removing first keeps a pause and resume cycle from stacking a second set of listeners;
        // it also nulls messagesListener, so the next thread snapshot attaches a fresh messages
        // listener.
        removeListeners();

        DocumentReference threadRef = db.document(String.format("apps/mtrip_guides/threads/%s", threadId));
        threadListener = threadRef.addSnapshotListener((snapshot, e) -> onThreadSnapshot(db, snapshot, e));

        FragmentActivity activity = getActivity();
        if (activity != null)
            activity.registerReceiver(receiver, intentFilter);

        Context context = getContext();
        try {
            // cancelAll clears every notification of the app, not only this thread's; a failure
            // such as a null context is logged instead of thrown.
            NotificationManager notificationManager = ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
            if (notificationManager != null) {
                notificationManager.cancelAll();
            }
        } catch (Exception ex) {
            AppUtils.logError(ex, false);
        }
    }

    /**
     * The receiver below only gets broadcasts whose action equals this string.
     */
    private IntentFilter intentFilter = new IntentFilter("ba3.com.mtrip.guides");
    // Reports whether a chat broadcast belongs to the thread shown here
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the one fbMode value checked here is handled; other values, a missing extra
            // (-1) or no thread yet leave the result code untouched.
            int fromWhere = intent.getIntExtra("fbMode", -1);
            if (fromWhere == 123124356 && thread != null) {

                if (!StringUtils.isEmpty(thread.threadId) &&
                        !StringUtils.isEmpty(thread.voyageID)) {

                    // Both the voyage id and the thread id must match, ignoring case, for
                    // RESULT_OK; any mismatch gives RESULT_CANCELED, and an empty id on the thread
                    // sets nothing.
                    if (thread.voyageID.equalsIgnoreCase(intent.getStringExtra("BRODCAST_INFO_VI_INTENT")) &&
                            thread.threadId.equalsIgnoreCase(intent.getStringExtra("BRODCAST_INFO_TI_INTENT"))) {
                        setResultCode(Activity.RESULT_OK);
                        return;
                    }
                    setResultCode(Activity.RESULT_CANCELED);
                }
            }
        }
    };

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.users_conversation_list_dialog, container, false);
    }

    TextView goToBottomBtn;
    /**
     * Adapter index of the last message known as read; scroll handling only moves it forward, and
     * onMessagesSnapshot resets it when the stored last-read message arrives.
     */
    int lastReadPosition;

    /**
     * Taken from the lastReadMessage entry of the current user in the thread's users map, or null
     * when the thread has no entry for this user.
     */
    String lastReadMessageId;

    TextView recipientNameTV;
    EditText messageInput;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.backBtn).setOnClickListener(v -> dismiss());
        recipientNameTV = view.findViewById(R.id.currentSendNameTV);
        messageList = view.findViewById(R.id.recyclerViewList);
        // The cast below relies on setup installing a LinearLayoutManager; stacking from the end
        // keeps a short conversation anchored at the bottom.
        UtilsRecyclerView.setup(messageList, getContext(), false, 1);
        LinearLayoutManager linearLayoutManager = ((LinearLayoutManager) messageList.getLayoutManager());
        linearLayoutManager.setStackFromEnd(true);
        messageList.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // True only while moving toward newer messages.
                boolean scrollDirection = dy > 0;

                LinearLayoutManager manager = ((LinearLayoutManager) recyclerView.getLayoutManager());

                int lastVisibleViewAdapterPosition = manager.findLastVisibleItemPosition();

                int count = messageList.getAdapter().getItemCount();
                int lastAdapterPosition = count - 1;

                boolean lastIsVisible = lastVisibleViewAdapterPosition == lastAdapterPosition;

                // A positive direction asks whether the list can still scroll down, so false means
                // the view is at the bottom.
                boolean userScrollBottom = !recyclerView.canScrollVertically(130) && lastIsVisible;
                boolean lastMessage = lastIsVisible;

                // Holds the last visible position, and every check below uses that edge.
                int firstVisibleViewAdapterPosition = lastVisibleViewAdapterPosition;

                // Example: with 10 items and position 7 as the last one visible, 7 != 9, so the
                // button is wanted; it is never wanted while nothing is visible (-1).
                boolean showGoToBottom = firstVisibleViewAdapterPosition >= 0 && firstVisibleViewAdapterPosition != (recyclerView.getAdapter().getItemCount() - 1);

                // The button is shown only once the list holds at least three messages.
                goToBottomBtn.setVisibility(showGoToBottom && (adapter != null && adapter.getItemCount() >= 3) ? View.VISIBLE : View.GONE);

                if (lastMessage || userScrollBottom) {
                    setGoToBottomHighlighted(false);
                }

                // Example: lastReadPosition 5, scrolling down with row 8 at the edge marks message
                // 8 read and moves lastReadPosition to 8. Nothing is written while
                // lastReadMessageId is empty or the edge message already is the last read one.
                if (firstVisibleViewAdapterPosition >= lastReadPosition &&
                        (scrollDirection || lastMessage || userScrollBottom)) {
                    ChatMessage message = adapter.getItem(firstVisibleViewAdapterPosition);
                    if (message != null && !StringUtils.isEmpty(lastReadMessageId)) {
                        if (!message.id.equalsIgnoreCase(lastReadMessageId)) {
                            lastReadPosition = firstVisibleViewAdapterPosition;
                            ThreadDoc.updateReadStatus(threadId, currentUserId, message, FirebaseFirestore.getInstance());
                        }
                    }
                }
            }
        });
        // The button is looked up after the scroll listener is added, but that listener reads it
        // only when a scroll happens.
        goToBottomBtn = view.findViewById(R.id.goToBotomBtn);
        goToBottomBtn.setOnClickListener(v -> scrollToBottom());

        messageInput = view.findViewById(R.id.userMessage);
        View sendBtn = view.findViewById(R.id.sendBtn);
        // Starts disabled; afterTextChanged enables it only while the input holds text, so
        // sendMessage runs only with text to send.
        sendBtn.setEnabled(false);
        sendBtn.setOnClickListener(v -> sendMessage());

        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                sendBtn.setEnabled(!StringUtils.isEmpty(s));
            }
        });

    }

    /**
     * Both states use the same background; only the text color differs, the main icon color when
     * highlighted and a light grey otherwise.
     */
    private void setGoToBottomHighlighted(boolean enabled) {
        if (enabled) {
            goToBottomBtn.setTextColor(ContextCompat.getColorStateList(getContext(), R.drawable._txt_icon_main_color));
            goToBottomBtn.setBackgroundResource(R.drawable._bkg_button_circle_white_border_gray);
        } else {
            goToBottomBtn.setTextColor(ContextCompat.getColor(getContext(), R.color.lightGreyColor_pressed));
            goToBottomBtn.setBackgroundResource(R.drawable._bkg_button_circle_white_border_gray);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Analytics.trackScreen("Chat-conversation");

        Context context = getContext();
        currentUserId = "" + AppPreferences.getInstance(context).loadUserInfo(context).userId;
        // Expects the bundle written by showConversation.
        threadId = getArguments().getString("threadId");

        // Short time for each message and medium date for day headers, both in the default locale.
        timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
        dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);

        // Attached only here, after onViewCreated has found messageList.
        messageList.setAdapter(adapter);
    }

    private DateFormat dateFormat;
    private DateFormat timeFormat;

    /**
     * Replaced on each snapshot of a thread that is not a wall; wall threads leave it unset.
     */
    ListenerRegistration userListener;

    private ListenerRegistration threadListener;

    /**
     * Null means the next thread snapshot must attach a messages listener; onThreadSnapshot tests
     * for that.
     */
    ListenerRegistration messagesListener;

    private void scrollToPosition(int position) {
        messageList.scrollToPosition(position);
    }

    /**
     * Jumps to newPosition only when nothing is visible yet, as on the first load. Example: 10
     * items with last visible 6 gives first 6 != last 9, so the button shows highlighted. With
     * newPosition -1 and the last row visible, neither branch runs and the button keeps its state.
     */
    final void updateScrollState(int newPosition) {
        if (newPosition >= 0 &&
                messageList.getFirstVisiblePosition() == RecyclerView.NO_POSITION) {
            scrollToPosition(newPosition);
        }

        int first = messageList.getLastVisiblePosition();
        int last = adapter.getItemCount() - 1;

        if (newPosition == first &&
                first == last) {
            goToBottomBtn.setVisibility(View.GONE);
        } else if ((newPosition > 0 && first < newPosition) ||
                first != last) {
            goToBottomBtn.setVisibility(View.VISIBLE);
            setGoToBottomHighlighted(true);
        }
    }

    /**
     * Only messagesListener is nulled because onThreadSnapshot tests it; the other two fields are
     * overwritten when reattached.
     */
    private void removeListeners() {
        removeListener(userListener);
        removeListener(threadListener);
        removeListener(messagesListener);
        messagesListener = null;
    }

    /**
     * Runs on every change to the thread document, refreshing the parsed thread, the last-read id
     * and the title.
     */
    private void onThreadSnapshot(FirebaseFirestore db, DocumentSnapshot snapshot, FirebaseFirestoreException e) {
        if (shouldAbortOnSnapshot(e, snapshot)) {
            return;
        }
        thread = new ChatThread(snapshot.getId(), false, snapshot.toObject(ThreadDoc.class));

        Map<String, Object> currentUser = null;
        if (thread.users != null) {
            currentUser = thread.users.get(currentUserId);
        }
        lastReadMessageId = currentUser != null ? StringUtils.asString(currentUser.get("lastReadMessage")) : null;

        // Wall threads show their own display name; other threads show the recipient's userName
        // through a user listener.
        if (thread.isWall()) {
            recipientNameTV.setText(StringUtils.normalize(thread.displayName));
        } else {
            // Removing the old recipient listener keeps repeated thread updates from leaving
            // several attached.
            if (userListener != null) {
                userListener.remove();
            }
            // first active participant other than the current user
            String recipientId = null;
            if (thread.users != null) {
                for (Map.Entry<String, Map<String, Object>> entry : thread.users.entrySet()) {
                    String key = entry.getKey();
                    if (!key.equalsIgnoreCase(currentUserId) && StringUtils.toBoolean(entry.getValue().get("active"))) {
                        recipientId = key;
                        break;
                    }
                }
            }
            userListener = db.document(String.format("apps/mtrip_guides/users/%s", recipientId))
                    .addSnapshotListener(this::onRecipientSnapshot);
        }

        // Attached once per listener set; later thread changes reuse it rather than reloading the
        // messages.
        if (messagesListener == null) {
            // a new listener delivers every message again as ADDED
            adapter.items.clear();
            adapter.notifyDataSetChanged();
            messagesListener = FirebaseFirestore.getInstance()
                    .collection(String.format("apps/mtrip_guides/threads/%s/messages", threadId))
                    .orderBy("createdAt", Query.Direction.ASCENDING)
                    .addSnapshotListener(this::onMessagesSnapshot);
        }
    }

    /**
     * Handles only the document changes of each snapshot; on the first snapshot every existing
     * message arrives as ADDED, oldest first.
     */
    private void onMessagesSnapshot(QuerySnapshot snapshot, FirebaseFirestoreException e) {
        if (isActivityUnavailable() || e != null || snapshot == null) {
            return;
        }
        // authors of wall messages whose names are not loaded yet
        ArrayList<String> unknownUserIds = new ArrayList<>();
        // Keeps the last processed message after the loop, which decides the scrolling below.
        ChatMessage message = null;
        int lastReadIndex = -1;
        for (DocumentChange change : snapshot.getDocumentChanges()) {
            if (isActivityUnavailable()) {
                return;
            }
            DocumentSnapshot document = change.getDocument();
            if (!document.exists()) {
                continue;
            }
            MessageDoc messageDoc = document.toObject(MessageDoc.class);
            if (thread != null && thread.isWall() && !currentUserId.equalsIgnoreCase(messageDoc.creatorID)
                    && userNames.get(messageDoc.creatorID) == null) {
                unknownUserIds.add(messageDoc.creatorID);
            }
            message = new ChatMessage(document.getId(), messageDoc);
            // Records the index the last-read message takes when it is ADDED. Example: with 4
            // items already in the list, it lands at index 4, and lastReadPosition becomes 4 as
            // well.
            if (!StringUtils.isEmpty(lastReadMessageId) && message.id.equalsIgnoreCase(lastReadMessageId)) {
                lastReadIndex = lastReadPosition = adapter.getItemCount();
            }
            switch (change.getType()) {
                case ADDED:
                    adapter.items.add(message);
                    adapter.notifyDataSetChanged();
                    break;
                case MODIFIED: {
                    // indexOf and remove find the old entry through ChatMessage.equals; a modified
                    // message keeps its position, and one not found is appended.
                    int index = adapter.items.indexOf(message);
                    if (index >= 0) {
                        adapter.items.remove(message);
                        adapter.items.add(index, message);
                    } else {
                        adapter.items.add(message);
                    }
                    adapter.notifyDataSetChanged();
                    if (message.delivered) {
                        // A delivered message moves the selection to the newest row.
                        messageList.setSelection(adapter.items.size() - 1);
                    }
                    break;
                }
                case REMOVED:
                    adapter.items.remove(message);
                    adapter.notifyDataSetChanged();
                    if (message.delivered) {
                        messageList.setSelection(adapter.items.size() - 1);
                    }
                    break;
                default:
                    break;
            }
        }

        // True when the final change in this batch is the last-read message.
        boolean lastIsLastRead = !StringUtils.isEmpty(lastReadMessageId) && message != null
                && message.id.equalsIgnoreCase(lastReadMessageId);
        // Scrolls to the newest row when the batch ends with the user's own message, or with the
        // last-read message while nothing is shown yet; && binds tighter than ||.
        if (message != null && (currentUserId.equalsIgnoreCase(message.creatorID)
                || lastIsLastRead && messageList.getFirstVisiblePosition() == RecyclerView.NO_POSITION)) {
            goToBottomBtn.setVisibility(View.GONE);
            setGoToBottomHighlighted(false);
            scrollToPosition(adapter.getItemCount() - 1);
        } else if (lastReadIndex == -1 && !StringUtils.isEmpty(lastReadMessageId)) {
            int lastVisible = messageList.getLastVisiblePosition();
            if (lastVisible > 0) {
                ChatMessage lastVisibleMessage = adapter.getItem(lastVisible);
                if (lastVisibleMessage != null && lastReadMessageId.equalsIgnoreCase(lastVisibleMessage.id)) {
                    if (lastVisible + 1 < adapter.getItemCount() - 1) {
                        goToBottomBtn.setVisibility(View.VISIBLE);
                        setGoToBottomHighlighted(true);
                        scrollToPosition(lastVisible);
                    } else {
                        goToBottomBtn.setVisibility(View.GONE);
                        setGoToBottomHighlighted(false);
                        scrollToPosition(adapter.getItemCount() - 1);
                    }
                } else {
                    updateScrollState(lastReadIndex);
                }
            } else {
                updateScrollState(lastReadIndex);
            }
        } else {
            updateScrollState(lastReadIndex);
        }

        // Loads names for the queued authors; the callback is tied to the activity and fills
        // userNames before refreshing the list.
        if (!unknownUserIds.isEmpty()) {
            CollectionReference usersRef = FirebaseFirestore.getInstance().collection("apps/mtrip_guides/users");
            for (String userId : unknownUserIds) {
                usersRef.whereEqualTo("uid", userId);
            }
            usersRef.get().addOnCompleteListener(getActivity(), this::onUserNamesLoaded);
        }

        // An empty conversation with nothing shown puts focus in the input and opens the keyboard.
        if (messageList.getFirstVisiblePosition() == RecyclerView.NO_POSITION && adapter.getItemCount() <= 0) {
            messageInput.requestFocus();
            messageInput.requestFocusFromTouch();
            KeyboardUtils.showKeyboard(messageInput);
        }
    }

    /**
     * Does nothing once the activity is unavailable or before the adapter is attached.
     */
    private void scrollToBottom() {
        if (!isActivityUnavailable()) {
            if (messageList != null && messageList.getAdapter() != null) {
                scrollToPosition(messageList.getAdapter().getItemCount() - 1);
                goToBottomBtn.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds an undelivered type 0 message stamped with the device time; the input is cleared at
     * once without waiting for the write, and failures are only logged.
     */
    private void sendMessage() {
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        MessageDoc message = new MessageDoc();
        message.text = messageInput.getText().toString();
        message.type = 0;
        message.creatorID = currentUserId;
        message.delivered = false;
        message.createdAt = new Date();
        db.collection(String.format("apps/mtrip_guides/threads/%s/messages", threadId)).add(message)
                .addOnFailureListener(ex -> AppUtils.logError(ex, false))
                .addOnCompleteListener(getActivity(), task -> onMessageAdded(db, message, task));
        messageList.setSelection(adapter.getItemCount() - 1);
        messageInput.setText("");
    }

    /**
     * Only after a successful add: records the new id as the thread's last created message, then
     * reads the sender's user document to get the name for the push.
     */
    private void onMessageAdded(FirebaseFirestore db, MessageDoc message, Task<DocumentReference> task) {
        if (!isActivityUnavailable() && task.isSuccessful()) {
            ThreadDoc.updateLastCreatedMessage(task.getResult().getId(), currentUserId, threadId, db);
            db.document(String.format("apps/mtrip_guides/users/%s", currentUserId)).get()
                    .addOnCompleteListener(userTask -> notifyRecipients(message, userTask));
        }
    }

    /**
     * Collects every active participant except the sender, with the same test as the recipient
     * lookup, and pushes the text under the sender's userName.
     */
    private void notifyRecipients(MessageDoc message, Task<DocumentSnapshot> task) {
        if (!isActivityUnavailable() && thread != null && task.isSuccessful()) {
            DocumentSnapshot result = task.getResult();
            if (result != null) {
                UserDoc sender = result.toObject(UserDoc.class);
                if (sender != null) {
                    String voyageID = thread.voyageID;
                    ArrayList<String> recipients = new ArrayList<>();
                    if (thread.users != null) {
                        for (Map.Entry<String, Map<String, Object>> entry : thread.users.entrySet()) {
                            String key = entry.getKey();
                            if (!key.equalsIgnoreCase(currentUserId) && StringUtils.toBoolean(entry.getValue().get("active"))) {
                                recipients.add(key);
                            }
                        }
                    }
                    PushNotifier.sendPush(sender.userName, message.text, voyageID, recipients, thread.threadId, getContext());
                }
            }
        }
    }

    private void onUserNamesLoaded(Task<QuerySnapshot> task) {
        if (!isActivityUnavailable() && task.isSuccessful() && messageList != null) {
            for (DocumentSnapshot userSnapshot : task.getResult().getDocuments()) {
                userNames.put(StringUtils.asString(userSnapshot.get("uid")),
                        StringUtils.asString(userSnapshot.get("userName")).trim());
            }
            messageList.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * The title follows every change to the recipient's user document.
     */
    private void onRecipientSnapshot(DocumentSnapshot snapshot, FirebaseFirestoreException e) {
        if (!shouldAbortOnSnapshot(e, snapshot)) {
            recipientNameTV.setText(StringUtils.asString(snapshot.get("userName")));
        }
    }

    /**
     * Used by both message layouts, so each layout must contain all five of these views.
     */
    final class MessageViewHolder extends RecyclerView.ViewHolder {
        public final TextView messageText;
        public final TextView dateView;
        public final TextView mountView;
        final TextView defaultIconView;
        public final TextView userNameView;


        public MessageViewHolder(View itemView) {
            super(itemView);
            messageText = itemView.findViewById(R.id.msg_txt_tv);
            userNameView = itemView.findViewById(R.id.userNameTV);
            dateView = itemView.findViewById(R.id.dateMsg);
            mountView = itemView.findViewById(R.id.mountMsg);
            defaultIconView = itemView.findViewById(R.id.defaultIcon);
        }
    }

    public final class MessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Kept in createdAt order as delivered; the snapshot handler edits it directly and then
         * calls notifyDataSetChanged.
         */
        ArrayList<ChatMessage> items = new ArrayList<>();

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Type 0 selects the header layout; getItemViewType below yields only -1, 1001 or
            // 10011001.
            if (viewType == 0) {
                android.view.LayoutInflater layoutInflater = (android.view.LayoutInflater) getContext().getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
                View v = layoutInflater.inflate(R.layout.list_hearder, parent, false);
                return new GuideIAMtripActivity.HeaderHolder(v);
            }

            android.view.LayoutInflater layoutInflater = (android.view.LayoutInflater) getContext().getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
            View view;
            // Messages of the current user use the receiver layout.
            if (viewType == 10011001) {
                view = layoutInflater.inflate(R.layout.chat_message_item_receiver, parent, false);
            } else {
                view = layoutInflater.inflate(R.layout.chat_message_item, parent, false);
            }
            return new MessageViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Positions without an item are left unbound.
            if (getItemViewType(position) != -1) {

                MessageViewHolder h = (MessageViewHolder) holder;

                ChatMessage item = getItem(position);
                // getItem's bounds check makes the neighbour null at either end of the list.
                ChatMessage lastItem = getItem(position - 1);
                ChatMessage nextItem = getItem(position + 1);

                // isReceiver is true for the current user's own messages, which get the top bar
                // text color; messages of others get dark grey.
                boolean isReceiver = currentUserId.equalsIgnoreCase(item.creatorID);
                h.messageText.setText(item.text);
                h.messageText.setTextColor(isReceiver ? ContextCompat.getColor(h.messageText.getContext(), R.color.topBarTextIconColor) :
                        ContextCompat.getColor(h.messageText.getContext(), R.color.darkGreyColor));
                boolean isSender = !isReceiver;

                boolean upTime;
                if (isReceiver) {
                    h.defaultIconView.setVisibility(View.GONE);
                } else {

                    // Others' messages show the icon only on the first of a run by one author;
                    // INVISIBLE keeps its space so later bubbles stay aligned.
                    if (lastItem != null && item.creatorID.equalsIgnoreCase(lastItem.creatorID)) {
                        h.defaultIconView.setVisibility(View.INVISIBLE);
                    } else {
                        h.defaultIconView.setVisibility(View.VISIBLE);
                    }
                }

                // Example: same author at 10:00:00 and 10:00:45 is 45 seconds, so the second
                // message hides its time.
                upTime = lastItem != null &&
                        TimeUtils.secondsBetween(
                                lastItem.createdAt.getTime(),
                                item.createdAt.getTime()) <= 60
                        && lastItem.creatorID.equalsIgnoreCase(item.creatorID);
                if (!upTime &&
                        item.createdAt != null) {
                    h.dateView.setVisibility(View.VISIBLE);
                    h.dateView.setText(timeFormat.format(item.createdAt));
                } else {
                    h.dateView.setVisibility(View.GONE);
                }

                h.mountView.setVisibility(View.GONE);

                // True only when the previous message falls in the same year and month.
                boolean sameMount = false;
                if (lastItem != null && item.createdAt != null && lastItem.createdAt != null) {
                    Calendar itemCalendar = Calendar.getInstance();
                    itemCalendar.setTime(item.createdAt);
                    Calendar lastCalendar = Calendar.getInstance();
                    lastCalendar.setTime(lastItem.createdAt);
                    sameMount = TimeUtils.areOnTheSameYear(itemCalendar, lastCalendar)
                            && itemCalendar.get(Calendar.MONTH) == lastCalendar.get(Calendar.MONTH);
                }

                // Shows a day header for the first message or one on a new day; a null lastItem
                // leaves sameMount false, so lastItem.createdAt is not read.
                if (!(sameMount &&
                        TimeUtils.isSameDay(item.createdAt, lastItem.createdAt))) {
                    h.mountView.setVisibility(View.VISIBLE);
                    if (TimeUtils.isSameDay(item.createdAt,
                            Calendar.getInstance().getTime())) {
                        h.mountView.setText(ChatConversationFragment.this.getString(R.string.Today));
                    } else {
                        Date rDate = item.createdAt;
                        Calendar c = Calendar.getInstance();
                        // The calendar now points to one day before now, for the Yesterday label.
                        c.add(Calendar.DAY_OF_YEAR, -1);
                        if (TimeUtils.isSameDay(rDate,
                                c.getTime())) {
                            h.mountView.setText(ChatConversationFragment.this.getString(R.string.Yesterday));
                        } else {
                            h.mountView.setText(dateFormat.format(item.createdAt));
                        }
                    }
                }

                //same user message
                boolean upSameUser = (!isSender || (
                        lastItem != null &&
                        item.creatorID.equalsIgnoreCase(lastItem.creatorID)));
                {
                    Context context = getContext();
                    boolean downSameUser = nextItem != null &&
                                            TimeUtils.secondsBetween(item.createdAt.getTime(),
                                            nextItem.createdAt.getTime()) <= 60
                                            && item.creatorID.equalsIgnoreCase(nextItem.creatorID);
                    // The name shows only on others' messages that start a new author run and only
                    // when userNames has a non-empty name.
                    h.userNameView.setVisibility(View.GONE);
                    String userName = userNames.get(item.creatorID);
                    if (!upSameUser && !StringUtils.isEmpty(userName)) {
                        h.userNameView.setVisibility(View.VISIBLE);
                        h.userNameView.setText(userName);
                    }
                    // Time grouping counts only when the author also matches.
                    upTime = upSameUser && upTime;

                    // upFinal starts a group and downFinal ends one. Example: three messages by
                    // one other author within a minute give first, middle and last bubbles, the
                    // final one ending because nextItem is null.
                    boolean upFinal = !upSameUser ||
                            !upTime;
                    boolean downFinal = (nextItem != null &&
                            !item.creatorID.equalsIgnoreCase(nextItem.creatorID)) || !downSameUser;

                    if (upFinal && downFinal) {
                        h.messageText.setBackground(ChatBubbles.singleBubble(context, isSender));
                    } else if (downFinal) {
                        h.messageText.setBackground(ChatBubbles.lastBubble(context, isSender));
                    } else if (upFinal) {
                        h.messageText.setBackground(ChatBubbles.firstBubble(context, isSender));
                    } else {
                        h.messageText.setBackground(ChatBubbles.middleBubble(context, isSender));
                    }
                }
            }
        }

        // 10011001: own messages, 1001: messages of others, -1: no item
        @Override
        public int getItemViewType(int position) {
            // Out-of-range positions return null through getItem and map to -1.
            ChatMessage item = getItem(position);
            if (item == null) {
                return -1;
            }

            if (currentUserId != null && currentUserId.equalsIgnoreCase(item.creatorID)
                    )
                return 10011001;
            return 1001;
        }

        @Override
        public int getItemCount() {
            // Returns 0 once onDestroy has nulled the list.
            return items != null ? items.size() : 0;
        }

        ChatMessage getItem(int position) {
            // Returns null instead of throwing for an out-of-range position, which the neighbour
            // lookups and the scroll listener rely on.
            if (position >= 0 && items != null && position < items.size()) {
                return items.get(position);
            }
            return null;
        }
    }
}
