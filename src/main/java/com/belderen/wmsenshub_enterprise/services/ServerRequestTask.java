package com.belderen.wmsenshub_enterprise.services;

import android.os.AsyncTask;

import com.belderen.wmsenshub_enterprise.App;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Sends one action to the company server and hands its reply to the callback on the UI thread.
 * Element 0 of execute's params is the action; the others are its values, in order. The request
 * is a form POST to app/db.php under the server address, beside ImageUploadTask's uploads:
 * func = the action, token and user_id of the signed-in user, then p1..pn. Any reply body goes
 * to onSuccess, whatever it says; no connection, a timeout or an HTTP error goes to onFailure.
 */
public class ServerRequestTask extends AsyncTask<String, Void, String> {

    private final ResultCallback callback;

    public ServerRequestTask(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected String doInBackground(String... params) {
        // forgot_password is sent before any login, to the server that the user typed (its p2).
        String server = params[0].equals("forgot_password") ? params[2] : App.getInstance().getServerUrl();
        StringBuilder form = new StringBuilder();
        addField(form, "func", params[0]);
        addField(form, "token", App.getInstance().getLoginToken());
        addField(form, "user_id", App.getInstance().getCurrentUserId());
        for (int i = 1; i < params.length; i++) {
            addField(form, "p" + i, params[i]);
        }
        HttpURLConnection connection = null;
        try {
            URL url = new URL(server + (server.endsWith("/") ? "" : "/") + "app/db.php");
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            StringBuilder reply = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    reply.append(line);
                }
            }
            return reply.toString();
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** A value may be null (an absent argument): it is sent empty. */
    private static void addField(StringBuilder form, String name, String value) {
        if (form.length() > 0) {
            form.append('&');
        }
        try {
            form.append(name).append('=').append(URLEncoder.encode(value == null ? "" : value, "UTF-8"));
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected void onPostExecute(String result) {
        if (result == null) {
            callback.onFailure();
        } else {
            callback.onSuccess(result);
        }
    }

    public interface ResultCallback {
        void onSuccess(String result);

        void onFailure();
    }
}
