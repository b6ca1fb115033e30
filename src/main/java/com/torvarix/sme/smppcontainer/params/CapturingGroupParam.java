/*
 * Extracts a value from a message's text with a regular expression: the first match found anywhere
 * in the text supplies the chosen capturing group.
 */
package com.torvarix.sme.smppcontainer.params;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.aurorisoft.smpp.Message;

public class CapturingGroupParam implements RequestParam {
    private final Pattern pattern;
    private final int groupIndex;

    public CapturingGroupParam(String pattern, int groupIndex) {
        this.pattern = Pattern.compile(pattern);
        this.groupIndex = groupIndex;
    }

    public String getValue(Message message) {
        if (message==null || message.getMessageString()==null)
            return null;
        Matcher m = pattern.matcher(message.getMessageString());
        // Group 0 is the whole match. The method returns null when nothing matches, when the index
        // exceeds the group count, or when the group did not take part in the match. For example,
        // pattern (\d+)-(\d+) with index 2 on "a 12-34" gives "34".
        return m.find() && groupIndex<=m.groupCount() ? m.group(groupIndex) : null;
    }
}
