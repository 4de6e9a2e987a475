/*
 * Exposes HTTP helpers to React Native JavaScript. get and post settle their promises only through
 * resolve, with either the body text or an error text, and never call reject. get issues an HTTPS
 * GET through HttpsURLConnection. Its certificate check tests the first certificate's validity
 * dates and then defers to the trust manager from TrustSSLSocketFactory.platformTrustManager().
 * post builds an Apache HttpClient and chooses the method, body format and fields from substrings
 * of the URL. Both write their result into the static response field before resolving, the two
 * readStream overloads turn a body into a single string, and isNetworkAvailable reports whether
 * the active network is connected.
 */
package com.android.oldhttp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.ReadableType;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

public class OldHTTPModule extends ReactContextBaseJavaModule {

    /**
     * Static, so it is shared by every instance and by concurrent get and post calls; each method
     * writes it and then resolves with whatever it holds at that point.
     */
    private static String response;
    private ReactApplicationContext mReactContext;

    public OldHTTPModule(ReactApplicationContext context) {

        super(context);

        this.mReactContext = context;

    }

    @ReactMethod
    public void get(final String urla, final String token, final Promise p) throws IOException {


        // A single trust manager replaces the default for this SSLContext. Client certificates are
        // not checked. A server chain must pass both the leaf certificate's date check and the
        // delegated trust manager, and any failure is rethrown as CertificateException.
        TrustManager[] trustManagers = new TrustManager[]{new X509TrustManager() {
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
            @Override
            public void checkClientTrusted(X509Certificate[] certs, String authType) {}

            @Override
            public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
                try {
                    // checkValidity only compares the current time with the first certificate's
                    // validity period; checks on the rest of the chain come from the delegated
                    // call below.
                    certs[0].checkValidity();
                    TrustSSLSocketFactory.platformTrustManager().checkServerTrusted(certs, authType);
                } catch (Exception e) {
                    throw new CertificateException("Certificate not valid or trusted");
                }
            }
        }};

