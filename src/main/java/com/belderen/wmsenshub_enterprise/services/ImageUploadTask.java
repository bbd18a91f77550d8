/*
 * Uploads one image file to the server as a multipart/form-data POST on a background thread and
 * passes the response text to an UploadCallback. doInBackground builds the endpoint URL from the
 * app's server URL and writes the text form fields. It then writes the file part, re-encoded by
 * loadImageAsJpeg, and reads the whole response. onPostExecute either hands that text to the
 * callback or, for "error", refreshes the login token and runs the upload again. The boundary,
 * line ending and dashes are set once in the constructor and shared by writeFormField and the
 * body, so they always match the Content-Type header. Every failure path calls cancel(true), which
 * AsyncTask routes to onCancelled and so to onFailure.
 */
package com.belderen.wmsenshub_enterprise.services;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.belderen.wmsenshub_enterprise.App;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.UUID;

public class ImageUploadTask extends AsyncTask<String, Void, String> {

    private static final String TAG = ImageUploadTask.class.getSimpleName();

    /**
     * Kept as a field so both catch blocks can disconnect whatever connection was opened before
     * the failure.
     */
    private HttpURLConnection connection;
    private UploadCallback callback;

    private String lineEnd;
    private String dashes;
    private String boundary;
    /**
     * Saved so that onPostExecute can run a new task with exactly the same arguments after a token
     * refresh.
     */
    private String[] params;


