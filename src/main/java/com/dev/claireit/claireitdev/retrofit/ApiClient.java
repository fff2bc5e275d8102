/*
 * Builds and caches Retrofit service proxies, each on its own OkHttp client. Each public getter
 * checks its static field and, when it is null, calls the matching private setup method. That
 * method builds a header interceptor that adds the bearer token and two client headers and
 * rewrites %3D, a body-level logger with credential headers masked, timeouts and a Gson converter,
 * then stores the proxy. A cached proxy keeps the URI and token it was first built with until
 * resetAuthClients clears the field. getAuthConnector instead builds a fresh proxy without a token
 * on each call, and the RDW client sends an app token and sets up its own TLS on older Android
 * versions.
 */
package com.dev.claireit.claireitdev.retrofit;

import android.os.Build;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;
import okhttp3.logging.HttpLoggingInterceptor.Level;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {
    /**
     * Cached proxies, one per service interface. Null means not built yet or cleared, and the next
     * getter call builds the proxy from the arguments that call receives.
     */
    private static AuthService AUTH_CLIENT = null;
    private static ClaireServiceV2 CLAIRE_CLIENT_V2 = null;
    private static AcsesService ACSES_CLIENT = null;
    private static AppointmentService APPOINTMENT_CLIENT = null;
    private static CarService CAR_CLIENT = null;
    private static DealerService DEALER_CLIENT = null;
    private static DeskService DESK_CLIENT = null;
    private static KeylockerService KEYLOCKER_CLIENT = null;
    private static ShareboxService SHAREBOX_CLIENT = null;
    private static SystemService SYSTEM_CLIENT = null;
    /**
     * resetAuthClients does not clear this field, so once built it keeps its first app token and
     * server URI for as long as the class stays loaded.
     */
    private static RDWService RDW_CLIENT = null;

    /**
     * Returns a new AuthService proxy on every call, with nothing cached and no Authorization
     * header, so it works without a token. BASIC logging writes only the request line and the
     * response status and size, so no headers or bodies reach the log.
     */
    public static AuthService getAuthConnector(String serverURI) {
        Interceptor headerInterceptor = new Interceptor(){
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request originalRequest = chain.request();
                // addHeader appends to any value the request already has for that name instead of
                // replacing it.
                Request.Builder builder = originalRequest.newBuilder()
                        .addHeader("X-Claire-ClientVersion", "405")
                        .addHeader("X-Claire-ClientPlatform", "tablet");
                Request newRequest = builder.build();
                return chain.proceed(newRequest);
            }
        };
        // Network interceptors run in the order they are added on each request that goes over the
        // wire, including follow-ups after redirects. Because the logger comes second, it sees the
        // headers the first interceptor added.
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .connectTimeout(10L, TimeUnit.SECONDS)
                .writeTimeout(15L, TimeUnit.SECONDS)
                .readTimeout(15L, TimeUnit.SECONDS)
                .addNetworkInterceptor(headerInterceptor)
                .addNetworkInterceptor(new HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BASIC))
                .build();

        // Retrofit throws IllegalArgumentException unless the base URL ends in '/'. Relative paths
        // such as v1/session/me are appended to the base path, so a base ending .../api/ yields
        // .../api/v1/session/me.
        Retrofit.Builder builder = new Retrofit.Builder().baseUrl(serverURI)
                .addConverterFactory(GsonConverterFactory.create())
                .client(httpClient);
        Retrofit retrofit = builder.build();

        return retrofit.create(AuthService.class);
    }

    /**
     * The arguments are read only while the field is null. A later call with another URI or token
     * still gets the first client until resetAuthClients runs, and the check and assignment are
     * not guarded against two threads building at once.
     */
    public static AuthService getAuthClient(String serverURI, final String AUTH_TOKEN) {
        if (AUTH_CLIENT == null) {
            setupAuthClient(serverURI, AUTH_TOKEN);
        }
        return AUTH_CLIENT;
    }

    /**
     * Same lazy pattern as getAuthClient. Only the proxy built by setupRestClientV2 differs, in
     * its timeouts.
     */
    public static ClaireServiceV2 getClientV2(String serverURI, final String AUTH_TOKEN) {
        if (CLAIRE_CLIENT_V2 == null) {
            setupRestClientV2(serverURI, AUTH_TOKEN);
        }
        return CLAIRE_CLIENT_V2;
    }

    public static AcsesService getAcsesClient(String serverURI, final String AUTH_TOKEN) {
        if (ACSES_CLIENT == null) {
            setupAcsesClient(serverURI, AUTH_TOKEN);
        }
        return ACSES_CLIENT;
    }

    public static AppointmentService getAppointmentClient(String serverURI, final String AUTH_TOKEN) {
        if (APPOINTMENT_CLIENT == null) {
            setupAppointmentClient(serverURI, AUTH_TOKEN);
        }
        return APPOINTMENT_CLIENT;
    }

    public static CarService getCarClient(String serverURI, final String AUTH_TOKEN) {
        if (CAR_CLIENT == null) {
            setupCarClient(serverURI, AUTH_TOKEN);
        }
        return CAR_CLIENT;
    }

    /**
     * Dealer, desk, keylocker, sharebox and system getters follow the same lazy pattern, each with
     * its own field and setup method.
     */
    public static DealerService getDealerClient(String serverURI, String AUTH_TOKEN) {
        if (DEALER_CLIENT == null) {
            setupDealerClient(serverURI, AUTH_TOKEN);
        }
        return DEALER_CLIENT;
    }

    public static DeskService getDeskClient(String serverURI, String AUTH_TOKEN) {
        if (DESK_CLIENT == null) {
            setupDeskClient(serverURI, AUTH_TOKEN);
        }
        return DESK_CLIENT;
    }

    public static KeylockerService getKeylockerClient(String serverURI, String AUTH_TOKEN) {
        if (KEYLOCKER_CLIENT == null) {
            setupKeylockerClient(serverURI, AUTH_TOKEN);
        }
        return KEYLOCKER_CLIENT;
    }

    public static ShareboxService getShareboxClient(String serverURI, String AUTH_TOKEN) {
        if (SHAREBOX_CLIENT == null) {
            setupShareboxClient(serverURI, AUTH_TOKEN);
        }
        return SHAREBOX_CLIENT;
    }

    public static SystemService getSystemClient(String serverURI, String AUTH_TOKEN) {
        if (SYSTEM_CLIENT == null) {
            setupSystemClient(serverURI, AUTH_TOKEN);
        }
        return SYSTEM_CLIENT;
    }

    /**
     * Nulls the ten token-bearing proxies, so the next call to each getter rebuilds it with the
     * URI and token given then. RDW_CLIENT is left untouched.
     */
    public static void resetAuthClients() {
        AUTH_CLIENT = null;
        CLAIRE_CLIENT_V2 = null;
        ACSES_CLIENT = null;
        APPOINTMENT_CLIENT = null;
        CAR_CLIENT = null;
        DEALER_CLIENT = null;
        DESK_CLIENT = null;
        KEYLOCKER_CLIENT = null;
        SHAREBOX_CLIENT = null;
        SYSTEM_CLIENT = null;
    }

    /**
     * Lazily builds the RDW proxy, which sends appToken as an X-App-Token header rather than a
     * bearer token. Only the first appToken and serverURI take effect.
     */
    public static RDWService getRdwClient(String serverURI, final String appToken) {
        if (RDW_CLIENT == null) {
            setupRDWClient(serverURI, appToken);
        }
        return RDW_CLIENT;
    }

    /**
     * Only static members are used, and the private constructor keeps instances from being
     * created.
     */
    private ApiClient() {
    }

    // Body-level logging with the credential headers masked
    private static HttpLoggingInterceptor createLoggingInterceptor() {
        // BODY level logs headers and full request and response bodies. redactHeader masks the
        // values of the two named headers in the log, so the bearer token and app token are not
        // written out, while other headers and bodies still are.
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor().setLevel(Level.BODY);
        logging.redactHeader("Authorization");
        logging.redactHeader("X-App-Token");
        return logging;
    }

    /**
     * Builds the ClaireServiceV2 proxy. It sets only connect (10 s) and read (60 s) timeouts, so
     * writes use OkHttp's default, unlike the other token clients, which cap writes at 15 s.
     */
    private static void setupRestClientV2(String serverURI, final String AUTH_TOKEN) {
        Interceptor headerInterceptor = new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request originalRequest = chain.request();
                Request.Builder builder = originalRequest.newBuilder()
                        .addHeader("Authorization", "Bearer " + AUTH_TOKEN)
                        .addHeader("X-Claire-ClientVersion", "405")
                        .addHeader("X-Claire-ClientPlatform", "tablet")
                        .url(chain.request().url().toString().replace("%3D", "="));
                Request newRequest = builder.build();
                return chain.proceed(newRequest);
            }
        };
        // The header interceptor is added before the logger, so the logged request shows the
        // Authorization header (masked) and the client headers.
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder()
                .addNetworkInterceptor(headerInterceptor)
                .addNetworkInterceptor(createLoggingInterceptor())
                .connectTimeout(10L, TimeUnit.SECONDS)
                .readTimeout(60L, TimeUnit.SECONDS);
        OkHttpClient client = httpClient.build();
        Retrofit.Builder builder = new Retrofit.Builder().baseUrl(serverURI)
                .addConverterFactory(GsonConverterFactory.create())
                .client(client);
        Retrofit retrofit = builder.build();
        CLAIRE_CLIENT_V2 = retrofit.create(ClaireServiceV2.class);
    }

    /**
     * Same construction as setupRestClientV2 plus a 15 s write timeout. Unlike the proxy from
     * getAuthConnector, this AuthService sends the bearer token.
     */
    private static void setupAuthClient(String serverURI, final String AUTH_TOKEN) {
        Interceptor headerInterceptor = new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request originalRequest = chain.request();
                Request.Builder builder = originalRequest.newBuilder()
                        .addHeader("Authorization", "Bearer " + AUTH_TOKEN)
                        .addHeader("X-Claire-ClientVersion", "405")
                        .addHeader("X-Claire-ClientPlatform", "tablet")
                        .url(chain.request().url().toString().replace("%3D", "="));
                Request newRequest = builder.build();
                return chain.proceed(newRequest);
            }
        };
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder()
                .addNetworkInterceptor(headerInterceptor)
                .addNetworkInterceptor(createLoggingInterceptor())
                .connectTimeout(10L, TimeUnit.SECONDS)
                .writeTimeout(15L, TimeUnit.SECONDS)
                .readTimeout(60L, TimeUnit.SECONDS);
        OkHttpClient client = httpClient.build();
        // If serverURI lacks the trailing '/' or is not a valid HTTP URL, baseUrl throws, the
        // exception leaves through getAuthClient, and nothing is stored.
        Retrofit.Builder builder = new Retrofit.Builder().baseUrl(serverURI)
                .addConverterFactory(GsonConverterFactory.create())
                .client(client);
        Retrofit retrofit = builder.build();
        // The field is assigned only after every step has succeeded, so a failed setup leaves it
        // null and the next getAuthClient call tries again.
        AUTH_CLIENT = retrofit.create(AuthService.class);
    }

    /**
     * Builds the AcsesService proxy with the same headers, %3D rewrite, masked logging and
     * 10/15/60 s connect, write and read timeouts as setupAuthClient.
     */
    private static void setupAcsesClient(String serverURI, final String AUTH_TOKEN) {
        Interceptor headerInterceptor = new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request originalRequest = chain.request();
                Request.Builder builder = originalRequest.newBuilder()
                        .addHeader("Authorization", "Bearer " + AUTH_TOKEN)
                        .addHeader("X-Claire-ClientVersion", "405")
                        .addHeader("X-Claire-ClientPlatform", "tablet")
                        .url(chain.request().url().toString().replace("%3D", "="));
                Request newRequest = builder.build();
                return chain.proceed(newRequest);
            }
        };
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder()
                .addNetworkInterceptor(headerInterceptor)
                .addNetworkInterceptor(createLoggingInterceptor())
                .connectTimeout(10L, TimeUnit.SECONDS)
                .writeTimeout(15L, TimeUnit.SECONDS)
                .readTimeout(60L, TimeUnit.SECONDS);
        OkHttpClient client = httpClient.build();
        Retrofit.Builder builder = new Retrofit.Builder().baseUrl(serverURI)
                .addConverterFactory(GsonConverterFactory.create())
                .client(client);
        Retrofit retrofit = builder.build();
        ACSES_CLIENT = retrofit.create(AcsesService.class);
    }

    /**
     * Builds the AppointmentService proxy, whose endpoints post map bodies, with the same
     * interceptors and timeouts as the other token clients.
     */
    private static void setupAppointmentClient(String serverURI, final String AUTH_TOKEN) {
        Interceptor headerInterceptor = new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request originalRequest = chain.request();
                Request.Builder builder = originalRequest.newBuilder()
                        .addHeader("Authorization", "Bearer " + AUTH_TOKEN)
                        .addHeader("X-Claire-ClientVersion", "405")
                        .addHeader("X-Claire-ClientPlatform", "tablet")
                        .url(chain.request().url().toString().replace("%3D", "="));
                Request newRequest = builder.build();
                return chain.proceed(newRequest);
            }
        };
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder()
                .addNetworkInterceptor(headerInterceptor)
                .addNetworkInterceptor(createLoggingInterceptor())
                .connectTimeout(10L, TimeUnit.SECONDS)
                .writeTimeout(15L, TimeUnit.SECONDS)
                .readTimeout(60L, TimeUnit.SECONDS);
        OkHttpClient client = httpClient.build();
        Retrofit.Builder builder = new Retrofit.Builder().baseUrl(serverURI)
                .addConverterFactory(GsonConverterFactory.create())
                .client(client);
        Retrofit retrofit = builder.build();
        APPOINTMENT_CLIENT = retrofit.create(AppointmentService.class);
    }

    /**
     * Builds the CarService proxy. Its integer-map body is serialised by the same Gson converter
     * used by every client here.
     */
    private static void setupCarClient(String serverURI, final String AUTH_TOKEN) {
        Interceptor headerInterceptor = new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request originalRequest = chain.request();
                Request.Builder builder = originalRequest.newBuilder()
                        .addHeader("Authorization", "Bearer " + AUTH_TOKEN)
                        .addHeader("X-Claire-ClientVersion", "405")
                        .addHeader("X-Claire-ClientPlatform", "tablet")
                        .url(chain.request().url().toString().replace("%3D", "="));
                Request newRequest = builder.build();
                return chain.proceed(newRequest);
            }
        };
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder()
                .addNetworkInterceptor(headerInterceptor)
                .addNetworkInterceptor(createLoggingInterceptor())
                .connectTimeout(10L, TimeUnit.SECONDS)
                .writeTimeout(15L, TimeUnit.SECONDS)
                .readTimeout(60L, TimeUnit.SECONDS);
        OkHttpClient client = httpClient.build();
        Retrofit.Builder builder = new Retrofit.Builder().baseUrl(serverURI)
                .addConverterFactory(GsonConverterFactory.create())
                .client(client);
        Retrofit retrofit = builder.build();
        CAR_CLIENT = retrofit.create(CarService.class);
    }

    /**
     * Builds the DealerService proxy. getDealerClient passes a non-final token, which is copied
     * into this final parameter so the anonymous interceptor can capture it.
     */
    private static void setupDealerClient(String serverURI, final String AUTH_TOKEN) {
        Interceptor headerInterceptor = new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request originalRequest = chain.request();
                Request.Builder builder = originalRequest.newBuilder()
                        .addHeader("Authorization", "Bearer " + AUTH_TOKEN)
                        .addHeader("X-Claire-ClientVersion", "405")
                        .addHeader("X-Claire-ClientPlatform", "tablet")
                        .url(chain.request().url().toString().replace("%3D", "="));
                Request newRequest = builder.build();
                return chain.proceed(newRequest);
            }
        };
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder()
                .addNetworkInterceptor(headerInterceptor)
                .addNetworkInterceptor(createLoggingInterceptor())
                .connectTimeout(10L, TimeUnit.SECONDS)
                .writeTimeout(15L, TimeUnit.SECONDS)
                .readTimeout(60L, TimeUnit.SECONDS);
        OkHttpClient client = httpClient.build();
        Retrofit.Builder builder = new Retrofit.Builder().baseUrl(serverURI)
                .addConverterFactory(GsonConverterFactory.create())
                .client(client);
        Retrofit retrofit = builder.build();
        DEALER_CLIENT = retrofit.create(DealerService.class);
    }

    /**
     * Builds the DeskService proxy with the shared bearer, client-version and platform headers.
     */
    private static void setupDeskClient(String serverURI, final String AUTH_TOKEN) {
        Interceptor headerInterceptor = new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request originalRequest = chain.request();
                Request.Builder builder = originalRequest.newBuilder()
                        .addHeader("Authorization", "Bearer " + AUTH_TOKEN)
                        .addHeader("X-Claire-ClientVersion", "405")
                        .addHeader("X-Claire-ClientPlatform", "tablet")
                        .url(chain.request().url().toString().replace("%3D", "="));
                Request newRequest = builder.build();
                return chain.proceed(newRequest);
            }
        };
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder()
                .addNetworkInterceptor(headerInterceptor)
                .addNetworkInterceptor(createLoggingInterceptor())
                .connectTimeout(10L, TimeUnit.SECONDS)
                .writeTimeout(15L, TimeUnit.SECONDS)
                .readTimeout(60L, TimeUnit.SECONDS);
        OkHttpClient client = httpClient.build();
        Retrofit.Builder builder = new Retrofit.Builder().baseUrl(serverURI)
                .addConverterFactory(GsonConverterFactory.create())
                .client(client);
        Retrofit retrofit = builder.build();
        DESK_CLIENT = retrofit.create(DeskService.class);
    }

    /**
     * Builds the KeylockerService proxy. A 60 s read timeout means a stalled response fails with a
     * timeout IOException after a minute of no data.
     */
    private static void setupKeylockerClient(String serverURI, final String AUTH_TOKEN) {
        Interceptor headerInterceptor = new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request originalRequest = chain.request();
                Request.Builder builder = originalRequest.newBuilder()
                        .addHeader("Authorization", "Bearer " + AUTH_TOKEN)
                        .addHeader("X-Claire-ClientVersion", "405")
                        .addHeader("X-Claire-ClientPlatform", "tablet")
                        .url(chain.request().url().toString().replace("%3D", "="));
                Request newRequest = builder.build();
                return chain.proceed(newRequest);
            }
        };
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder()
                .addNetworkInterceptor(headerInterceptor)
                .addNetworkInterceptor(createLoggingInterceptor())
                .connectTimeout(10L, TimeUnit.SECONDS)
                .writeTimeout(15L, TimeUnit.SECONDS)
                .readTimeout(60L, TimeUnit.SECONDS);
        OkHttpClient client = httpClient.build();
        Retrofit.Builder builder = new Retrofit.Builder().baseUrl(serverURI)
                .addConverterFactory(GsonConverterFactory.create())
                .client(client);
        Retrofit retrofit = builder.build();
        KEYLOCKER_CLIENT = retrofit.create(KeylockerService.class);
    }

    /**
     * Builds the ShareboxService proxy with the same interceptor chain and timeouts as the other
     * token clients.
     */
    private static void setupShareboxClient(String serverURI, final String AUTH_TOKEN) {
        Interceptor headerInterceptor = new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request originalRequest = chain.request();
                Request.Builder builder = originalRequest.newBuilder()
                        .addHeader("Authorization", "Bearer " + AUTH_TOKEN)
                        .addHeader("X-Claire-ClientVersion", "405")
                        .addHeader("X-Claire-ClientPlatform", "tablet")
                        .url(chain.request().url().toString().replace("%3D", "="));
                Request newRequest = builder.build();
                return chain.proceed(newRequest);
            }
        };
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder()
                .addNetworkInterceptor(headerInterceptor)
                .addNetworkInterceptor(createLoggingInterceptor())
                .connectTimeout(10L, TimeUnit.SECONDS)
                .writeTimeout(15L, TimeUnit.SECONDS)
                .readTimeout(60L, TimeUnit.SECONDS);
        OkHttpClient client = httpClient.build();
        Retrofit.Builder builder = new Retrofit.Builder().baseUrl(serverURI)
                .addConverterFactory(GsonConverterFactory.create())
                .client(client);
        Retrofit retrofit = builder.build();
        SHAREBOX_CLIENT = retrofit.create(ShareboxService.class);
    }

    /**
     * Builds the SystemService proxy, the last of the ten clients that resetAuthClients clears.
     */
    private static void setupSystemClient(String serverURI, final String AUTH_TOKEN) {
        Interceptor headerInterceptor = new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request originalRequest = chain.request();
                Request.Builder builder = originalRequest.newBuilder()
                        .addHeader("Authorization", "Bearer " + AUTH_TOKEN)
                        .addHeader("X-Claire-ClientVersion", "405")
                        .addHeader("X-Claire-ClientPlatform", "tablet")
                        .url(chain.request().url().toString().replace("%3D", "="));
                Request newRequest = builder.build();
                return chain.proceed(newRequest);
            }
        };
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder()
                .addNetworkInterceptor(headerInterceptor)
                .addNetworkInterceptor(createLoggingInterceptor())
                .connectTimeout(10L, TimeUnit.SECONDS)
                .writeTimeout(15L, TimeUnit.SECONDS)
                .readTimeout(60L, TimeUnit.SECONDS);
        OkHttpClient client = httpClient.build();
        Retrofit.Builder builder = new Retrofit.Builder().baseUrl(serverURI)
                .addConverterFactory(GsonConverterFactory.create())
                .client(client);
        Retrofit retrofit = builder.build();
        SYSTEM_CLIENT = retrofit.create(SystemService.class);
    }

    /**
     * Builds the RDW proxy with 30 s connect, write and read timeouts. It adds only X-App-Token,
     * sending neither the client headers nor a bearer token, and does no %3D rewriting.
     */
    private static void setupRDWClient(String serverURI, final String appToken) {
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder()
                .connectTimeout(30L, TimeUnit.SECONDS)
                .writeTimeout(30L, TimeUnit.SECONDS)
                .readTimeout(30L, TimeUnit.SECONDS)
                .addNetworkInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        Request originalRequest = chain.request();
                        Request.Builder builder = originalRequest.newBuilder()
                                .addHeader("X-App-Token", appToken);
                        Request newRequest = builder.build();
                        return chain.proceed(newRequest);
                    }
                })
                .addNetworkInterceptor(createLoggingInterceptor());

        // Only below Android 10 (API 29) does the client get its own SSL socket factory and
        // hostname verifier. From that version on, OkHttp's platform defaults are used unchanged.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            try {
                // Create a trust manager that validates certificate chains against the system store
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // A null KeyStore makes the factory load the platform's default trusted CA
                // certificates. The first manager is cast to X509TrustManager, and a
                // ClassCastException would land in the catch below.
                tmf.init((java.security.KeyStore) null);
                final X509TrustManager systemTrustManager = (X509TrustManager) tmf.getTrustManagers()[0];
                // Wraps the system manager. Server chains go to its checkServerTrusted, which
                // throws CertificateException and aborts the handshake when the chain does not
                // lead to a trusted CA, and the accepted issuers are taken from it as well.
                final TrustManager[] trustAllCerts = new TrustManager[]{
                        new X509TrustManager() {
                            @Override
                            public void checkClientTrusted(java.security.cert.X509Certificate[] chain, String authType) {
                            }

                            @Override
                            public void checkServerTrusted(java.security.cert.X509Certificate[] chain, String authType) throws java.security.cert.CertificateException {
                                systemTrustManager.checkServerTrusted(chain, authType);
                            }

                            @Override
                            public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                                return systemTrustManager.getAcceptedIssuers();
                            }
                        }
                };

                // Install the trust manager
                final SSLContext sslContext = SSLContext.getInstance("SSL");
                // Null key managers means no client certificate is offered. The SecureRandom
                // supplies the randomness for the TLS handshake.
                sslContext.init(null, trustAllCerts, new java.security.SecureRandom());
                // OkHttp takes the trust manager alongside the socket factory for its
                // certificate-chain handling. The same wrapper is passed so both use the system CA
                // checks.
                httpClient.sslSocketFactory(sslContext.getSocketFactory(), (X509TrustManager) trustAllCerts[0]);
                httpClient.hostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        // Hostname checks go to the platform's default verifier, so a certificate
                        // issued for a different host fails the connection.
                        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                    }
                });
            } catch (Exception ignored) {
            }
        }
        // Any exception in the TLS setup is swallowed. The client is then built with whatever TLS
        // settings were applied before the failure, and OkHttp's defaults otherwise.
        OkHttpClient client = httpClient.build();

        Retrofit.Builder builder = new Retrofit.Builder()
                .baseUrl(serverURI)
                .addConverterFactory(GsonConverterFactory.create())
                .client(client);
        Retrofit retrofit = builder.build();
        // Stored only after every step succeeds, so an exception from baseUrl or build leaves
        // RDW_CLIENT null and the next getRdwClient call retries.
        RDW_CLIENT = retrofit.create(RDWService.class);
    }
}
