/*
 * Calls TwitterPluginProvider through the application's ContentResolver, with accounts added by
 * TwitterAuthenticatorStandIn and posted statuses read back from TwitterApiStandIn. Queries cover
 * meta_data, pages of followed users joined by more_token, a single user and the signed-in user,
 * and nearby locations with ETags. Inserting into share/image posts a status with the image,
 * mentions and place. Further tests check a missing account, a refused token, an unknown path and
 * an empty image URL.
 */
package com.velnenor.socialengine.plugins.twitter_sharefrwk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.TwitterApiStandIn;
import standin.TwitterAuthenticatorStandIn;

/** Calls the provider through a ContentResolver, as the share application does. */
@RunWith(RobolectricTestRunner.class)
public class TwitterPluginProviderTest {
    /**
     * Each test URI is this base plus a path and query string.
     */
    private static final Uri BASE = Uri.parse("content://" + TwitterPluginProvider.AUTHORITY);
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    @Test
    public void metaDataSaysEnabled() {
        Cursor cursor = query("meta_data");
        // meta_data answers a single row whose enabled column reads "1".
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("1", cursor.getString(cursor.getColumnIndexOrThrow("enabled")));
    }

    @Test
    public void imageShareIsPostedWithMentionsAndLocation() throws Exception {
        TwitterAuthenticatorStandIn.signIn(app, "alice");
        byte[] image = {(byte) 0x89, 'P', 'N', 'G', 0, 1, 2, (byte) 0xff};
        File file = new File(app.getCacheDir(), "sunset.png");
        // These bytes are written to a cache file and must later be read back unchanged from the
        // posted media URL.
        Files.write(file.toPath(), image);
        ContentValues values = new ContentValues();
        values.put("title", "Sunset");
        values.put("image_url", Uri.fromFile(file).toString());
        // to_users is comma separated with a space; each name is trimmed, prefixed with @ and
        // appended to the title, giving "Sunset @bob @carol".
        Uri share = BASE.buildUpon().path("share/image").appendQueryParameter("to_users", "bob, carol")
                .appendQueryParameter("location_id", "lund").appendQueryParameter("latitude", "55.7")
                .appendQueryParameter("longitude", "13.19").build();

        // The returned URI is opened below as a URL, so it must be the http media URL of the
        // posted image.
        Uri posted = resolver.insert(share, values);

        List<JSONObject> statuses = TwitterApiStandIn.posted();
        // TwitterApiStandIn keeps every post of the run, so the newest one is the last in the
        // list.
        JSONObject status = statuses.get(statuses.size() - 1);
        assertEquals("Sunset @bob @carol", status.getString("text"));
        assertEquals("lund", status.getJSONObject("place").getString("id"));
        // The server puts longitude before latitude, so 13.19 comes first.
        assertEquals("[13.19,55.7]", status.getJSONObject("coordinates").getJSONArray("coordinates").toString());
        try (InputStream in = new URL(posted.toString()).openStream()) {
            assertArrayEquals(image, in.readAllBytes());
        }

        // With no title, the text is just the space and the mention.
        values.remove("title");
        assertNotNull(resolver.insert(BASE.buildUpon().path("share/image").appendQueryParameter("to_users", "bob")
                .build(), values));
        statuses = TwitterApiStandIn.posted();
        assertEquals(" @bob", statuses.get(statuses.size() - 1).getString("text"));
    }

    @Test
    public void usersArePagedThroughMoreToken() {
        TwitterAuthenticatorStandIn.signIn(app, "alice");
        Cursor first = query("share/users");
        // Friend ids come three a page, so four friends arrive as three rows, then one row after
        // more_token.
        assertEquals(Arrays.asList("@bob", "@carol", "@dave"), column(first, "name"));
        assertNotNull(first.getExtras().getString("etag_out"));
        String more = first.getExtras().getString("more_token");

        // more_token is encoded since its content is opaque to the test.
        Cursor second = query("share/users?more_token=" + Uri.encode(more));
        assertEquals(Arrays.asList("@erin"), column(second, "name"));
        // The last page carries no more_token.
        assertNull(second.getExtras().getString("more_token"));
    }

