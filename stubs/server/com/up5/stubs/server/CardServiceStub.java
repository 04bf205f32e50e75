/*
 * Stand-in for the app's remote card service (RemoteFacade.UP5_HOST), which can't be reached.
 * Not the real service: a small in-memory replacement, a plain Java program on the JDK's HTTP
 * server, that answers the endpoints RemoteFacade posts to, for runs and tests.
 */
package com.up5.stubs.server;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.json.JsonReadFeature;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The card service on 127.0.0.1. Form posts (and multipart for createOwnCard) to /mvc/<action>,
 * JSON answers as RemoteFacade reads them, 404 with an empty body for "none"; uploaded photos are
 * served at GET /photo/<name>. All state lives in memory and starts empty with every start().
 */
public final class CardServiceStub {

    private static final String JSON = "application/json; charset=UTF-8";
    private static final String TEXT = "text/plain; charset=UTF-8";

    private static HttpServer server;
    private static ExecutorService executor;

    private final CardStore store;
    private final ObjectMapper mapper;

    /** One per start(), with empty state; reached only through the HTTP handler. */
    private CardServiceStub() {
        store = new CardStore();
        // Reads cards the way RemoteFacade writes and reads them.
        mapper = JsonMapper.builder()
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                .enable(JsonReadFeature.ALLOW_UNQUOTED_FIELD_NAMES)
                .build();
    }

    /**
     * Starts the service on 127.0.0.1 with empty state; a running one is stopped first.
     *
     * @param port the port, 0 for any free one
     * @return the bound port
     */
    public static synchronized int start(int port) {
        stop();
        CardServiceStub service = new CardServiceStub();
        try {
            HttpServer created = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            created.createContext("/", service::handle);
            ExecutorService threads = Executors.newCachedThreadPool(runnable -> {
                Thread thread = new Thread(runnable, "card-service-stub");
                thread.setDaemon(true);
                return thread;
            });
            created.setExecutor(threads);
            created.start();
            server = created;
            executor = threads;
            return created.getAddress().getPort();
        } catch (IOException e) {
            throw new UncheckedIOException("Can't bind 127.0.0.1:" + port, e);
        }
    }

