/*
 * Serves search suggestions as a ContentProvider: query takes the last path segment of the URI as
 * the search term, calls the location server's autocomplete endpoint with OkHttp and turns the
 * returned JSON array into MatrixCursor rows using the SearchManager suggestion column names.
 * Failures and empty results become one informational row, or an empty cursor when the authority
 * contains ".tv". The write methods do nothing. The server URL and language are read once, on the
 * first query, and reused afterwards.
 */
package yo.host.ui.location.organizer;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.Engine;
import rs.lib.Logger;
import rs.lib.RsError;
import rs.lib.json.JsonUtil;
import rs.lib.locale.LocaleManager;
import rs.lib.net.InternetLock;
import rs.lib.util.StringUtil;

import yo.app.R;
import yo.lib.model.server.YoServer;

public class LocationSuggestionProvider extends ContentProvider {

    /**
     * Filled lazily under the instance lock on the first query; a locale change after that is not
     * seen by later queries.
     */
    private String myServerUrl;
    private String myLanguage;

    public LocationSuggestionProvider() {
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        Logger.log("LocationSuggestionProvider.query()");
        // Queries can arrive on several binder threads, so the one-time read of the server URL and
        // language is guarded.
        synchronized (this) {
            if (myServerUrl == null) {
                myServerUrl = YoServer.geti().locationServerUrl;
                myLanguage = LocaleManager.toLanguageCode(LocaleManager.getLocale());
            }
        }
        // The column order must match the order of values in every addRow call below.
        String[] columnNames = {"_id",                          // must include this column
                "suggest_text_1",                       // the title row
                "suggest_text_2",               // the details row
                "suggest_intent_data",
                "suggest_icon_1",               // an icon
                "suggest_result_card_image",
                "suggest_content_type",
        };

        MatrixCursor cursor = new MatrixCursor(columnNames);

        String searchTerm = uri.getLastPathSegment().toLowerCase(Locale.getDefault());

        // When the URI ends in the bare suggestion path, no term was typed, so the term is treated
        // as empty.
        if (SearchManager.SUGGEST_URI_PATH_QUERY.equals(searchTerm)) {
            searchTerm = "";
        }
        boolean isTv = uri.getAuthority().indexOf(".tv") != -1;

        String encodedSearchTerm;
        try {
            encodedSearchTerm = URLEncoder.encode(searchTerm, "utf-8");
        }
        catch (UnsupportedEncodingException e) {
            Logger.logException(e);
            return null;
        }
        if (myServerUrl == null) {
            Logger.error("serverUrl is null");
            return null;
        }

        // When StringUtil.isLatin accepts the term, the server is asked to allow one-character
        // terms; otherwise terms of two characters or fewer return an empty cursor without any
        // request.
        boolean shortTermAllowed = StringUtil.isLatin(searchTerm);
        int minTermLength = shortTermAllowed? 1 : -1;
        if (minTermLength == -1 && searchTerm.length() <= 2) {
            return cursor;
        }

        // For the term "new york" the URL ends with
        // "?term=new+york&max_response_count=20&min_term_length=1&lang=" followed by the language
        // code, since URLEncoder encodes a space as "+".
        String urlString = myServerUrl + "/cgi-bin/location_suggestion_search/index.pl/autocomplete?term=" + encodedSearchTerm;
        String params = "&max_response_count=20";
        if (minTermLength != -1) {
            params += "&min_term_length=" + minTermLength;
        }
        if (myLanguage != null) {
            params += "&lang=" + myLanguage;
        }
        urlString += params;
        Exception error = null;
        InputStream stream = null;
        ByteArrayOutputStream bo = null;
        boolean isConnectedToNetwork = false;
        JSONArray rows = null;
        try {
            // Checks run in order and the first error wins; when the internet lock is set,
            // isConnectedToNetwork stays false, so the row shown says the network is not
            // available.
            if (InternetLock.isLocked()) {
                error = new RsError("internetAccessLocked", "No connection");
            }
            if (error == null) {
                isConnectedToNetwork = Engine.getInstance().isOnline();
                if (!isConnectedToNetwork) {
                    error = new RsError("noConnection", "No connection");
                }
            }
            if (error == null) {
                Logger.log("LocationSuggestionProvider.query(): urlString=" + urlString);

                final int NET_TIMEOUT_SEC = 5;
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                // Connecting may take at most 2 seconds; reads and writes may each take at most 5.
                OkHttpClient client = builder.connectTimeout(2L, TimeUnit.SECONDS).readTimeout(NET_TIMEOUT_SEC, TimeUnit.SECONDS).writeTimeout(NET_TIMEOUT_SEC, TimeUnit.SECONDS)
                        .build();
                Request.Builder requestBuilder = new Request.Builder();

                requestBuilder.url(urlString);

                Request request = requestBuilder.build();
                Response response = client.newCall(request).execute();

                if (response == null) {
                    Logger.log("LocationSuggestionProvider.query(): response null!");
                    error = new Exception("response null!");
                }
                else {
                    Logger.log(String.format("LocationSuggestionProvider.query(): response code=%d, success=%b", response.code(), response.isSuccessful()));

                    if (!response.isSuccessful()) {
                        // The failed response is closed here because its body is never read.
                        response.close();
                        error = new RsError("httpError", "Http error " + response.code());
                    }
                    else {
                        stream = new BufferedInputStream(response.body().byteStream());
                        bo = new ByteArrayOutputStream();
                        // The whole body is read into memory and decoded as UTF-8 before parsing,
                        // so a body that is not a JSON array becomes the error.
                        copy(stream, bo);
                        byte[] bytes = bo.toByteArray();
                        Logger.log(String.format("LocationSuggestionProvider.query(): response bytes read %d", bytes.length));
                        try {
                            String responseString = new String(bytes, "UTF-8");
                            rows = new JSONArray(responseString);
                        }
                        catch (Exception e) {
                            error = e;
                        }
                    }
                }
            }
        }
        catch (IOException e) {
            error = e;
        }
        finally {
            if (stream != null) {
                try {
                    stream.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (bo != null) {
                try {
                    bo.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (error != null) {
            // On TV an error gives an empty cursor rather than a message row.
            if (isTv)
                return cursor;
            String text1 = "Network error";
            text1 = LocaleManager.get(text1);

            if (!isConnectedToNetwork) {
                text1 = "Network not available";
                text1 = LocaleManager.get(text1);
            }
            // The error row uses id "0" and intent data "error", which the receiving side can test
            // for.
            cursor.addRow(new Object[] { "0", text1, "", "error", R.drawable.ic_action_about, R.drawable.ic_yowindow_card,
                    "application/mime" });
            return cursor;
        }
        // rows cannot be null here: every path that leaves it null also sets error, which returned
        // above.
        if (rows.length() == 0) {
            if (isTv)
                return cursor;
            // The typed term is put into the message, for example Nothing was found for "zzq".
            String text = "Nothing was found for \"{0}\"";
            text = LocaleManager.format(text, new String[] { searchTerm });

            cursor.addRow(new Object[] { "0", text, "", "error", R.drawable.ic_action_about, R.drawable.ic_yowindow_card,
                    "application/mime" });
            return cursor;
        }

        int n = rows.length();
        String id = "";
        // A malformed row stops the loop; the rows added before it are still returned.
        for (int i = 0; i < n; i++) {
            try {
                JSONObject row = (JSONObject)rows.get(i);
                id = row.getString("geoname_id");
                String suggest1 = row.getString("name");
                if (Logger.isDebug) {
                    // In debug builds the id is appended to the title to help check which record
                    // was matched.
                    suggest1 += " \"" + id + "\"";
                }
                String value = row.getString("value");
                String suggest2 = "";
                // The detail line is everything after the first ", ": "Paris, Ile-de-France,
                // France" gives "Ile-de-France, France", and a value without ", " gives an empty
                // detail line.
                int pos = value.indexOf(", ");
                if (pos != -1) {
                    suggest2 = value.substring(pos + 2);
                }
                // The whole JSON row is passed as intent data, so whoever receives the selection
                // gets every field, not only the name.
                String intentData = JsonUtil.stringify(row);
                cursor.addRow(new Object[] { id, suggest1, suggest2, intentData, R.drawable.ic_empty, R.drawable.ic_yowindow_card,
                        "application/mime" });
            }
            catch (JSONException e) {
                Logger.logException(e);
                break;
            }
        }

        return cursor;
    }

    /**
     * Copies in 4096-byte chunks until read returns -1; neither stream is closed here, the caller
     * closes both.
     */
    private void copy(InputStream in, OutputStream out) throws IOException {
        byte[] b = new byte[4096];
        int n;
        while ((n = in.read(b)) != -1) {
            out.write(b, 0, n);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        return 0;
    }

}
