package com.zoho.desk.conversation.chat;

import com.zoho.desk.conversation.pojo.Message;

/**
 * Stand-in: a row of the chat list, one kind per bubble the adapter draws; the flags are set by
 * the separator passes (InsertSeparatorsFlow) and read by the view holders.
 */
public abstract class NewChatModel {
    private final Message message;
    private boolean clickable;
    private boolean top;
    private boolean bottom;
    private boolean canShowActor = true;
    private boolean canShowDate = true;

    NewChatModel(Message message) {
        this.message = message;
    }

    public Message getMessage() {
        return message;
    }

    public boolean getClickable() {
        return clickable;
    }

    public boolean isClickable() {
        return clickable;
    }

    public void setClickable(boolean value) {
        clickable = value;
    }

    public boolean isTop() {
        return top;
    }

    public void setTop(boolean value) {
        top = value;
    }

    public boolean isBottom() {
        return bottom;
    }

    public void setBottom(boolean value) {
        bottom = value;
    }

    public boolean isCanShowActor() {
        return canShowActor;
    }

    public void setCanShowActor(boolean value) {
        canShowActor = value;
    }

    public boolean isCanShowDate() {
        return canShowDate;
    }

    public void setCanShowDate(boolean value) {
        canShowDate = value;
    }

    public static final class OutMessage extends NewChatModel {
        public OutMessage(Message message) {
            super(message);
        }
    }

    public static final class LayoutOutMessage extends NewChatModel {
        public LayoutOutMessage(Message message) {
            super(message);
        }
    }

    public static final class OutCarouselMessage extends NewChatModel {
        public OutCarouselMessage(Message message) {
            super(message);
        }
    }

    public static final class TextOutMessage extends NewChatModel {
        public TextOutMessage(Message message) {
            super(message);
        }
    }

    public static final class TextSingleArticleOutMessage extends NewChatModel {
        public TextSingleArticleOutMessage(Message message) {
            super(message);
        }
    }

    public static final class SubmitTicketOutMessage extends NewChatModel {
        public SubmitTicketOutMessage(Message message) {
            super(message);
        }
    }

    public static final class OutAttachmentMessage extends NewChatModel {
        public OutAttachmentMessage(Message message) {
            super(message);
        }
    }

    public static final class OutOtherAttachmentMessage extends NewChatModel {
        public OutOtherAttachmentMessage(Message message) {
            super(message);
        }
    }

    public static final class InMessage extends NewChatModel {
        public InMessage(Message message) {
            super(message);
        }
    }

    public static final class InCardMessage extends NewChatModel {
        public InCardMessage(Message message) {
            super(message);
        }
    }

    public static final class InAttachmentMessage extends NewChatModel {
        public InAttachmentMessage(Message message) {
            super(message);
        }
    }

    public static final class InAudioAttachmentMessage extends NewChatModel {
        public InAudioAttachmentMessage(Message message) {
            super(message);
        }
    }

    public static final class InFileAttachmentMessage extends NewChatModel {
        public InFileAttachmentMessage(Message message) {
            super(message);
        }
    }

    public static final class ActionMessage extends NewChatModel {
        public ActionMessage(Message message) {
            super(message);
        }
    }

    public static final class InfoMessage extends NewChatModel {
        public InfoMessage(Message message) {
            super(message);
        }
    }

    public static final class Space extends NewChatModel {
        public Space(Message message) {
            super(message);
        }
    }

    public static final class SyncMessage extends NewChatModel {
        private long syncCount;

        public SyncMessage(Message message) {
            super(message);
        }

        public long getSyncCount() {
            return syncCount;
        }

        public void setSyncCount(long syncCount) {
            this.syncCount = syncCount;
        }
    }
}
