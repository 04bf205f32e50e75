/*
 * Part of the stand-in for the app's remote card service (RemoteFacade.UP5_HOST), which can't be
 * reached. Not the real service: a small in-memory replacement for runs and tests.
 */
package com.up5.stubs.server;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * The service's state, all in memory: users, cards with their owners and nicknames, the cards each
 * user saved (ref cards), uploaded photos and PIN sessions. Every method is synchronized on the
 * store, so the HTTP threads can share one. Methods answer null for "not found" (the HTTP layer
 * turns that into 404) and throw IllegalArgumentException for a malformed request.
 */
final class CardStore {

    /** Characters a nickname may have, so the link http://cards.example/<nickname> stays a plain path. */
    private static final Pattern NICKNAME = Pattern.compile("[A-Za-z0-9._-]+");
    /** First path segments of other links, never nicknames. */
    private static final Set<String> RESERVED_NICKNAMES = Set.of("id", "mvc", "photo");
    private static final int SUGGESTION_COUNT = 3;
    private static final int PIN_COUNT = 10000;

    /** A stored photo: its bytes and the content type read from them. */
    static final class Photo {
        final byte[] bytes;
        final String contentType;

        Photo(byte[] bytes, String contentType) {
            this.bytes = bytes;
            this.contentType = contentType;
        }
    }

    /** The answer of testNickname. */
    static final class NicknameTest {
        final boolean free;
        final List<String> suggestions;

        NicknameTest(boolean free, List<String> suggestions) {
            this.free = free;
            this.suggestions = suggestions;
        }
    }

    private static final class User {
        final String uid;
        final String name;
        final byte[] salt;
        final byte[] passwordHash;
        final String origin;

        User(String uid, String name, byte[] salt, byte[] passwordHash, String origin) {
            this.uid = uid;
            this.name = name;
            this.salt = salt;
            this.passwordHash = passwordHash;
            this.origin = origin;
        }
    }

    private static final class StoredCard {
        final String ownerUid;
        final CardJson value;

        StoredCard(String ownerUid, CardJson value) {
            this.ownerUid = ownerUid;
            this.value = value;
        }
    }

    private static final class SessionEntry {
        final String userUid;
        final String cardUid;
        final String refId;
        final String refOs;

        SessionEntry(String userUid, String cardUid, String refId, String refOs) {
            this.userUid = userUid;
            this.cardUid = cardUid;
            this.refId = refId;
            this.refOs = refOs;
        }
    }

    private final Map<String, User> usersByName = new HashMap<>();
    private final Map<String, User> usersByUid = new HashMap<>();
    /** Cards by uid, in the order they were created. */
    private final Map<String, StoredCard> cards = new LinkedHashMap<>();
    /** Card uid by lower-case nickname: nicknames are unique regardless of case. */
    private final Map<String, String> nicknames = new HashMap<>();
    /** Uids of the cards each user saved, by user uid, in the order saved. */
    private final Map<String, Set<String>> refCards = new HashMap<>();
    private final Map<String, Photo> photos = new HashMap<>();
    /** Open sessions by PIN, each with the cards added to it in order. */
    private final Map<String, List<SessionEntry>> sessions = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    // ---- users ----

    /** The new user's uid, or null when the name is taken. */
    synchronized String register(String name, String password, String origin) {
        if (name == null || name.trim().isEmpty()) {
            throw new IllegalArgumentException("username is required");
        }
        if (usersByName.containsKey(name)) {
            return null;
        }
        byte[] salt = new byte[16];
        random.nextBytes(salt);
        User user = new User(newId(), name, salt, hash(salt, password), origin);
        usersByName.put(name, user);
        usersByUid.put(user.uid, user);
        return user.uid;
    }

    /** The user's uid, or null for an unknown name or a wrong password. */
    synchronized String login(String name, String password) {
        User user = name == null ? null : usersByName.get(name);
        if (user == null || !MessageDigest.isEqual(user.passwordHash, hash(user.salt, password))) {
            return null;
        }
        return user.uid;
    }

