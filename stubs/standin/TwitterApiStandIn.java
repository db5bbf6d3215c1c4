/*
 * STAND-IN for Twitter's REST and upload API, which can't be reached here: a small HTTP server on
 * loopback (NanoHTTPD), written from the plug-in's own calls. It answers account/verify_credentials,
 * friends/ids, users/lookup, geo/search and statuses/update_with_media, and serves the posted images
 * under media/<id>. Its answers are computed from the request and the small data set below; GETs carry
 * an ETag, and a matching If-None-Match gets 304. twitter4j is pointed at it by its own settings:
 * twitter4j.restBaseURL, and twitter4j.http.proxyHost/proxyPort, which bring the fixed upload URL here
 * too. twitter4j reads them once per class loader, so the server starts once and keeps its port.
 */
package standin;

import static fi.iki.elonen.NanoHTTPD.newFixedLengthResponse;
import static java.nio.charset.StandardCharsets.UTF_8;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Method;
import fi.iki.elonen.NanoHTTPD.Response;
import fi.iki.elonen.NanoHTTPD.Response.Status;
import fi.iki.elonen.NanoHTTPD.ResponseException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TwitterApiStandIn {
    /** The OAuth consumer key and secret that the account authenticator hands out with each token */
    public static final String CONSUMER_KEY = "standin-consumer-key";
    public static final String CONSUMER_SECRET = "standin-consumer-secret";
    /** friends/ids answers this many ids a page */
    private static final int PAGE_SIZE = 3;
    /** geo/search finds the places this near, in km */
    private static final double NEAR_KM = 30;

    /** Users: id, screen name, name. Each one's OAuth token is "<screen name>-token". */
    private static final Object[][] USERS = {
            {1L, "alice", "Alice Andersson"}, {2L, "bob", "Bob Berg"}, {3L, "carol", "Carol Carlsson"},
            {4L, "dave", "Dave Dahl"}, {5L, "erin", "Erin Ek"}};
    /** Who follows whom: a user's id, then the ids of the user's friends */
    private static final long[][] FRIENDS = {{1, 2, 3, 4, 5}, {2, 1, 3}};
    /** Places: id, full name, country, latitude, longitude */
    private static final Object[][] PLACES = {
            {"lund", "Lund, Sweden", "Sweden", 55.7047, 13.1910},
            {"malmo", "Malmo, Sweden", "Sweden", 55.6050, 13.0038},
            {"london", "London, United Kingdom", "United Kingdom", 51.5072, -0.1276}};

    private static final Pattern OAUTH_PARAM = Pattern.compile("(oauth_\\w+)=\"([^\"]*)\"");
    private static final List<JSONObject> POSTED = Collections.synchronizedList(new ArrayList<JSONObject>());
    private static final Map<String, byte[]> MEDIA = Collections.synchronizedMap(new HashMap<String, byte[]>());
    private static NanoHTTPD sServer;
    private static String sOrigin;

    private TwitterApiStandIn() {
    }

    /** Starts the server, once, and points twitter4j at it. */
    public static synchronized void start() {
        if (sServer != null) {
            return;
        }
        String host = InetAddress.getLoopbackAddress().getHostAddress();
        sServer = new NanoHTTPD(host, 0) {
            @Override
            public Response serve(IHTTPSession session) {
                return handle(session);
            }

            @Override
            protected boolean useGzipWhenAccepted(Response response) {
                return false;
            }
        };
        try {
            sServer.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        int port = sServer.getListeningPort();
        sOrigin = "http://" + host + ":" + port + "/";
        System.setProperty("twitter4j.restBaseURL", sOrigin + "1.1/");
        System.setProperty("twitter4j.http.proxyHost", host);
        System.setProperty("twitter4j.http.proxyPort", String.valueOf(port));
    }

    /** The OAuth token and its secret of a user, as its sign-in hands them out */
    public static String token(String screenName) {
        return screenName + "-token";
    }

    public static String tokenSecret(String screenName) {
        return screenName + "-secret";
    }

    /** The statuses posted so far, as the server answered them */
    public static List<JSONObject> posted() {
        return new ArrayList<JSONObject>(POSTED);
    }

    private static Response handle(IHTTPSession session) {
        try {
            Map<String, String> files = new HashMap<String, String>();
            session.parseBody(files);
            Map<String, String> params = session.getParms();
            // NanoHTTPD keeps each multipart part that has a Content-Type in a file, as twitter4j's text parts
            // do; the image, media[], is read as bytes where it is posted
            for (Map.Entry<String, String> part : files.entrySet()) {
                if (!part.getKey().equals("media[]")) {
                    params.put(part.getKey(), new String(Files.readAllBytes(Paths.get(part.getValue())), UTF_8));
                }
            }
            String path = URI.create(session.getUri()).getPath().replaceFirst("^/1(\\.1)?/", "/");
            if (path.startsWith("/media/")) {
                byte[] image = MEDIA.get(path.substring("/media/".length()));
                return image == null ? error(Status.NOT_FOUND, 34, "Sorry, that page does not exist")
                        : newFixedLengthResponse(Status.OK, "application/octet-stream",
                                new ByteArrayInputStream(image), image.length);
            }
            JSONObject me = signedIn(session.getHeaders().get("authorization"));
            if (me == null) {
                return error(Status.UNAUTHORIZED, 89, "Invalid or expired token");
            } else if (path.equals("/account/verify_credentials.json")) {
                return reply(session, me);
            } else if (path.equals("/friends/ids.json")) {
                return friendIds(session, params);
            } else if (path.equals("/users/lookup.json")) {
                JSONArray users = new JSONArray();
                for (String id : params.get("user_id").split(",")) {
                    JSONObject user = user(Long.parseLong(id.trim()));
                    if (user != null) {
                        users.put(user);
                    }
                }
                return reply(session, users);
            } else if (path.equals("/geo/search.json")) {
                if (!params.containsKey("lat") || !params.containsKey("long")) {
                    return error(Status.BAD_REQUEST, 25, "Query parameters are missing");
                }
                return geoSearch(session, Double.parseDouble(params.get("lat")), Double.parseDouble(params.get("long")));
            } else if (path.equals("/statuses/update_with_media.json")) {
                return reply(session, post(me, params, Files.readAllBytes(Paths.get(files.get("media[]")))));
            }
            return error(Status.NOT_FOUND, 34, "Sorry, that page does not exist");
        } catch (IOException | ResponseException | JSONException | RuntimeException e) {
            e.printStackTrace();
            return newFixedLengthResponse(Status.INTERNAL_ERROR, "text/plain", String.valueOf(e));
        }
    }

    private static Response friendIds(IHTTPSession session, Map<String, String> params) throws JSONException {
        long userId = Long.parseLong(params.get("user_id"));
        long[] ids = new long[0];
        for (long[] row : FRIENDS) {
            if (row[0] == userId) {
                ids = Arrays.copyOfRange(row, 1, row.length);
            }
        }
        String cursor = params.get("cursor");
        // -1 is the first page; a later page's cursor is the index of its first id
        int from = (int) Math.max(0, cursor == null ? -1 : Long.parseLong(cursor));
        int to = Math.min(ids.length, from + PAGE_SIZE);
        JSONArray page = new JSONArray();
        for (int i = from; i < to; i++) {
            page.put(ids[i]);
        }
        return reply(session, new JSONObject().put("ids", page).put("next_cursor", to < ids.length ? to : 0));
    }

    private static Response geoSearch(IHTTPSession session, double lat, double lon) throws JSONException {
        List<Object[]> near = new ArrayList<Object[]>();
        for (Object[] place : PLACES) {
            double km = distanceKm(lat, lon, (Double) place[3], (Double) place[4]);
            if (km <= NEAR_KM) {
                near.add(new Object[] {km, place});
            }
        }
        if (near.isEmpty()) {
            return error(Status.NOT_FOUND, 34, "Sorry, that page does not exist");
        }
        near.sort((a, b) -> Double.compare((Double) a[0], (Double) b[0]));
        JSONArray places = new JSONArray();
        for (Object[] found : near) {
            places.put(place((Object[]) found[1]));
        }
        return reply(session, new JSONObject().put("result", new JSONObject().put("places", places)));
    }

    private static JSONObject post(JSONObject me, Map<String, String> params, byte[] image) throws JSONException {
        synchronized (POSTED) {
            String id = String.valueOf(POSTED.size() + 1);
            MEDIA.put(id, image);
            String imageUrl = sOrigin + "media/" + id;
            JSONObject medium = new JSONObject().put("id", id).put("media_url", imageUrl)
                    .put("expanded_url", imageUrl);
            JSONObject status = new JSONObject().put("id", id).put("text", params.get("status")).put("user", me)
                    .put("entities", new JSONObject().put("media", new JSONArray().put(medium)));
            for (Object[] place : PLACES) {
                if (place[0].equals(params.get("place_id"))) {
                    status.put("place", place(place));
                }
            }
            if (params.containsKey("lat") && params.containsKey("long")) {
                status.put("coordinates", new JSONObject().put("type", "Point").put("coordinates",
                        new JSONArray().put(Double.parseDouble(params.get("long")))
                                .put(Double.parseDouble(params.get("lat")))));
            }
            POSTED.add(status);
            return status;
        }
    }

    /** The user whose token the request is signed with, or null */
    private static JSONObject signedIn(String authorization) throws JSONException {
        Map<String, String> oauth = new HashMap<String, String>();
        Matcher m = OAUTH_PARAM.matcher(authorization == null ? "" : authorization);
        while (m.find()) {
            oauth.put(m.group(1), URLDecoder.decode(m.group(2), UTF_8));
        }
        if (CONSUMER_KEY.equals(oauth.get("oauth_consumer_key"))) {
            for (Object[] user : USERS) {
                if (token((String) user[1]).equals(oauth.get("oauth_token"))) {
                    return user((Long) user[0]);
                }
            }
        }
        return null;
    }

    private static JSONObject user(long id) throws JSONException {
        for (Object[] user : USERS) {
            if ((Long) user[0] == id) {
                return new JSONObject().put("id", id).put("screen_name", user[1]).put("name", user[2]);
            }
        }
        return null;
    }

    private static JSONObject place(Object[] place) throws JSONException {
        return new JSONObject().put("id", place[0]).put("full_name", place[1]).put("country", place[2]);
    }

    private static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(a));
    }

    private static Response reply(IHTTPSession session, Object json) {
        String body = json.toString();
        Response response = newFixedLengthResponse(Status.OK, "application/json; charset=utf-8", body);
        if (session.getMethod() == Method.GET) {
            String etag = "\"" + Integer.toHexString(body.hashCode()) + "\"";
            if (etag.equals(session.getHeaders().get("if-none-match"))) {
                response = newFixedLengthResponse(Status.NOT_MODIFIED, null, "");
            }
            response.addHeader("ETag", etag);
        }
        return response;
    }

    private static Response error(Status status, int code, String message) throws JSONException {
        JSONObject error = new JSONObject().put("code", code).put("message", message);
        return newFixedLengthResponse(status, "application/json; charset=utf-8",
                new JSONObject().put("errors", new JSONArray().put(error)).toString());
    }
}