    /**
     * Writes one complete text part: delimiter, header, blank line, value, CRLF. For name "func"
     * and value "image_upload" it writes "--Boundary-<uuid>\r\nContent-Disposition: form-data;
     * name=\"func\"\r\n\r\nimage_upload\r\n".
     */
    private void writeFormField(DataOutputStream dataOutputStream, String name, String value) throws IOException {
        dataOutputStream.writeBytes("--" + boundary + lineEnd);
        dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"" + name + "\"" + lineEnd + lineEnd);
        dataOutputStream.writeBytes(value + lineEnd);
    }

    /**
     * After cancel(true), AsyncTask calls this instead of onPostExecute. The empty path check and
     * both catch blocks therefore reach the caller as onFailure, never as onSuccess("").
     */
    @Override
    protected void onCancelled() {
        callback.onFailure();
    }

    @Override
    protected String doInBackground(String... params) {
        this.params = params;
        String path = params[0];
        String insertId = params[1];
        String filename = params[2];
        // Read at run time rather than at construction, so a rerun started after a refresh sends
        // the newly stored token.
        String token = App.getInstance().getLoginToken();
        // A null or empty path stops the task before any network work. The returned "" never
        // reaches onPostExecute.
        if (TextUtils.isEmpty(path)) {
                cancel(true);
                return "";
        }

        String strUrl;

        if(params.length > 3) {
            // The trailing-slash check keeps exactly one slash between the server URL and "app/…".
            // A base ending in "/" gets "app/face_recognition.php", and any other base gets
            // "/app/face_recognition.php".
            if(App.getInstance().getServerUrl().substring(App.getInstance().getServerUrl().length()-1).equals("/")){
                strUrl = App.getInstance().getServerUrl() + "app/face_recognition.php";
            } else {
                strUrl = App.getInstance().getServerUrl() + "/app/face_recognition.php";
            }
        } else {
            if(App.getInstance().getServerUrl().substring(App.getInstance().getServerUrl().length()-1).equals("/")){
                strUrl = App.getInstance().getServerUrl() + "app/db.php";
            } else {
                strUrl = App.getInstance().getServerUrl() + "/app/db.php";
            }
        }


        try {
            URL url = new URL(strUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            // Connect waits up to 10 s and each read up to 30 s. A timeout throws IOException and
            // ends in the first catch.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod("POST");
            // The boundary in this header must be the one written between the parts below, or the
            // server cannot split the body.
            connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
            connection.setRequestProperty("Accept-Language", Locale.getDefault().toString());
            connection.setRequestProperty("Accept", "*/*");
            connection.connect();

            DataOutputStream dataOutputStream = new DataOutputStream(connection.getOutputStream());

            writeFormField(dataOutputStream, "insertId", insertId);
            writeFormField(dataOutputStream, "hash", "API_HASH_PLACEHOLDER");
            writeFormField(dataOutputStream, "token", token);

            if(params.length > 3) {
                String userId = App.getInstance().getCurrentUserId();
                // String.split drops trailing empty strings. A server URL ending in "/" still
                // yields the segment before that slash, which is then trimmed and lowercased. For
                // example, a last segment "Site " gives "site".
                String[] splitUrl = App.getInstance().getServerUrl().split("/");
                String serverName = splitUrl[splitUrl.length-1].trim().toLowerCase();
                writeFormField(dataOutputStream, "user_id", userId);
                writeFormField(dataOutputStream, "server_name", serverName);
                writeFormField(dataOutputStream, "pre_filename",filename);
                writeFormField(dataOutputStream, "func","face_recognition");

            } else {
                writeFormField(dataOutputStream, "func", "image_upload");
            }

            dataOutputStream.writeBytes("--" + boundary + lineEnd);
            dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\"" + filename + "\"" + lineEnd + lineEnd);
            // The image is always re-encoded as JPEG, whatever its file format, while the filename
            // above is sent unchanged.
            byte[] bytes = loadImageAsJpeg(path);
            dataOutputStream.write(bytes);
            dataOutputStream.writeBytes(lineEnd);
            // The closing delimiter "--Boundary-<uuid>--" ends the multipart body.
            dataOutputStream.writeBytes(dashes + boundary + dashes);
            dataOutputStream.flush();
            dataOutputStream.close();

            // HttpURLConnection throws IOException here for error status codes, which sends those
            // responses to the cancel path.
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String line;
            StringBuilder responseContent = new StringBuilder();
            // Lines are joined with no separator, so the result is the body with its line breaks
            // removed.
            while((line = bufferedReader.readLine()) != null) {
                responseContent.append(line);

                // If the task is cancelled during reading, the loop stops early. The partial text
                // then goes to onCancelled, not to the callback.
                if (isCancelled())
                    break;
            }

            connection.disconnect();
            return responseContent.toString();

        } catch (IOException ex) {
            if (connection != null)
                connection.disconnect();
            cancel(true);
            return "";
        } catch (Exception ex) {
            if (connection != null)
                connection.disconnect();
            cancel(true);
            return "";
        }
    }

    /**
     * Opens the file, decodes it into a Bitmap, closes the stream and compresses the Bitmap to
     * JPEG in memory. It returns null only when the file cannot be opened.
     */
    public byte[] loadImageAsJpeg(String strPath) {

        File file = new File(strPath);
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            return null;
        }
        // BitmapFactory.decodeStream returns null for data it cannot decode.
        Bitmap bitmap = BitmapFactory.decodeStream(fis);
        try {
            fis.close();
        } catch (IOException ignored) {
        }

        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Quality 100 is the largest JPEG setting. The decoded bitmap and the encoded bytes are
        // both held in memory at once.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, buffer);
        return buffer.toByteArray();

    }

    @Override
    protected void onPostExecute(String result) {
        // An "error" response refreshes the token, stores it, and reruns the same params in a new
        // task whose results go to the original callback. A refreshed token containing "failed"
        // reports the failure without a rerun.
        if(result.equals("error")) {
            new ServerRequestTask(new ServerRequestTask.ResultCallback() {
                // The original callback is captured so that both the refresh outcome and the
                // rerun's outcome reach the first caller.
                UploadCallback uploadCallback = ImageUploadTask.this.callback;
                @Override
                public void onFailure() {
                    uploadCallback.onFailure();
                }

                @Override
                public void onSuccess(String newToken) {
                    if (!newToken.contains("failed")) {
                        App.getInstance().setLoginToken(newToken);
                        // The rerun gets its own boundary and reads the token that was just
                        // stored.
                        new ImageUploadTask(new UploadCallback() {
                            @Override
                            public void onSuccess(String result) {
                                uploadCallback.onSuccess(result);
                            }

                            @Override
                            public void onFailure() {
                                uploadCallback.onFailure();
                            }
                        }).execute(params);
                    } else {
                        uploadCallback.onFailure();
                    }
                }
            }).execute("refresh_token");
        } else {
            // Any other text, including an empty response body, counts as success.
            this.callback.onSuccess(result);
        }
    }

    /**
     * A random UUID per task makes it unlikely that the boundary appears inside the image bytes.
     */
    public ImageUploadTask(UploadCallback callback) {
        this.lineEnd = "\r\n";
        this.dashes = "--";
        this.boundary = "Boundary-" + UUID.randomUUID().toString();
        this.callback = callback;
    }

    /**
     * onSuccess receives the raw response text. onFailure comes from any cancellation or from a
     * failed token refresh.
     */
    public interface UploadCallback {
        void onSuccess(String result);
        void onFailure();
    }
}
