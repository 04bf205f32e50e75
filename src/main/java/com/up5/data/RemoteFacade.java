/*
 * Client for the card-sharing web service: it posts URL-encoded forms, or multipart for card
 * creation, to endpoints under one host and maps the JSON replies to stub objects. Most calls pass
 * through sendForm, which returns the body on 200, null on 404 and throws otherwise. Each public
 * method then wraps any failure in a RemoteFacadeException carrying a localized message. Login
 * state lives in the application object: login, loginWith and register only send a request when no
 * user is logged in, and they record the returned user id there. cardToStub and stubToCard convert
 * between the local Card entity and the wire stub.
 */
package com.up5.data;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.up5.R;
import com.up5.Up5Application;
import com.up5.data.db.entity.Card;
import com.up5.data.remote.CardStub;
import com.up5.data.remote.NicknameResultStub;
import com.up5.data.remote.RemoteFacadeException;
import com.up5.data.remote.ResultStub;
import com.up5.data.remote.UidStub;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Supports remote service.
 *
 */
@EBean(scope = EBean.Scope.Singleton)
public class RemoteFacade {

    public static final String LOGIN_ORIGIN_FACEBOOK = "facebook";
    public static final String LOGIN_ORIGIN_GOOGLE = "google";
    /**
     * Read once at class initialisation; every ACTION_ constant is built from it then, so setting
     * the system property afterwards changes nothing.
     */
    public static final String UP5_HOST = System.getProperty("up5.host", "http://service.cardshare.example");
    /**
     * A photo or userpic value with this prefix names a local file; such values are uploaded as
     * file parts and left out of the card JSON.
     */
    public static final String UP5_LOCAL = "file:///";

    public static final String ACTION_LOGIN = UP5_HOST + "/mvc/login";
    public static final String ACTION_LOGIN_WITH = UP5_HOST + "/mvc/loginWith";
    public static final String ACTION_REGISTER = UP5_HOST + "/mvc/register";
    public static final String ACTION_GET = UP5_HOST + "/mvc/getCard";
    public static final String ACTION_GET_BY_URL = UP5_HOST + "/mvc/getCardByUrl";
    public static final String ACTION_CREATE = UP5_HOST + "/mvc/createOwnCard";
    public static final String ACTION_CREATE_REF_CARD = UP5_HOST + "/mvc/createRefCard";
    public static final String ACTION_ADD_SESSION_CARD = UP5_HOST + "/mvc/addSessionCard";
    public static final String ACTION_LIST_OWN = UP5_HOST + "/mvc/listOwnCards";
    public static final String ACTION_LIST_SESSION_CARDS = UP5_HOST + "/mvc/listSessionCards";
    public static final String ACTION_LIST_REF = UP5_HOST + "/mvc/listRefCards";
    public static final String ACTION_PHOTO = UP5_HOST + "/photo";
    /**
     * Invite links have no path segment of their own: they are the host followed by "/" and an
     * identifier.
     */
    public static final String ACTION_INVITE = UP5_HOST;
    public static final String ACTION_REMOVE_OWN = UP5_HOST + "/mvc/removeOwnCard";
    public static final String ACTION_REMOVE_REF = UP5_HOST + "/mvc/removeRefCard";
    public static final String ACTION_TEST_NICKNAME = UP5_HOST + "/mvc/testNickname";
    public static final String ACTION_UPDATE_NICKNAME = UP5_HOST + "/mvc/updateNickname";
    public static final String ACTION_START_CARD_SESSION = UP5_HOST + "/mvc/startCardSession";
    public static final String ACTION_STOP_SESSION = UP5_HOST + "/mvc/stopSession";

    /**
     * Group 1 captures the run of ASCII letters and digits after the invite prefix.
     */
    private static final Pattern INVITE_PATTERN = Pattern.compile(ACTION_INVITE + "/([a-zA-Z0-9]+)");

    /**
     * Uses find, so the prefix may sit anywhere in the string, and trailing text ends the match:
     * host + "/Ab12?x=1" yields "Ab12". Any URL containing ".jsp", in any case, yields null, as
     * does one with no match. A null argument fails on toLowerCase.
     */
    public static String parseInviteUid(String anUrl) {
        if (anUrl.toLowerCase().contains(".jsp")) {
            return null;
        }
        Matcher m = INVITE_PATTERN.matcher(anUrl);
        if (m.find()) {
            return m.group(1);
        }
        return null;
    }

