/*
 * Deletes a story by removing its message row through MessageData under the record's key.
 */
package io.pelvilin.equation;

import io.pelvilin.clientdata.message.MessageData;
import io.pelvilin.clientdata.message.MessageDbRecord;

public class StoryService {

    private final MessageData messageData;

    public StoryService(EquationManager equation, MessageData messageData) {
        this.messageData = messageData;
    }

    public void deleteStoryContents(MessageDbRecord story) {
        messageData.delete(story.key());
    }
}
