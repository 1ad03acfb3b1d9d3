/*
 * Fetches a stream's status page and delivers the result to a Listener. doInBackground keeps the
 * stream's protocol, host and port, asks for /7.html, reads at most MAX_BYTES and parses the body.
 * It keeps the url and any error code in fields that onPostExecute hands to the listener. So one
 * instance serves one execute call.
 */
package com.mivorio.dev516013.app727475;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Asks a live stream's server for its status page, /7.html, whose body is one line of seven
 * comma-separated fields: current listeners, stream status, peak listeners, max listeners, unique
 * listeners, bitrate and the song title (which may itself hold commas).
 *
 * A failure calls onLoadError(url, code) and then onTrackInfoLoaded(null). Codes: -1 no status
 * page can be reached for this url (bad url, unknown host, connection refused); -2 a timeout or
 * I/O failure during the exchange; -3 the server answered, but not with a status line; a positive
 * code is the HTTP status of a page that is not 200.
 */
final class RemoteTrackInfoTask extends TrackInfoTask<String, TrackInfo2> {

    interface Listener {
        /** The parsed status, or null after onLoadError. Called on the main thread. */
        void onTrackInfoLoaded(TrackInfo2 info);

        /** url is the string given to execute. Called on the main thread. */
        void onLoadError(String url, int code);
    }

    private static final int UNREACHABLE = -1;
    private static final int IO_ERROR = -2;
    private static final int NOT_A_STATUS_PAGE = -3;
    private static final int TIMEOUT_MILLIS = 10000;
    private static final int MAX_BYTES = 8192;
    private static final Pattern CHARSET = Pattern.compile("charset=\"?([^\";\\s]+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern ENTITY = Pattern.compile("&(#[0-9]{1,6}|#[xX][0-9a-fA-F]{1,5}|amp|lt|gt|quot|apos);");

    private final Listener listener;
    private String url;
    /**
     * Written by doInBackground and read by onPostExecute. It keeps its meaning only when info is
     * null.
     */
    private int code;

    RemoteTrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo2 doInBackground(String... urls) {
        // With no argument the url is null, and new URL(null) throws MalformedURLException, which
        // ends as code -1.
        url = urls.length > 0 ? urls[0] : null;
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(url);
            String protocol = stream.getProtocol();
            if (!protocol.equals("http") && !protocol.equals("https")) {
                code = UNREACHABLE;
                return null;
            }
            // The stream url supplies only its protocol, host and port. A port of -1, when none is
            // given, means the protocol's default port.
            connection = (HttpURLConnection) new URL(protocol, stream.getHost(), stream.getPort(), "/7.html")
                    .openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setInstanceFollowRedirects(true);
            // The server gives the status page, rather than the audio stream, to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android)");
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                // -1: the reply had no HTTP status line, e.g. "ICY 200 OK".
                code = status < 0 ? NOT_A_STATUS_PAGE : status;
                return null;
            }
            TrackInfo2 info = parse(read(connection));
            if (info == null)
                code = NOT_A_STATUS_PAGE;
            return info;
        }
        catch (ProtocolException e) {
            code = NOT_A_STATUS_PAGE;
        }
        catch (MalformedURLException | UnknownHostException | ConnectException | NoRouteToHostException e) {
            code = UNREACHABLE;
        }
        catch (IOException e) {
            code = IO_ERROR;
        }
        finally {
            if (connection != null)
                connection.disconnect();
        }
        return null;
    }

    private static String read(HttpURLConnection connection) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = connection.getInputStream();
        try {
            byte[] buffer = new byte[1024];
            int n;
            // The read length is capped at the bytes still allowed, so the body never exceeds 8192
            // bytes. For example, after 8000 bytes the next read asks for at most 192. A read of 0
            // or -1 ends the loop.
            while (bytes.size() < MAX_BYTES && (n = in.read(buffer, 0, Math.min(buffer.length, MAX_BYTES - bytes.size()))) > 0)
                bytes.write(buffer, 0, n);
        }
        finally {
            in.close();
        }
        String charset = "UTF-8";
        String type = connection.getContentType();
        if (type != null) {
            Matcher m = CHARSET.matcher(type);
            // A Content-Type of "text/html; charset=ISO-8859-1" selects ISO-8859-1. A charset name
            // the platform does not know makes toString throw UnsupportedEncodingException, which
            // is an IOException, so it ends as code -2.
            if (m.find())
                charset = m.group(1);
        }
        return bytes.toString(charset);
    }

    /** The status line's fields, or null when the body is not a status line. */
    private static TrackInfo2 parse(String body) {
        // Tags are removed because the line comes wrapped in HTML. The split limit of 7 keeps
        // commas inside the title. For example, "<body>12,1,40,100,9,128,Artist, Song</body>"
        // gives the fields 12, 1, 40, 100, 9, 128 and "Artist, Song".
        String[] f = body.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (f.length < 7)
            return null;
        int[] n = new int[6];
        try {
            // All of the first six fields must be integers. One non-number, such as "n/a", makes
            // the body count as no status line.
            for (int i = 0; i < 6; i++)
                n[i] = Integer.parseInt(f[i].trim());
        }
        catch (NumberFormatException e) {
            return null;
        }
        // The fields are reordered here: the example above passes 1, 12, 9, 40, 100, 128, then ""
        // and "Artist, Song".
        return new TrackInfo2(n[1], n[0], n[4], n[2], n[3], n[5], "", unescape(f[6].trim()));
    }

    /**
     * Decodes decimal and hex character references and the five named XML entities. For example,
     * "Rock &amp; Roll &#65;" becomes "Rock & Roll A". Any other "&...;" text is left as it is.
     */
    private static String unescape(String text) {
        Matcher m = ENTITY.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String e = m.group(1);
            String c;
            if (e.startsWith("#x") || e.startsWith("#X"))
                c = new String(Character.toChars(Integer.parseInt(e.substring(2), 16)));
            else if (e.startsWith("#"))
                c = new String(Character.toChars(Integer.parseInt(e.substring(1))));
            else
                c = e.equals("amp") ? "&" : e.equals("lt") ? "<" : e.equals("gt") ? ">" : e.equals("quot") ? "\"" : "'";
            // quoteReplacement is needed because a decoded "$" or "\" would otherwise be read as a
            // group reference or an escape.
            m.appendReplacement(sb, Matcher.quoteReplacement(c));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    @Override
    protected void onPostExecute(TrackInfo2 info) {
        if (info == null)
            listener.onLoadError(url, code);
        listener.onTrackInfoLoaded(info);
    }
}