        HttpsURLConnection urlConnection = null;
        try {
            SSLContext sslcontext = SSLContext.getInstance("TLS");

            // Null key managers mean no client certificate is presented; the custom trust managers
            // decide which servers are accepted.
            sslcontext.init(null, trustManagers, new SecureRandom());
            URL url = new URL(urla);

            // Both setDefault calls change process-wide statics of HttpsURLConnection, so every
            // HttpsURLConnection created later in the app, not only this one, uses this hostname
            // verifier and socket factory.
            HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return new DefaultHostnameVerifier().verify(hostname, session);
                }

            });

            HttpsURLConnection.setDefaultSSLSocketFactory(sslcontext.getSocketFactory());

            // Proxy.NO_PROXY makes the connection go direct even when a system proxy is
            // configured; the cast expects an https URL.
            urlConnection = (HttpsURLConnection) url.openConnection(Proxy.NO_PROXY);

            urlConnection.setRequestMethod("GET");

            // The Authorization header is sent only for a non-null token, while the Accept header
            // asking for JSON is always sent.
            if(token!=null) {
                urlConnection.setRequestProperty("Authorization", " Bearer "+token);

            }
            urlConnection.setRequestProperty("Accept","application/json");

            urlConnection.connect();

            // Only status 200 counts as success. Any other code, for example 404, becomes a text
            // such as {"error":"Connection to <url> FAILED : 404 Not Found"}, which is resolved as
            // a normal value.
            if (urlConnection.getResponseCode() == 200) {
                response = readStream(urlConnection);
                Log.e("reponses",response);
            }
            else {
                response = jsonError("Connection to " + urla + " FAILED : "+urlConnection.getResponseCode()+" "+urlConnection.getResponseMessage());
                Log.d("resp",response);
            }
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e){
            e.printStackTrace();
        } catch (IOException e) {
            // Network errors become the same JSON error text carrying the exception string, so the
            // JS caller must inspect the resolved value to detect failure.
            response = jsonError("Connection to " + urla + " FAILED : " + e);
            Log.d("resp",response);
        }

        p.resolve(response);

    }

    @ReactMethod
    public void post(final String urla, final String token, final ReadableMap params, final Promise promise) throws IOException {

        try {
            URL url = new URL(urla);
            // An empty in-memory KeyStore, loaded from a null stream, is handed to
            // TrustSSLSocketFactory, and STRICT_HOSTNAME_VERIFIER then requires the certificate
            // name to match the host under strict rules.
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            trustStore.load(null, null);
            SSLSocketFactory sf = new TrustSSLSocketFactory(trustStore);
            sf.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
            HttpParams httpParams = new BasicHttpParams();

            HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(httpParams, "UTF-8");
            SchemeRegistry registry = new SchemeRegistry();

            // Only the http and https schemes are registered, with default ports 80 and 443, the
            // latter using the socket factory built above.
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", sf, 443));

            ClientConnectionManager ccm = new ThreadSafeClientConnManager(httpParams, registry);
            // Timeouts are in milliseconds: 20 s waiting for a pooled connection, 50 s to connect
            // and 50 s between reads; a connect timeout is later reported as "error timeout".
            ConnManagerParams.setTimeout(httpParams, 20000);

            HttpConnectionParams.setConnectionTimeout(httpParams, 50000);
            HttpConnectionParams.setSoTimeout(httpParams, 50000);
            HttpProtocolParams.setContentCharset(httpParams, HTTP.UTF_8);

            HttpClient client = new DefaultHttpClient(ccm, httpParams);

            // data is the form body used only by the final fallback branch; the JSON and multipart
            // branches read their fields straight from params.
            List<NameValuePair> data = new ArrayList<NameValuePair>();
            NameValuePair pair = null;

            ReadableMapKeySetIterator iterator = params.keySetIterator();

            String currentKey = "";

            while(iterator.hasNextKey()){

                currentKey = iterator.nextKey();

                ReadableType type = params.getType(currentKey);

                // Each scalar value is turned into text. A Number is read as a double, so 5 is
                // sent as "5.0", and Null gives a pair with a null value. Map and Array entries
                // hit continue, so no pair is added for them.
                switch (type){

                    case Boolean:

                        pair = new BasicNameValuePair(currentKey, String.valueOf(params.getBoolean(currentKey)));

                        break;

                    case Number:

                        pair = new BasicNameValuePair(currentKey, String.valueOf(params.getDouble(currentKey)));

                        break;

                    case String:

                        pair = new BasicNameValuePair(currentKey, params.getString(currentKey));

                        break;

                    case Null:

                        pair = new BasicNameValuePair(currentKey, null);

                        break;


                    case Map:



                        continue;



                    case Array:



                        continue;

                }

                data.add(pair);

            }

            HttpResponse httpResponse;


            // Routing is by substring and the first match wins, so the order of these tests
            // matters. For example, ".../api/session/42/close" contains neither "sessions/close"
            // nor "api/session/open", so it falls through to the multipart branch. A URL
            // containing none of the tested substrings gets the form-encoded POST.
            if(urla.contains("sessions/close")){

                // This is the only branch that sends PUT; its JSON body holds just the backup file
                // text and the timestamp.
                HttpPut put = new HttpPut(url.toString());

                JSONObject jsonObj = new JSONObject();
                jsonObj.put("base64_backupFile",params.getString("base64_backupFile"));
                jsonObj.put("timestamp",params.getString("timestamp"));

                put.setEntity(new StringEntity(jsonObj.toString()));
                put.addHeader("content-type", "application/json");

                put.addHeader("Authorization", "Bearer "+token);

                httpResponse = client.execute(put);

            }else if(urla.contains("sessions/create")){

                HttpPost post = new HttpPost(url.toString());

                JSONObject jsonObj = new JSONObject();
                jsonObj.put("user_code",params.getString("user_code"));
                jsonObj.put("timestamp",params.getString("timestamp"));
                jsonObj.put("device_id",params.getString("device_id"));
                jsonObj.put("version",params.getString("version"));

                post.setEntity(new StringEntity(jsonObj.toString()));
                post.addHeader("content-type", "application/json");

                post.addHeader("Authorization", "Bearer "+token);

                httpResponse = client.execute(post);

            }else if(urla.contains("api/devices")){
                /** ******************* POST DEVICE ******************************************/

                HttpPost post = new HttpPost(url.toString());

                JSONObject jsonObj = new JSONObject();
                jsonObj.put("deviceId",params.getString("deviceId"));
                jsonObj.put("name",params.getString("name"));
                jsonObj.put("mobileVersion",params.getString("mobileVersion"));
                jsonObj.put("brand",params.getString("brand"));
                jsonObj.put("model",params.getString("model"));

                post.setEntity(new StringEntity(jsonObj.toString()));
                post.addHeader("content-type", "application/json");

                post.addHeader("Authorization", "Bearer "+token);
                httpResponse = client.execute(post);


            }else if(urla.contains("api/device/validation/request")){

                HttpPost post = new HttpPost(url.toString());

                JSONObject jsonObj = new JSONObject();
                jsonObj.put("slug",params.getString("slug"));
                jsonObj.put("identificationCode",params.getString("identificationCode"));
                jsonObj.put("deviceId",params.getString("deviceId"));
                jsonObj.put("model",params.getString("model"));
                jsonObj.put("osLabel",params.getString("osLabel"));
                jsonObj.put("osVersion",params.getString("osVersion"));
                jsonObj.put("mobileAppVersion",params.getString("mobileAppVersion"));

                post.setEntity(new StringEntity(jsonObj.toString()));
                post.addHeader("content-type", "application/json");

                post.addHeader("Authorization", "Bearer "+token);

                httpResponse = client.execute(post);

            }else if(urla.contains("api/session/open")){

                HttpPost post = new HttpPost(url.toString());

                JSONObject jsonObj = new JSONObject();
                jsonObj.put("startDate",params.getString("startDate"));

                // The device fields are nested as a JSON object, giving a body shaped like
                // {"startDate":...,"device":{"id":...,"osVersion":...,"mobileAppVersion":...}}.
                ReadableMap device = params.getMap("device");

                JSONObject jsonDevice = new JSONObject();
                jsonDevice.put("id",device.getString("id"));
                jsonDevice.put("osVersion",device.getString("osVersion"));
                jsonDevice.put("mobileAppVersion",device.getString("mobileAppVersion"));


                jsonObj.put("device",jsonDevice);

                post.setEntity(new StringEntity(jsonObj.toString()));
                post.addHeader("content-type", "application/json");

                post.addHeader("Authorization", "Bearer "+token);

                httpResponse = client.execute(post);

            }else if(urla.contains("api/session/") && urla.contains("close")){

                HttpPost post = new HttpPost(url.toString());

                ReadableMap file = params.getMap("file");

                // The file is read from params.file.path and sent as a binary part named "file"
                // next to the endDate text part; no content-type header is set by hand here, so
                // the multipart entity supplies its own.
                File fileToSend = new File(file.getString("path"));

                MultipartEntityBuilder builder = MultipartEntityBuilder.create();
                builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

                builder.addTextBody("endDate",params.getString("endDate"));
                builder.addBinaryBody("file",fileToSend);

                HttpEntity entity = builder.build();

                post.addHeader("Authorization", "Bearer "+token);
                post.setEntity(entity);

                httpResponse = client.execute(post);


            }
            else{

                HttpPost post = new HttpPost(url.toString());
                // Fallback: the collected pairs are sent URL-encoded in UTF-8, so {a: true, n: 2}
                // becomes a=true&n=2.0.
                post.setEntity(new UrlEncodedFormEntity(data, HTTP.UTF_8));

                post.addHeader("Authorization", "Bearer "+token);
                httpResponse = client.execute(post);
            }

            HttpEntity httpEntity = httpResponse.getEntity();

            // A response without an entity leaves response as the empty string.
            response = "";
            if (httpEntity != null) {

                response = new String(readStream(httpEntity).getBytes(), "UTF-8");
            }
            ccm.shutdown();

        } catch (ConnectTimeoutException e) {
            // ConnectTimeoutException must be caught before the general Exception clause so that
            // connect timeouts resolve "error timeout"; every other failure resolves "error
            // exception : " followed by the exception text.
            promise.resolve("error timeout");
            return;


        } catch (Exception e) {
            e.printStackTrace();
            promise.resolve("error exception : "+e.toString());
            return;

        }

        promise.resolve(response);

    }

    /**
     * Wraps a message as a one-field JSON object, so "x" becomes {"error":"x"}; on JSONException
     * the empty string is returned instead.
     */
    private static String jsonError(String error) {
        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("error", error);
            return jsonObj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Reads the whole body line by line and joins the lines with no separator, so line breaks are
     * dropped; try-with-resources closes the reader and with it the connection's input stream.
     */
    private static String readStream(HttpURLConnection urlConnection) throws IOException {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()))) {
            String output = "";
            String line;
            while ((line = r.readLine()) != null) {
                output += line;
            }
            return output;
        }
    }

    private static String readStream(HttpEntity httpEntity) throws IOException {
        // Uses the same line joining for an Apache entity, decoding the content as UTF-8 with an
        // 8-character buffer.
        BufferedReader r = new BufferedReader(new InputStreamReader(httpEntity.getContent(),"UTF-8"),8);
        String output = "";
        String line;
        while ((line = r.readLine()) != null) {
            output += line;
        }
        return output;
    }

    @ReactMethod
    private void isNetworkAvailable(final Promise p) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) mReactContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        // Resolves true only when an active network exists and reports itself connected; with no
        // active network the result is false.
        p.resolve(activeNetworkInfo != null && activeNetworkInfo.isConnected());
    }

    @Override
    public String getName() {
        // JavaScript reaches this module under this name.
        return "OldHTTPModule";
    }

}
