/*
 * Runs one HTTP call to the management server on its own thread and hands the parsed JSON to the
 * subclass's callback. run calls callUrl, which opens the connection, applies the shared TLS
 * socket factory and timeouts, optionally adds a signed Authorization header, posts JSON when a
 * body is given, checks certificate pinning for one management host over HTTPS, and reads the body
 * into a JSONObject. When revalidation is on and the server answers status 2, run builds a
 * validate URL through ApiUrls, swaps the new login token into the stored URL with
 * replaceLoginToken and repeats the call once. Failures set mErrorCode and mErrorMsg, which
 * callers read through the getters.
 */
package com.taldalio.api;

import android.text.TextUtils;
import android.util.Base64;

import com.taldalio.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.regex.Matcher;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;

import app.client.support2.ParamValidator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Call api to Management Server, should be executed from a non UI thread, Use callback method to receive result
 */
public abstract class MgmtApiCall extends Thread {

    /**
     * Timeouts in milliseconds, used for both connect and read: 15 seconds in service mode, 60
     * seconds otherwise.
     */
    public static final int DEFAULT_TIMEOUT = 60000;
    public static final int WITH_SERVICE_DEFAULT_TIMEOUT = 15000;
    /**
     * When true, a reply with status 2 makes run fetch a new login token and resend the call once.
     */
    private boolean mIsReValidateToken;
    private JSONObject mMgmtJsonObj = null;
    private String mUrlStr;
    private JSONObject mPostData;
    private boolean mAddClientAuth;
    /**
     * 0 until some failure sets it to 1; nothing resets it, so it shows whether any step of the
     * run failed, while mErrorMsg holds the message of the latest failure.
     */
    private int mErrorCode = 0;
    private String mErrorMsg = "";
    /**
     * Connection of the request in progress; each callUrl replaces it, so cancel reaches the most
     * recent one, including the resend after revalidation.
     */
    protected HttpURLConnection con = null;

    /**
     * The received json result from management
     *
     * @param json
     *            json result, if json is null it means there was a problem
     */
    public abstract void callback(JSONObject json);

    /**
     * Only stores the request; nothing is sent until the thread is started. A null postData makes
     * callUrl send a GET, and addClientAuth adds the signed Authorization header.
     */
    public MgmtApiCall(boolean isReValidateToken, String urlStr, JSONObject postData, boolean addClientAuth) {
        mIsReValidateToken = isReValidateToken;
        mUrlStr = urlStr;
        mPostData = postData;
        mAddClientAuth = addClientAuth;
    }

    /**
     * Called from another thread to abort the request; it does nothing before the first connection
     * is opened.
     */
    public void cancel() {
        if (con != null)
            con.disconnect();
    }

