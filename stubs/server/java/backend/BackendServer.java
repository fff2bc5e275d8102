package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Stand-in for the app's backend: the REST services and the appointment web socket, served on
 * 127.0.0.1 (port 18089 unless told otherwise; res/values/urls.xml points the app there). Each
 * retrofit service has its own path prefix (/api/ for the v2 API, /auth/, /dealer/, /system/,
 * ...), the RDW look-ups are served at /resource/..., the web socket at /ws/connect, uploaded files
 * at /files/... (MediaEndpoints). Answers come from the JSON data under backend/data/ (Store) and
 * from what the app sent before.
 * Authenticated calls need "Authorization: Bearer &lt;token&gt;" with a token issued by the
 * credentials log-in; otherwise they get 401 and the error envelope {"errors": [...]}.
 */
public class BackendServer {
    public static final int DEFAULT_PORT = 18089;
    /**
     * The chats' server: the same routes over TLS (certificate backend/tls.p12, which the tests'
     * JVM trusts) under a name, so that business messaging's IM address (im. and the parent of the
     * chats' domain) has a server too; the tests' hosts file (stubs/server/hosts) points both
     * names at 127.0.0.1.
     */
    public static final String CHATS_URL = "https://chat.workshop.test:18443/";
    /** The chats' server's TLS, read once from backend/tls.p12. */
    private static final SSLSocketFactory TLS = tls();

    private final Store store = new Store();
    private final Sockets sockets = new Sockets();
    private final Map<String, Route> routes = new HashMap<>();
    private final MockWebServer server = new MockWebServer();
    private final MockWebServer chats = new MockWebServer();
    private final MediaEndpoints media = new MediaEndpoints(store);
    private final BmEndpoints bm = new BmEndpoints(store);

    /**
     * One endpoint: a handler returning the envelope's data, or, when raw, the whole body.
     */
    private static final class Route {
        final boolean auth;
        final boolean raw;
        final Handler handler;

        Route(boolean auth, boolean raw, Handler handler) {
            this.auth = auth;
            this.raw = raw;
            this.handler = handler;
        }
    }

    interface Handler {
        JsonElement handle(Req req);
    }

    /**
     * A failed call: HTTP status and the message put in the error envelope.
     */
    static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /**
     * One call: the JSON body (empty when there is none or it is not a JSON object), the URL and
     * the authenticated user (null on public routes).
     */
    static final class Req {
        final RecordedRequest request;
        final HttpUrl url;
        final JsonObject body;
        JsonObject user;

        Req(RecordedRequest request) {
            this.request = request;
            this.url = request.getRequestUrl();
            JsonObject parsed = new JsonObject();
            try {
                JsonElement element = JsonParser.parseString(request.getBody().clone().readUtf8());
                if (element.isJsonObject()) parsed = element.getAsJsonObject();
            } catch (RuntimeException ignored) { }
            this.body = parsed;
        }

        boolean has(String name) {
            return body.has(name) && !body.get(name).isJsonNull();
        }

        /**
         * The first of the named body fields that is present, as an int; 400 when none is.
         */
        int id(String... names) {
            for (String name : names) {
                if (has(name)) {
                    try {
                        return body.get(name).getAsInt();
                    } catch (RuntimeException e) {
                        throw new ApiError(400, name + " must be a number");
                    }
                }
            }
            throw new ApiError(400, "missing field " + String.join(" or ", names));
        }

        /**
         * A string body field, or null when absent.
         */
        String str(String name) {
            return has(name) ? body.get(name).getAsString() : null;
        }
    }

