package chat;

import com.lannotia.aplistener.messages.ChatMessages;

/** Sends the device user's chat into the session (stored under SESSION_CHAT_SENDER). */
public interface ChatCallback {

    /** Asks the session for its current participants. */
    void onParticipantsNeeded();

    /** Sends one chat message; recipient -1 goes to every participant. */
    void onChatReceived(ChatMessages.Chat chat);
}
