package com.telsaria.vegedream.frrrgshg;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the Shoutcast status page ("7.html" beside it) of a live stream's URL. An answer that is
 * no status page gives a null result, with html naming the URL asked; a stream that can't be
 * reached is a load error. The optional Listener gets the result and the statuses: -1 for an
 * answer that is no status page, -3 for a stream that can't be reached.
 */
class RemoteMetadataTask extends BackgroundLoader<String, ShoutcastInfo> {

    interface Listener {
        void onResult(ShoutcastInfo result);

        void onProgressStatus(String status, int errorOrProgress);
    }

    volatile String html;
    private final Listener resultListener;

    RemoteMetadataTask(LoaderListener listener) {
        this(listener, null);
    }

    RemoteMetadataTask(LoaderListener listener, Listener resultListener) {
        super(listener);
        this.resultListener = resultListener;
    }

    @Override
    ShoutcastInfo load(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "7.html").openConnection();
        // Shoutcast answers a browser with the page, anything else with the stream.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        try {
            ShoutcastInfo info = null;
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[4096];
                    for (int count; page.size() < 65536 && (count = in.read(buffer)) != -1; ) {
                        page.write(buffer, 0, count);
                    }
                }
                info = ShoutcastInfo.fromStatusPage(page.toString("UTF-8"));
            }
            if (info == null) {
                html = url;
                publishProgress(-1);
            }
            return info;
        } catch (java.io.IOException e) {
            html = url;
            publishProgress(-3);
            throw e;
        } finally {
            connection.disconnect();
        }
    }

    @Override
    protected void onProgressUpdate(Integer... status) {
        if (resultListener != null) {
            resultListener.onProgressStatus(html, status[0]);
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo loaded) {
        super.onPostExecute(loaded);
        if (resultListener != null && !failed()) {
            resultListener.onResult(loaded);
        }
    }
}