    @Override
    public void run() {
        this.setName("IMgmtApiCall");
        mMgmtJsonObj = callUrl(mUrlStr, mPostData, mAddClientAuth);
        // callUrl has already set the error fields.
        if (mMgmtJsonObj == null) {
            // Request failed, pass null to the callback
            callback(mMgmtJsonObj);
            return;
        }
        try {
            // This section will handle situations where the call was sent with
            // an outdated loginToken - we need to re-validate and re-send the call
            if (mIsReValidateToken) {
                // A reply without a numeric status throws JSONException, which the handler below
                // reports as invalid JSON while still passing the reply to callback.
                int status = mMgmtJsonObj.getInt("status");
                if (status == 2) { // Invalid session
                    NuboParams nuboParams = NuboParams.getInstance();
                    // The identity sent to validate is the session id in service mode and the
                    // stored virtual email otherwise.
                    String user = NuboParams.withService ? NuboParams.getSessionId()
                            : nuboParams.getVirtualEmail();

                    String validateUrl = ApiUrls.validateUrl(user, nuboParams.getStoredDeviceId(),
                            ClientApp.versionName, nuboParams.hideAppPackageName);
                    // The validate call is sent without body or Authorization header, and its
                    // reply replaces the original one in mMgmtJsonObj.
                    mMgmtJsonObj = callUrl(validateUrl, null, false);
                    String newToken = mMgmtJsonObj.getString("loginToken");
                    // Revalidation counts as a success only when the status passes
                    // ParamValidator.checkStatus and equals 1 and the new token holds at most 1000
                    // characters.
                    if (mMgmtJsonObj != null && ParamValidator.checkStatus(mMgmtJsonObj.getInt("status"))) {
                        status = mMgmtJsonObj.getInt("status");
                        if(status == 1) {
                            // Accept login tokens of at most 1000 characters
                            if (newToken.length() >= 0 && newToken.length() <= 1000) {
                                // Update the loginToken in the URL and re-send the call
                                replaceLoginToken(newToken);
                                // The second reply goes to callback whatever its status; there is
                                // no further retry, so a second status 2 reaches the caller.
                                mMgmtJsonObj = callUrl(mUrlStr, mPostData, mAddClientAuth);
                                callback(mMgmtJsonObj);
                                return;
                            }
                            Log.e("ParamValidatorUtil", "checkLoginToken ERROR login length: " + newToken.length());
                        }
                    }
                    // Any other validate outcome sets the error and passes the validate reply, not
                    // the original one, to callback.
                    Log.e("client.Debugger",
                            "MgmtApiCall: Cannot revalidate mgmt calls or status is not valid");
                    mErrorCode = 1;
                    mErrorMsg = "Cannot revalidate mgmt calls";
                    callback(mMgmtJsonObj);
                    return;
                }
            }

            callback(mMgmtJsonObj);
        } catch (JSONException e) {
            // Both handlers still call callback with whichever reply was stored last, which can be
            // the validate reply.
            mErrorCode = 1;
            mErrorMsg = "Invalid json result from server";
            Log.e("client.Debugger", "MgmtApiCall: Invalid json result from server", e);
            callback(mMgmtJsonObj);
        } catch (Exception e) {
            mErrorCode = 1;
            mErrorMsg = "MgmtApiCall. General error";
            Log.e("client.Debugger", "MgmtApiCall: MgmtApiCall. General error", e);
            callback(mMgmtJsonObj);
        }
    }

    /**
     * The regex matches "loginToken=" plus word characters up to the next '&' or the end, so
     * "?loginToken=abc123&passcode=1" becomes "?loginToken=<new>&passcode=1". Only the first match
     * changes, and the URL stays as it was when the old token holds any other character, such as
     * '-' or '%'. quoteReplacement keeps a dollar sign or backslash in the encoded token from
     * being read as a group reference.
     */
    public final void replaceLoginToken( String newToken){
        mUrlStr = mUrlStr.replaceFirst("loginToken=\\w*(?=&|$)",
                Matcher.quoteReplacement("loginToken=" + ApiUrls.urlEncode(newToken)));
    }