    /** Stops the running service, if any, and drops its state. */
    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    /** Runs the service until the process ends; the port is the first argument, 8085 by default. */
    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8085;
        int bound = start(port);
        System.out.println("Card service stand-in on http://127.0.0.1:" + bound);
    }

    // ---- HTTP ----

    /** A response to send: status, content type and body (null for none). */
    private static final class Reply {
        final int status;
        final String contentType;
        final byte[] body;

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        static Reply notFound() {
            return new Reply(404, null, null);
        }

        static Reply text(int status, String message) {
            return new Reply(status, TEXT, message.getBytes(StandardCharsets.UTF_8));
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            reply = route(exchange);
        } catch (IllegalArgumentException e) {
            reply = Reply.text(400, String.valueOf(e.getMessage()));
        } catch (IllegalStateException e) {
            reply = Reply.text(503, String.valueOf(e.getMessage()));
        } catch (Exception e) {
            System.err.println("card service stub: " + exchange.getRequestURI() + ": " + e);
            reply = Reply.text(500, e.toString());
        }
        try {
            if (reply.contentType != null) {
                exchange.getResponseHeaders().set("Content-Type", reply.contentType);
            }
            boolean head = "HEAD".equals(exchange.getRequestMethod());
            if (reply.body == null || head) {
                exchange.sendResponseHeaders(reply.status, -1);
            } else {
                exchange.sendResponseHeaders(reply.status, reply.body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(reply.body);
                }
            }
        } finally {
            exchange.close();
        }
    }

    private Reply route(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/photo/")) {
            if (!"GET".equals(method) && !"HEAD".equals(method)) {
                return Reply.text(405, "GET only");
            }
            CardStore.Photo photo = store.getPhoto(path.substring("/photo/".length()));
            return photo == null ? Reply.notFound() : new Reply(200, photo.contentType, photo.bytes);
        }
        if (path.startsWith("/mvc/")) {
            if (!"POST".equals(method) && !"GET".equals(method)) {
                return Reply.text(405, "POST or GET only");
            }
            byte[] body;
            try (var in = exchange.getRequestBody()) {
                body = in.readAllBytes();
            }
            FormData form = FormData.parse(exchange.getRequestURI().getRawQuery(),
                    exchange.getRequestHeaders().getFirst("Content-Type"), body);
            return action(path.substring("/mvc/".length()), form);
        }
        return Reply.notFound();
    }

    private Reply action(String action, FormData form) throws IOException {
        switch (action) {
            case "register":
                return quoted(store.register(form.get("username"), form.get("password"), form.get("origin")));
            case "login":
                return quoted(store.login(form.get("username"), form.get("password")));
            case "loginWith":
                return quoted(store.loginWith(form.get("username"), form.get("origin")));
            case "createOwnCard":
                return createOwnCard(form);
            case "getCard":
                return json(store.getCard(form.get("cardUid")));
            case "getCardByUrl":
                return json(store.getCardByUrl(form.get("cardUrl")));
            case "createRefCard":
                return json(store.createRefCard(form.get("cardUid"), form.get("userUid")));
            case "listOwnCards":
                return json(store.listOwnCards(form.get("userUid")));
            case "listRefCards":
                return json(store.listRefCards(form.get("userUid")));
            case "removeOwnCard":
                return result(store.removeOwnCard(form.get("userUid"), form.get("cardUid")));
            case "removeRefCard":
                return result(store.removeRefCard(form.get("userUid"), form.get("cardUid")));
            case "testNickname": {
                CardStore.NicknameTest test = store.testNickname(form.get("nickname"));
                Map<String, Object> answer = new LinkedHashMap<>();
                answer.put("free", test.free);
                answer.put("suggestions", test.suggestions);
                return json(answer);
            }
            case "updateNickname": {
                Boolean successful = store.updateNickname(form.get("cardUid"), form.get("nickname"));
                return successful == null ? Reply.notFound() : result(successful);
            }
            case "startCardSession":
                return uid(store.startCardSession(form.get("userUid"), form.get("cardUid"),
                        form.get("refId"), form.get("refOs")));
            case "addSessionCard":
                return json(store.addSessionCard(form.get("sessionUid"), form.get("userUid"), form.get("cardUid"),
                        form.get("refId"), form.get("refOs")));
            case "listSessionCards":
                return json(store.listSessionCards(form.get("sessionUid"), form.get("userUid")));
            case "stopSession":
                return uid(store.stopSession(form.get("sessionUid"), form.get("userUid")));
            default:
                return Reply.notFound();
        }
    }

    private Reply createOwnCard(FormData form) throws IOException {
        String cardValue = form.get("cardValue");
        if (cardValue == null || cardValue.isEmpty()) {
            throw new IllegalArgumentException("cardValue is required");
        }
        CardJson posted;
        try {
            posted = mapper.readValue(cardValue, CardJson.class);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("cardValue is no card: " + e.getOriginalMessage(), e);
        }
        FormData.FilePart photo = form.getFile("photo");
        FormData.FilePart userpic = form.getFile("userpic");
        return quoted(store.saveOwnCard(form.get("userUid"), posted,
                photo == null ? null : photo.bytes, userpic == null ? null : userpic.bytes));
    }

    /** A value as JSON (a card, a card list, a map), or 404 for null. */
    private Reply json(Object value) throws IOException {
        return value == null ? Reply.notFound() : new Reply(200, JSON, mapper.writeValueAsBytes(value));
    }

    /** A uid as a quoted JSON string, or 404 for null. */
    private Reply quoted(String uid) throws IOException {
        return json(uid);
    }

    /** {"uid":"<uid>"}, or 404 for null. */
    private Reply uid(String uid) throws IOException {
        return uid == null ? Reply.notFound() : json(Map.of("uid", uid));
    }

    /** {"successful":<bool>}. */
    private Reply result(boolean successful) throws IOException {
        return json(Map.of("successful", successful));
    }
}
