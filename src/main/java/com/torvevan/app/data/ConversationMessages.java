/*
 * Both fields start non-null, an empty message list and an empty image string.
 */
package com.torvevan.app.data;

import com.torvevan.app.service.MessageData;

import java.util.ArrayList;

public class ConversationMessages {

    public ArrayList<MessageData> messages = new ArrayList<>();
    public String companionImage = "";
}
