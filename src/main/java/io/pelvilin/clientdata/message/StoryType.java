/*
 * NONE marks ordinary messages. MessageData's history and unread queries match it by the stored
 * name 'NONE'.
 */
package io.pelvilin.clientdata.message;

public enum StoryType {
    NONE, STORY
}
