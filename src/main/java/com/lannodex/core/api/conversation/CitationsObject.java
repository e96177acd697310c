/*
 * The sources a received answer cites, from the message's "citations" metadata: an optional
 * header and the links.
 */
package com.lannodex.core.api.conversation;

import java.util.List;

public class CitationsObject {

    private String header;
    private List<Citations> citations;

    public String getHeader() {
        return header;
    }

    public List<Citations> getCitations() {
        return citations;
    }

    public static class Citations {
        private String linkText;
        private String linkUrl;

        public String getLinkText() {
            return linkText;
        }

        public String getLinkUrl() {
            return linkUrl;
        }
    }
}
