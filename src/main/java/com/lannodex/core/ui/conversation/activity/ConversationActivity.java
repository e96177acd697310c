/*
 * The conversation screen that LannoDexManager opens: the conversation of the "groupId" extra, else
 * the user's default one, with its messages under ConversationHeaderAdapter, the agent's typing
 * state, search, and a composer with emoji and attachment buttons. While resumed it polls the
 * server; dismiss() finishes it through the static reference.
 */
package com.lannodex.core.ui.conversation.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.emoji.widget.EmojiEditText;
import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lannodex.commons.LannoDexService;
import com.lannodex.commons.commons.core.utils.PermissionsUtils;
import com.lannodex.commons.file.FileUtils;
import com.lannodex.commons.json.GsonUtils;
import com.lannodex.commons.people.channel.Channel;
import com.lannodex.commons.task.KBMAsyncTask;
import com.lannodex.commons.task.KBMTask;
import com.lannodex.core.api.attachment.AttachmentTask;
import com.lannodex.core.api.attachment.FileClientService;
import com.lannodex.core.api.conversation.LannoDexConversationService;
import com.lannodex.core.api.conversation.Message;
import com.lannodex.core.api.conversation.database.MessageDatabaseService;
import com.lannodex.core.channel.service.ChannelClientService;
import com.lannodex.core.channel.service.ChannelService;
import com.lannodex.core.listeners.KBMGenericCallback;
import com.lannodex.core.ui.KBMCustomizationSettings;
import com.lannodex.core.ui.R;
import com.lannodex.core.ui.attachmentview.LannoDexAudioRecordManager;
import com.lannodex.core.ui.conversation.KBMIsAliveBroadcaster;
import com.lannodex.core.ui.conversation.adapter.ConversationHeaderAdapter;
import com.lannodex.core.ui.conversation.adapter.DetailedConversationAdapterV2;
import com.lannodex.core.ui.conversation.adapter.KBMAttachmentsAdapter;
import com.lannodex.core.ui.conversation.richmessaging.callbacks.KBMRichMessageListener;
import com.lannodex.core.ui.emoji.KBMEmojiconActions;
import com.lannodex.core.ui.instruction.LannoDexPermissions;
import com.lannodex.core.ui.uikit.KBMTypingIndicator;
import com.lannodex.core.ui.uikit.messagelist.MessageViewHolder;
import com.lannodex.core.ui.uilistener.ContextMenuClickListener;
import com.lannodex.core.ui.uilistener.KBMAttachmentTypeClickListener;
import com.lannodex.core.ui.uilistener.KBMStoragePermission;
import com.lannodex.core.ui.uilistener.LannoDexStoragePermissionListener;

import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

/**
 * Implements the adapter's callbacks (sending, rich-message actions, the context menu, storage
 * permission) and the attachment option clicks, so both lists call back into this screen.
 */
