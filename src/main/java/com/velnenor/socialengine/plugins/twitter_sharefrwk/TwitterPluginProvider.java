package com.velnenor.socialengine.plugins.twitter_sharefrwk;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Base64;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.Authorization;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;
import twitter4j.internal.http.HttpClientImpl;
import twitter4j.internal.http.HttpParameter;
import twitter4j.internal.http.HttpRequest;
import twitter4j.internal.http.HttpResponse;
import twitter4j.internal.http.RequestMethod;

/**
 * Twitter implementation of a Shareframework-plugin.
 */
public class TwitterPluginProvider extends ContentProvider {

    /** The name of the url for just sharing an image */
    private static final int IMAGE_SHARE = 1;
    /** The name of the url when querying for read operation implemented */
    private static final int META_DATA = 2;
    /** The name of the url when querying for a list of users */
    private static final int USER_LIST = 3;
    /** The name of the url when querying for a single users */
    private static final int USER_LIST_SINGLE = 4;
    /** The name of the url when querying for a list of locations */
    private static final int LOCATION_LIST = 5;
    /** The name of the url when querying for 'me' */
    private static final int ME = 6;
    /** The authority part of a Twitter Plugin */
    public static final String AUTHORITY = "com.velnenor.socialengine.plugins.twitter_sharefrwk";
    /** The tag used for logs */
    private static final String LOG_TAG = "TwitterImageShare";

    /** etag id in responses */
    private static final String ETAG = "ETag";
    private static final String INCLUDE_ENTITIES = "include_entities";
    /** The int value false */
    private static final String ZERO = "0";
    private static final String PAGING_CURSOR = "cursor";
    /** The default page to request */
    private static final long PAGING_FIRST_PAGE = -1;

    /** A matcher that identifies different Uris entering the plugin */
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    private static final String LATITUDE = "lat";
    private static final String LONGITUDE = "long";
    private static final String USER_ID = "user_id";
    private static final String PAGING_NEXT_CURSOR = "next_cursor";

    /** Number of user ids sent in one users/lookup request */
    private static final int TWITTER4J_USER_REQUEST_LIMIT = 100;

    static {
        MATCHER.addURI(AUTHORITY, "share/image", IMAGE_SHARE);
        MATCHER.addURI(AUTHORITY, "meta_data", META_DATA);
        MATCHER.addURI(AUTHORITY, "share/users", USER_LIST);
        MATCHER.addURI(AUTHORITY, "share/users/*", USER_LIST_SINGLE);
        MATCHER.addURI(AUTHORITY, "share/locations", LOCATION_LIST);
        MATCHER.addURI(AUTHORITY, "share/me", ME);
    }

    /** When set, {@link TwitterProxy#newInstance(Context, Requester)} returns this instance instead of creating a new
     * TwitterProxy. */
    private static TwitterProxy sTestInstance = null;

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * @see android.content.ContentProvider#getType(Uri)
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * @see android.content.ContentProvider#insert(Uri, ContentValues)
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri result = null;

