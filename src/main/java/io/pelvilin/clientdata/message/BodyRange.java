package io.pelvilin.clientdata.message;

import java.util.ArrayList;
import java.util.List;

/**
 * A range of a message body that is either styled or a mention of an ACI.
 */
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
        return style != null && style != Style.NONE;
    }

    /**
     * Database form: "start,length,STYLE-or-empty,aci-or-empty" entries separated by ';'.
     */
    public static String serialize(List<BodyRange> ranges) {
        if (ranges == null || ranges.isEmpty()) {
            return null;
        }
        return String.join(";", ranges.stream().map(r -> r.start + "," + r.length + ","
                + (r.style == null ? "" : r.style.name()) + "," + (r.mentionAci == null ? "" : r.mentionAci)).toList());
    }

    /**
     * Parses {@link #serialize(List)}; always returns a new mutable list.
     */
    public static List<BodyRange> deserialize(String s) {
        List<BodyRange> answer = new ArrayList<>();
        if (s != null && !s.isEmpty()) {
            for (String entry : s.split(";")) {
                String[] p = entry.split(",", -1);
                answer.add(new BodyRange(Integer.parseInt(p[0]), Integer.parseInt(p[1]),
                        p[2].isEmpty() ? null : Style.valueOf(p[2]), p[3].isEmpty() ? null : p[3]));
            }
        }
        return answer;
    }
}
