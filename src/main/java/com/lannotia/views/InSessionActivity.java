package com.lannotia.views;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.att.rs.R;
import com.lannotia.aplistener.dialogs.End;
import com.lannotia.aplistener.messages.ChatMessages;
import com.lannotia.aplistener.messages.Participants;

import java.util.Arrays;
import java.util.UUID;

import app.session.SessionPreferences;
import app.support.ConfigCache;
import chat.ChatCallback;
import session.SessionLayerEvents;
import ui.UiText;

/**
 * The in-session screen: the product name, the session's state, the session's chats with a field
 * to answer every participant, and End.
 */
public class InSessionActivity extends Activity implements ConfigCache.ChangeListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_in_session);
        ((TextView) findViewById(R.id.product_name)).setText(UiText.PRODUCT_NAME.getText(this));
        findViewById(R.id.end_session).setOnClickListener(v -> startActivity(new Intent(this, End.class)));
        findViewById(R.id.chat_send).setOnClickListener(v -> send());
        ConfigCache.registerKeys(this, Arrays.asList("CHAT_MESSAGES_SESSION", "CHAT_MESSAGE_NEW"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        int state = SessionPreferences.getInstance(this).getApSessionState();
        ((TextView) findViewById(R.id.session_state)).setText(SessionLayerEvents.values()[state].name());
        showChats();
    }

    @Override
    protected void onDestroy() {
        ConfigCache.unregisterKeys(this, null);
        super.onDestroy();
    }

    /** Hands the typed text to the session's chat sender for every participant, off the main thread. */
    private void send() {
        TextView text = findViewById(R.id.chat_text);
        ChatMessages.Chat chat = new ChatMessages.Chat();
        chat.from = 0;
        chat.to = -1;
        chat.type = 1;
        chat.id = UUID.randomUUID().toString();
        chat.msgContent = text.getText().toString();
        text.setText("");
        ChatCallback sender = (ChatCallback) ConfigCache.getObjectOrDefault("SESSION_CHAT_SENDER", null);
        if (sender != null) {
            new Thread(() -> sender.onChatReceived(chat), "Chat").start();
        }
    }

    /** Each chat of the session, as who sent it and its text. */
    private void showChats() {
        ChatMessages chats = (ChatMessages) ConfigCache.getObjectOrDefault("CHAT_MESSAGES_SESSION", null);
        StringBuilder text = new StringBuilder();
        if (chats != null) {
            // A copy, as the link thread adds chats while this runs.
            for (ChatMessages.Chat chat : chats.messages.toArray(new ChatMessages.Chat[0])) {
                text.append(text.length() > 0 ? "\n" : "").append(getString(R.string.chat_line, sender(chat.from), chat.msgContent));
            }
        }
        ((TextView) findViewById(R.id.chat_messages)).setText(text);
    }

    /** The user for 0, else the participant's name from the session's list, or the id. */
    private String sender(short id) {
        Participants participants = (Participants) ConfigCache.getObjectOrDefault("session.participants", null);
        if (id != 0 && participants != null && participants.participants != null) {
            for (Participants.Participant participant : participants.participants) {
                if (participant.id == id) {
                    return participant.name;
                }
            }
        }
        return id == 0 ? getString(R.string.chat_you) : String.valueOf(id);
    }

    @Override
    public void onValueSet(String name) {
        runOnUiThread(this::showChats);
    }

    @Override
    public void onValueRemoved(String name) {
    }
}