    /** The uid of a known user signing in through another service, or null for an unknown name. */
    synchronized String loginWith(String name, String origin) {
        User user = name == null ? null : usersByName.get(name);
        return user == null ? null : user.uid;
    }

    // ---- own cards ----

    /**
     * Creates the posted card for the user, or updates it when its uid is one of the user's cards.
     * Uploaded photo / userpic bytes are stored and the card refers to them by file name. The
     * posted nickname is taken when it is valid and free (empty clears it).
     *
     * @return the card's uid, or null for an unknown user or a card of another user
     */
    synchronized String saveOwnCard(String userUid, CardJson posted, byte[] photo, byte[] userpic) {
        if (posted == null) {
            throw new IllegalArgumentException("cardValue is required");
        }
        if (userUid == null || !usersByUid.containsKey(userUid)) {
            return null;
        }
        StoredCard stored = posted.getUid() == null ? null : cards.get(posted.getUid());
        if (stored != null && !stored.ownerUid.equals(userUid)) {
            return null;
        }
        CardJson value;
        if (stored == null) {
            value = new CardJson();
            value.setUid(newId());
            stored = new StoredCard(userUid, value);
            cards.put(value.getUid(), stored);
        } else {
            value = stored.value;
        }
        value.setName(posted.getName());
        value.setPosition(posted.getPosition());
        value.setAddress(posted.getAddress());
        value.setActions(posted.getActions());
        value.setPhoto(photo != null ? storePhoto(photo) : posted.getPhoto());
        value.setUserpic(userpic != null ? storePhoto(userpic) : posted.getUserpic());
        String nickname = posted.getNickname();
        if (nickname == null || nickname.isEmpty() || isNicknameFreeFor(nickname, value.getUid())) {
            setNickname(value, nickname);
        }
        return value.getUid();
    }

    /** The user's own cards, oldest first, or null for an unknown user. */
    synchronized List<CardJson> listOwnCards(String userUid) {
        if (userUid == null || !usersByUid.containsKey(userUid)) {
            return null;
        }
        List<CardJson> result = new ArrayList<>();
        for (StoredCard card : cards.values()) {
            if (card.ownerUid.equals(userUid)) {
                result.add(card.value.copy());
            }
        }
        return result;
    }

    /**
     * Deletes one of the user's cards, with its nickname, from every user's saved cards and from
     * open sessions. False when the card is not the user's.
     */
    synchronized boolean removeOwnCard(String userUid, String cardUid) {
        StoredCard card = cardUid == null ? null : cards.get(cardUid);
        if (card == null || !card.ownerUid.equals(userUid)) {
            return false;
        }
        setNickname(card.value, null);
        cards.remove(cardUid);
        for (Set<String> saved : refCards.values()) {
            saved.remove(cardUid);
        }
        for (List<SessionEntry> entries : sessions.values()) {
            entries.removeIf(entry -> entry.cardUid.equals(cardUid));
        }
        return true;
    }

    // ---- reading cards ----

    /** The card, or null when there is none with that uid. */
    synchronized CardJson getCard(String cardUid) {
        StoredCard card = cardUid == null ? null : cards.get(cardUid);
        return card == null ? null : card.value.copy();
    }

    /**
     * The card a link names: http://cards.example/id/<uid> or http://cards.example/<nickname>
     * (a single segment that is no nickname is tried as a uid). Null when it names no card.
     */
    synchronized CardJson getCardByUrl(String cardUrl) {
        if (cardUrl == null) {
            return null;
        }
        String path;
        try {
            path = new URI(cardUrl.trim()).getPath();
        } catch (URISyntaxException e) {
            return null;
        }
        if (path == null) {
            return null;
        }
        String[] segments = Arrays.stream(path.split("/")).filter(s -> !s.isEmpty()).toArray(String[]::new);
        if (segments.length == 2 && "id".equals(segments[0])) {
            return getCard(segments[1]);
        }
        if (segments.length == 1) {
            String byNickname = nicknames.get(segments[0].toLowerCase(Locale.ROOT));
            return getCard(byNickname != null ? byNickname : segments[0]);
        }
        return null;
    }