public class ConversationActivity extends AppCompatActivity implements KBMSendMessageInterface, LannoDexActivityInterface,
        LannoDexStoragePermissionListener, KBMRichMessageListener, ContextMenuClickListener, KBMAttachmentTypeClickListener {

    /**
     * The last created screen; onDestroy clears it only while it still points at that screen, so
     * an older screen's teardown keeps a newer one's reference.
     */
    public static ConversationActivity conversationActivity;
    /** How often the resumed screen asks the server for new messages and the typing state. */
    private static final long POLL_INTERVAL_MS = 2500;
    /**
     * Keys of the attachment options: attachmentsAdapter maps each label to one and
     * onAttachmentOptionClicked switches on them.
     */
    private static final String OPTION_CAMERA = "camera", OPTION_GALLERY = "gallery", OPTION_DOCUMENT = "document",
            OPTION_LOCATION = "location", OPTION_AUDIO = "audio";
    // The request codes of LannoDexPermissions' storage and location requests and of this screen's own requests.
    private static final int STORAGE_REQUEST_CODE = 0, LOCATION_REQUEST_CODE = 1, AUDIO_REQUEST_CODE = 2, DOCUMENT_REQUEST_CODE = 102;

    /** The rows of the list, oldest first, with their date headers and the unread divider; copy-on-write, as the adapter's search filter reads it on a worker thread. */
    private final List<Message> messages = new CopyOnWriteArrayList<>();
    /**
     * Posts to the main looper, so refresh always starts on the main thread, where the refreshing,
     * resumed and channel fields are read.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable poll = this::refresh;
    private LannoDexConversationService conversationService;
    private LannoDexPermissions permissions;
    private KBMEmojiconActions emojiconActions;
    private Channel channel;
    private DetailedConversationAdapterV2 adapter;
    private KBMCustomizationSettings settings;
    private KBMStoragePermission storagePermission;
    /**
     * The adapter's search filter, set in setUpList; it stays null until the conversation is
     * found.
     */
    private Filter filter;
    private RecyclerView list, attachmentOptions;
    private LinearLayout typingIndicator;
    private EmojiEditText editText;
    private String searchQuery;
    /**
     * loaded limits the unread divider to the first show; resumed decides whether polling is
     * rescheduled; refreshing stops a second refresh while one runs.
     */
    private boolean loaded, resumed, refreshing;
    private LannoDexAudioRecordManager audioRecorder;
    private Snackbar recordingBar;
    /** A finished download: the row of its message shows the file. */
    private final BroadcastReceiver downloaded = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The list's row is found by Message.equals against the database copy; a download for
            // a message not in the list is ignored.
            Message done = new MessageDatabaseService(context).getMessage(intent.getStringExtra("keyString"));
            int index = done != null ? messages.indexOf(done) : -1;
            if (index < 0) return;
            // Only the file paths are copied, so the list keeps its own message object.
            messages.get(index).setFilePaths(done.getFilePaths());
            updateRow(done);
        }
    };

    public static Intent newIntent(Context context) {
        return new Intent(context, ConversationActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first, so dismiss() can reach the screen while it is still being built.
        conversationActivity = this;
        setContentView(R.layout.kbm_activity_conversation);
        conversationService = new LannoDexConversationService(this);
        String json = FileUtils.loadSettingsJsonFile(LannoDexService.getContext(this));
        // No settings JSON gives the defaults; otherwise Gson fills the object, and keys missing
        // from the file keep the field initializers.
        settings = TextUtils.isEmpty(json) ? new KBMCustomizationSettings()
                : (KBMCustomizationSettings) GsonUtils.getObjectFromJson(json, KBMCustomizationSettings.class);
        LinearLayout root = findViewById(R.id.conversation_root);
        permissions = new LannoDexPermissions(this, root);
        list = findViewById(R.id.conversation_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        typingIndicator = findViewById(R.id.typing_indicator_layout);
        editText = findViewById(R.id.message_edit_text);
        emojiconActions = new KBMEmojiconActions(this, root, editText, findViewById(R.id.emoji_button));
        findViewById(R.id.send_button).setOnClickListener(v -> sendText());
        attachmentOptions = findViewById(R.id.attachment_options);
        attachmentOptions.setLayoutManager(new LinearLayoutManager(this));
        attachmentOptions.setAdapter(attachmentsAdapter());
        // Registered as not exported, so only broadcasts sent within the app arrive; onDestroy
        // unregisters it.
        ContextCompat.registerReceiver(this, downloaded, new IntentFilter(AttachmentTask.ACTION_ATTACHMENT_DOWNLOADED), ContextCompat.RECEIVER_NOT_EXPORTED);
        // The attach button toggles the option list between shown and gone.
        findViewById(R.id.attach_button).setOnClickListener(v ->
                attachmentOptions.setVisibility(attachmentOptions.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));
        ((EditText) findViewById(R.id.conversation_search)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable query) {
                // Every edit of the search box runs a search with the whole current text.
                search(query.toString());
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Started here and stopped in onPause, so it runs only while the screen is resumed.
        KBMIsAliveBroadcaster.startBroadcast(this);
        resumed = true;
        // The first refresh of each resume runs at once; later ones are scheduled by refresh
        // itself.
        handler.post(poll);
    }

    @Override
    protected void onPause() {
        KBMIsAliveBroadcaster.stopBroadcast();
        resumed = false;
        // A refresh already running still finishes, but it does not reschedule, as resumed is now
        // false.
        handler.removeCallbacks(poll);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Drops every pending callback, including a poll scheduled after onPause.
        handler.removeCallbacksAndMessages(null);
        emojiconActions.hidePopup();
        unregisterReceiver(downloaded);
        // A recording still running is stopped and its file deleted.
        if (audioRecorder != null) audioRecorder.cancelRecording();
        if (conversationActivity == this) {
            conversationActivity = null;
        }
        super.onDestroy();
    }

    /**
     * In the background: finds the conversation (once), syncs its messages, marks received ones
     * read and asks for the typing state; then shows them and, while resumed, polls again.
     */
    private void refresh() {
        // A refresh already in flight makes this call a no-op; the running one schedules the next.
        if (refreshing) return;
        refreshing = true;
        // hasExtra is checked because getIntExtra alone returns the default 0; null selects the
        // user's default conversation.
        Integer groupId = getIntent().hasExtra("groupId") ? getIntent().getIntExtra("groupId", 0) : null;
        KBMTask.execute(new KBMAsyncTask<Void, List<Message>>() {
            // Starts from the known channel, so after the first success no lookup runs again.
            private Channel found = channel;
            private boolean typing;

            @Override
            protected List<Message> doInBackground() {
                Context context = ConversationActivity.this;
                if (found == null) {
                    found = groupId != null ? ChannelService.getInstance(context).getChannelByKey(groupId) : ChannelService.getInstance(context)
                            .getChannel(ChannelClientService.getInstance(context).getChannelInfo(ChannelClientService.DEFAULT_CONVERSATION));
                }
                // Without a conversation the result is null: nothing is shown, but polling still
                // reschedules and tries again.
                if (found == null) return null;
                String clientGroupId = found.getClientGroupId();
                List<Message> stored = conversationService.getMessagesSynced(clientGroupId, null, null, null, false);
                for (Message message : stored) {
                    // One unread received message is enough to mark the whole conversation read,
                    // once per refresh.
                    if (message.isTypeInbox() && !message.isRead()) {
                        conversationService.markConversationRead(clientGroupId);
                        break;
                    }
                }
                try {
                    // A network error while asking counts as not typing, so the indicator hides.
                    typing = conversationService.isAgentTyping(clientGroupId);
                } catch (IOException e) {
                    typing = false;
                }
                return stored;
            }

            @Override
            protected void onPostExecute(List<Message> stored) {
                // Cleared before the destroyed check, so the flag never stays set.
                refreshing = false;
                // A destroyed screen gets no UI updates and no further poll.
                if (isDestroyed()) return;
                if (stored != null) {
                    // The first successful load sets the channel and the adapter on the main
                    // thread; later loads reuse them.
                    if (channel == null) setUpList(found);
                    show(stored);
                }
                KBMTypingIndicator.setTypingIndicatorVisibility(ConversationActivity.this, typing, typingIndicator, KBMTypingIndicator.Screen.Conversation);
                // The next poll is queued only after this one ends, so polls never overlap and
                // each gap is POLL_INTERVAL_MS plus the call's own time.
                if (resumed) handler.postDelayed(poll, POLL_INTERVAL_MS);
            }
        });
    }

    private void setUpList(Channel found) {
        channel = found;
        // A "groupName" extra replaces the channel's name as the title.
        String name = getIntent().getStringExtra("groupName");
        ((Toolbar) findViewById(R.id.conversation_toolbar)).setTitle(TextUtils.isEmpty(name) ? channel.getName() : name);
        // The adapter shares the messages list, so every change made here must be followed by a
        // notify call.
        adapter = new DetailedConversationAdapterV2(this, messages, channel, ConversationActivity.class, null);
        adapter.setKbmCustomizationSettings(settings);
        adapter.setContextMenuClickListener(this);
        adapter.setSendMessageInterfaceCallBack(this);
        adapter.setRichMessageCallbackListener(this);
        adapter.setStoragePermissionListener(this);
        filter = adapter.getFilter();
        // The header adapter comes first, so list positions are adapter positions plus
        // CONVERSATION_HEADER_ITEM_COUNT.
        list.setAdapter(new ConcatAdapter(new ConversationHeaderAdapter(this), adapter));
    }

    /** Adds the stored messages the list lacks (on the first load after an unread divider) and redraws changed ones. */
    private void show(List<Message> stored) {
        Message firstUnread = null;
        int unread = 0;
        for (Message message : stored) {
            // Only on the first load: unread counts every unread received message and the first
            // one becomes firstUnread; e.g. read, unread A, sent, unread B gives A and 2.
            if (!loaded && message.isTypeInbox() && !message.isRead() && unread++ == 0) firstUnread = message;
        }
        loaded = true;
        boolean added = false;
        for (Message message : stored) {
            int index = messages.indexOf(message);
            if (index < 0) {
                // The divider goes just before the first unread message, and only when that
                // message is new to the list; it borrows its time so it sorts into the same day.
                if (message == firstUnread) {
                    Message divider = new Message();
                    divider.setTempDateType(Message.TEMP_UNREAD);
                    divider.setCreatedAtTime(message.getCreatedAtTime());
                    divider.setMessage(getResources().getQuantityString(R.plurals.com_kbm_UNREAD_TEMP_TEXT, unread, unread));
                    append(divider);
                }
                append(message);
                added = true;
            } else if (!Objects.equals(messages.get(index).getUpdatedAtTime(), message.getUpdatedAtTime())) {
                messages.set(index, message);
                adapter.notifyItemChanged(index);
            }
        }
        // Scrolls to the end only when rows were added.
        listChanged(added);
    }

    /** Appends a row after the date header of its day when that is not in the list yet; a rich row above is redrawn, as the new row may answer it. */
    private void append(Message message) {
        // Runs before the add, so a date header the adapter inserts lands ahead of the message.
        adapter.addDateMessage(messages, message);
        messages.add(message);
        adapter.addMessageAndBunch(messages, message);
        // Index of the row just before the new one; e.g. with 10 rows after the add it is 8.
        int above = messages.size() - 2;
        if (above >= 0 && messages.get(above) != null && messages.get(above).isRichMessage()) adapter.notifyItemChanged(above);
    }

    /** While searching, filters the changed list again; else scrolls to the end when asked. */
    private void listChanged(boolean scroll) {
        if (!TextUtils.isEmpty(searchQuery)) {
            // The whole list is redrawn and the filter run again, so results include the changed
            // rows.
            adapter.notifyDataSetChanged();
            filter.filter(searchQuery);
        } else if (scroll) {
            // The last position of the combined adapter, header rows included; e.g. one header and
            // 20 messages gives 20.
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        }
    }

    private void search(String query) {
        searchQuery = query;
        // Before the adapter exists only the query is kept; listChanged applies it after the first
        // load.
        if (adapter == null) return;
        // An empty query clears the adapter's search text and filters with null, which brings back
        // the full list.
        if (TextUtils.isEmpty(query)) adapter.searchString = null;
        filter.filter(TextUtils.isEmpty(query) ? null : query);
    }

    private void sendText() {
        String text = editText.getText().toString().trim();
        // Blank text or no conversation yet: nothing is sent and the typed text stays.
        if (text.isEmpty() || channel == null) return;
        String restricted = settings.getRestrictedWordRegex();
        // find() matches anywhere in the text, so a regex such as "bad" blocks "a bad word" and
        // the text stays for editing.
        if (!TextUtils.isEmpty(restricted) && Pattern.compile(restricted).matcher(text).find()) {
            editText.setError(getString(R.string.com_kbm_restricted_word_error));
            return;
        }
        Message message = new Message();
        message.setMessage(text);
        sendMessage(message);
        // Cleared only after the message went out, never when blocked.
        editText.setText(null);
    }

    /** Sends a new message (shown at once as pending) or again one the list holds; its row is redrawn when the server answers. */
    @Override
    public void sendMessage(Message message) {
        if (channel == null) return;
        // Every message sent from this screen is tied to the current conversation here.
        message.setClientGroupId(channel.getClientGroupId());
        // Both outcomes only redraw: success redraws the row equal to the returned message,
        // failure the row of the one sent.
        conversationService.sendMessage(message, new KBMGenericCallback<Message, Exception>() {
            @Override
            public void onSuccess(Message sent) {
                updateRow(sent);
            }

            @Override
            public void onFailure(Exception failure) {
                updateRow(message);
            }
        });
        // A message already in the list is a resend and is only redrawn; a new one is appended as
        // pending and the list scrolled to it.
        if (messages.contains(message)) {
            updateRow(message);
        } else {
            append(message);
            listChanged(true);
        }
    }

    private void updateRow(Message message) {
        int index = messages.indexOf(message);
        // Skipped when the message has no row or the screen is gone, as send callbacks can arrive
        // after closing.
        if (index >= 0 && !isDestroyed()) {
            adapter.notifyItemChanged(index);
            listChanged(false);
        }
    }

    /** A quick reply, button or dropdown choice of a rich message: its text goes out with the reply metadata. */
    @Override
    public void onAction(Context context, String action, Message message, Object data, Map<String, String> replyMetadata) {
        Message reply = new Message();
        // String.valueOf turns null data into the text "null".
        reply.setMessage(String.valueOf(data));
        reply.setMetadata(replyMetadata);
        sendMessage(reply);
    }

    /** Copies the message of the bubble at the adapter position. */
    @Override
    public void onItemClick(int position, MenuItem item) {
        // The adapter position is moved past the header rows; e.g. with one header, message 3 sits
        // at list position 4.
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position + ConversationHeaderAdapter.CONVERSATION_HEADER_ITEM_COUNT);
        // Nothing happens when the row is off screen (holder null) or is not a message bubble.
        if (!(holder instanceof MessageViewHolder)) return;
        if (item.getItemId() == MessageViewHolder.MENU_COPY) {
            String text = ((MessageViewHolder) holder).message.getMessage();
            ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText(null, text));
        }
    }

    private KBMAttachmentsAdapter attachmentsAdapter() {
        // keys, labels and icons are parallel arrays; index i of each must describe the same
        // option.
        String[] keys = {OPTION_CAMERA, OPTION_GALLERY, OPTION_DOCUMENT, OPTION_LOCATION, OPTION_AUDIO};
        int[] labels = {R.string.com_kbm_camera_option, R.string.com_kbm_gallery_fragment_title, R.string.com_kbm_conversation_attachment_message_file,
                R.string.com_kbm_conversation_message_location, R.string.com_kbm_conversation_attachment_message_audio};
        int[] icons = {R.drawable.kbm_capture_photo_icon, R.drawable.kbm_photo_placeholder, R.drawable.kbm_ic_document,
                R.drawable.kbm_map_offline_thumbnail, R.drawable.kbm_play_audio};
        // Keyed by displayed label, so two options with the same translated text would share one
        // entry.
        Map<String, String> labelToKey = new HashMap<>();
        Map<String, Drawable> keyToIcon = new HashMap<>();
        String[] shown = new String[keys.length];
        for (int i = 0; i < keys.length; i++) {
            shown[i] = getString(labels[i]);
            labelToKey.put(shown[i], keys[i]);
            keyToIcon.put(keys[i], ContextCompat.getDrawable(this, icons[i]));
        }
        return new KBMAttachmentsAdapter(this, labelToKey, keyToIcon, Arrays.asList(shown), this);
    }

    @Override
    public void onAttachmentOptionClicked(String key) {
        // Picking an option always closes the option list first.
        attachmentOptions.setVisibility(View.GONE);
        switch (key) {
            case OPTION_CAMERA:
            case OPTION_GALLERY:
                // Camera and gallery both open ShareMediaActivity; its chosen files come back in
                // onActivityResult.
                startActivityForResult(new Intent(this, ShareMediaActivity.class), ShareMediaActivity.SEND_MEDIA_REQUEST_CODE);
                break;
            case OPTION_DOCUMENT:
                // Any type of openable document; the picked Uri comes back with
                // DOCUMENT_REQUEST_CODE.
                startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), DOCUMENT_REQUEST_CODE);
                break;
            case OPTION_LOCATION:
                permissions.checkRuntimePermissionForLocation();
                break;
            case OPTION_AUDIO:
                toggleRecording();
                break;
            default:
                break;
        }
    }

    /** Sends the device's last known position as a location message; called once location access is granted. */
    public void processingLocation() {
        LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
        Location best = null;
        // Picks the newest fix among enabled providers by getTime; e.g. times 1000 and 2000 choose
        // the second.
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) best = location;
        }
        if (best == null) {
            Toast.makeText(this, R.string.com_kbm_location_unavailable, Toast.LENGTH_LONG).show();
            return;
        }
        Message message = new Message();
        message.setContentType(Message.ContentType.LOCATION.getValue());
        // %s prints each double with Double.toString, so the decimal point is always a dot, e.g.
        // {"lat":52.52,"lon":13.405}.
        message.setMessage(String.format(Locale.ENGLISH, "{\"lat\":%s,\"lon\":%s}", best.getLatitude(), best.getLongitude()));
        sendMessage(message);
    }

    /** Starts recording (after the microphone permission); the next tap or the bar's stop action ends it and sends it. */
    private void toggleRecording() {
        // A tap while recording stops it and sends the file.
        if (audioRecorder != null && audioRecorder.isRecording()) {
            stopRecording();
        } else if (!PermissionsUtils.isAudioRecordingPermissionGranted(this)) {
            // Without the microphone permission it only asks; a grant calls toggleRecording again,
            // which then starts.
            PermissionsUtils.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, AUDIO_REQUEST_CODE);
        } else {
            // One recorder per screen, made on first use and reused.
            if (audioRecorder == null) audioRecorder = new LannoDexAudioRecordManager(this);
            // If the recorder cannot start, no bar is shown and nothing changes.
            if (!audioRecorder.startRecording()) return;
            recordingBar = Snackbar.make(list, R.string.com_kbm_recording_audio, Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.com_kbm_stop_recording, v -> stopRecording());
            recordingBar.show();
        }
    }

    private void stopRecording() {
        // Reached only while recording, after the bar was shown, so recordingBar is set.
        recordingBar.dismiss();
        File file = audioRecorder.stopRecording();
        // A null file (nothing captured) sends nothing.
        if (file != null) sendFile(file.getAbsolutePath(), Message.ContentType.AUDIO_MSG);
    }

    private void sendFile(String path, Message.ContentType contentType) {
        Message message = new Message();
        message.setContentType(contentType.getValue());
        // A mutable list, so the file paths can be replaced later.
        message.setFilePaths(new ArrayList<>(Collections.singletonList(path)));
        sendMessage(message);
    }

    /** Copies the picked document into the kit's files in the background, then sends it. */
    private void sendDocument(Uri uri) {
        KBMTask.execute(new KBMAsyncTask<Void, File>() {
            @Override
            protected File doInBackground() {
                File file = FileClientService.getFileFromUri(uri, ConversationActivity.this);
                // Null when the Uri gives no file or the copy fails, which leads to the error
                // toast.
                return file != null && new FileClientService(ConversationActivity.this).writeFile(uri, file) ? file : null;
            }

            @Override
            protected void onPostExecute(File file) {
                // A screen closed during the copy sends nothing.
                if (isDestroyed()) return;
                if (file != null) sendFile(file.getAbsolutePath(), Message.ContentType.ATTACHMENT);
                else Toast.makeText(ConversationActivity.this, R.string.com_kbm_file_does_not_exist, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A canceled result or one without data is ignored.
        if (resultCode != RESULT_OK || data == null) return;
        // Each returned path is sent as its own attachment message.
        if (requestCode == ShareMediaActivity.SEND_MEDIA_REQUEST_CODE && data.getStringArrayListExtra(ShareMediaActivity.ARG_SEND_MEDIA_FILEPATHS) != null) {
            for (String path : data.getStringArrayListExtra(ShareMediaActivity.ARG_SEND_MEDIA_FILEPATHS)) sendFile(path, Message.ContentType.ATTACHMENT);
        } else if (requestCode == DOCUMENT_REQUEST_CODE && data.getData() != null) {
            sendDocument(data.getData());
        }
    }

    @Override
    public boolean isPermissionGranted() {
        return !PermissionsUtils.checkSelfForStoragePermission(this);
    }

    @Override
    public void checkPermission(KBMStoragePermission storagePermission) {
        // With permission granted the action runs at once; otherwise it waits for the permission
        // result.
        if (isPermissionGranted()) {
            storagePermission.onAction(true);
        } else {
            // Only one action waits; a second request replaces the first.
            this.storagePermission = storagePermission;
            permissions.requestStoragePermissions();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == STORAGE_REQUEST_CODE && storagePermission != null) {
            // Only the first result decides, and the waiting action is dropped afterwards either
            // way.
            storagePermission.onAction(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
            storagePermission = null;
        }
        boolean granted = false;
        // Any granted entry counts as a grant for the location and audio requests.
        for (int result : grantResults) granted |= result == PackageManager.PERMISSION_GRANTED;
        if (requestCode == LOCATION_REQUEST_CODE && granted) processingLocation();
        // Audio access granted restarts the tap, which now begins recording.
        if (requestCode == AUDIO_REQUEST_CODE && granted) toggleRecording();
    }
}