    public BackendServer() {
        Endpoints e = new Endpoints(store, sockets);
        DeskEndpoints desk = new DeskEndpoints(store);
        // paused checks (PauseEndpoints): the location's checklists carry the paused one
        PauseEndpoints u = new PauseEndpoints(store);

        // AuthService (auth_api_url)
        // the answer also carries the help-desk portal's JWT (zoho_asap_jwt)
        route("POST", "/auth/v1/session/login/credentials", false, r -> desk.withJwt(e.login(r)));
        route("POST", "/auth/v1/session/login/google_sign_in", false, e::externalLogin);
        route("POST", "/auth/v1/session/login/microsoft_sign_in", false, e::externalLogin);
        route("POST", "/auth/v1/session/me", true, e::me);

        // SystemService (system_api_url)
        route("GET", "/system/v1/settings/versions/current", false, e::version);
        route("POST", "/system/v1/support/network_metrics", true, e::networkMetrics);
        // the network report times a GET of the API's address and of the outside one (NetworkHelper)
        route("GET", "/api/", false, r -> new JsonObject());
        route("GET", "/", false, r -> new JsonObject());

        // ClaireServiceV2 (api_url)
        route("POST", "/api/v2/devices/save", true, e::saveDevice);
        route("POST", "/api/v2/iam/update_user", true, e::updateUser);
        route("POST", "/api/v2/iam/update_location", true, e::updateUserLocation);
        route("GET", "/api/v2/iam/roles", true, e::roles);
        route("GET", "/api/v2/app_statuses/list", true, e::statuses);
        route("POST", "/api/v2/locations/details", true, r -> u.withUnfinishedChecks(r, e.location(r)));
        route("POST", "/api/v2/appointments/list_daily", true, e::listDaily);
        route("POST", "/api/v2/appointments/search", true, e::search);
        route("POST", "/api/v2/appointments/view", true, e::appointment);
        // the final check sends its interventions with the update (FinalCheckEndpoints)
        FinalCheckEndpoints f = new FinalCheckEndpoints(store, sockets);
        route("POST", "/api/v2/appointments/update", true, r -> f.updateAppointment(r, e));
        route("POST", "/api/v2/checks/list", true, e::checks);
        route("POST", "/api/v2/cars/get_checks", true, e::carHistory);
        route("POST", "/api/v2/checks/get_extra_list", true, e::extraPartsChecklist);
        route("POST", "/api/v2/tyres/list_newer", true, e::tyres);

        // checklists and car checks (CheckEndpoints)
        CheckEndpoints checks = new CheckEndpoints(store);
        route("POST", "/appointment/v1/dayplanner/mechanics/assigned_count", true, checks::assignedCount);
        route("POST", "/appointment/v1/pins/add_note", true, checks::addPinNote);
        route("POST", "/api/v2/appointments/initiate_check", true, checks::initiateCheck);
        route("POST", "/api/v2/checklists/view", true, checks::checklist);
        // the stored check ends its paused check (PauseEndpoints)
        route("POST", "/api/v2/checks/create", true, r -> u.checkStored(checks.createCheck(r)));
        // photos and videos of the questions, served back at the URL they get (MediaEndpoints)
        route("POST", "/api/v2/files/upload_question_result_file", true, media::uploadQuestionResultFile);

        // pausing and resuming a check (PauseEndpoints); the progress file is kept like the
        // questions' files
        route("POST", "/api/v2/files/upload_unfinished_checks", true, media::uploadQuestionResultFile);
        route("POST", "/api/v2/unfinished_checks/create", true, u::pauseCheck);
        route("POST", "/api/v2/unfinished_checks/pause", true, u::pauseResumedCheck);
        route("POST", "/api/v2/unfinished_checks/resume", true, u::resumePausedCheck);

        // final check, QR log-in and customer check-in (FinalCheckEndpoints; check-in page: see dispatch)
        route("POST", "/api/v2/checks/update_question_item", true, f::updateQuestionItem);
        route("POST", "/api/v2/tyres/update_replacement", true, f::updateReplacement);
        route("POST", "/api/v2/cars/switch_tyres", true, f::switchTyres);
        route("POST", "/auth/v1/qr/scan", true, f::scanLoginQRCode);
        route("POST", "/desk/v1/receptionists/create", true, f::createCommunication);
        route("POST", "/desk/v1/customers/set_answer", false, f::setAnswer);

        // car overview: look-ups by plate, car picture, attachment notes, the desk deleting a note
        // (OverviewEndpoints); its files are uploaded and served like the questions' ones (MediaEndpoints)
        OverviewEndpoints o = new OverviewEndpoints(store, sockets);
        route("POST", "/car/v1/ponoil/vehicle_oil_norm", true, o::oilNorm);
        route("POST", "/dealer/v1/servicebox/widget/tablet", true, o::serviceBox);
        route("PUT", "/api/v2/cars/update", true, o::updateCar);
        route("POST", "/appointment/v1/notes/attachment/create", true, o::createAttachmentNote);
        route("POST", "/appointment/v1/notes/attachment/update", true, o::updateAttachmentNote);
        route("POST", "/appointment/v1/notes/delete", true, o::deleteNote);
        route("POST", "/api/v2/files/upload_car_picture", true, media::uploadQuestionResultFile);
        route("POST", "/api/v2/files/upload_appointment_attachment", true, media::uploadQuestionResultFile);
        route("POST", "/api/v2/files/upload_pin_note_attachment", true, media::uploadQuestionResultFile);

        // DealerService (dealer_api_url)
        route("POST", "/dealer/v1/dealers/details", true, e::dealer);
        route("POST", "/dealer/v1/dealers/locations", true, e::dealer);
        route("POST", "/dealer/v1/articles/unread/list", true, e::unreadNews);
        route("POST", "/dealer/v1/articles/stripe/clicked", true, e::newsRead);
        route("POST", "/dealer/v1/documentations/list", true, e::documentations);

        // help-desk portal SDK stand-in (desk_portal_url): JWT sign-in, tickets
        route("POST", "/portal/v1/users/jwt_sign_in", false, desk::signIn);
        route("POST", "/portal/v1/tickets", false, desk::createTicket);
        // the portal's home, knowledge base and community (HelpDeskEndpoints): widgets, articles, topics,
        // categories and their followers, preferences, tickets
        HelpDeskEndpoints help = new HelpDeskEndpoints(store, desk);
        route("GET", "/portal/v1/widgets", false, help::widgets);
        route("GET", "/portal/v1/kbArticles", false, help::articles);
        route("GET", "/portal/v1/kbArticles/details", false, help::article);
        route("GET", "/portal/v1/communityTopics", false, help::topics);
        route("GET", "/portal/v1/communityTopics/mostPopularTopics", false, help::topics);
        route("GET", "/portal/v1/communityTopics/mostDiscussedTopics", false, help::topics);
        route("GET", "/portal/v1/communityCategories", false, help::categories);
        route("GET", "/portal/v1/communityCategories/followers", false, help::followers);
        route("GET", "/portal/v1/communityPreferences", false, help::communityPreferences);
        route("GET", "/portal/v1/tickets", false, help::tickets);
        // the portal's chat settings (LiveChatEndpoints): its bots and the chats' server
        route("GET", "/portal/v1/chats", false, new LiveChatEndpoints(store)::chats);
        // the answer bot (AnswerBotEndpoints): guests on the public routes, portal users with their token
        AnswerBotEndpoints bot = new AnswerBotEndpoints(store);
        routes.put("GET /api/v1/bots/public/resources/static", new Route(false, true, bot::labels));
        routes.put("POST /api/v1/bots/public/sessions/initiate", new Route(false, true, bot::initiate));
        routes.put("POST /api/v1/bots/public/sessions/chat", new Route(false, true, bot::chat));
        routes.put("POST /api/v1/bots/sessions/initiate", new Route(false, true, bot::initiateSignedIn));
        routes.put("POST /api/v1/bots/sessions/chat", new Route(false, true, bot::chatSignedIn));

        // the group-chat bot's chat server (GcEndpoints): embed info per bot or flow, labels, sessions,
        // answers, skips, session variables, attachments
        GcEndpoints gc = new GcEndpoints(store);
        for (JsonObject gcBot : store.table("gc_bots")) {
            String id = Store.str(gcBot, "id");
            routes.put("GET /api/v1/gc/widgets/" + id + "/embed", new Route(false, true, r -> gc.embed(r, id)));
            routes.put("GET /api/v1/gc/flows/" + id + "/embed", new Route(false, true, r -> gc.embed(r, id)));
        }
        routes.put("GET /api/v1/gc/resources/static", new Route(false, true, gc::resources));
        routes.put("POST /api/v1/gc/public/initiate", new Route(false, true, gc::initiate));
        route("POST", "/api/v1/gc/public/chat", false, gc::chat);
        route("POST", "/api/v1/gc/public/skip", false, gc::skip);
        route("POST", "/api/v1/gc/public/sessions/variables", false, gc::variables);
        routes.put("POST /api/v1/gc/attachment", new Route(false, true, gc::attachment));

        // key lockers (KeyEndpoints): KeylockerService, ShareboxService, AcsesService
        KeyEndpoints k = new KeyEndpoints(store, sockets);
        route("POST", "/keylocker/v1/pickup/scan", true, k::pickupScan);
        route("POST", "/keylocker/v1/dropback/scan", true, k::dropbackScan);
        route("POST", "/sharebox/v1/cabinets/list_available", true, k::listAvailableCabinets);
        route("POST", "/sharebox/v1/employees/pickup", true, k::pickupKey);
        route("POST", "/sharebox/v1/employees/drop_key_back", true, k::dropKeyBack);
        route("POST", "/sharebox/v1/employees/assist_pick_up", true, k::assistPickUp);
        route("POST", "/acses/v1/employees/list_available_lockers", true, k::listAvailableLockers);
        route("POST", "/acses/v1/employees/pickup", true, k::acsesPickupKey);
        route("POST", "/acses/v1/employees/drop_back", true, k::acsesDropKeyBack);
        route("POST", "/acses/v1/employees/assist_pickup", true, k::acsesAssistPickUp);

        // business messaging's chat (BmEndpoints): raw answers, the session in the query; its socket: see dispatch
        String[][] bmRoutes = {{"POST", "sessions"}, {"POST", "messages"}, {"POST", "transfer"}, {"POST", "skip"},
                {"GET", "config"}, {"GET", "resources"}, {"POST", "attachments"}, {"GET", "conversation"}, {"POST", "rate"}};
        Handler[] bmHandlers = {bm::sessions, bm::messages, bm::transfer, bm::skip, bm::config, bm::resources,
                bm::attachments, bm::conversation, bm::rate};
        for (int i = 0; i < bmRoutes.length; i++) {
            routes.put(bmRoutes[i][0] + " /api/v1/bm/" + bmRoutes[i][1], new Route(false, true, bmHandlers[i]));
        }
        routes.put("POST /api/v1/gc/sessions/variables", new Route(false, true, bm::variables));

        // RDWService (rdw_url): bare JSON arrays, checked on X-App-Token instead of a bearer token
        routes.put("GET /resource/m9d7-ebf2.json", new Route(false, true, r -> e.rdw(r, "rdw_voertuigen")));
        routes.put("GET /resource/8ys7-d773.json", new Route(false, true, r -> e.rdw(r, "rdw_brandstof")));

        Dispatcher dispatcher = new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return BackendServer.this.dispatch(request);
            }
        };
        server.setDispatcher(dispatcher);
        chats.setDispatcher(dispatcher);
        chats.useHttps(TLS, false);
    }

    private static SSLSocketFactory tls() {
        try (InputStream in = BackendServer.class.getResourceAsStream("tls.p12")) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, "backend".toCharArray());
            KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            managers.init(keys, "backend".toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(managers.getKeyManagers(), null, null);
            return context.getSocketFactory();
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private void route(String method, String path, boolean auth, Handler handler) {
        routes.put(method + " " + path, new Route(auth, false, handler));
    }

    private MockResponse dispatch(RecordedRequest request) {
        // MockWebServer keeps every request for takeRequest(); drop them, this server runs long.
        try {
            while (server.takeRequest(0, TimeUnit.MILLISECONDS) != null) { }
            while (chats.takeRequest(0, TimeUnit.MILLISECONDS) != null) { }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        HttpUrl url = request.getRequestUrl();
        if (url != null && url.encodedPath().equals("/ws/connect")) {
            return new MockResponse().withWebSocketUpgrade(sockets.listener());
        }
        if (url != null && url.encodedPath().equals("/bm/wms")) {
            return new MockResponse().withWebSocketUpgrade(bm.socket(url.queryParameter("wmsId")));
        }
        if (url != null && url.encodedPath().equals("/desk/deskcheckin/")) {
            return FinalCheckEndpoints.checkInPage();
        }
        if (url != null && request.getMethod().equals("GET") && url.encodedPath().startsWith(MediaEndpoints.FILES)) {
            synchronized (store) {
                return media.file(url);
            }
        }

        Route route = url == null ? null : routes.get(request.getMethod() + " " + url.encodedPath());
        if (route == null) {
            return json(404, error("no such endpoint: " + request.getMethod() + " " + request.getPath()));
        }
        Req req = new Req(request);
        try {
            synchronized (store) {
                if (route.auth) {
                    req.user = store.userForAuthorization(request.getHeader("Authorization"));
                    if (req.user == null) throw new ApiError(401, "not authenticated: missing, unknown or expired token");
                }
                JsonElement result = route.handler.handle(req);
                if (route.raw) return json(200, result);
                JsonObject envelope = new JsonObject();
                envelope.add("data", result);
                return json(200, envelope);
            }
        } catch (ApiError e) {
            return json(e.code, error(e.getMessage()));
        } catch (RuntimeException e) {
            return json(500, error(e.toString()));
        }
    }

    private static JsonObject error(String message) {
        JsonObject envelope = new JsonObject();
        JsonArray errors = new JsonArray();
        errors.add(message);
        envelope.add("errors", errors);
        return envelope;
    }

    private static MockResponse json(int code, JsonElement body) {
        return new MockResponse()
                .setResponseCode(code)
                .setHeader("Content-Type", "application/json; charset=utf-8")
                .setBody(body.toString());
    }

    /**
     * Binds 127.0.0.1:port (and the chats' port) and starts serving.
     */
    public void start(int port) throws IOException {
        server.start(InetAddress.getByName("127.0.0.1"), port);
        try {
            chats.start(InetAddress.getByName("127.0.0.1"), HttpUrl.get(CHATS_URL).port());
        } catch (IOException busy) {
            server.shutdown();
            throw busy;
        }
    }

    public void start() throws IOException {
        start(DEFAULT_PORT);
    }

    public int getPort() {
        return server.getPort();
    }

    /**
     * How many calls reached the server since it started.
     */
    public int getRequestCount() {
        return server.getRequestCount();
    }

    /**
     * Closes the web sockets and stops the server.
     */
    public void shutdown() throws IOException {
        sockets.closeAll();
        server.shutdown();
        chats.shutdown();
    }

    /**
     * Invalidates every issued token: the next authenticated call with one of them gets 401.
     */
    public void expireTokens() {
        store.expireTokens();
    }

    /**
     * The data, as loaded and as changed by the calls so far.
     */
    public Store getStore() {
        return store;
    }

    public Sockets getSockets() {
        return sockets;
    }

    /**
     * Starts the server (port from the first argument, else 18089) and keeps it running.
     */
    public static void main(String[] args) throws Exception {
        BackendServer backend = new BackendServer();
        backend.start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("backend stand-in listening on http://127.0.0.1:" + backend.getPort() + "/");
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                backend.shutdown();
            } catch (IOException ignored) { }
        }));
        Thread.currentThread().join();
    }
}
