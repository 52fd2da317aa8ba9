/*
 * Runs an HTTP request described by a JSON string and reports the outcome through a
 * TransmitCallback, optionally over a cellular network requested at run time. transmit parses the
 * request and records it, with device, operator and app-signature fields, in the shared
 * RequestInfo; prepareRequest then decides whether the request may go ahead and whether a network
 * switch is needed. Without a switch, buildAndSend runs on the caller's thread; with one,
 * NetworkSwitcher registers a cellular NetworkRequest and buildAndSend runs from its onAvailable.
 * buildAndSend adds encrypted sdkData and sdkSecret headers, and executeRequest performs the call,
 * writes result code and cost time into RequestInfo and reports through the callback.
 */
package com.cmic.gen.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each call to transmit writes into the same requestInfo, so after a call its fields describe the
 * most recent request made through this instance.
 */
public class TransmitBusiness {

    private final RequestInfo requestInfo;
    /**
     * Set only by prepareRequest when the network type is 3 and never cleared in this class, so
     * once set it stays true for later transmit calls on the same instance.
     */
    private boolean needNetworkSwitch = false;
    private final Context context;

    public TransmitBusiness(Context context, RequestInfo requestInfo) {
        this.context = context;
        this.requestInfo = requestInfo;
    }

    /**
     * A parse failure ends with code 102203 and no request, and a failed precondition ends with
     * the code chosen in prepareRequest; otherwise the result comes from executeRequest. timeOut
     * is only recorded in requestInfo as a string, while the connection itself uses fixed 5 s
     * timeouts.
     */
    public void transmit(final int timeOut, String requestJson, final TransmitCallback callback) {
        String method;
        String url;
        String callbackFn;
        JSONObject headersJson, paramsJson;
        Map<String, List<String>> headers;

        // 解析请求参数
        try {
            // Malformed requestJson throws JSONException here and goes straight to the 102203
            // result; the opt getters below never throw and give empty strings for missing keys,
            // so a missing url or method passes this step.
            JSONObject object = new JSONObject(requestJson);
            headersJson = object.optJSONObject("headers");
            paramsJson = object.optJSONObject("params");
            // A missing "headers" object gives null here, which parseHeaders turns into an empty
            // map that buildAndSend still extends with its own headers.
            headers = parseHeaders(headersJson);
            // Upper-cased so the POST check in executeRequest also matches a request written as
            // "post".
            method = object.optString("method").toUpperCase();
            url = object.optString("url");
            callbackFn = object.optString("callbackFn");
            // 记录业务字段
            requestInfo.put("method", method);
            requestInfo.put("url", url);
            requestInfo.put("callbackFn", callbackFn);
            // Must run after parseHeaders because it reads the first traceId and appId values from
            // the parsed map.
            applyTrackingParams(headers);
        } catch (JSONException e) {
            e.printStackTrace();
            callback.onResult(102203, null, null);
            return;
        }

        // 进行请求前的条件检查
        if (!prepareRequest(requestInfo, timeOut, callback)) {
            // 不满足条件， 提前结束请求
            return;
        }

        // 满足请求条件，开始请求
        // 是否需要进行网络切换
        if (needNetworkSwitch) {
            // Asynchronous: transmit returns before the request is sent, and the callback fires
            // later from the NetworkSwitcher callback.
            switchNetworkAndSend(headers, paramsJson, callback);
        } else {
            // Synchronous: the whole exchange runs on the calling thread before transmit returns,
            // and a null network means the default route.
            buildAndSend(null, headers, paramsJson, callback);
        }
    }