    @Bean
    protected SettingsFacade settingsFacade;

    private ObjectMapper objectMapper;

    /**
     * Created lazily on first use and then shared by all calls; unknown JSON properties are
     * ignored and unquoted field names are accepted.
     */
    public ObjectMapper getObjectMapper() {
        if (objectMapper == null) {
            objectMapper = new ObjectMapper();
            objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            objectMapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
        }
        return objectMapper;
    }

    public boolean isLoggedIn() {
        return Up5Application.getApplication().isLoggedIn();
    }

    /**
     * Does nothing when a user is already logged in. A 404 or an empty body both mean rejected
     * credentials. Other HTTP errors propagate from sendForm without the localized message.
     */
    public void login(String aUserName, String aPassword)
            throws RemoteFacadeException {
        if (!Up5Application.getApplication().isLoggedIn()) {
            Map<String, String> content = new HashMap<>();
            content.put("username", aUserName);
            content.put("password", aPassword);
            String userGuid = sendForm(ACTION_LOGIN, content);
            if (userGuid == null || "".equals(userGuid)) {
                throw new RemoteFacadeException(Up5Application.getApplication().getResources().getString(R.string.error_wrong_auth_data));
            }
            // The body is a JSON string, so its quotes are removed to get the bare id: "\"a1b2\""
            // becomes "a1b2".
            userGuid = userGuid.replace("\"", "");
            Up5Application.getApplication().loginAs(userGuid, aUserName);
        }
    }

    /**
     * Same flow as login, but the server is given the account's origin, such as
     * LOGIN_ORIGIN_FACEBOOK, instead of a password.
     */
    public void loginWith(String aUserName, String anOrigin)
            throws RemoteFacadeException {
        if (!Up5Application.getApplication().isLoggedIn()) {
            Map<String, String> content = new HashMap<>();
            content.put("username", aUserName);
            content.put("origin", anOrigin);
            String userGuid = sendForm(ACTION_LOGIN_WITH, content);
            if (userGuid == null || "".equals(userGuid)) {
                throw new RemoteFacadeException(Up5Application.getApplication().getResources().getString(R.string.error_wrong_auth_data));
            }
            userGuid = userGuid.replace("\"", "");
            Up5Application.getApplication().loginAs(userGuid, aUserName);
        }
    }

    public void logout() {
        if (Up5Application.getApplication().isLoggedIn()) {
            Up5Application.getApplication().logout();
        }
    }

    /**
     * Origin is fixed to "Up5". A 404 or empty reply is reported as an existing user, and success
     * logs the new user in at once.
     */
    public void register(String aUserName, String aPassword)
            throws RemoteFacadeException {
        if (!Up5Application.getApplication().isLoggedIn()) {
            Map<String, String> content = new HashMap<>();
            content.put("username", aUserName);
            content.put("password", aPassword);
            content.put("origin", "Up5");
            String userGuid = sendForm(ACTION_REGISTER, content);
            if (userGuid == null || "".equals(userGuid)) {
                throw new RemoteFacadeException(Up5Application.getApplication().getResources().getString(R.string.error_user_exists));
            }
            userGuid = userGuid.replace("\"", "");
            Up5Application.getApplication().loginAs(userGuid, aUserName);
        }
    }

