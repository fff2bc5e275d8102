package com.zoho.desk.conversation.pojo;

import android.os.Parcel;
import android.os.Parcelable;
import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.ForeignKey;
import androidx.room.Ignore;
import com.google.gson.annotations.SerializedName;

/**
 * Stand-in: the state of one layout of one message (its value and whether it is selected),
 * table chatLayout; moved and removed with its message.
 */
@Entity(tableName = "chatLayout", primaryKeys = {"messageId", "id"},
        foreignKeys = @ForeignKey(entity = Chat.class, parentColumns = "messageId", childColumns = "messageId",
                onUpdate = ForeignKey.CASCADE, onDelete = ForeignKey.CASCADE))
public class ChatLayout implements Parcelable {
    @NonNull
    @SerializedName("id")
    private String id = "";

    @NonNull
    @SerializedName("messageId")
    private String messageId = "";

    @NonNull
    @SerializedName("value")
    private String value = "";

    @SerializedName("isSelected")
    private boolean isSelected;

    public ChatLayout() {
    }

    protected ChatLayout(Parcel in) {
        id = in.readString();
        messageId = in.readString();
        value = in.readString();
        isSelected = in.readByte() != 0;
    }

    @NonNull
    public String getId() {
        return id;
    }

    public void setId(@NonNull String id) {
        this.id = id;
    }

    @NonNull
    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(@NonNull String messageId) {
        this.messageId = messageId;
    }

    @NonNull
    public String getValue() {
        return value;
    }

    public void setValue(@NonNull String value) {
        this.value = value;
    }

    public boolean isSelected() {
        return isSelected;
    }

    @Ignore
    public boolean getSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(messageId);
        dest.writeString(value);
        dest.writeByte((byte) (isSelected ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @NonNull
    @Override
    public String toString() {
        return "ChatLayout{id=" + id + ", messageId=" + messageId + ", value=" + value + ", isSelected=" + isSelected + "}";
    }

    public static final Creator<ChatLayout> CREATOR = new Creator<ChatLayout>() {
        @Override
        public ChatLayout createFromParcel(Parcel in) {
            return new ChatLayout(in);
        }

        @Override
        public ChatLayout[] newArray(int size) {
            return new ChatLayout[size];
        }
    };
}
