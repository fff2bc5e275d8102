package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import backend.BackendServer.ApiError;
import backend.BackendServer.Req;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartReader;
import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;

import static backend.Store.str;

/**
 * The photos and videos of the questions (ClaireServiceV2.uploadQuestionResultFile) and the
 * files served back. An upload is a multipart body with the file in the part "file" and its
 * folder in the text part "path" ("&lt;location id&gt;_&lt;location name&gt;/&lt;bucket
 * path&gt;/&lt;appointment id&gt;_&lt;wo nr&gt;"). Each file is kept in the table "files" (its
 * bytes base64 in "content") and the answer is {"URL"}: the address where GET serves it back,
 * /files/&lt;folder&gt;/&lt;file id&gt;_&lt;file name&gt;, without a token, as the app's image
 * loaders and video players fetch it. The other file uploads of the v2 API (car picture,
 * attachments, a paused check's progress) send the same body; BackendServer routes them here too.
 */
class MediaEndpoints {
    static final String FILES = "/files/";
    private static final Pattern FORM_FIELD = Pattern.compile(";\\s*(name|filename)=\"([^\"]*)\"");

    private final Store store;

    MediaEndpoints(Store store) {
        this.store = store;
    }

    /**
     * file + path -> {"URL"}; 400 when a part is missing or the file is empty.
     */
    JsonElement uploadQuestionResultFile(Req r) {
        MediaType type = MediaType.parse(String.valueOf(r.request.getHeader("Content-Type")));
        String boundary = type == null ? null : type.parameter("boundary");
        if (boundary == null) throw new ApiError(400, "expected a multipart/form-data body");

        byte[] bytes = null;
        String name = null;
        String contentType = null;
        String folder = null;
        try (MultipartReader reader = new MultipartReader(r.request.getBody().clone(), boundary)) {
            MultipartReader.Part part;
            while ((part = reader.nextPart()) != null) {
                Map<String, String> field = formField(part.headers());
                if ("file".equals(field.get("name"))) {
                    name = field.get("filename");
                    contentType = part.headers().get("Content-Type");
                    bytes = part.body().readByteArray();
                } else if ("path".equals(field.get("name"))) {
                    folder = part.body().readUtf8().trim();
                }
            }
        } catch (IOException | RuntimeException e) {
            throw new ApiError(400, "unreadable multipart body: " + e.getMessage());
        }
        if (bytes == null || name == null || name.isEmpty()) throw new ApiError(400, "missing part file");
        if (bytes.length == 0) throw new ApiError(400, "the file " + name + " is empty");
        if (folder == null || folder.isEmpty()) throw new ApiError(400, "missing part path");

        int id = store.nextId("files");
        // HttpUrl encodes what a URL can't carry as it is (the spaces of the location name).
        HttpUrl url = r.url.newBuilder().query(null).encodedPath("/")
                .addPathSegments(FILES.substring(1) + folder)
                .addPathSegment(id + "_" + name)
                .build();

        JsonObject row = new JsonObject();
        row.addProperty("id", id);
        row.addProperty("path", folder);
        row.addProperty("name", name);
        row.addProperty("content_type", contentType == null ? "application/octet-stream" : contentType);
        row.addProperty("size", bytes.length);
        row.addProperty("content", Base64.getEncoder().encodeToString(bytes));
        row.addProperty("url", url.toString());
        row.addProperty("user_id", r.user.get("id").getAsInt());
        row.addProperty("created_on", Store.now());
        store.add("files", row);

        JsonObject data = new JsonObject();
        data.addProperty("URL", url.toString());
        return data;
    }

    /**
     * GET /files/...: the stored file whose URL has this path, with its content type; 404 when
     * there is none.
     */
    MockResponse file(HttpUrl url) {
        for (JsonObject row : store.table("files")) {
            HttpUrl stored = HttpUrl.parse(str(row, "url"));
            if (stored != null && stored.encodedPath().equals(url.encodedPath())) {
                return new MockResponse().setResponseCode(200)
                        .setHeader("Content-Type", str(row, "content_type"))
                        .setBody(new Buffer().write(Base64.getDecoder().decode(str(row, "content"))));
            }
        }
        return new MockResponse().setResponseCode(404)
                .setHeader("Content-Type", "text/plain; charset=utf-8")
                .setBody("no such file: " + url.encodedPath());
    }

    /**
     * The name and filename of a part's Content-Disposition: form-data header.
     */
    private static Map<String, String> formField(Headers headers) {
        Map<String, String> field = new HashMap<>();
        String disposition = headers.get("Content-Disposition");
        if (disposition == null) return field;
        Matcher m = FORM_FIELD.matcher(disposition);
        while (m.find()) field.put(m.group(1), m.group(2));
        return field;
    }
}
