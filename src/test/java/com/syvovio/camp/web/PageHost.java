package com.syvovio.camp.web;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.syvovio.camp.AppDriver;
import com.syvovio.camp.R;
import com.syvovio.camp.touchc.MainActivity;
import com.syvovio.chmobile.utils.FileUtils;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

import stubserver.BackendServer;

/**
 * A web or light app's page in the host the app opened from its app tab. The page's calls into the
 * bridge are made as a WebView makes them, on the bridge's own thread; what the bridge hands back
 * to the page (a {@code javascript:fn(...)} load) is read from the WebView.
 */
class PageHost {
    final AppDriver driver = new AppDriver();
    MainActivity main;
    Activity host;
    Intent opened;
    WebView web;
    private static HandlerThread bridgeThread;

    /** A fresh start of the app: the stand-in's seed data, the phone, and the bridge's folders not yet chosen. */
    PageHost() {
        BackendServer.start();
        BackendServer.reset();
        AppDriver.prepareDevice();
        FileUtils.LOCAL_FILE_PATH = "";
        FileUtils.DOWNLOAD_PATH = "";
        driver.startApp();
    }

    /** Signs in as the CH_SSO user, taps the app in the app tab and follows it into its host. */
    Activity open(String appName) {
        main = driver.signIn("20150001", "sso123");
        main.findViewById(R.id.radio03).performClick();
        driver.settle();
        driver.tapApp(main, appName);
        opened = shadowOf(main).getNextStartedActivity();
        host = driver.launch(AppDriver.activityClass(opened), opened);
        web = host.findViewById(R.id.webView);
        shadowOf(web).performSuccessfulPageLoadClientCallbacks(); // the page loads
        return host;
    }

    /** The object the host registered for the page under that name. */
    @SuppressWarnings("unchecked")
    <T> T bridge(String name) {
        return (T) shadowOf(web).getJavascriptInterface(name);
    }

    /** Runs the page's call on the JavaBridge thread and lets the app's answers to it run. */
    <T> T call(Callable<T> pageCall) {
        synchronized (PageHost.class) {
            if (bridgeThread == null) {
                bridgeThread = new HandlerThread("JavaBridge");
                bridgeThread.start();
            }
        }
        CompletableFuture<T> done = new CompletableFuture<>();
        new Handler(bridgeThread.getLooper()).post(() -> {
            try {
                done.complete(pageCall.call());
            } catch (Throwable t) {
                done.completeExceptionally(t);
            }
        });
        T result;
        try {
            result = done.get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < 200) {
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).idle();
                quietSince = System.currentTimeMillis();
            }
            sleep();
        }
        return result;
    }

    /** A page's call that returns nothing. */
    void run(Runnable pageCall) {
        call(() -> {
            pageCall.run();
            return null;
        });
    }

    /** Waits for the bridge's commonCallback that names this key (the page's answer to a slower call). */
    JSONObject callback(String key) {
        until(() -> lastUrl().startsWith("javascript:commonCallback(") && lastUrl().contains("\"" + key + "\""));
        return answer("commonCallback");
    }

    /** Runs the main looper until the condition holds (the app's slower answers), failing after 20 s. */
    void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            sleep();
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    String lastUrl() {
        return String.valueOf(shadowOf(web).getLastLoadedUrl());
    }

    /** What the bridge last handed to the page's function fn: its JSON argument (a quoted one unquoted). */
    JSONObject answer(String fn) {
        String url = lastUrl();
        String head = "javascript:" + fn + "(";
        assertTrue(url, url != null && url.startsWith(head));
        String arg = url.substring(head.length(), url.lastIndexOf(')'));
        if (arg.startsWith("'")) {
            arg = arg.substring(1, arg.length() - 1);
        }
        return JSON.parseObject(arg);
    }

    /** The activity the host started for the page's call, launched as the app would. */
    Activity follow(Intent started) {
        return driver.launch(AppDriver.activityClass(started), started);
    }

    /** Hands the started activity's result back to the host, as the system does when it finishes. */
    void returnResult(Intent started, Activity finished) {
        shadowOf(host).receiveResult(started, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        driver.settle();
    }
}