    // ---- saved (ref) cards ----

    /**
     * Saves another user's card for the user and answers it. A user's own card is answered but
     * not saved. Null for an unknown user or card.
     */
    synchronized CardJson createRefCard(String cardUid, String userUid) {
        StoredCard card = cardUid == null ? null : cards.get(cardUid);
        if (card == null || userUid == null || !usersByUid.containsKey(userUid)) {
            return null;
        }
        if (!card.ownerUid.equals(userUid)) {
            refCards.computeIfAbsent(userUid, k -> new LinkedHashSet<>()).add(cardUid);
        }
        return card.value.copy();
    }

    /** The cards the user saved, in the order saved, or null for an unknown user. */
    synchronized List<CardJson> listRefCards(String userUid) {
        if (userUid == null || !usersByUid.containsKey(userUid)) {
            return null;
        }
        List<CardJson> result = new ArrayList<>();
        for (String cardUid : refCards.getOrDefault(userUid, Set.of())) {
            StoredCard card = cards.get(cardUid);
            if (card != null) {
                result.add(card.value.copy());
            }
        }
        return result;
    }

    /** Forgets a saved card; false when the user had not saved it. */
    synchronized boolean removeRefCard(String userUid, String cardUid) {
        Set<String> saved = userUid == null ? null : refCards.get(userUid);
        return saved != null && saved.remove(cardUid);
    }

    // ---- nicknames ----

    /** Whether the nickname can be taken, with a few free variants of it. */
    synchronized NicknameTest testNickname(String nickname) {
        String wanted = nickname == null ? "" : nickname.trim();
        boolean free = isNicknameFreeFor(wanted, null);
        String base = wanted.replaceAll("[^A-Za-z0-9._-]", "");
        if (base.isEmpty()) {
            base = "card";
        }
        List<String> suggestions = new ArrayList<>();
        for (int i = 1; suggestions.size() < SUGGESTION_COUNT && i < 10000; i++) {
            String candidate = base + i;
            if (isNicknameFreeFor(candidate, null)) {
                suggestions.add(candidate);
            }
        }
        return new NicknameTest(free, suggestions);
    }

    /**
     * Gives the card the nickname; an empty one clears it. Null when there is no such card, false
     * when the nickname is taken by another card or can't be a link path.
     */
    synchronized Boolean updateNickname(String cardUid, String nickname) {
        StoredCard card = cardUid == null ? null : cards.get(cardUid);
        if (card == null) {
            return null;
        }
        String wanted = nickname == null ? "" : nickname.trim();
        if (!wanted.isEmpty() && !isNicknameFreeFor(wanted, cardUid)) {
            return false;
        }
        setNickname(card.value, wanted);
        return true;
    }

    private boolean isNicknameFreeFor(String nickname, String cardUid) {
        if (!NICKNAME.matcher(nickname).matches()) {
            return false;
        }
        String key = nickname.toLowerCase(Locale.ROOT);
        if (RESERVED_NICKNAMES.contains(key)) {
            return false;
        }
        String holder = nicknames.get(key);
        return holder == null || holder.equals(cardUid);
    }

    private void setNickname(CardJson card, String nickname) {
        String old = card.getNickname();
        if (old != null && !old.isEmpty()) {
            nicknames.remove(old.toLowerCase(Locale.ROOT));
        }
        if (nickname == null || nickname.isEmpty()) {
            card.setNickname(null);
        } else {
            card.setNickname(nickname);
            nicknames.put(nickname.toLowerCase(Locale.ROOT), card.getUid());
        }
    }

    // ---- sessions ----

