package com.ixronex.ixronex_app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.channel.ServiceSession;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

/**
 * The system's service manager for a run: Robolectric only records service starts, stops and binds; each step
 * carries them out. A started intent creates its service (onCreate, onStartCommand; a running one only gets
 * onStartCommand); a service stopped by stopService or stopSelf is destroyed. The plugin's binds (flags 0, no
 * auto-create) get the service's binder once it runs; when it is destroyed they are disconnected and dead.
 */
public final class ServiceHost {
    private static final Map<String, ServiceController<? extends Service>> running = new LinkedHashMap<>();
    private static final Map<String, IBinder> binders = new LinkedHashMap<>();
    private static final Map<ServiceConnection, String> connected = new IdentityHashMap<>();
    private static final Set<ServiceConnection> seen = Collections.newSetFromMap(new IdentityHashMap<>());
    private static int startId;

    private ServiceHost() {
    }

    public static void step(Application app) {
        ShadowApplication shadow = shadowOf(app);
        shadow.setUnbindServiceCallsOnServiceDisconnected(false);
        // Robolectric lists each bind among the started intents too: those of new binds are not starts.
        List<String> binds = new ArrayList<>();
        for (ServiceConnection connection : shadow.getBoundServiceConnections()) {
            if (seen.add(connection) && connection instanceof ServiceSession) {
                binds.add(((ServiceSession) connection).target.getName());
            }
        }
        for (Intent intent; (intent = shadow.getNextStoppedService()) != null; ) {
            destroy(intent.getComponent().getClassName());
        }
        for (Map.Entry<String, ServiceController<? extends Service>> e : new ArrayList<>(running.entrySet())) {
            if (shadowOf(e.getValue().get()).isStoppedBySelf()) {
                destroy(e.getKey());
            }
        }
        for (Intent intent; (intent = shadow.getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            if (binds.remove(name)) {
                continue;
            }
            ServiceController<? extends Service> controller = running.get(name);
            if (controller == null) {
                controller = Robolectric.buildService(serviceClass(name), intent).create();
                running.put(name, controller);
                binders.put(name, controller.get().onBind(new Intent(app, serviceClass(name))));
            }
            controller.withIntent(intent).startCommand(0, ++startId);
        }
        for (ServiceConnection connection : shadow.getBoundServiceConnections()) {
            if (connection instanceof ServiceSession && !connected.containsKey(connection)) {
                String name = ((ServiceSession) connection).target.getName();
                if (running.containsKey(name)) {
                    connected.put(connection, name);
                    connection.onServiceConnected(new ComponentName(app, name), binders.get(name));
                }
            }
        }
    }

    private static void destroy(String name) {
        ServiceController<? extends Service> controller = running.remove(name);
        if (controller == null) {
            return;
        }
        binders.remove(name);
        controller.destroy();
        for (Map.Entry<ServiceConnection, String> e : connected.entrySet()) {
            if (name.equals(e.getValue())) {
                e.getKey().onServiceDisconnected(new ComponentName(controller.get(), name));
                e.setValue("");
            }
        }
    }

    /** The app's end: its services are destroyed and the core process it started ends with it. */
    public static void stopAll() throws InterruptedException {
        for (String name : new ArrayList<>(running.keySet())) {
            destroy(name);
        }
        app.core.SingboxProcessState.stopProcess();
    }

    /** The foreground notification of each running service (null when it has none). */
    public static Map<String, Notification> notifications() {
        Map<String, Notification> shown = new LinkedHashMap<>();
        running.forEach((name, controller) -> shown.put(name, shadowOf(controller.get()).isForegroundStopped()
                ? null : shadowOf(controller.get()).getLastForegroundNotification()));
        return shown;
    }

    private static Class<? extends Service> serviceClass(String name) {
        try {
            return Class.forName(name).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Puts the sing-box launcher in nativeLibraryDir as the APK ships it: a script running the stand-in's main class. */
    public static void installSingbox(Application app) throws IOException {
        File dir = new File(app.getCacheDir(), "lib");
        dir.mkdirs();
        File launcher = new File(dir, "libsingbox.so");
        String java = System.getProperty("java.home") + "/bin/java";
        StringBuilder classPath = new StringBuilder();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            classPath.append(classPath.length() > 0 ? File.pathSeparator : "").append(new File(entry).getAbsolutePath());
        }
        // The core resolves names as this device does (the run's hosts file, when it has one).
        String hosts = System.getProperty("jdk.net.hosts.file");
        String resolve = hosts == null ? "" : "-Djdk.net.hosts.file='" + new File(hosts).getAbsolutePath() + "' ";
        Files.write(launcher.toPath(), ("#!/bin/sh\nexec '" + java + "' " + resolve + "-cp '" + classPath
                + "' singbox.SingboxMain \"$@\"\n").getBytes(StandardCharsets.UTF_8));
        launcher.setExecutable(true);
        app.getApplicationInfo().nativeLibraryDir = dir.getAbsolutePath();
    }
}