    /**
     * Sends one request and returns its parsed JSON body. An HTTP 200 with an empty body yields a
     * built reply with status "0", while a non-200 code, bad JSON, a timeout, a pinning failure or
     * any other exception returns null after setting the error fields.
     */
    public final JSONObject callUrl(String urlStr, JSONObject postData, boolean addClientAuth) {
        JSONObject json = null;
        String result = "";
        try {
            URL url = new URL(urlStr);
            con = (HttpURLConnection) url.openConnection();
            if (con == null) {
                Log.e("client.Debugger", "urlCall: wrong url: " + urlStr);
                return null;
            }

            // The shared TLS socket factory from NuboParams is applied only to HTTPS connections
            // and only when one is configured.
            if(con instanceof HttpsURLConnection && NuboParams.getInstance().tlsContext != null) {
                ((HttpsURLConnection) con).setSSLSocketFactory(NuboParams.getInstance().tlsContext);
            }
            try {
                int timeout = (NuboParams.withService) ? WITH_SERVICE_DEFAULT_TIMEOUT : DEFAULT_TIMEOUT;
                con.setConnectTimeout(timeout);
                con.setReadTimeout(timeout);
                if (addClientAuth) {
                    // The header reads "OAuth <loginToken>:<signature>": the value held in
                    // publicKey is NuboParams.loginToken, signed by RequestSigner.
                    String publicKey = NuboParams.getInstance().loginToken;
                    String signature = RequestSigner.getInstance().sign(publicKey);
                    con.setRequestProperty("Authorization", "OAuth " + publicKey + ':' + signature);
                }
                String postDataStr = (postData != null) ? postData.toString() : null;
                // A body switches the request to POST with a JSON content type; otherwise it stays
                // the default GET.
                if (postDataStr != null) {
                    // Send json as a request
                    con.setRequestMethod("POST");
                    con.setDoOutput(true);
                    con.setRequestProperty("Content-Type", "application/json");
                }
                // Connecting before the pinning check lets the server certificates be read from
                // the finished handshake, and the body is written only after the check, so nothing
                // is posted to a host that fails it.
                con.connect();
                // Pinning is checked only for one fixed management host name over HTTPS; other
                // hosts skip it.
                if (urlStr != null && url.getHost().contains("mgmt-server.example")  && url.getProtocol().equals("https") ) {
                    if (!verifySslPinning((HttpsURLConnection) con)) {
                        Log.e("client.Debugger", "SSL Pinnig verification failed!");
                        // This IOException passes the finally disconnect and reaches the outer
                        // handler, which reports a network connection error and returns null.
                        throw new IOException("failed management ssl pinning");
                    }
                    Log.i("client.Debugger", "SSL Cipher Suite: " + ((HttpsURLConnection) con).getCipherSuite());
                }
                if (postDataStr != null) {
                    OutputStream os = con.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                    writer.write(postDataStr);
                    writer.flush();
                    writer.close();
                    os.close();
                }

                int HttpResult = con.getResponseCode();
                if (HttpResult == HttpURLConnection.HTTP_OK) {
                    InputStream is = con.getInputStream();
                    InputStreamReader isr = new InputStreamReader(is);
                    BufferedReader br = new BufferedReader(isr);
                    StringBuilder sb = new StringBuilder();
                    String line;
                    // Each line is stored with a newline, so any received line makes result
                    // non-empty; an interrupt stops reading early and the partial text goes on to
                    // parsing.
                    while (!Thread.interrupted()) {
                        line = br.readLine();
                        if (line == null)
                            break;
                        sb.append(line);
                        sb.append("\n");
                    }
                    br.close();
                    result = sb.toString();
                    // An empty body becomes a reply with status "0" and a message, which run reads
                    // as status 0 through getInt.
                    if (TextUtils.isEmpty(result)) {
                        String s = "json is null, returning default json";
                        JSONObject j = new JSONObject();
                        j.put("status", "0");
                        j.put("message", s);
                        Log.e("client.Debugger", s);
                        return j;
                    }
                    json = new JSONObject(result);
                }
                else {
                    // A non-200 code leaves json null, so the method returns null with the error
                    // fields set.
                    Log.e("client.Debugger",
                            "MgmtApiCall: Got error from mgmt, http error: " + HttpResult + ", url: " + url.getPath());
                    mErrorCode = 1;
                    mErrorMsg = "Internal error on server";

                }

            } catch (JSONException e) {
                Log.e("client.Debugger",
                        "MgmtApiCall: Invalid json result from server. result: " + result, e);
                mErrorCode = 1;
                mErrorMsg = "Invalid json result from server";
                return null;
            } catch (SocketTimeoutException e) {
                Log.e("client.Debugger", "MgmtApiCall: SocketTimeoutException", e);
                mErrorCode = 1;
                mErrorMsg = "Network connection error";
                return null;

            } finally {
                // Runs on every exit from the inner block, including the early return of the built
                // reply.
                con.disconnect();
            }
        } catch (MalformedURLException e) {
            Log.e("client.Debugger", "MgmtApiCall: MalformedURLException", e);
            mErrorCode = 1;
            mErrorMsg = "Invalid URL parameter";
            return null;
        } catch (IOException e) {
            Log.e("client.Debugger", "MgmtApiCall: IOException", e);
            mErrorCode = 1;
            mErrorMsg = "Network connection error";
            return null;
        } catch (Exception e) {
            Log.e("client.Debugger", "MgmtApiCall: Exception", e);
            mErrorCode = 1;
            mErrorMsg = "MgmtApiCall general error";
            return null;
        }

        return json;
    }