        final TwitterProxy svc = TwitterProxy.newInstance(getContext(), new Requester());
        if (svc == null) {
            return null;
        }
        int uriMatch = MATCHER.match(uri);
        switch (uriMatch) {
            case IMAGE_SHARE:
                String title = values.getAsString("title");
                String path = values.getAsString("image_url");
                String latitude = uri.getQueryParameter("latitude");
                String longitude = uri.getQueryParameter("longitude");
                String locationId = uri.getQueryParameter("location_id");
                String toUsers = uri.getQueryParameter("to_users");

                if (!TextUtils.isEmpty(path)) {
                    Bundle args = new Bundle();
                    InputStream is = null;
                    try {
                        ContentResolver resolver = getContext().getContentResolver();
                        Uri pathUri = Uri.parse(path);
                        is = resolver.openInputStream(pathUri);

                        String status = title;
                        if (!TextUtils.isEmpty(toUsers)) {
                            String allUsers = toUsers.replace(" ", "");
                            String[] users = allUsers.split(",");
                            final StringBuilder sb = new StringBuilder(status == null ? "" : status);
                            for (String user : users) {
                                sb.append(" @").append(user);
                            }
                            status = sb.toString();
                        }

                        if (!TextUtils.isEmpty(status)) {
                            args.putString("status", status);
                        }
                        if (!TextUtils.isEmpty(locationId)) {
                            args.putString("place_id", locationId);
                        }
                        if (!TextUtils.isEmpty(latitude) && !TextUtils.isEmpty(longitude)) {
                            args.putString(LATITUDE, latitude);
                            args.putString(LONGITUDE, longitude);
                            args.putString("display_coordinates", "true");
                        }

                        if (is != null) {
                            args.putString(INCLUDE_ENTITIES, ZERO);
                            TwitterProxy.TwitterResp twitterResp = svc.postMultipart("statuses/update_with_media", args, is);
                            if (twitterResp != null && twitterResp.success) {
                                result = parseResultUrl(twitterResp.content);
                            }
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    } finally {
                        if (is != null) {
                            try {
                                is.close();
                            } catch (IOException e) {
                                // ignore
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Pulls all the information out from the response and returns an Uri for the image.
     *
     * @param content The content to parse
     * @return An Uri (pointing to the location of the image)
     */
    private Uri parseResultUrl(String content) {
        Uri result = Uri.parse("http://www.twitter.com/");
        try {
            JSONObject json = new JSONObject(content);
            JSONObject entities = json.optJSONObject("entities");
            if (entities != null) {
                JSONArray media = entities.optJSONArray("media");
                if (media != null && media.length() > 0) {
                    JSONObject medium = media.getJSONObject(0);
                    String url = medium.getString("expanded_url");
                    result = Uri.parse(url);
                }
            }
        } catch (JSONException e) {
            // keep the default Uri
        }
        return result;
    }

    /**
     * @see android.content.ContentProvider#delete(Uri, String, String[])
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    /**
     * @see android.content.ContentProvider#update(Uri, ContentValues, String, String[])
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    /**
     * @see android.content.ContentProvider#query(Uri,String[],String,String[], String)
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        OnlineCursor result = null;

        final int match = MATCHER.match(uri);
        if (projection == null) {
            projection = getDefaultProjection(match);
        }
        if (projection == null) {
            return null;
        } else if (match == META_DATA) {
            result = handleMetadataQuery(projection);
        } else {
            TwitterProxy svc = TwitterProxy.newInstance(getContext(), new Requester());
            if (svc == null) {
                return null;
            }
            String etag = uri.getQueryParameter("etag_in");
            Bundle args = new Bundle();
            if (match == USER_LIST) {
                parsePaging(args, uri);
                args.putString(USER_ID, svc.me());
                TwitterProxy.TwitterResp twitterResp = svc.get("friends/ids", args, etag);
                String[] userIds = null;
                String outEtag = null;
                if (twitterResp != null && twitterResp.success) {
                    result = handleEtag(result, projection, twitterResp.etag);
                    if (twitterResp.content != null) {
                        userIds = getUserIds(twitterResp.content, result);
                    } else {
                        result = null;
                    }
                    outEtag = twitterResp.etag;
                }
                if (userIds != null) {
                    for (String ids : userIds) {
                        args.clear();
                        args.putString(USER_ID, ids);
                        args.putString(INCLUDE_ENTITIES, ZERO);
                        twitterResp = svc.post("users/lookup", args);
                        if (twitterResp != null && twitterResp.success) {
                            if (twitterResp.content != null) {
                                result = getFriends(result, twitterResp.content, projection);
                            }
                            result = handleEtag(result, projection, outEtag);
                        } else {
                            result = null;
                        }
                    }
                }
            } else if (match == USER_LIST_SINGLE || match == ME) {
                String id;
                if (match == ME) {
                    id = svc.me();
                } else {
                    id = uri.getLastPathSegment();
                }
                args.putString(USER_ID, id);
                args.putString(INCLUDE_ENTITIES, ZERO);
                TwitterProxy.TwitterResp twitterResp = svc.post("users/lookup", args);
                if (twitterResp != null && twitterResp.success && twitterResp.content != null) {
                    result = getFriend(twitterResp.content, projection);
                }
            } else if (match == LOCATION_LIST) {
                String latitude = uri.getQueryParameter("latitude");
                String longitude = uri.getQueryParameter("longitude");
                if (!TextUtils.isEmpty(latitude) && !TextUtils.isEmpty(longitude)) {
                    args.putString(LATITUDE, latitude);
                    args.putString(LONGITUDE, longitude);
                }
                TwitterProxy.TwitterResp twitterResp = svc.get("geo/search", args, etag);
                if (twitterResp != null) {
                    if (twitterResp.success) {
                        if (twitterResp.content != null) {
                            result = getPlaces(twitterResp.content, projection);
                        }
                        result = handleEtag(result, projection, twitterResp.etag);
                    } else if (twitterResp.status == 404) {
                        result = new OnlineCursor(projection);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Extracts the default projection for the selected match.
     *
     * @param match The selected match from the {@link TwitterPluginProvider#MATCHER}
     * @return A string array
     */
    private String[] getDefaultProjection(int match) {
        switch (match) {
            case META_DATA:
                return new String[] {
                        "enabled"
                };
            case USER_LIST:
            case USER_LIST_SINGLE:
            case ME:
                return new String[] {
                        "_id", "name",
                        "thumbnail_image",
                        "user_id", "full_name"
                };
            case LOCATION_LIST:
                return new String[] {
                        "_id", "name", "country"
                };
            default:
                return null;
        }
    }

    /**
     * Loads the information for the friend. (Twitter does lookups in different calls than the list itself)
     *
     * @param response Twitter's response for this request
     * @param projection The information that we want extracted
     * @return The cursor with all extracted information
     */
    private OnlineCursor getFriend(String response, String[] projection) {
        OnlineCursor result = new OnlineCursor(projection);
        try {
            JSONArray array = new JSONArray(response);
            int length = array.length();
            if (length > 0) {
                JSONObject json = array.getJSONObject(0);
                ArrayList<String> column = new ArrayList<String>(1);
                parseFriend(json, projection, column);
                result.addRow(column);
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    /**
     * Extracts a list of users from a response into a cursor.
     *
     * @param result The cursor
     * @param response The response
     * @param projection The columns extracted from the response
     * @return the cursor with the extracted users added
     */
    private OnlineCursor getFriends(OnlineCursor result, String response, String[] projection) {
        if (result == null) {
            result = new OnlineCursor(projection);
        }
        try {
            JSONArray array = new JSONArray(response);
            int length = array.length();
            ArrayList<String> column = new ArrayList<String>(length);
            for (int i = 0; i < length; ++i) {
                JSONObject json = array.optJSONObject(i);
                if (json != null) {
                    try {
                        parseFriend(json, projection, column);
                        result.addRow(column);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    column.clear();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    /**
     * Extracts a list of places from the response.
     *
     * @param response The response from Twitter
     * @param projection The columns to extract
     * @return A cursor with extracted rows from the response
     */
    private OnlineCursor getPlaces(String response, String[] projection) {
        OnlineCursor result = new OnlineCursor(projection);
        try {
            JSONObject resp = new JSONObject(response);
            JSONObject innerResp = resp.getJSONObject("result");
            JSONArray array = innerResp.getJSONArray("places");
            int length = array.length();
            ArrayList<String> column = new ArrayList<String>(length);
            for (int i = 0; i < length; ++i) {
                JSONObject json = array.optJSONObject(i);
                if (json != null) {
                    try {
                        parsePlace(json, projection, column);
                        result.addRow(column);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    column.clear();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    /**
     * Parses a response into the projection.
     *
     * @param json The response
     * @param projection All the columns that shall be parsed from the JSON-object
     * @param column The columns that has been parsed
     * @throws JSONException If a required field is missing
     */
    private void parsePlace(JSONObject json, String[] projection, ArrayList<String> column) throws JSONException {
        for (String proj : projection) {
            if ("_id".equals(proj)) {
                column.add(json.getString("id"));
            } else if ("name".equals(proj)) {
                column.add(json.getString("full_name"));
            } else if ("country".equals(proj)) {
                column.add(json.optString("country", null));
            }
        }
    }

    /**
     * Extracts the IDs of all friends. The IDs are joined into comma separated chunks, one chunk per lookup request.
     *
     * @param response The response
     * @param result A cursor
     * @return Extracted IDs of the friends
     */
    private String[] getUserIds(String response, OnlineCursor result) {
        String[] outUserIds = null;
        try {
            if (!TextUtils.isEmpty(response)) {
                JSONObject json = new JSONObject(response);
                handlePaging(result, json);
                JSONArray userIds = json.optJSONArray("ids");
                if (userIds != null && userIds.length() > 0) {
                    int length = userIds.length();
                    StringBuilder sb = new StringBuilder(length * 10);
                    ArrayList<String> resultIds = new ArrayList<String>();
                    for (int i = 0; i < length; ++i) {
                        long id = userIds.getLong(i);
                        sb.append(id);
                        if (i != 0 && i % (TWITTER4J_USER_REQUEST_LIMIT - 1) == 0) {
                            sb.setLength(sb.length() - 1);
                            resultIds.add(sb.toString());
                            sb.setLength(0);
                        } else {
                            sb.append(",");
                        }
                    }
                    if (sb.length() > 1) {
                        sb.setLength(sb.length() - 1);
                        resultIds.add(sb.toString());
                    }
                    outUserIds = new String[resultIds.size()];
                    resultIds.toArray(outUserIds);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return outUserIds;
    }

    /**
     * Parses a friend based on the projection from the JSON-response.
     *
     * @param json The JSONObject that contains the information
     * @param projection The columns to extract
     * @param column The columns that has been parsed
     * @throws JSONException If a required field is missing
     */
    private void parseFriend(JSONObject json, String[] projection, List<String> column) throws JSONException {
        for (String proj : projection) {
            if ("_id".equals(proj)) {
                long id = json.getLong("id");
                column.add(String.valueOf(id));
            } else if ("name".equals(proj)) {
                String name = json.getString("screen_name");
                name = "@" + name;
                column.add(name);
            } else if ("thumbnail_image".equals(proj)) {
                String imageUrl = json.optString("profile_image_url_https", null);
                if (imageUrl == null) {
                    imageUrl = json.optString("profile_image_url", null);
                }
                column.add(imageUrl);
            } else if ("user_id".equals(proj)) {
                String name = json.getString("screen_name");
                column.add(name);
            } else if ("full_name".equals(proj)) {
                String name = json.getString("name");
                column.add(name);
            }
        }
    }

    /**
     * Puts an E-tag into the Cursor
     * @param result A cursor
     * @param projection The columns
     * @param outEtag An E-tag
     * @return OnlineCursor with the E-tag added
     */
    private OnlineCursor handleEtag(OnlineCursor result, String[] projection, String outEtag) {
        if (result == null) {
            result = new OnlineCursor(projection);
        }
        result.getExtras().putString("etag_out", outEtag);
        return result;
    }

    /**
     * Pull the cursor out of the uri (to get paging)
     * @param args The arguments
     * @param uri The uri
     */
    private void parsePaging(Bundle args, Uri uri) {
        String moreToken = uri.getQueryParameter("more_token");

        if (moreToken != null) {
            String decoded = new String(Base64.decode(moreToken, Base64.URL_SAFE));
            Uri innerUri = Uri.parse("http://fake.example?" + decoded);
            for (String param : innerUri.getQueryParameterNames()) {
                args.putString(param, innerUri.getQueryParameter(param));
            }
            if (!args.containsKey(PAGING_CURSOR)) {
                args.putString(PAGING_CURSOR, Long.toString(PAGING_FIRST_PAGE));
            }
        }
    }

    /**
     * Handle paging
     * @param result The result
     * @param json json
     */
    private void handlePaging(OnlineCursor result, JSONObject json) throws JSONException {
        long nextCursor = json.getLong(PAGING_NEXT_CURSOR);
        if (nextCursor != 0) {
            String cursor = PAGING_CURSOR + "=" + Long.toString(nextCursor);
            String encodedCursor = Base64.encodeToString(cursor.getBytes(), Base64.URL_SAFE);
            result.getExtras().putString("more_token", encodedCursor);
        }
    }

    /**
     * Parses a uri, indicating that the query was successful
     *
     * @return OnlineCursor with the success
     */
    private OnlineCursor handleMetadataQuery(String[] projection) {
        OnlineCursor cur = new OnlineCursor(projection);

        ArrayList<String> columns = new ArrayList<String>();
        for (String col : projection) {
            if ("enabled".equals(col)) {
                columns.add(Integer.toString(1));
            } else {
                columns.add(null);
            }
        }
        cur.addRow(columns);

        return cur;
    }

    public static class TwitterProxy {

        private static final String KEY_CONSUMER_SECRET = "KEY_CONSUMER_SECRET";
        private static final String KEY_CONSUMER = "KEY_CONSUMER";
        private static final String KEY_AUTHTOKEN_SECRET = "KEY_AUTHTOKEN_SECRET";
        private static final String ENCODING = "utf-8";
        private static final String INVALIDATE_TWITTER_TOKEN = "com.velnenor.twitter.intent.action.INVALIDATE_TOKEN";

        private final Requester mRequester;
        private final Context mContext;
        private String mBaseUrl;
        private Twitter mTwitter;
        private User mUser;

        /**
         * Build a service-proxy for Twitter.
         *
         * @param context The context to be used to connect with platform's AccountManager.
         */
        protected TwitterProxy(Context context, Requester requester) {
            mRequester = requester;
            mContext = context;
        }

        /**
         * Creates a new TwitterProxy-instance. If {@link TwitterPluginProvider#sTestInstance} is not null, that instance will be
         * returned.
         *
         * @param context The context to be used.
         * @return A new instance of TwitterProxy or {@link TwitterPluginProvider#sTestInstance} if that is not null.
         */
        public static TwitterProxy newInstance(Context context, Requester requester) {
            TwitterProxy result;
            if (sTestInstance != null) {
                result = sTestInstance;
            } else {
                result = new TwitterProxy(context, requester);
                if (!result.create(context)) {
                    result = null;
                }
            }
            return result;
        }

        /**
         * Returns true if the creation of the instance was successful.<br>
         * This method should be invoked before attempting to access the
         * underlying information of this class via the various accessor
         * methods.
         *
         * @param context The context this {@link TwitterProxy} will be associated
         *            with.
         * @return True if the create was successful.
         */
        private boolean create(Context context) {
            boolean result = false;
            HandlerThread thread = null;
            try {
                AccountManager am = AccountManager.get(context);
                Account[] accounts = mRequester.getAccountsByType(am);

                String token = null;
                String tokenSecret = null;
                String consumer = null;
                String consumerSecret = null;

                Bundle bundle;
                if (accounts == null || accounts.length <= 0) {
                    // No twitter-accounts exists, prompt user with add account dialog.
                    bundle = mRequester.addAccount(am);
                } else {
                    thread = new HandlerThread(LOG_TAG);
                    thread.start();
                    Handler handler = new Handler(thread.getLooper());

                    bundle = mRequester.getAuthToken(am, accounts[0], handler);
                }
                if (bundle != null) {
                    token = bundle.getString(AccountManager.KEY_AUTHTOKEN);
                    tokenSecret = bundle.getString(KEY_AUTHTOKEN_SECRET);
                    consumer = bundle.getString(KEY_CONSUMER);
                    consumerSecret = bundle.getString(KEY_CONSUMER_SECRET);
                    if (token == null) {
                        // Try to get the intent to do the acquire the token.
                        if (bundle.containsKey(AccountManager.KEY_INTENT)) {
                            Intent intent = bundle.getParcelable(AccountManager.KEY_INTENT);
                            if (intent != null) {
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(intent);
                            }
                        }
                    }
                }
                if (token != null && tokenSecret != null && consumer != null && consumerSecret != null) {
                    final TwitterFactory twitterFactory = new TwitterFactory(createConfiguration(consumer, consumerSecret));
                    mTwitter = twitterFactory.getInstance(new AccessToken(token, tokenSecret));
                    mUser = mRequester.getCredentials(mTwitter);
                    mBaseUrl = mTwitter.getConfiguration().getRestBaseURL();
                    result = true;
                }
            } catch (TwitterException e) {
                int statuscode = e.getStatusCode();
                if (statuscode == 401) {
                    invalidateAccess();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (thread != null) {
                    thread.quit();
                }
            }
            return result;
        }

        /**
         * Returns the user's ID.
         *
         * @return The user's ID.
         */
        public String me() {
            return String.valueOf(mUser.getId());
        }

        /**
         * Performs a GET request against the REST API.
         *
         * @param path The API path, without the ".json" suffix
         * @param params The query parameters
         * @param etag The E-tag to send as If-None-Match, or null
         * @return The response, or null on failure
         */
        public TwitterResp get(String path, Bundle params, String etag) {
            StringBuilder paramsString = new StringBuilder(mBaseUrl);
            paramsString.append(path);
            paramsString.append(".json?");
            for (String key : params.keySet()) {
                try {
                    paramsString.append(URLEncoder.encode(key, ENCODING)).append("=")
                            .append(URLEncoder.encode(params.getString(key), ENCODING)).append("&");
                } catch (UnsupportedEncodingException e) {
                    // ignore.
                }
            }
            paramsString.setLength(paramsString.length() - 1);

            return request(RequestMethod.GET, paramsString.toString(), null, etag);
        }

        /**
         * Performs a POST request against the REST API.
         *
         * @param path The API path, without the ".json" suffix
         * @param params The form parameters
         * @return The response, or null on failure
         */
        public TwitterResp post(String path, Bundle params) {
            String url = mBaseUrl + path + ".json";
            HttpParameter[] twitterParams = new HttpParameter[params.size()];
            int i = 0;
            for (String key : params.keySet()) {
                twitterParams[i++] = new HttpParameter(key, params.getString(key));
            }
            return request(RequestMethod.POST, url, twitterParams, null);
        }

        /**
         * Performs a multipart POST request with an image to the upload API.
         *
         * @param path The API path, without the ".json" suffix
         * @param params The form parameters
         * @param is The image data
         * @return The response, or null on failure
         */
        public TwitterResp postMultipart(String path, Bundle params, InputStream is) {
            String url = "http://upload.twitter.com/1/" + path + ".json";
            HttpParameter[] twitterParams = new HttpParameter[params.size() + 1];
            int i = 0;
            for (String key : params.keySet()) {
                twitterParams[i++] = new HttpParameter(key, params.getString(key));
            }
            twitterParams[i] = new HttpParameter("media[]", "image", is);
            return request(RequestMethod.POST, url, twitterParams, null);
        }

        /**
         * Executes a request and maps error status codes to responses.
         *
         * @param method The HTTP method
         * @param url The full url
         * @param params The request parameters, or null
         * @param etag The E-tag to send as If-None-Match, or null
         * @return The response, or null on failure
         */
        private TwitterResp request(RequestMethod method, String url, HttpParameter[] params, String etag) {
            Map<String, String> requestHeaders = null;
            if (etag != null) {
                requestHeaders = Collections.singletonMap("If-None-Match", etag);
            }
            Authorization auth = mTwitter.getAuthorization();
            HttpRequest req = new HttpRequest(method, url, params, auth,
                    requestHeaders);
            HttpClientImpl impl = new HttpClientImpl();
            try {
                return mRequester.twitterRequest(impl, req);
            } catch (TwitterException e) {
                int statuscode = e.getStatusCode();
                if (statuscode == 304) {
                    TwitterResp resp = new TwitterResp();
                    resp.status = statuscode;
                    String tmpEtag = e.getResponseHeader(ETAG);
                    if (etag != null) {
                        resp.success = true;
                        if (tmpEtag == null) {
                            tmpEtag = etag;
                        } else if (!etag.equals(tmpEtag)) {
                            resp.success = false;
                        }
                    }
                    resp.etag = tmpEtag;
                    return resp;
                } else if (statuscode == 404) {
                    TwitterResp resp = new TwitterResp();
                    resp.status = statuscode;
                    resp.success = false;
                    return resp;
                } else if (statuscode == 401) {
                    invalidateAccess();
                } else {
                    e.printStackTrace();
                }
            } finally {
                impl.shutdown();
            }
            return null;
        }

        /**
         * Invalidate the access of the plugin.
         */
        private void invalidateAccess() {
            mContext.sendBroadcast(new Intent(INVALIDATE_TWITTER_TOKEN));
        }

        /**
         * Helper to create a configuration required by Twitter4j to perform requests.
         *
         * @param consumer The OAuth consumer key
         * @param consumerSecret The OAuth consumer secret
         * @return a newly created configuration.
         */
        private Configuration createConfiguration(String consumer, String consumerSecret) {
            ConfigurationBuilder cb = new ConfigurationBuilder();
            cb.setOAuthConsumerKey(consumer);
            cb.setOAuthConsumerSecret(consumerSecret);
            cb.setHttpRetryCount(3);
            cb.setHttpMaxTotalConnections(5);
            return cb.build();
        }

        /** Helper class to pass around the response from any of the executed requests */
        public static class TwitterResp {
            public int status;
            public String etag;
            public String content;
            public boolean success;
        }
    }

    /**
     * Helper to access {@link AccountManager} and Twitter4J, so that they can be replaced in tests.
     */
    public static class Requester {
        private static final String AUTH_TOKEN_TYPE_ORDINARY = "ordinary";
        private static final String ACCOUNT_TYPE = "com.velnenor.twitter.account";

        TwitterProxy.TwitterResp twitterRequest(HttpClientImpl impl, HttpRequest req) throws TwitterException {
            HttpResponse resp = impl.request(req);
            TwitterProxy.TwitterResp result = new TwitterProxy.TwitterResp();
            if (resp != null) {
                result.status = resp.getStatusCode();
                result.success = (result.status == 200);
                result.content = resp.asString();
                result.etag = resp.getResponseHeader(ETAG);
            }
            return result;
        }

        protected Account[] getAccountsByType(AccountManager am) {
            return am.getAccountsByType(ACCOUNT_TYPE);
        }

        protected Bundle getAuthToken(AccountManager am, Account account, Handler handler)
                throws OperationCanceledException, AuthenticatorException,
                IOException {
            AccountManagerFuture<Bundle> future = am.getAuthToken(account, AUTH_TOKEN_TYPE_ORDINARY, null, false, null,
                    handler);
            return future.getResult(2, TimeUnit.SECONDS);
        }

        protected Bundle addAccount(AccountManager am) throws OperationCanceledException, AuthenticatorException,
                IOException {
            AccountManagerFuture<Bundle> future = am.addAccount(ACCOUNT_TYPE, AUTH_TOKEN_TYPE_ORDINARY, null, null,
                    null, null, null);
            return future.getResult();
        }

        protected User getCredentials(Twitter twitter) throws TwitterException {
            return twitter.verifyCredentials();
        }
    }
}
