/*
 * Registers a Firestore snapshot listener in onResume, replacing any earlier one, and removes it
 * in onDestroy. Each snapshot rebuilds the adapter's thread list from scratch. For each
 * conversation whose other participant is not yet cached, it fetches that user document once and
 * refreshes the list when the result arrives. Rows show the wall name or the cached participant
 * name, else a generic chat label, and a tap opens the conversation. onViewCreated must run before
 * onResume, because the query uses the user id set there.
 */
package com.velbevik.view.fragment.chat.sdk.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.velbevik.guides.R;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.fragment.chat.ChatConversationFragment;
import com.velbevik.view.fragment.chat.data.documents.ThreadDoc;
import com.velbevik.view.fragment.chat.ui.model.ChatThread;
import com.velbevik.view.fragment.dialog.FirestoreDialogFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Full-screen dialog listing the threads the current user is active in, live from Firestore under
 * apps/mtrip_guides/threads, the latest updated first. A wall shows its displayName, a
 * conversation the userName of its other participant. A tapped thread opens its conversation.
 */
public class ChatHomeFragment extends FirestoreDialogFragment {

    public static void show(FragmentManager fragmentManager) {
        dismissDialog(fragmentManager, ChatHomeFragment.class.toString());
        ChatHomeFragment fragment = new ChatHomeFragment();
        fragment.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        fragment.show(fragmentManager, ChatHomeFragment.class.toString());
    }

    private final ThreadAdapter adapter = new ThreadAdapter();
    /** userName of each loaded participant, keyed by uid. */
    private final HashMap<String, String> userNames = new HashMap<>();
    private String currentUserId;
    private View emptyView;
    private ListenerRegistration threadsListener;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.chat_home_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.backBtn).setOnClickListener(v -> dismiss());
        emptyView = view.findViewById(R.id.emptyView);
        RecyclerView threadList = view.findViewById(R.id.recyclerViewList);
        threadList.setLayoutManager(new LinearLayoutManager(getContext()));
        threadList.setAdapter(adapter);
        // The same user id as the conversation, which keys thread users by it.
        Context context = getContext();
        // Concatenating with "" turns userId into a string whatever its type, so 42 becomes "42".
        // That string is then used inside field paths such as users.42.active.
        currentUserId = "" + AppPreferences.getInstance(context).loadUserInfo(context).userId;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Removing the previous registration first keeps a single listener across repeated
        // onResume calls.
        removeListener(threadsListener);
        // Matches threads whose users map marks this uid active, and orders them by updatedAt,
        // newest first.
        threadsListener = FirebaseFirestore.getInstance().collection("apps/mtrip_guides/threads")
                .whereEqualTo("users." + currentUserId + ".active", true)
                .orderBy("updatedAt", Query.Direction.DESCENDING)
                .addSnapshotListener(this::onThreadsSnapshot);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        removeListener(threadsListener);
        threadsListener = null;
    }

    private void onThreadsSnapshot(QuerySnapshot snapshot, FirebaseFirestoreException e) {
        // emptyView stays null until onViewCreated has run, so an earlier snapshot is dropped, as
        // is one for which shouldAbortOnError returns true.
        if (shouldAbortOnError(e) || snapshot == null || emptyView == null) {
            return;
        }
        adapter.items.clear();
        for (DocumentSnapshot document : snapshot.getDocuments()) {
            // The document id serves as the thread id, and local is false because these threads
            // come from the server.
            ChatThread thread = new ChatThread(document.getId(), false, document.toObject(ThreadDoc.class));
            adapter.items.add(thread);
            String recipientId = recipientOf(thread);
            if (!thread.isWall() && recipientId != null && !userNames.containsKey(recipientId)) {
                // The empty placeholder is stored before the fetch, so later snapshots skip this
                // uid and each one is requested once per dialog. A failed fetch leaves the
                // placeholder, so that uid is not fetched again.
                userNames.put(recipientId, "");
                // Bound to the activity, this completion listener is removed when the activity
                // stops, so no late callback runs after that.
                FirebaseFirestore.getInstance().document(String.format("apps/mtrip_guides/users/%s", recipientId)).get()
                        .addOnCompleteListener(getActivity(), task -> onUserLoaded(recipientId, task));
            }
        }
        // The whole list is rebuilt, so a full refresh is used rather than per-item notifications.
        adapter.notifyDataSetChanged();
        emptyView.setVisibility(adapter.items.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void onUserLoaded(String userId, Task<DocumentSnapshot> task) {
        if (!isActivityUnavailable() && task.isSuccessful() && task.getResult() != null) {
            userNames.put(userId, StringUtils.normalize(StringUtils.asString(task.getResult().get("userName"))));
            adapter.notifyDataSetChanged();
        }
    }

    /** The first active participant other than the current user, as the conversation picks it. */
    private String recipientOf(ChatThread thread) {
        // Walks the users map in its own iteration order. With several other active users, the
        // first one met wins. It returns null when there are no users or no other active one, and
        // a null id finds no entry in userNames, because only non-null ids are stored.
        if (thread.users != null) {
            for (Map.Entry<String, Map<String, Object>> entry : thread.users.entrySet()) {
                if (!entry.getKey().equalsIgnoreCase(currentUserId) && entry.getValue() != null
                        && StringUtils.toBoolean(entry.getValue().get("active"))) {
                    return entry.getKey();
                }
            }
        }
        return null;
    }

    final class ThreadAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        final ArrayList<ChatThread> items = new ArrayList<>();

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // The root of the platform's one-line item layout is a TextView, which
            // onBindViewHolder casts to.
            View view = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
            // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass is used.
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ChatThread thread = items.get(position);
            // Walls use their own displayName. Conversations use the cached recipient name, which
            // stays empty while its fetch is pending; the next line's fallback covers an empty
            // name.
            String name = thread.isWall() ? StringUtils.normalize(thread.displayName) : userNames.get(recipientOf(thread));
            ((TextView) holder.itemView).setText(StringUtils.isEmpty(name) ? getString(R.string.Chat) : name);
            // The listener is set on every bind because holders are recycled and must open the
            // thread currently bound to them.
            holder.itemView.setOnClickListener(v ->
                    ChatConversationFragment.showConversation(getFragmentManager(), thread.threadId, thread.voyageID));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