    @Test
    public void oneUserAndMeHaveTheUserColumns() {
        TwitterAuthenticatorStandIn.signIn(app, "alice");
        // Columns in order: id, name with @, a null column, screen name, full name.
        assertEquals(Arrays.asList("3", "@carol", null, "carol", "Carol Carlsson"), row(query("share/users/3")));
        assertEquals(Arrays.asList("1", "@alice", null, "alice", "Alice Andersson"), row(query("share/me")));
    }

    @Test
    public void locationsNearAPointWithETagAndNotFound() {
        TwitterAuthenticatorStandIn.signIn(app, "alice");
        // The first row is the nearest place (id, full name, country); a second place also lies
        // within the 30 km search radius.
        Cursor near = query("share/locations?latitude=55.70&longitude=13.19");
        assertEquals(Arrays.asList("lund", "Lund, Sweden", "Sweden"), row(near));
        assertEquals(Arrays.asList("lund", "malmo"), column(near, "_id"));
        String etag = near.getExtras().getString("etag_out");

        // Sending the ETag back makes the server answer 304, which the provider turns into an
        // empty cursor that still carries the same etag_out.
        Cursor unchanged = query("share/locations?latitude=55.70&longitude=13.19&etag_in=" + Uri.encode(etag));
        assertEquals(0, unchanged.getCount());
        assertEquals(etag, unchanged.getExtras().getString("etag_out"));

        // No place is near this point; the server's not-found comes back as an empty cursor, not
        // null.
        assertEquals(0, query("share/locations?latitude=0&longitude=0").getCount());
    }

    @Test
    public void noAccountStartsAddAccountAndRefusedTokenIsInvalidated() {
        // Without an account the query gives null and the provider starts the add-account
        // activity; FLAG_ACTIVITY_NEW_TASK is needed because no activity context starts it.
        assertNull(query("share/me"));
        Intent setup = shadowOf(app).getNextStartedActivity();
        assertTrue((setup.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // The server refuses this token, so the query gives null and the provider broadcasts
        // INVALIDATE_TOKEN.
        AccountManager.get(app).setAuthToken(TwitterAuthenticatorStandIn.signIn(app, "alice"), "ordinary", "revoked");
        assertNull(query("share/me"));
        assertEquals("com.velnenor.twitter.intent.action.INVALIDATE_TOKEN",
                shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void unknownUriAndEmptyImageGiveNull() {
        TwitterAuthenticatorStandIn.signIn(app, "alice");
        assertNull(query("share/unknown"));
        // Counting posts first proves an empty image_url stops the insert before any post is sent.
        int posted = TwitterApiStandIn.posted().size();
        ContentValues values = new ContentValues();
        values.put("title", "Sunset");
        values.put("image_url", "");
        assertNull(resolver.insert(BASE.buildUpon().path("share/image").build(), values));
        assertEquals(posted, TwitterApiStandIn.posted().size());
    }

    private Cursor query(String pathAndQuery) {
        // Parsing the joined string makes any "?…" part a real query, not part of the path.
        return resolver.query(Uri.parse(BASE + "/" + pathAndQuery), null, null, null, null);
    }

    private static List<String> column(Cursor cursor, String name) {
        List<String> values = new ArrayList<String>();
        // Walks every row from the first; an empty cursor gives an empty list.
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            values.add(cursor.getString(cursor.getColumnIndexOrThrow(name)));
        }
        return values;
    }

    private static List<String> row(Cursor cursor) {
        // Fails on an empty cursor, then reads each column of the first row as a string.
        assertTrue(cursor.moveToFirst());
        List<String> values = new ArrayList<String>();
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            values.add(cursor.getString(i));
        }
        return values;
    }
}
