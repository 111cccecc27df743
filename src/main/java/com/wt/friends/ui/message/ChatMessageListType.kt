/*
 * Gson type token for parsing a JSON array into MessageBean objects.
 */
package com.wt.friends.ui.message

import com.google.gson.reflect.TypeToken
import com.wt.friends.bean.MessageBean

class ChatMessageListType : TypeToken<ArrayList<MessageBean>>()