    /**
     * Builds one list per key; because JSONObject keys are unique, each list ends up holding
     * exactly one string, and nested objects or numbers become their string form through
     * optString.
     */
    private Map<String, List<String>> parseHeaders(JSONObject headers) {
        Map<String, List<String>> map = new HashMap<>();
        // A null headers object makes keys() throw NullPointerException, which the catch swallows,
        // so the result is then an empty map rather than null.
        try {
            Iterator<String> headerKeys = headers.keys();
            while (headerKeys.hasNext()) {
                String key = headerKeys.next();
                String value = headers.optString(key);
                List<String> values = map.get(key);
                if (values == null) {
                    values = new ArrayList<>();
                    values.add(value);
                    map.put(key, values);
                } else {
                    values.add(value);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return map;
    }

    private void applyTrackingParams(Map<String, List<String>> headers) {
        if (headers == null || headers.isEmpty()) {
            return;
        }
        // Only the first value of each header is recorded, and the appId header is stored under
        // the lower-case key "appid".
        List<String> traceIds = headers.get("traceId");
        if (traceIds != null && !traceIds.isEmpty()) {
            requestInfo.put("traceId", traceIds.get(0));
        }
        List<String> appIds = headers.get("appId");
        if (appIds != null && !appIds.isEmpty()) {
            requestInfo.put("appid", appIds.get(0));
        }
    }

    /**
     * Fills requestInfo with config, timing, operator, network type and app identity before any
     * check, so these fields are set even when the request is refused. On refusal it reports one
     * code and returns false; checks run in order: no cellular (200010), network type 0 (102101),
     * network type 2 (102103). For example, cellular off with type 3 sets needNetworkSwitch but
     * still returns false with 200010.
     */
    private boolean prepareRequest(RequestInfo requestInfo, int timeOut, TransmitCallback callback) {
        requestInfo.setConfig(ConfigManager.getInstance(context).getConfig());
        requestInfo.put("systemStartTime", SystemClock.elapsedRealtime());
        requestInfo.put("starttime", TimeHelper.now());
        requestInfo.put("loginMethod", "transmitRequest");
        requestInfo.put("timeOut", String.valueOf(timeOut));
        requestInfo.put("logintype", 5);
        boolean cellularStatus = NetworkHelper.getCellularStatus(context);
        String operator = OperatorHelper.getInstance().getOperator(cellularStatus);
        String operatorType = OperatorHelper.getInstance().getOperatorType(operator, cellularStatus);
        int net = NetworkHelper.getNetworkType(context, cellularStatus, requestInfo);
        requestInfo.put("operatortype", operatorType);
        requestInfo.put("operator", operator);
        requestInfo.put("networktype", net);
        String appPackage = context.getPackageName();
        // The flag enable_apk_contents_signers, false by default, chooses whether the digest is
        // taken over the contents signers or over the signature of this package.
        String appSign = HashHelper.digest(
                requestInfo.getBoolean("enable_apk_contents_signers", false) ? SignatureHelper.getContentsSigners(context)
                        : SignatureHelper.getSignature(context, appPackage));
        requestInfo.put("apppackage", appPackage);
        requestInfo.put("appsign", appSign);

        // 网络类型为 3 时需先切换网络再发送请求
        if (net == 3) {
            needNetworkSwitch = true;
        }

        if (!cellularStatus) {
            callback.onResult(200010, null,null);
            return false;
        }

        if (net == 0) {
            callback.onResult(102101, null,null);
            return false;
        }

        if (net == 2) {
            callback.onResult(102103, null,null);
            return false;
        }
        return true;
    }


    /**
     * NetworkSwitcher either reuses a cached cellular network at once or registers a new request;
     * the anonymous callback below turns its answer into a send or a 102508 result.
     */
    private void switchNetworkAndSend(Map<String, List<String>> headers,JSONObject body, TransmitCallback callback) {
        // 切换网络
        final NetworkSwitcher networkSwitcher = NetworkSwitcher.getInstance(context);
        networkSwitcher.requestCellularNetwork(new ConnectivityManager.NetworkCallback() {
            // One flag per switch attempt, since a registered system callback can report
            // onAvailable more than once for the same request.
            private final AtomicBoolean isRequested = new AtomicBoolean(false);
            @Override
            public void onAvailable(Network network) {
                // Only the first onAvailable may send. The flag is claimed before the null check,
                // so a first call with a null network also blocks every later call; that call
                // fails the request like onUnavailable and releases the network request.
                if (isRequested.getAndSet(true)) {
                    return;
                } else if (network == null) {
                    callback.onResult(102508, null, "数据网络切换失败");
                    networkSwitcher.scheduleUnregister(1000);
                    return;
                }
                // This handler covers only the duration of the send: a throwable that escapes
                // buildAndSend and ends the thread is logged and added to the trace instead of
                // reaching the default handler.
                Thread.currentThread().setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                    @Override
                    public void uncaughtException(Thread t, Throwable e) {
                        SdkLog.info("TransmitBusiness", "切换后线程发生crash");
                        requestInfo.getTrace().exceptions.add(e);
                        e.printStackTrace();
                    }
                });
                SdkLog.info("TransmitBusiness", "wifi切换onAvailable");
                buildAndSend(network, headers, body, callback);
                // Reset so the thread that delivered onAvailable returns to its normal
                // uncaught-exception handling.
                Thread.currentThread().setUncaughtExceptionHandler(null);
                // Keeps the network request alive for 1 s so a request arriving meanwhile can
                // reuse currentNetwork. requestCellularNetwork cancels this pending task first.
                networkSwitcher.scheduleUnregister(1000);
            }

            @Override
            public void onUnavailable() {
                SdkLog.info("TransmitBusiness", "wifi切换onUnavailable");
                // Reached only on API 26 and later, when the 5 s requestNetwork timeout passes
                // without a matching network.
                callback.onResult(102508, null, "数据网络切换失败");
            }
        });
    }

    /**
     * Mutates the caller's headers map by adding sdkData and sdkSecret, replacing entries of the
     * same name from the request JSON. The key from ReportHelper.generateKey encrypts the reserved
     * JSON, and that key is itself encrypted by KeyCipher before being sent alongside it.
     */
    private void buildAndSend(Network network, Map<String, List<String>> headers, JSONObject body, TransmitCallback callback) {
        ReportHelper.setInterfaceType(requestInfo, "gw");
        String url = requestInfo.getString("url");
        String method = requestInfo.getString("method");
        // Index 0 holds the IPv4 list and index 1 the IPv6 list, as stored below.
        String[] ipAddress = IpHelper.getIpAddresses(true);
        JSONObject reserved = new JSONObject();
        try {
            reserved.put("ipv4List", ipAddress[0]);
            reserved.put("ipv6List", ipAddress[1]);
            reserved.put("networkType",String.valueOf(requestInfo.getInt("networktype")));
            reserved.put("packageName",requestInfo.getString("apppackage"));
        } catch (JSONException e) {
            // A failed put keeps the fields already added; the reserved object is still encrypted
            // and sent.
            e.printStackTrace();
        }
        byte[] key = ReportHelper.generateKey();
        String encryptionKey = KeyCipher.getInstance().encryptKey(key);
        String authSdkData = DataCipher.encrypt(key, reserved.toString());
        List<String> authSdkDataList = new ArrayList<>(1);
        authSdkDataList.add(authSdkData);
        headers.put("sdkData", authSdkDataList);
        List<String> authEncryptionKeyList = new ArrayList<>(1);
        authEncryptionKeyList.add(encryptionKey);
        headers.put("sdkSecret", authEncryptionKeyList);
        HttpRequest httpRequest = new HttpRequest(url, method, headers, body);
        httpRequest.setAppPackage(requestInfo.getString("apppackage"));
        httpRequest.setAppSign(requestInfo.getString("appsign"));
        // Only GET gets this Content-Type here; other methods carry just the headers from the
        // request JSON and whatever HttpRequest adds.
        if ("GET".equalsIgnoreCase(method)){
            httpRequest.addHeader("Content-Type", "application/x-www-form-urlencoded");
        }
        executeRequest(network, httpRequest, callback);
    }


    /**
     * Calls callback.onResult once, from the finally block, whether the exchange succeeds or
     * throws. responseCode starts at -1, becomes the HTTP status on success, and is replaced by
     * 200050 for EOFException or 102102 for any other exception.
     */
    private void executeRequest(Network network, HttpRequest httpRequest, TransmitCallback callback) {
        SdkLog.debug("TransmitBusiness", "请求地址: " + httpRequest.getUrl());
        OutputStream out = null;
        InputStream is = null;
        HttpsURLConnection connection = null;
        StringBuilder responseResult = null;
        int responseCode = -1;
        long costTime;
        long start = SystemClock.elapsedRealtime();
        Map<String, List<String>> headerFields = null;

        try {
            URL httpUrl = new URL(httpRequest.getUrl());
            if (network != null) {
                SdkLog.debug("TransmitBusiness", "开始wifi下取号");
                // Opening through the given Network sends traffic over that network even when
                // another one is the default; the cast expects an https URL, otherwise the
                // ClassCastException falls to the catch and yields 102102.
                connection = (HttpsURLConnection) network.openConnection(httpUrl);
            } else {
                SdkLog.debug("TransmitBusiness", "使用当前网络环境发送请求");
                connection = (HttpsURLConnection) httpUrl.openConnection();
            }
            // 添加请求头
            Map<String, List<String>> headers = httpRequest.getHeaders();
            if (headers != null) {
                for (String headerName : headers.keySet()) {
                    List<String> headerValues = headers.get(headerName);
                    if (headerValues != null) {
                        for (String value : headerValues) {
                            connection.addRequestProperty(headerName, value);
                        }
                    }
                }
            }
            // 使用 URL 连接进行输入
            connection.setDoInput(true);
            // 不自动跟随重定向
            connection.setInstanceFollowRedirects(false);
            // 设置连接主机超时
            connection.setConnectTimeout(5 * 1000);
            // 设置从主机读取数据超时
            connection.setReadTimeout(5 * 1000);
            // 默认不用缓存
            connection.setDefaultUseCaches(false);
            connection.setRequestMethod(httpRequest.getMethod());
            // After upper-casing in transmit this matches POST; only then is the body written as
            // UTF-8, and every other method sends no body.
            if (httpRequest.getMethod().endsWith("POST")) {
                // 使用 URL 连接进行输出
                connection.setDoOutput(true);
                out = connection.getOutputStream();
                // 写入请求的字符串
                out.write((httpRequest.getBody()).getBytes("utf-8"));
                out.flush();
            } else {
                out = null;
            }
            // For 4xx and 5xx statuses HttpURLConnection.getInputStream throws IOException, so the
            // status read here is then replaced by 102102 in the catch and no body is returned.
            responseCode = connection.getResponseCode();
            headerFields = connection.getHeaderFields();
            is = connection.getInputStream();
            int len;
            char[] arr = new char[2048];
            responseResult = new StringBuilder();
            Reader reader = new InputStreamReader(is, "utf-8");
            // Appends the stream in 2048-char chunks until read returns -1 at end of stream.
            while ((len = reader.read(arr)) > 0) {
                responseResult.append(arr, 0, len);
            }
        } catch (Exception e) {
            e.printStackTrace();
            SdkLog.info("TransmitBusiness", "请求失败: " + httpRequest.getUrl());
            requestInfo.getTrace().exceptions.add(e);
            if (e instanceof EOFException) {
                responseCode = 200050;
            } else {
                responseCode = 102102;
            }
        } finally {
            // Streams and connection are released before the callback runs, on both the success
            // and failure paths.
            closeQuietly(out);
            closeQuietly(is);
            if (connection != null) {
                connection.disconnect();
            }
            costTime = SystemClock.elapsedRealtime() - start;
            SdkLog.debug("TransmitBusiness", "responseCode: " + responseCode);
            SdkLog.debug("TransmitBusiness", "responseResult: " + (TextUtils.isEmpty(responseResult) ? "" : responseResult.toString()));
            // responseResult is non-null only when the response stream was opened; then a
            // "resultCode" field, or failing that "resultcode", in a JSON body overrides the
            // reported code. Example: status 200 with body {"resultCode":"7"} reports "7" while
            // the callback still gets 200; a non-JSON body keeps "200".
            if (responseResult != null) {
                String bizCode = String.valueOf(responseCode);
                try {
                    JSONObject responseJson = new JSONObject(responseResult.toString());
                    if (responseJson.has("resultCode")) {
                        bizCode = responseJson.optString("resultCode");
                    } else if (responseJson.has("resultcode")) {
                        bizCode = responseJson.optString("resultcode");
                    }
                } catch (Exception ignored) {
                }
                ReportHelper.setResultCode(requestInfo, bizCode);
            } else {
                ReportHelper.setResultCode(requestInfo, String.valueOf(responseCode));
            }
            ReportHelper.setCostTime(requestInfo, String.valueOf(costTime));
            // headerFields stays null when the failure came before the headers were read, and a
            // missing body is passed as an empty string rather than null.
            callback.onResult(responseCode, headerFields, TextUtils.isEmpty(responseResult) ? "" : responseResult.toString());
        }
    }

    /**
     * Close failures are printed and ignored, so a failing stream does not stop the next close or
     * the callback in executeRequest.
     */
    private void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Process-wide holder of at most one registered cellular NetworkRequest and the last cellular
     * Network it produced; its fields are written both by callers of requestCellularNetwork and by
     * system network callbacks, without locking.
     */
    private static class NetworkSwitcher {
        /**
         * Volatile, together with the check-lock-check in getInstance, so no thread sees a partly
         * built instance.
         */
        private static volatile NetworkSwitcher instance;

        private ConnectivityManager connectivityManager;
        private Handler handler;
        private ConnectivityManager.NetworkCallback networkCallback;
        private Network currentNetwork;
        /**
         * Set by onLost or by a non-cellular onAvailable; while true, the cached currentNetwork is
         * not reused.
         */
        private boolean networkLost;

        private NetworkSwitcher(Context ctx) {
            try {
                this.connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
                this.handler = new Handler(Looper.getMainLooper());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Only the Context passed on first creation is used; later calls ignore their argument.
         */
        public static NetworkSwitcher getInstance(Context context) {
            if (instance == null) {
                synchronized (NetworkSwitcher.class) {
                    if (instance == null) {
                        instance = new NetworkSwitcher(context);
                    }
                }
            }
            return instance;
        }

        public void requestCellularNetwork(final ConnectivityManager.NetworkCallback callback) {
            // Cancels a pending delayed unregister first so that a network about to be reused or
            // replaced is not torn down by an earlier send.
            handler.removeCallbacks(unregisterTask);
            if (null == connectivityManager) {
                SdkLog.info("TransmitBusiness", "mConnectivityManager 为空");
                return;
            }

            // Reuse path: the caller's onAvailable runs synchronously on this thread with the
            // cached network, and no new request is registered.
            if (currentNetwork != null && !networkLost) {
                NetworkInfo networkInfo = connectivityManager.getNetworkInfo(currentNetwork);
                if (networkInfo != null && networkInfo.isAvailable()) {
                    SdkLog.info("HttpUtils", "reuse network: ");
                    callback.onAvailable(currentNetwork);
                    return;
                }
            }

            // Drops any previous registration so at most one request is held; the field is nulled
            // only on failure because it is overwritten just below either way.
            if (networkCallback != null) {
                try {
                    connectivityManager.unregisterNetworkCallback(networkCallback);
                } catch (Exception e) {
                    e.printStackTrace();
                    networkCallback = null;
                }
                SdkLog.info("HttpUtils", "clear: ");
            }
            // Asks for a network that has both internet capability and cellular transport.
            NetworkRequest.Builder builder = new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    try {
                        NetworkCapabilities netCap = connectivityManager.getNetworkCapabilities(network);
                        // getNetworkCapabilities can return null for a network that is already
                        // gone; the resulting exception lands in the catch, which reports
                        // onAvailable(null) to the caller.
                        if (netCap.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                            // Stored before the caller runs, so a later requestCellularNetwork can
                            // reuse this network.
                            currentNetwork = network;
                            callback.onAvailable(network);
                            networkLost = false;
                        } else {
                            SdkLog.info("TransmitBusiness", "切换失败，未开启数据网络");
                            currentNetwork = null;
                            callback.onAvailable(null);
                            networkLost = true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        callback.onAvailable(null);
                    }
                }

                @Override
                public void onLost(Network network) {
                    // Forces the next requestCellularNetwork to register a fresh request instead of
                    // reusing currentNetwork.
                    networkLost = true;
                }

                @Override
                public void onUnavailable() {
                    super.onUnavailable();
                    // Below API 26 no timeout is given to requestNetwork and nothing is forwarded
                    // here, so the caller hears back only through onAvailable.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        return;
                    }
                    callback.onUnavailable();
                }
            };

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // With this 5 s timeout the system calls onUnavailable if no matching network
                // appears in time.
                connectivityManager.requestNetwork(builder.build(), networkCallback, 5 * 1000);
            } else {
                connectivityManager.requestNetwork(builder.build(), networkCallback);
            }
        }

        /**
         * A single Runnable instance, so removeCallbacks in requestCellularNetwork matches the task
         * posted by scheduleUnregister.
         */
        private final Runnable unregisterTask = this::unregisterNetwork;

        /**
         * Posts to the main-looper handler; a second call before the delay passes adds another
         * posting of the same task, and removeCallbacks in requestCellularNetwork removes every
         * pending one.
         */
        public void scheduleUnregister(long delayMillis) {
            handler.postDelayed(unregisterTask, delayMillis);
        }

        /**
         * Clears both the registration and the cached network, so the next requestCellularNetwork
         * registers a new request; a repeated call returns early because networkCallback is
         * already null.
         */
        public void unregisterNetwork() {
            if (connectivityManager == null) {
                return;
            }
            try {
                if (null == networkCallback) {
                    return;
                }
                SdkLog.debug("TransmitBusiness", "unregisterNetwork");
                connectivityManager.unregisterNetworkCallback(networkCallback);
                networkCallback = null;
                currentNetwork = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
