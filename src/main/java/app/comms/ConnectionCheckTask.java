/*
 * Checks in the background whether the server URL held by App answers with HTTP 200, then stores
 * the outcome through App.setServerReachable and calls the optional callback on the main thread. A
 * plain result is delivered through onPostExecute. An exception cancels the task, so onCancelled
 * records false instead, and the callback runs in either path.
 */
package app.comms;

import android.os.AsyncTask;

import com.belderen.wmsenshub_enterprise.App;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public class ConnectionCheckTask extends AsyncTask<String, Boolean, Boolean>
{

    public interface ConnectionCallback
    {

        void onFinished();
    }

    private HttpURLConnection connection;

    private ConnectionCallback callback;

    public ConnectionCheckTask(ConnectionCallback callback)
    {

        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... params)
    {

        // The String params are ignored. With no URL set the task returns false, and onPostExecute
        // marks the server unreachable.
        if(App.getInstance().getServerUrl() != null)
        {

            try
            {

                URL url = new URL(App.getInstance().getServerUrl());
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(30000);
                connection.setRequestProperty("Accept-Language", Locale.getDefault().toString());
                connection.connect();
                // Only status 200 counts as reachable; any other code, redirects included, gives
                // false.
                return connection.getResponseCode() == HttpURLConnection.HTTP_OK;

            } catch(Exception e)
            {

                if(connection != null)
                {

                    connection.disconnect();
                }

                // Cancelling makes AsyncTask call onCancelled instead of onPostExecute, so the
                // false returned below never reaches onPostExecute.
                this.cancel(true);
            }

            return false;

        }

        return false;
    }

    @Override
    protected void onPostExecute(Boolean result)
    {

        App.getInstance().setServerReachable(result);

        if(callback != null)
        {

            callback.onFinished();
        }

    }

    @Override
    protected void onCancelled()
    {

        super.onCancelled();

        App.getInstance().setServerReachable(false);

        if(callback != null)
        {

            callback.onFinished();
        }
    }

    @Override
    protected void onPreExecute()
    {

        super.onPreExecute();

    }

}
