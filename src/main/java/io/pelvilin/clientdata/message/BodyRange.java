/*
 * A span of a message body that is either a mention (mentionAci set, style null) or a style (style
 * set, mentionAci null); each factory fills only one of the two.
 */
package io.pelvilin.clientdata.message;

public record BodyRange(int start, int length, Style style, String mentionAci) {

    public enum Style {
        NONE, BOLD, ITALIC, SPOILER, STRIKETHROUGH, MONOSPACE
    }

    public static BodyRange fromMentionAci(String mentionAci, int start, int length) {
        return new BodyRange(start, length, null, mentionAci);
    }

    public static BodyRange fromStyle(Style style, int start, int length) {
        return new BodyRange(start, length, style, null);
    }

    public boolean isMention() {
        return mentionAci != null;
    }

    public boolean isStyled() {
        // NONE counts as unstyled, so fromStyle(NONE, …) builds a range that is neither styled nor
        // a mention.
        return style != null && style != Style.NONE;
    }
}
