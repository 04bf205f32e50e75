/*
 * Stand-in for the app's remote card service (RemoteFacade.UP5_HOST), which can't be reached.
 * Not the real service: a small in-memory replacement, a plain Java program on the JDK's HTTP
 * server, that answers the endpoints RemoteFacade posts to, for runs and tests.
 */
package com.up5.stubs.server;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The card service on 127.0.0.1: form posts (multipart for createOwnCard) to /mvc/<action>, JSON
 * answers as RemoteFacade reads them, 404 with an empty body for "none", uploaded photos at
 * GET /photo/<name>. State lives in memory, empty at every start(); requests are handled one at a
 * time on the server's dispatcher thread.
 */
public final class CardServiceStub {

    /** A card in the JSON shape of the app's CardStub; owner (not public) is not written. */
    public static final class Card {
        public String uid, name, nickname, position, address, photo, userpic, actions;
        String owner;
    }

    private static HttpServer server;

    private final ObjectMapper mapper = new ObjectMapper();
    private final Map<String, String> userUids = new HashMap<>();   // name -> uid
    private final Map<String, String> passwords = new HashMap<>();  // name -> password
    private final Map<String, Card> cards = new LinkedHashMap<>();  // uid -> card, oldest first
    private final Map<String, Set<String>> refCards = new HashMap<>();  // user uid -> saved card uids
    private final Map<String, byte[]> photos = new HashMap<>();
    private final Map<String, Set<String>> sessions = new HashMap<>();  // PIN -> card uids
    private final Random random = new Random();

    /** Starts the service with empty state (stopping a running one); port 0 takes a free one. */
    public static synchronized int start(int port) {
        stop();
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/", new CardServiceStub()::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** Runs the service until the process ends; the port is the first argument, 8085 by default. */
    public static void main(String[] args) {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8085);
        System.out.println("Card service stand-in on http://127.0.0.1:" + port);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        byte[] out;
        try {
            if (path.startsWith("/photo/")) {
                out = photos.get(path.substring("/photo/".length()));
            } else {
                String type = exchange.getRequestHeaders().getFirst("Content-Type");
                Map<String, Object> form = parse(type, exchange.getRequestBody().readAllBytes());
                Object answer = action(path.substring(path.lastIndexOf('/') + 1), form);
                out = answer == null ? null : mapper.writeValueAsBytes(answer);
            }
        } catch (Exception e) {
            status = 500;
            out = e.toString().getBytes(StandardCharsets.UTF_8);
        }
        if (out == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(status, out.length);
            exchange.getResponseBody().write(out);
        }
        exchange.close();
    }

    /** The answer to write as JSON, or null for 404. */
    private Object action(String action, Map<String, Object> form) throws IOException {
        String user = (String) form.get("userUid");
        String cardUid = (String) form.get("cardUid");
        String name = (String) form.get("username");
        String nickname = (String) form.get("nickname");
        String pin = (String) form.get("sessionUid");
        switch (action) {
            case "register":
                if (userUids.containsKey(name)) {
                    return null;
                }
                passwords.put(name, (String) form.get("password"));
                userUids.put(name, newId());
                return userUids.get(name);
            case "login":
                return passwords.containsKey(name) && passwords.get(name).equals(form.get("password"))
                        ? userUids.get(name) : null;
            case "loginWith":
                return userUids.get(name);
            case "createOwnCard":
                return createOwnCard(user, mapper.readValue((String) form.get("cardValue"), Card.class),
                        (byte[]) form.get("photo"), (byte[]) form.get("userpic"));
            case "getCard":
                return cards.get(cardUid);
            case "getCardByUrl": {
                // http://cards.example/id/<uid> or http://cards.example/<nickname>
                String rest = ((String) form.get("cardUrl")).replaceFirst("^\\w+://[^/]*/?", "");
                return rest.startsWith("id/") ? cards.get(rest.substring(3)) : byNickname(rest);
            }
            case "createRefCard": {
                Card card = cards.get(cardUid);
                if (card != null && !card.owner.equals(user)) {
                    refCards.computeIfAbsent(user, k -> new LinkedHashSet<>()).add(cardUid);
                }
                return card;
            }
            case "listOwnCards":
                return cards.values().stream().filter(card -> card.owner.equals(user)).toList();
            case "listRefCards":
                return refCards.getOrDefault(user, Set.of()).stream()
                        .map(cards::get).filter(card -> card != null).toList();
            case "removeOwnCard": {
                Card card = cards.get(cardUid);
                boolean mine = card != null && card.owner.equals(user);
                if (mine) {
                    cards.remove(cardUid);
                }
                return Map.of("successful", mine);
            }
            case "removeRefCard":
                return Map.of("successful", refCards.getOrDefault(user, new LinkedHashSet<>()).remove(cardUid));
            case "testNickname": {
                List<String> suggestions = new ArrayList<>();
                for (int i = 1; suggestions.size() < 3; i++) {
                    if (byNickname(nickname + i) == null) {
                        suggestions.add(nickname + i);
                    }
                }
                return Map.of("free", byNickname(nickname) == null, "suggestions", suggestions);
            }
            case "updateNickname": {
                Card card = cards.get(cardUid);
                if (card == null) {
                    return null;
                }
                Card holder = byNickname(nickname);
                if (holder != null && holder != card) {
                    return Map.of("successful", false);
                }
                card.nickname = nickname.isEmpty() ? null : nickname;
                return Map.of("successful", true);
            }
            case "startCardSession": {
                if (!cards.containsKey(cardUid)) {
                    return null;
                }
                do {
                    pin = String.valueOf(10000 + random.nextInt(10000)).substring(1);
                } while (sessions.containsKey(pin));
                sessions.put(pin, new LinkedHashSet<>(List.of(cardUid)));
                return Map.of("uid", pin);
            }
            case "addSessionCard":
                if (!sessions.containsKey(pin) || !cards.containsKey(cardUid)) {
                    return null;
                }
                sessions.get(pin).add(cardUid);
                return otherCards(pin, user);
            case "listSessionCards":
                return sessions.containsKey(pin) ? otherCards(pin, user) : null;
            case "stopSession":
                return sessions.remove(pin) == null ? null : Map.of("uid", pin);
            default:
                return null;
        }
    }

