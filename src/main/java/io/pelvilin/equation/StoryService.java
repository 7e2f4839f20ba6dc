package io.pelvilin.equation;

import io.pelvilin.clientdata.message.MessageData;
import io.pelvilin.clientdata.message.MessageDbRecord;

import java.util.logging.Logger;

/**
 * Stories: messages with a story type, removed with their contents when deleted or expired.
 */
public class StoryService {

    private static final Logger LOG = Logger.getLogger(StoryService.class.getName());

    private final MessageData messageData;

    public StoryService(EquationManager equation, MessageData messageData) {
        this.messageData = messageData;
    }

    public void deleteStoryContents(MessageDbRecord story) {
        LOG.info("Delete story " + story.key());
        messageData.delete(story.key());
    }
}
