package io.pelvilin.clientdata.message;

public enum StoryType {
    NONE, STORY_WITH_REPLIES, STORY_WITHOUT_REPLIES
}
