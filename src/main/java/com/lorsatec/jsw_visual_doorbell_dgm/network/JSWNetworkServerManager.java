/*
 * Posts form-encoded HTTP requests described by a map with "requestType", "tag", "url" and "data"
 * entries, using OkHttp, and reports each outcome through
 * AppGlobalManager.sendNetworkServerToFlutter. Both post methods validate the map the same way,
 * copy only non-empty String keys with String values into a FormBody, and send an outer map of
 * type "responseNetworkServer". That outer map's "data" is a JSON string holding url, tag,
 * requestType, a "success" or "fail" result, and either the response body or the exception text.
 * The public requestNetworkServer goes through the enqueued asynchronous path. The synchronous
 * variant runs a blocking call on a new thread.
 */
package com.lorsatec.jsw_visual_doorbell_dgm.network;

import android.text.TextUtils;

import com.lorsatec.jsw_visual_doorbell_dgm.global.AppGlobalManager;
import com.jalvivia.linaction.utils.GsonUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class JSWNetworkServerManager
{
    private static final String TAG = JSWNetworkServerManager.class.getSimpleName();

    /**
     * Marked volatile so that, under the double-checked locking below, a thread that reads a
     * non-null instance also sees it fully constructed.
     */
    private static volatile JSWNetworkServerManager instance;

    /**
     * 获取单例
     */
    public static JSWNetworkServerManager getInstance()
    {
        if (instance == null)
        {
            synchronized (JSWNetworkServerManager.class)
            {
                // The second check runs under the lock, so two threads that both passed the first
                // check still create only one instance.
                if (instance == null)
                {
                    instance = new JSWNetworkServerManager();
                }
            }
        }

        return instance;
    }

    /**
     * 私有构造函数
     */
    private JSWNetworkServerManager()
    {

    }

    public void requestNetworkServerForGet()
    {

    }

    /**
     * Returns as soon as the call is queued or the input is rejected; any result arrives later and
     * separately through AppGlobalManager.
     */
    public void requestNetworkServer(Object paramsObject)
    {
        httpAsynchronousPost(paramsObject);
    }

    private void httpSynchronousPost(Object paramsObject)
    {
        // A null or non-map argument is dropped silently, and no response of any kind is sent for
        // it.
        if (paramsObject == null || !(paramsObject instanceof Map))
        {
            return;
        }

        Map paramsMap = (Map)paramsObject;
        String requestType = (String)paramsMap.get("requestType");
        String tag = (String)paramsMap.get("tag");
        String url = (String)paramsMap.get("url");
        Map dataMap = (Map)paramsMap.get("data");
        // TextUtils.isEmpty treats null and "" alike, so a missing or blank field, or a missing
        // data map, ends the request with no callback.
        if (TextUtils.isEmpty(requestType)
                || TextUtils.isEmpty(tag)
                || TextUtils.isEmpty(url)
                || dataMap == null)
        {
            return;
        }

        //创建请求对象
        FormBody.Builder builder = new FormBody.Builder();
        Iterator iterator = dataMap.keySet().iterator();
        while (iterator.hasNext())
        {
            Object keyObject = iterator.next();
            if (keyObject == null || TextUtils.isEmpty((String)keyObject))
            {
                continue;
            }

            Object valueObject = dataMap.get(keyObject);
            // Values that are not strings are skipped rather than converted; for example,
            // {"a":"1","b":2} posts only a=1.
            if (valueObject == null || !(valueObject instanceof String))
            {
                //目前只支持string类型！
                continue;
            }

            builder.add((String)keyObject, (String)dataMap.get(keyObject));
        }

        // execute() blocks, so it runs on a fresh thread and this method returns before any
        // response exists.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                //请求动作
                FormBody formBody = builder.build();
                // Each request builds its own client, with a 10 second connect timeout and a 15
                // second read timeout.
                OkHttpClient okhttpClient = new OkHttpClient().newBuilder()
                        .connectTimeout(10, TimeUnit.SECONDS)
                        .readTimeout(15, TimeUnit.SECONDS)
                        .build();
                Request request = new Request.Builder()
                        .url(url)
                        .post(formBody)
                        .build();

                HashMap hashMap = new HashMap();
                hashMap.put("type", "responseNetworkServer");

                HashMap responseMap = new HashMap();
                responseMap.put("url", url);
                responseMap.put("tag", tag);
                responseMap.put("requestType", requestType);

                try
                {
                    Response response = okhttpClient.newCall(request).execute();
                    // OkHttp does not throw on HTTP error statuses, so a 404 reply still reports
                    // "success", with the error page as data.
                    String responseString = response.body().string();
                    responseMap.put("result", "success");
                    responseMap.put("data", responseString);
                }
                catch (Exception e)
                {
                    // Any exception from the call or from reading the body becomes result "fail",
                    // with e.toString() as data.
                    e.printStackTrace();
                    responseMap.put("result", "fail");
                    responseMap.put("data", e.toString());
                }

                String resultString = "";
                try
                {
                    resultString = GsonUtils.toJson(responseMap);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                // If JSON conversion fails, nothing is sent and the requester never hears about
                // this call.
                if (TextUtils.isEmpty(resultString))
                {
                    return;
                }

                hashMap.put("data", resultString);
                AppGlobalManager.getInstance().sendNetworkServerToFlutter(hashMap);
            }
        }).start();
    }

    private void httpAsynchronousPost(Object paramsObject)
    {
        if (paramsObject == null || !(paramsObject instanceof Map))
        {
            return;
        }

        Map paramsMap = (Map)paramsObject;
        String requestType = (String)paramsMap.get("requestType");
        String tag = (String)paramsMap.get("tag");
        String url = (String)paramsMap.get("url");
        Map dataMap = (Map)paramsMap.get("data");
        if (TextUtils.isEmpty(requestType)
                || TextUtils.isEmpty(tag)
                || TextUtils.isEmpty(url)
                || dataMap == null)
        {
            return;
        }

        //创建请求对象
        FormBody.Builder builder = new FormBody.Builder();
        Iterator iterator = dataMap.keySet().iterator();
        while (iterator.hasNext())
        {
            Object keyObject = iterator.next();
            if (keyObject == null || TextUtils.isEmpty((String)keyObject))
            {
                continue;
            }

            Object valueObject = dataMap.get(keyObject);
            if (valueObject == null || !(valueObject instanceof String))
            {
                //目前只支持string类型！
                continue;
            }

            builder.add((String)keyObject, (String)dataMap.get(keyObject));
        }

        //请求动作
        FormBody formBody = builder.build();
        OkHttpClient okhttpClient = new OkHttpClient().newBuilder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .build();
        Request request = new Request.Builder()
                .url(url)
                .post(formBody)
                .build();
        // The callbacks below run later on an OkHttp worker thread, not on the caller's thread,
        // and capture url, tag and requestType from this call.
        Call call = okhttpClient.newCall(request);
        Callback callback = new Callback()
        {
            @Override
            public void onFailure(Call call, IOException e)
            {
                // The outer map carries only the type and the serialized inner map, so the
                // receiver gets the same shape for success and failure.
                HashMap hashMap = new HashMap();
                hashMap.put("type", "responseNetworkServer");

                HashMap responseMap = new HashMap();
                responseMap.put("url", url);
                responseMap.put("tag", tag);
                responseMap.put("requestType", requestType);
                responseMap.put("result", "fail");
                responseMap.put("data", e.toString());

                String resultString = "";
                try
                {
                    resultString = GsonUtils.toJson(responseMap);
                }
                catch (Exception exception)
                {
                    exception.printStackTrace();
                }

                if (TextUtils.isEmpty(resultString))
                {
                    return;
                }

                hashMap.put("data", resultString);
                AppGlobalManager.getInstance().sendNetworkServerToFlutter(hashMap);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException
            {
                HashMap hashMap = new HashMap();
                hashMap.put("type", "responseNetworkServer");

                HashMap responseMap = new HashMap();
                responseMap.put("url", url);
                responseMap.put("tag", tag);
                responseMap.put("requestType", requestType);

                // A link that drops while the body is read is reported as a failure.
                String responseString;
                try
                {
                    responseString = response.body().string();
                }
                catch (IOException e)
                {
                    // onFailure builds its own maps, so the partly filled responseMap here is
                    // discarded.
                    onFailure(call, e);
                    return;
                }
                responseMap.put("result", "success");
                responseMap.put("data", responseString);

                String resultString = "";
                try
                {
                    resultString = GsonUtils.toJson(responseMap);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                // As in onFailure, a serialization failure drops the report silently.
                if (TextUtils.isEmpty(resultString))
                {
                    return;
                }

                hashMap.put("data", resultString);
                AppGlobalManager.getInstance().sendNetworkServerToFlutter(hashMap);
            }
        };

        // enqueue returns at once, and the HTTP work and callback happen off this thread.
        call.enqueue(callback);
    }
}