    /**
     * Opens a session with a 4-digit PIN no open session has, holding the user's card. Null for an
     * unknown user or card; IllegalStateException when every PIN is in use.
     */
    synchronized String startCardSession(String userUid, String cardUid, String refId, String refOs) {
        if (!isKnownUserAndCard(userUid, cardUid)) {
            return null;
        }
        if (sessions.size() >= PIN_COUNT) {
            throw new IllegalStateException("no free session PIN");
        }
        String pin;
        do {
            pin = String.format(Locale.ROOT, "%04d", random.nextInt(PIN_COUNT));
        } while (sessions.containsKey(pin));
        List<SessionEntry> entries = new ArrayList<>();
        entries.add(new SessionEntry(userUid, cardUid, refId, refOs));
        sessions.put(pin, entries);
        return pin;
    }

    /**
     * Adds the user's card to the session and answers the session's cards of the other users.
     * Null for an unknown session, user or card.
     */
    synchronized List<CardJson> addSessionCard(String sessionUid, String userUid, String cardUid,
                                               String refId, String refOs) {
        List<SessionEntry> entries = sessionUid == null ? null : sessions.get(sessionUid);
        if (entries == null || !isKnownUserAndCard(userUid, cardUid)) {
            return null;
        }
        boolean present = false;
        for (SessionEntry entry : entries) {
            present |= entry.userUid.equals(userUid) && entry.cardUid.equals(cardUid);
        }
        if (!present) {
            entries.add(new SessionEntry(userUid, cardUid, refId, refOs));
        }
        return otherCards(entries, userUid);
    }

    /** The session's cards of users other than this one, or null for an unknown session. */
    synchronized List<CardJson> listSessionCards(String sessionUid, String userUid) {
        List<SessionEntry> entries = sessionUid == null ? null : sessions.get(sessionUid);
        return entries == null ? null : otherCards(entries, userUid);
    }

    /** Closes the session; null when it is not open or the user has no card in it. */
    synchronized String stopSession(String sessionUid, String userUid) {
        List<SessionEntry> entries = sessionUid == null ? null : sessions.get(sessionUid);
        if (entries == null) {
            return null;
        }
        boolean member = false;
        for (SessionEntry entry : entries) {
            member |= entry.userUid.equals(userUid);
        }
        if (!member) {
            return null;
        }
        sessions.remove(sessionUid);
        return sessionUid;
    }

    private boolean isKnownUserAndCard(String userUid, String cardUid) {
        return userUid != null && usersByUid.containsKey(userUid) && cardUid != null && cards.containsKey(cardUid);
    }

    private List<CardJson> otherCards(List<SessionEntry> entries, String userUid) {
        Set<String> seen = new LinkedHashSet<>();
        List<CardJson> result = new ArrayList<>();
        for (SessionEntry entry : entries) {
            StoredCard card = cards.get(entry.cardUid);
            if (!entry.userUid.equals(userUid) && card != null && seen.add(entry.cardUid)) {
                result.add(card.value.copy());
            }
        }
        return result;
    }

    // ---- photos ----

    /** The stored photo of that file name, or null. */
    synchronized Photo getPhoto(String name) {
        return name == null ? null : photos.get(name);
    }

    private String storePhoto(byte[] bytes) {
        String contentType = sniffImageType(bytes);
        String extension = "image/png".equals(contentType) ? ".png" : "image/gif".equals(contentType) ? ".gif" : ".jpg";
        String name = newId() + extension;
        photos.put(name, new Photo(bytes.clone(), contentType));
        return name;
    }

    private static String sniffImageType(byte[] bytes) {
        if (bytes.length >= 4 && (bytes[0] & 0xff) == 0x89 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G') {
            return "image/png";
        }
        if (bytes.length >= 4 && bytes[0] == 'G' && bytes[1] == 'I' && bytes[2] == 'F' && bytes[3] == '8') {
            return "image/gif";
        }
        return "image/jpeg";
    }

    // ---- helpers ----

    /** A fresh id of letters and digits only, as the app's link patterns need. */
    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static byte[] hash(byte[] salt, String password) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(salt);
            digest.update((password == null ? "" : password).getBytes(StandardCharsets.UTF_8));
            return digest.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is missing", e);
        }
    }
}
