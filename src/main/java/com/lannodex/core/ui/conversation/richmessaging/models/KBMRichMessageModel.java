/*
 * A rich message's metadata map read with Gson: the template id ("3" buttons, "6" quick replies,
 * "9" images, "10" cards, "12" dropdown, "13" system message), the payload JSON (an array of
 * KBMPayloadModel, or a DropdownMessagePayloadObject for 12) and whether a form is secure.
 */
package com.lannodex.core.ui.conversation.richmessaging.models;

import java.util.List;

public class KBMRichMessageModel {
    private Short templateId;
    private String payload;
    private Boolean secureForm;

    public Short getTemplateId() {
        return templateId;
    }

    public String getPayload() {
        return payload;
    }

    public boolean isSecureForm() {
        return secureForm != null && secureForm;
    }

    /**
     * One button, quick reply, image or card. "type" is "link" for a button that opens "url";
     * any other button sends "message" (or "title" when there is none) as a reply. A link with
     * "fromTrustedSource" true opens in the kit's own KBMWebView.
     */
    public static class KBMPayloadModel {
        private String title;
        private String message;
        private String description;
        private String url;
        private String type;
        private String imageUrl;
        private String caption;
        private List<KBMPayloadModel> buttons;
        private Boolean fromTrustedSource;

        public String getTitle() {
            return title;
        }

        public String getMessage() {
            return message;
        }

        public String getDescription() {
            return description;
        }

        public String getUrl() {
            return url;
        }

        public String getType() {
            return type;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public String getCaption() {
            return caption;
        }

        public List<KBMPayloadModel> getButtons() {
            return buttons;
        }

        public boolean isFromTrustedSource() {
            return fromTrustedSource != null && fromTrustedSource;
        }
    }
}
