package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * The appointment web sockets (util/AppointmentWebSocket). A client connects to
 * /ws/connect?client_id=N and then subscribes with {"_type": 1, "_queues": "location-KEY"}
 * (KEY: the location's notifier_key), unsubscribes with _type 2. broadcast() sends a message to
 * every socket subscribed to a queue.
 */
public class Sockets {
    private final Map<WebSocket, Set<String>> subscriptions = new ConcurrentHashMap<>();

    /**
     * The server side of one connection.
     */
    WebSocketListener listener() {
        return new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                subscriptions.put(webSocket, ConcurrentHashMap.newKeySet());
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                Set<String> queues = subscriptions.get(webSocket);
                try {
                    JsonObject message = JsonParser.parseString(text).getAsJsonObject();
                    int type = message.get("_type").getAsInt();
                    for (String queue : message.get("_queues").getAsString().split(",")) {
                        if (type == 1) queues.add(queue.trim());
                        else if (type == 2) queues.remove(queue.trim());
                    }
                } catch (RuntimeException e) {
                    webSocket.close(1003, "expected {\"_type\": 1|2, \"_queues\": \"...\"}");
                }
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                subscriptions.remove(webSocket);
                webSocket.close(1000, null);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                subscriptions.remove(webSocket);
            }
        };
    }

    /**
     * Tells the screens of the appointment's location which of its fields changed.
     */
    public void appointmentUpdated(JsonObject location, JsonObject appointment, JsonObject update) {
        appointmentChanged(location, appointment, "AppointmentUpdatedMessage", update);
    }

    /**
     * Sends {"appointment_id", "car_id", "update": update} under the topic to the appointment
     * location's sockets. The update is an object of changed fields, an array of changed rows
     * (InterventionUpdatedMessage: model/WSArrayMessage) or the id of a deleted row
     * (InterventionDeletedMessage, AppointmentNoteDeletedMessage: model/WSIDMessage).
     */
    public void appointmentChanged(JsonObject location, JsonObject appointment, String topic, JsonElement update) {
        JsonObject body = new JsonObject();
        body.add("appointment_id", appointment.get("id"));
        body.add("car_id", appointment.get("car_id"));
        body.add("update", update);
        broadcast("location-" + Store.str(location, "notifier_key"), topic, body);
    }

    /**
     * Sends {"_topic": topic, "body": body} to the sockets subscribed to the queue.
     */
    public void broadcast(String queue, String topic, JsonObject body) {
        JsonObject message = new JsonObject();
        message.addProperty("_topic", topic);
        message.add("body", body);
        String text = message.toString();
        for (Map.Entry<WebSocket, Set<String>> entry : subscriptions.entrySet()) {
            if (entry.getValue().contains(queue)) entry.getKey().send(text);
        }
    }

    /**
     * The number of sockets subscribed to the queue.
     */
    public int subscribers(String queue) {
        int count = 0;
        for (Set<String> queues : subscriptions.values()) if (queues.contains(queue)) count++;
        return count;
    }

    void closeAll() {
        for (WebSocket webSocket : subscriptions.keySet()) webSocket.close(1001, "server shutting down");
        subscriptions.clear();
    }
}