    /**
     * The card JSON comes from cardToStub, which leaves local images out; those images are then
     * attached as file parts. Every failure, including a non-200 status, is rethrown with the
     * create-card message.
     */
    public String createOwnCard(Card card) throws RemoteFacadeException {
        try {
            CardStub cardStub = cardToStub(card);

            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpPost request = new HttpPost(ACTION_CREATE);

            MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
            entity.addPart("userUid", new StringBody(Up5Application.getApplication().getUserUid(), Charset.forName("UTF-8")));
            entity.addPart("cardValue", new StringBody(getObjectMapper().writeValueAsString(cardStub), Charset.forName("UTF-8")));
            String photo = card.getPhoto();
            if (photo != null && photo.startsWith(UP5_LOCAL)) {
                // The text after the file prefix is used as the path of the file to upload.
                String photoPath = photo.substring(UP5_LOCAL.length());
                entity.addPart("photo", new FileBody(new File(photoPath), "photo"));
            }
            String userpic = card.getUserpic();
            if (userpic != null && userpic.startsWith(UP5_LOCAL)) {
                String userpicPath = userpic.substring(UP5_LOCAL.length());
                entity.addPart("userpic", new FileBody(new File(userpicPath), "userpic"));
            }
            request.setEntity(entity);

            HttpResponse response = httpClient.execute(request);
            String responseText = EntityUtils.toString(response.getEntity(), "UTF-8");
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode == HttpStatus.SC_OK) {
                // The new card's uid comes back as a quoted JSON string, so its quotes are removed
                // as in login.
                return responseText.replace("\"", "");
            } else if (responseText != null) {
                throw new Exception(responseText + " (" + statusCode + ")");
            } else {
                throw new Exception("HTTP status: " + statusCode + " " + response.getStatusLine());
            }
        } catch (Exception e) {
            throw new RemoteFacadeException(Up5Application.getApplication().getResources().getString(R.string.error_create_card), e);
        }
    }

    /**
     * Returns null when the server answers 404 or with an empty body; otherwise the body is parsed
     * as one card.
     */
    public CardStub createRefCard(String userUid, String cardUid) throws RemoteFacadeException {
        CardStub result = null;
        try {
            Map<String, String> content = new HashMap<>();
            content.put("cardUid", cardUid);
            content.put("userUid", userUid);
            String cardValue = sendForm(ACTION_CREATE_REF_CARD, content);
            if (cardValue != null && !"".equals(cardValue)) {
                result = getObjectMapper().readValue(cardValue, CardStub.class);
            }
        } catch (Exception e) {
            throw new RemoteFacadeException(Up5Application.getApplication().getResources().getString(R.string.error_ref_card), e);
        }
        return result;
    }

    /**
     * The reply is ignored, so a 404, which sendForm maps to null, counts as success here.
     */
    public void removeOwnCard(String userUid, String cardUid) throws RemoteFacadeException {
        try {
            Map<String, String> content = new HashMap<>();
            content.put("userUid", userUid);
            content.put("cardUid", cardUid);
            sendForm(ACTION_REMOVE_OWN, content);
        } catch (Exception e) {
            throw new RemoteFacadeException(Up5Application.getApplication().getResources().getString(R.string.error_remove_card), e);
        }
    }

    public void removeRefCard(String userUid, String cardUid) throws RemoteFacadeException {
        try {
            Map<String, String> content = new HashMap<>();
            content.put("userUid", userUid);
            content.put("cardUid", cardUid);
            sendForm(ACTION_REMOVE_REF, content);
        } catch (Exception e) {
            throw new RemoteFacadeException(Up5Application.getApplication().getResources().getString(R.string.error_remove_card), e);
        }
    }

    /**
     * Returns null for a 404 or an empty body, otherwise the parsed card.
     */
    public CardStub get(String cardUid) throws RemoteFacadeException {
        CardStub result = null;
        try {
            Map<String, String> content = new HashMap<>();
            content.put("cardUid", cardUid);
            String cardValue = sendForm(ACTION_GET, content);
            if (cardValue != null && !"".equals(cardValue)) {
                result = getObjectMapper().readValue(cardValue, CardStub.class);
            }
        } catch (Exception e) {
            throw new RemoteFacadeException(Up5Application.getApplication().getResources().getString(R.string.error_get_card), e);
        }
        return result;
    }

    /**
     * Same as get, but the server looks the card up by its URL.
     */
    public CardStub getByUrl(String cardUrl) throws RemoteFacadeException {
        CardStub result = null;
        try {
            Map<String, String> content = new HashMap<>();
            content.put("cardUrl", cardUrl);
            String cardValue = sendForm(ACTION_GET_BY_URL, content);
            if (cardValue != null && !"".equals(cardValue)) {
                result = getObjectMapper().readValue(cardValue, CardStub.class);
            }
        } catch (Exception e) {
            throw new RemoteFacadeException(Up5Application.getApplication().getResources().getString(R.string.error_get_card), e);
        }
        return result;
    }

    /**
     * Returns null rather than an empty array when the server answers 404 or with an empty body.
     */
    public CardStub[] listOwnCards(String userUid) throws RemoteFacadeException {
        CardStub[] result = null;
        try {
            Map<String, String> content = new HashMap<>();
            content.put("userUid", userUid);
            String cardValue = sendForm(ACTION_LIST_OWN, content);
            if (cardValue != null && !"".equals(cardValue)) {
                result = getObjectMapper().readValue(cardValue, CardStub[].class);
            }
        } catch (Exception e) {
            throw new RemoteFacadeException(Up5Application.getApplication().getResources().getString(R.string.error_get_card), e);
        }
        return result;
    }

    public CardStub[] listRefCards(String userUid) throws RemoteFacadeException {
        CardStub[] result = null;
        try {
            Map<String, String> content = new HashMap<>();
            content.put("userUid", userUid);
            String cardValue = sendForm(ACTION_LIST_REF, content);
            if (cardValue != null && !"".equals(cardValue)) {
                result = getObjectMapper().readValue(cardValue, CardStub[].class);
            }
        } catch (Exception e) {
            throw new RemoteFacadeException(Up5Application.getApplication().getResources().getString(R.string.error_get_card), e);
        }
        return result;
    }

    /**
     * Returns the session uid from the reply. "refOs" is always sent as "0". The body goes to the
     * mapper without the null or empty check the getters use, so a parse failure ends in the
     * catch.
     */
    public String startCardSession(String userUid, String exchangedCardUid, String refId)
            throws RemoteFacadeException {
        try {
            Map<String, String> content = new HashMap<>();
            content.put("userUid", userUid);
            content.put("cardUid", exchangedCardUid);
            content.put("refId", refId);
            content.put("refOs", "0");
            String uidValue = sendForm(ACTION_START_CARD_SESSION, content);
            UidStub uidStub = getObjectMapper().readValue(uidValue, UidStub.class);
            return uidStub.getUid();
        } catch (Exception e) {
            throw new RemoteFacadeException(Up5Application.getApplication().getResources().getString(R.string.error_create_card), e);
        }
    }

    /**
     * Returns the uid from the reply, parsed as in startCardSession, and reports failures with the
     * create-card message.
     */
    public String stopSession(String sessionUid, String userUid) throws RemoteFacadeException {
        try {
            Map<String, String> content = new HashMap<>();
            content.put("userUid", userUid);
            content.put("sessionUid", sessionUid);
            String uidValue = sendForm(ACTION_STOP_SESSION, content);
            UidStub uidStub = getObjectMapper().readValue(uidValue, UidStub.class);
            return uidStub.getUid();
        } catch (Exception e) {
            throw new RemoteFacadeException(Up5Application.getApplication().getResources().getString(R.string.error_create_card), e);
        }
    }

    /**
     * Returns the cards the server sends back after adding, parsed without an empty-body check.
     */
    public CardStub[] addSessionCard(String sessionUid, String userUid, String otherCardUid, String otherRefId)
            throws RemoteFacadeException {
        try {
            Map<String, String> content = new HashMap<>();
            content.put("sessionUid", sessionUid);
            content.put("userUid", userUid);
            content.put("cardUid", otherCardUid);
            content.put("refId", otherRefId);
            content.put("refOs", "0");
            String cardStubValue = sendForm(ACTION_ADD_SESSION_CARD, content);
            return getObjectMapper().readValue(cardStubValue, CardStub[].class);
        } catch (Exception e) {
            throw new RemoteFacadeException(Up5Application.getApplication().getResources().getString(R.string.error_create_card), e);
        }
    }

    /**
     * Returns null for a 404 or an empty body, otherwise the cards in the session.
     */
    public CardStub[] listSessionCards(String sessionUid, String userUid) throws RemoteFacadeException {
        CardStub[] result = null;
        try {
            Map<String, String> content = new HashMap<>();
            content.put("sessionUid", sessionUid);
            content.put("userUid", userUid);
            String cardValue = sendForm(ACTION_LIST_SESSION_CARDS, content);
            if (cardValue != null && !"".equals(cardValue)) {
                result = getObjectMapper().readValue(cardValue, CardStub[].class);
            }
        } catch (Exception e) {
            throw new RemoteFacadeException(Up5Application.getApplication().getResources().getString(R.string.error_get_card), e);
        }
        return result;
    }

    /**
     * Returns null without any request when no user is logged in. A 404 throws inside the try, so
     * the catch wraps it once more and it becomes the cause.
     */
    public NicknameResultStub testNickname(String nickname) throws RemoteFacadeException {
        NicknameResultStub result = null;
        try {
            if (Up5Application.getApplication().isLoggedIn()) {
                Map<String, String> content = new HashMap<>();
                content.put("nickname", nickname);
                String value = sendForm(ACTION_TEST_NICKNAME, content);
                if (value == null) {
                    throw new RemoteFacadeException(Up5Application.getApplication().getResources().getString(R.string.error_service_not_available));
                }
                result = getObjectMapper().readValue(value, NicknameResultStub.class);
            }
        } catch (Exception e) {
            throw new RemoteFacadeException(Up5Application.getApplication().getResources().getString(R.string.error_service_not_available), e);
        }
        return result;
    }

    /**
     * A null result means no user was logged in and nothing was sent; otherwise it is the server's
     * success flag.
     */
    public Boolean updateNickname(String cardUid, String nickname) throws RemoteFacadeException {
        Boolean result = null;
        try {
            if (Up5Application.getApplication().isLoggedIn()) {
                Map<String, String> content = new HashMap<>();
                content.put("cardUid", cardUid);
                content.put("nickname", nickname);
                String value = sendForm(ACTION_UPDATE_NICKNAME, content);
                if (value == null) {
                    throw new RemoteFacadeException(Up5Application.getApplication().getResources().getString(R.string.error_service_not_available));
                }
                ResultStub resultStub = getObjectMapper().readValue(value, ResultStub.class);
                result = resultStub.isSuccessful();
            }
        } catch (Exception e) {
            throw new RemoteFacadeException(Up5Application.getApplication().getResources().getString(R.string.error_service_not_available), e);
        }
        return result;
    }

    /**
     * Posts the form and returns the response body, or null on 404.
     */
    private String sendForm(String aTarget, Map<String, String> aBody)
            throws RemoteFacadeException {
        // Uses a new HTTP client per call. 200 gives the body, 404 gives null, and any other
        // status or I/O error is wrapped in a RemoteFacadeException with only a cause and no
        // message.
        String result = null;
        try {
            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpPost request = new HttpPost(aTarget);

            List<NameValuePair> nameValuePairs = new ArrayList<>(aBody.size());
            // Fields are added in HashMap iteration order, so their order in the request body is
            // unspecified.
            for (String name : aBody.keySet()) {
                nameValuePairs.add(new BasicNameValuePair(name, aBody.get(name)));
            }
            request.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

            HttpResponse response = httpClient.execute(request);
            String responseText = EntityUtils.toString(response.getEntity(), "UTF-8");
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode == HttpStatus.SC_OK) {
                result = responseText;
            } else if (statusCode == HttpStatus.SC_NOT_FOUND) {
                result = null;
            } else if (responseText != null) {
                throw new Exception(responseText + " (" + statusCode + ")");
            } else {
                throw new Exception("HTTP status: " + statusCode + " " + response.getStatusLine());
            }
        } catch (Exception e) {
            throw new RemoteFacadeException(e);
        }
        return result;
    }

    /**
     * True only when an active network exists and reports itself both available and connected.
     */
    public static boolean isInternetConnectionAvailable(Context context) {
        ConnectivityManager connectivityMgr = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connectivityMgr.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isAvailable() && netInfo.isConnected()) {
            return true;
        }
        return false;
    }

    /**
     * The card's info travels as the stub's position. Image values with the local prefix stay null
     * here, because createOwnCard uploads those files separately.
     */
    public CardStub cardToStub(Card card) {
        CardStub result = new CardStub();
        result.setUid(card.getUid());
        result.setName(card.getName());
        result.setNickname(card.getNickname());
        result.setPosition(card.getInfo());
        result.setAddress(card.getAddress());
        if (card.getPhoto() != null && !card.getPhoto().startsWith(UP5_LOCAL)) {
            result.setPhoto(card.getPhoto());
        }
        if (card.getUserpic() != null && !card.getUserpic().startsWith(UP5_LOCAL)) {
            result.setUserpic(card.getUserpic());
        }
        result.setActions(card.getActions());
        return result;
    }

    /**
     * Copies every field, images included, so null fields in the stub overwrite what the card
     * held; the stub's position becomes the card's info.
     */
    public static void stubToCard(CardStub stub, Card card) {
        card.setUid(stub.getUid());
        card.setName(stub.getName());
        card.setNickname(stub.getNickname());
        card.setInfo(stub.getPosition());
        card.setAddress(stub.getAddress());
        card.setPhoto(stub.getPhoto());
        card.setUserpic(stub.getUserpic());
        card.setActions(stub.getActions());
    }
}