    /** Creates the posted card, or replaces the card of its uid; uploaded files become its photos. */
    private String createOwnCard(String user, Card posted, byte[] photo, byte[] userpic) {
        Card old = posted.uid == null ? null : cards.get(posted.uid);
        if (old == null) {
            posted.uid = newId();
        }
        posted.owner = user;
        if (posted.nickname != null && byNickname(posted.nickname) != null && byNickname(posted.nickname) != old) {
            posted.nickname = old == null ? null : old.nickname;  // taken by another card
        }
        if (photo != null) {
            posted.photo = newId();
            photos.put(posted.photo, photo);
        }
        if (userpic != null) {
            posted.userpic = newId();
            photos.put(posted.userpic, userpic);
        }
        cards.put(posted.uid, posted);
        return posted.uid;
    }

    private Card byNickname(String nickname) {
        return cards.values().stream().filter(card -> !nickname.isEmpty() && nickname.equals(card.nickname))
                .findFirst().orElse(null);
    }

    /** The session's cards of users other than this one. */
    private List<Card> otherCards(String pin, String user) {
        return sessions.get(pin).stream().map(cards::get)
                .filter(card -> card != null && !card.owner.equals(user)).toList();
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * The posted fields: form posts are decoded in the charset their content type names
     * (ISO-8859-1 when it names none); createOwnCard's multipart text parts are UTF-8 and its file
     * parts are kept as bytes.
     */
    private static Map<String, Object> parse(String type, byte[] body) {
        Map<String, Object> form = new HashMap<>();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        Matcher boundary = Pattern.compile("boundary=([^;]+)").matcher(type == null ? "" : type);
        if (!boundary.find()) {
            Matcher charset = Pattern.compile("charset=([^;]+)").matcher(type == null ? "" : type);
            Charset formCharset = charset.find() ? Charset.forName(charset.group(1).trim()) : StandardCharsets.ISO_8859_1;
            for (String pair : text.split("&")) {
                String[] nameValue = pair.split("=", 2);
                form.put(URLDecoder.decode(nameValue[0], formCharset),
                        nameValue.length < 2 ? "" : URLDecoder.decode(nameValue[1], formCharset));
            }
            return form;
        }
        for (String part : text.split("\r\n--" + Pattern.quote(boundary.group(1)))) {
            int end = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(part);
            if (end < 0 || !name.find() || name.start() > end) {
                continue;
            }
            byte[] content = part.substring(end + 4).getBytes(StandardCharsets.ISO_8859_1);
            boolean file = part.substring(0, end).contains("filename=");
            form.put(name.group(1), file ? content : new String(content, StandardCharsets.UTF_8));
        }
        return form;
    }
}
