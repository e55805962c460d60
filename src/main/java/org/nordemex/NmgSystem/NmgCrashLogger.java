/*
 * Sends a crash report as an HTTP POST off the calling thread and hands the outcome back to native
 * code. SubmitCrashReport posts a runnable to the main looper, which starts a CrashReportAsyncTask
 * there with this logger, the URL and the body. The task does the network work in doInBackground
 * and keeps the response text in its own field. onPostExecute then passes the status code and that
 * text to the native SubmitCrashReportResponse. The static initialiser registers the class with
 * native code when the class is loaded.
 */
package org.nordemex.NmgSystem;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class NmgCrashLogger
{
    private static final String TAG = "NmgCrashLogger";

    /**
     * Carries one request; its parameters are read by position as the owning logger, the URL
     * string and the already-encoded POST body.
     */
    static private class CrashReportAsyncTask extends AsyncTask<Object, Void, Integer>
    {
        @Override
        protected Integer doInBackground(Object... a_params)
        {
            HttpURLConnection httpConnection = null;
            // Stays null until the server answers with a status, which lets the catch block and
            // onPostExecute tell a failure before any reply from one after it.
            Integer responseCode = null;
            try
            {
                m_crashLogger = (NmgCrashLogger)a_params[0];
                String url = (String)a_params[1];
                String parameters = (String)a_params[2];

                URL serverUrl = new URL(url);
                httpConnection = (HttpURLConnection)serverUrl.openConnection();
                httpConnection.setRequestMethod("POST");
                httpConnection.setConnectTimeout(15000);
                httpConnection.setDoInput(true);
                httpConnection.setDoOutput(true);
                httpConnection.setUseCaches(false);
                httpConnection.connect();

                //Write parameters
                DataOutputStream out = new DataOutputStream(httpConnection.getOutputStream());
                out.writeBytes(parameters);
                out.flush();
                out.close();

                //Get Response
                responseCode = httpConnection.getResponseCode();
                // Holds the status line text for now; it is replaced below by the body once that
                // has been read.
                m_responseData = httpConnection.getResponseMessage();
                NmgDebug.i(TAG, "Response code:" + responseCode);
                NmgDebug.v(TAG, "Response message:" + m_responseData);

                InputStream response;
                // Error statuses carry their body on the error stream, and getInputStream throws
                // for them, so the stream is chosen by code.
                if(responseCode >= 400)
                    response = httpConnection.getErrorStream();
                else
                    response = httpConnection.getInputStream();

                BufferedReader reader = new BufferedReader(new InputStreamReader(response));
                StringBuilder responseBuilder = new StringBuilder();
                String line;
                // readLine strips line endings, so a newline is appended to each line: a body of
                // "a\r\nb" is stored as "a\nb\n".
                while((line = reader.readLine()) != null)
                    responseBuilder.append(line + "\n");
                reader.close();
                m_responseData = responseBuilder.toString();
                NmgDebug.v(TAG, "Response data:" + m_responseData);
            }
            catch (Exception e)
            {
                NmgDebug.e(TAG, "Failed to deliver crash report to server.", e);
                // Once a status is known, the stored message or partial body is kept, so the
                // native side still sees what the server sent.
                if(responseCode == null)
                    m_responseData = e.toString();
            }
            finally
            {
                // Runs on every path, so the connection is released after success and failure
                // alike.
                if(httpConnection != null)
                    httpConnection.disconnect();
            }

            return responseCode;
        }

        @Override
        protected void onPostExecute(Integer a_responseCode)
        {
            // Runs on the main thread; a request that failed before a status arrived reports -1
            // with the failure.
            m_crashLogger.SubmitCrashReportResponse(a_responseCode != null ? a_responseCode : -1, m_responseData);
        }

        private NmgCrashLogger m_crashLogger;
        private String m_responseData;
    }

    /**
     * Returns true once the task is queued, not once the report is delivered; the outcome arrives
     * later through SubmitCrashReportResponse. Posting to the main looper means the task is
     * created and executed on the main thread, whichever thread calls this.
     */
    public boolean SubmitCrashReport(final String a_url, final String a_postData)
    {
        NmgDebug.i(TAG, "SubmitCrashReport");
        NmgDebug.v(TAG, "Url: " + a_url);
        NmgDebug.v(TAG, "Post-data: " + a_postData);

        try
        {
            new Handler(Looper.getMainLooper()).post(new Runnable()
            {
                @Override
                public void run()
                {
                    new CrashReportAsyncTask().execute(NmgCrashLogger.this, a_url, a_postData);
                }
            });
            return true;
        }
        catch(Exception e)
        {
			NmgDebug.e(TAG, "Failed to submit crash report.", e);
            return false;
        }
    }

    static private native void onNativeInit(Class a_class);
    private native void SubmitCrashReportResponse(int a_responseCode, String a_responseData);

    /**
     * Runs once when the class is loaded, so native code is told about the class before any
     * instance is used.
     */
    static
    {
        onNativeInit(NmgCrashLogger.class);
    }
}
