/*
 * Holds static helpers that filter and order ServerMessage lists in place.
 */
package com.sydavia.android.platform;

import com.sydavia.android.platform.json.ServerMessage;

import java.util.ArrayList;
import java.util.Collections;

public class ServerMessageUtils {
    // Removes all messages with a non-zero message_id <= latest acknowledged message_id, then sorts the rest.
    public static ArrayList<ServerMessage> removeAcknowledged(ArrayList<ServerMessage> processedMessages,
            int latestMessageIdAcknowledged) {
        for (int i = 0; i < processedMessages.size(); ++i) {
            ServerMessage message = processedMessages.get(i);
            if (message.message_id == 0 || message.message_id > latestMessageIdAcknowledged)
                continue;
            processedMessages.remove(i);
            // Setting i to -1 makes the loop's ++i restart at index 0 after each removal. For
            // example, with ids [3, 0, 7] and latest 5, 3 is removed, and [0, 7] is kept and
            // sorted.
            i = -1;
        }

        Collections.sort(processedMessages);
        return processedMessages;
    }
}