    /**
     * Read after callback: 0 means no failure was recorded during the run.
     */
    public int getErrorCode() {
        return mErrorCode;
    }

    public String getErrorMsg() {
        return mErrorMsg;
    }

    /**
     * Returns true at once when pinning is off; otherwise a server whose certificates cannot be
     * read as verified fails the check.
     */
    public static boolean verifySslPinning(HttpsURLConnection connection) {
        if(!NuboParams.getInstance().sslPinning) {
            return true;
        }
        Certificate[] serverCerts = null;
        try {
            serverCerts = connection.getServerCertificates();
        } catch (SSLPeerUnverifiedException e) {
            Log.e("client.Debugger", "sslPinning. could not get server certificates. error: ", e);
            return false;
        }
        return verifySslPinning(serverCerts);
    }

    /**
     * True when one of the server certificates has the pinned public key, or when pinning is off.
     */
    public static boolean verifySslPinning(Certificate[] serverCerts) {
        // Checked again so direct callers with a certificate array also honour the switch.
        if(!NuboParams.getInstance().sslPinning) {
            return true;
        }
        MessageDigest digest;

        try {
            // One digest instance serves every hash below; digest() resets it after each use, so
            // the hashes do not mix.
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            Log.e("client.Debugger","sslPinning. failed to get SHA-256");
            return false;
        }

        CertificateFactory cf;
        try {
            cf = CertificateFactory.getInstance("X.509");
        } catch (CertificateException e) {
            Log.e("client.Debugger","sslPinning. failed to get X.509 instance");
            return false;
        }
        // Base64 text of the pinned certificate in DER form; only its public key matters, since
        // the comparison below is of SHA-256 hashes of encoded public keys.
        String sslPK = "MIIFbTCCBFWgAwIBAgIHKBD1EQ+hcDANBgkqhkiG9w0BAQUFADCByjELMAkGA1UEBhMCVVMxEDAOBgNVBAgTB0FyaXpvbmExEzARBgNVBAcTClNjb3R0c2RhbGUxGjAYBgNVBAoTEUdvRGFkZHkuY29tLCBJbmMuMTMwMQYDVQQLEypodHRwOi8vY2VydGlmaWNhdGVzLmdvZGFkZHkuY29tL3JlcG9zaXRvcnkxMDAuBgNVBAMTJ0dvIERhZGR5IFNlY3VyZSBDZXJ0aWZpY2F0aW9uIEF1dGhvcml0eTERMA8GA1UEBRMIMDc5NjkyODcwHhcNMTIwNTA4MTIxMDQ2WhcNMTUwNTA4MTIxMDQ2WjBdMRswGQYDVQQKFBIqLm51Ym9zb2Z0d2FyZS5jb20xITAfBgNVBAsTGERvbWFpbiBDb250cm9sIFZhbGlkYXRlZDEbMBkGA1UEAxQSKi5udWJvc29mdHdhcmUuY29tMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyIe0U/Sz+c4N+bPa8N8k38DtPOmG6W4LQf27KnBqr7y72GpThYEsSIGK+9W/Pr08GNBL2hDxKYy3qgS7jWY4c5jBON4spVR/ldx82bqGV9wUtluADENLSS5sLj7Evpqz8IbyigP0pmJHrbbS1XyQvIFdsaK2ebqtF3kdOwsKGHLckQEcHpLilBRsicE0E8ti0pf9U22NCEvEDn9UGW9jsLwMJtmvti2oh1gUSQDpVmo7yiy29STPN2wWqkdXvaEGFwyY34GJx7tZeBQ9NspBzGyZ6boKF+Gd8fA8oko+A92sIRxAvbjQ+FYJ8JuIrqkJk2fsjWML1dhhsaX3H+cUUQIDAQABo4IBwjCCAb4wDwYDVR0TAQH/BAUwAwEBADAdBgNVHSUEFjAUBggrBgEFBQcDAQYIKwYBBQUHAwIwDgYDVR0PAQH/BAQDAgWgMDMGA1UdHwQsMCowKKAmoCSGImh0dHA6Ly9jcmwuZ29kYWRkeS5jb20vZ2RzMS02OS5jcmwwUwYDVR0gBEwwSjBIBgtghkgBhv1tAQcXATA5MDcGCCsGAQUFBwIBFitodHRwOi8vY2VydGlmaWNhdGVzLmdvZGFkZHkuY29tL3JlcG9zaXRvcnkvMIGABggrBgEFBQcBAQR0MHIwJAYIKwYBBQUHMAGGGGh0dHA6Ly9vY3NwLmdvZGFkZHkuY29tLzBKBggrBgEFBQcwAoY+aHR0cDovL2NlcnRpZmljYXRlcy5nb2RhZGR5LmNvbS9yZXBvc2l0b3J5L2dkX2ludGVybWVkaWF0ZS5jcnQwHwYDVR0jBBgwFoAU/axhMpNsRdbi7oVfmrrndplozOcwLwYDVR0RBCgwJoISKi5udWJvc29mdHdhcmUuY29tghBudWJvc29mdHdhcmUuY29tMB0GA1UdDgQWBBQy7iJyJrzMzSWmyMLOe//gTtEBsDANBgkqhkiG9w0BAQUFAAOCAQEABNmNRw4Bm32zeNj3owDF4EcZ1ekU/qdn+67aMd1wIPiQV7rcYGqYAS6jAaNKZeX9U01IlO3GW2Rl6zzh2nSkOBz3952iWNPZUwNwBMtCh847fQWuwrCpjFlYsk0flknuVo6cRxfFmC4Ia8qCshhu1DdxrHSUikdzvwWaveAqdfFGcEAyHYZJGj8rvr2y/TsiGBcRnNJg5/csXU85EACEUk2/Pwc+UPYkYs8z72GhlS8U2hsXo67Qzb/x5yaVjhHtNBUIsQW5Fyayit2qIfD4OyLORRWaBEOmOECRlIHwwXd2lm6m3w2JgCEFOYkg+rZg93pfGPrVtyPVy80b/a8pyA==";
        byte[] derBytes = Base64.decode(sslPK.getBytes(), Base64.DEFAULT);
        InputStream caInput = new ByteArrayInputStream(derBytes);
        Certificate ca;
        byte[] publicKey;
        try {
            try {
                ca = cf.generateCertificate(caInput);
            } catch (CertificateException e) {
                Log.e("client.Debugger","sslPinning. could not generate certificate. error: ", e);
                return false;
            }
            // The pinned value is the SHA-256 hash of the certificate's encoded public key.
            publicKey = digest.digest(( ca).getPublicKey().getEncoded());
        } finally {
            try {
                caInput.close();
            } catch (IOException e) {
                Log.e("client.Debugger","sslPinning. could not close caInput. error: ", e);
                return false;
            }
        }

        // Any one certificate in the server chain with the same key hash passes, leaf or not; an
        // empty array fails.
        for (int i = 0; i < serverCerts.length; i++) {
            byte[] foundServerPublicKey = digest.digest((serverCerts[i]).getPublicKey().getEncoded());
            if (MessageDigest.isEqual(foundServerPublicKey,  publicKey)) {
                return true;
            }
        }
        return false;
    }

}
