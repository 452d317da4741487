/*
 * Connects Flutter platform channels to Android system services, choosing its behaviour by the
 * runtime type of the owner it was built with. onMethodCall switches on the method name and
 * answers power, battery, package, connectivity, watchdog and device queries through the
 * MethodChannel result. onMessage registers a display change listener through a DisplayWatcher's
 * host and replies with a wrapped list. reply turns a list answer into a ReplyEnvelope that it
 * sends to a Responder. isInstanceOfAny tests a view against an array of classes.
 */
package app.platform;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import com.ixronex.ixronex_app.MainActivity;
import com.ixronex.ixronex_app.WatchdogReceiver;

import app.channel.ValueComparator;
import app.vpn.bridge.BridgeUtils;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.BasicMessageChannel.MessageHandler;
import io.flutter.plugin.common.BasicMessageChannel.Reply;
import kotlin.ranges.RangesKt;
import probe.TunnelProbeTask;
import io.flutter.plugin.common.MethodChannel;
import values.ErrorPayload;
import kotlin.Pair;
import values.ReplyEnvelope;
import kotlin.Unit;
import vpn.probe.ConnectivityWatchdog;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * Dispatches calls from several channel interfaces. Each entry point casts owner to a different
 * type, so an instance only works through the interface that matches its owner. The id field only
 * selects the channel name in reply (pigeon_newInstance) errors.
 */
public final class NativeCallHandler implements MessageHandler, MethodCallHandler, Reply {
   /**
    * Only reply reads this: 0 and 2 pick their own branches, and any other value falls to the
    * default branch.
    */
   public final int id;
   /**
    * Each entry point casts this to the type it needs: Class[] in isInstanceOfAny, DisplayWatcher
    * in onMessage, Context in onMethodCall and Responder in reply. A mismatched owner throws
    * ClassCastException at that cast.
    */
   public final Object owner;

   public NativeCallHandler(int id, Object owner) {
      this.id = id;
      this.owner = owner;
   }

   /**
    * Returns true as soon as one class in the owner array accepts the view. An empty array gives
    * false, and so does a null view, because Class.isInstance(null) is false.
    */
   public boolean isInstanceOfAny(View view) {
      for (Class<?> type : (Class[]) this.owner) {
         if (type.isInstance(view)) {
            return true;
         }
      }
      return false;
   }

   @Override
   public void onMessage(Object message, Reply reply) {
      DisplayWatcher watcher = (DisplayWatcher) this.owner;
      // The casts and the unboxing happen before the try block. A message that is not a List, or
      // whose first element is not a non-null Long, throws here, and then reply is never called.
      Long identifierValue = (Long) ((List) message).get(0);
      long identifier = identifierValue;
      List wrapped;
      try {
         DisplayChangeListener listener = new DisplayChangeListener(watcher);
         watcher.host.listenerApi.register(listener, identifier);
         // Success is a one-element list holding null.
         wrapped = BridgeUtils.singletonList(null);
      } catch (Throwable error) {
         // Both error shapes are three-element lists: code, message and details for a
         // ChannelError, and for any other throwable its simple class name, its toString and its
         // cause plus stack trace.
         if (error instanceof ChannelError) {
            ChannelError channelError = (ChannelError) error;
            wrapped = CollectionsKt.listOf(
               new Object[]{channelError.code, channelError.message, channelError.details}
            );
         } else {
            // For example, new IllegalStateException("x") gives ["IllegalStateException",
            // "java.lang.IllegalStateException: x", "Cause: null, Stacktrace: ..."].
            String[] errorDetails = new String[]{
               error.getClass().getSimpleName(),
               error.toString(),
               String.join("", "Cause: ", String.valueOf(error.getCause()), ", Stacktrace: ",
                  Log.getStackTraceString(error))
            };
            wrapped = CollectionsKt.listOf(errorDetails);
         }
      }
      reply.reply(wrapped);
   }

   /**
    * Owner must be any Context. Every case answers result exactly once, except tunnelReachable,
    * which hands result to a background task. Unknown method names get notImplemented().
    */
   @Override
   public void onMethodCall(MethodCall call, MethodChannel.Result result) {
      Context context = (Context) this.owner;

      switch (call.method) {
         case "deviceIdle":
            Object sys = context.getSystemService("power");
            PowerManager pm = (PowerManager) sys;
            boolean isIdle;
            try {
               // Either Doze idle mode or power-save mode counts as idle. Any exception from these
               // queries answers false rather than sending an error.
               isIdle = pm.isDeviceIdleMode() || pm.isPowerSaveMode();
            } catch (Exception e) {
               isIdle = false;
            }
            result.success(isIdle);
            break;

         case "isBatteryOptimized":
            Object powerService = context.getSystemService("power");
            PowerManager powerManager = (PowerManager) powerService;
            boolean ignoring = powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
            // The answer is inverted: true means the app is not on the ignore list, so battery
            // optimization still applies to it.
            result.success(!ignoring);
            break;

         case "requestIgnoreBattery":
            try {
                String action = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS;

                Intent intent = new Intent(action, Uri.parse("package:" + context.getPackageName()));

                // Запускаем системный диалог разрешения
                context.startActivity(intent);
                // True only means that a settings activity was started. It says nothing about
                // whether the user granted the exemption. False comes back only when both launches
                // threw.
                result.success(true);

            } catch (Exception requestError) {
                try {
                    // Если диалог недоступен, открываем общий список настроек оптимизации
                    Intent intent = new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS");
                    context.startActivity(intent);
                    result.success(true);
                } catch (Exception e2) {
                    result.success(false);
                }
            }
            break;

         case "appIcon":
            try {
                // A missing packageName answers null and returns early. An unknown package makes
                // getApplicationIcon throw NameNotFoundException, which the catch below also turns
                // into null.
                String packageName = call.argument("packageName");
                if (packageName == null) {
                    result.success(null);
                    return;
                }

                PackageManager iconPackageManager = context.getPackageManager();
                Drawable icon = iconPackageManager.getApplicationIcon(packageName);

                // Размеры иконки ограничиваются диапазоном 1..144 пикселей
                int width = RangesKt.coerceIn(icon.getIntrinsicWidth(), 1, 144);
                int height = RangesKt.coerceIn(icon.getIntrinsicHeight(), 1, 144);

                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);

                icon.setBounds(0, 0, width, height);
                icon.draw(canvas);

                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // PNG is lossless, so the quality value of 100 has no effect. NO_WRAP keeps the
                // Base64 text on a single line without line breaks.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                byte[] byteArray = stream.toByteArray();

                String base64 = Base64.encodeToString(byteArray, Base64.NO_WRAP);
                result.success(base64);
            } catch (Exception e) {
                // Every failure, including decoding or drawing errors, answers null instead of an
                // error.
                result.success(null);
            }
            break;
         case "installedApps":
            try {
                PackageManager packageManager = context.getPackageManager();
                // The launcher query returns one entry per activity. This set keeps only the first
                // activity and its label for each package, and it also drops this app's own
                // package.
                HashSet<String> addedPackages = new HashSet<>();
                ArrayList resultList = new ArrayList<>();

                Intent launchIntent = new Intent("android.intent.action.MAIN", null);
                launchIntent.addCategory("android.intent.category.LAUNCHER");
                List<ResolveInfo> appsWithLauncher = packageManager.queryIntentActivities(launchIntent, 0);

                for (ResolveInfo resolveInfo : appsWithLauncher) {
                    String packageName = resolveInfo.activityInfo.packageName;

                    if (packageName != null &&
                            !packageName.equals(context.getPackageName()) &&
                            addedPackages.add(packageName)) {
                        String label = resolveInfo.loadLabel(packageManager).toString();
                        // Each entry is a map with exactly the keys packageName and name. Both the
                        // launcher loop and the extra-package loop below produce this same shape.
                        resultList.add(MapsKt.mapOf(new Pair[]{
                                new Pair("packageName", packageName),
                                new Pair("name", label)
                        }));
                    }
                }

                // This fixed package is added even without a launcher context, but only if it is
                // installed and not already listed.
                List<String> extraPackages = (List<String>) BridgeUtils.singletonList("com.google.android.projection.gearhead");
                for (String pkg : extraPackages) {
                    if (!addedPackages.contains(pkg)) {
                        try {
                            // A package that is not installed throws NameNotFoundException, and
                            // that package is skipped without affecting the rest of the list.
                            ApplicationInfo appInfo = packageManager.getApplicationInfo(pkg, 0);
                            String label = packageManager.getApplicationLabel(appInfo).toString();

                            resultList.add(MapsKt.mapOf(new Pair[]{
                                    new Pair("packageName", pkg),
                                    new Pair("name", label)
                            }));
                            addedPackages.add(pkg);
                        } catch (PackageManager.NameNotFoundException ignored) {
                        }
                    }
                }

                // With zero or one entries nothing is sorted. Otherwise ValueComparator decides
                // the order of the maps.
                if (resultList.size() > 1) {
                    Collections.sort(resultList, new ValueComparator(2));
                }

                result.success(resultList);
            } catch (Exception appsError) {
                // Any other failure, for example from the launcher query, ends the call with the
                // error code APPS_ERROR, the exception message and null details.
                result.error("APPS_ERROR", appsError.getMessage(), null);
            }
            break;

         case "underlyingInternetOk":
            boolean present = false;

            try {
               Object connectivityService = context.getSystemService(ConnectivityManager.class);
               ConnectivityManager connectivityManager = (ConnectivityManager) connectivityService;
               // When no ConnectivityManager is returned, present stays false.
               if (connectivityService != null) {
                  Network[] networks = connectivityManager.getAllNetworks();

                  // Ищем не-VPN сеть с подтверждённым доступом в интернет
                  for (Network network : networks) {
                     // A network can disappear between getAllNetworks and this call, in which case
                     // its capabilities are null and it is skipped. Example: a validated Wi-Fi
                     // network next to an active VPN gives true, while a VPN network alone gives
                     // false.
                     NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
                     if (capabilities != null
                        && !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                        && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                        present = true;
                        break;
                     }
                  }
               }
            } catch (Exception checkError) {
               // Если проверить не удалось, сеть считается доступной
               present = true;
            }

            result.success(present);
            break;
         case "startWatchdog":
            Context ctx1 = context.getApplicationContext();
            // Scheduling goes through the application context, and the call always answers true.
            ConnectivityWatchdog.scheduleWatchdogAlarm(ctx1);
            result.success(true);
            break;
         case "stopWatchdog":
            Context appContext = context.getApplicationContext();
            // The network callback is unregistered only on API 26 and above.
            // WatchdogReceiver.active is cleared whenever a ConnectivityManager exists, even if
            // unregistering threw.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
               Object connectivityService = appContext.getSystemService("connectivity");
               ConnectivityManager connectivityManager = connectivityService instanceof ConnectivityManager ? (ConnectivityManager) connectivityService : null;

               if (connectivityManager != null) {
                  try {
                     connectivityManager.unregisterNetworkCallback(ConnectivityWatchdog.createWatchdogIntent(appContext));
                  } catch (Exception e) {
                     // Если callback не был зарегистрирован, unregister может выдать исключение
                  }
                  WatchdogReceiver.active = false;
               }
            }

            Object systemService = appContext.getSystemService("alarm");
            AlarmManager alarmManager = systemService instanceof AlarmManager ? (AlarmManager) systemService : null;

            if (alarmManager != null) {
               try {
                  // AlarmManager.cancel removes only an alarm whose PendingIntent has the same
                  // request code and an equal intent, meaning the same component and action.
                  // Changing 7412, the action or the receiver class here means the alarm is no
                  // longer found.
                  Intent intent = new Intent(appContext, WatchdogReceiver.class).setAction("com.ixronex.ixronex_app.WATCHDOG_TICK");
                  int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

                  PendingIntent pendingIntent = PendingIntent.getBroadcast(appContext, 7412, intent, flags);

                  alarmManager.cancel(pendingIntent);
               } catch (Exception e) {
                  // Игнорируем сбои при отмене системного тика
               }

               // Destroying the engine, clearing the static field and writing the log line happen
               // only when an AlarmManager was obtained. The call answers true in every case.
               FlutterEngine engineInstance = WatchdogReceiver.engine;
               if (engineInstance != null) {
                  engineInstance.destroy();
               }
               WatchdogReceiver.engine = null;

               Log.i("TunnelApp", "Сторож остановлен");
            }
            result.success(true);
            break;
         case "tunnelReachable":
            Integer timeoutArg = call.argument("timeoutMs");
            // A missing timeoutMs argument means 6000 ms. TunnelProbeTask takes over result on its
            // own thread, and this method returns without answering.
            int timeoutMs = timeoutArg != null ? timeoutArg.intValue() : 6000;
            new Thread(new TunnelProbeTask(context, timeoutMs, result, 1)).start();
            break;

         case "androidId":
             // Stays null when the lookup throws, so the caller receives null.
             String androidId = null;
             try {
                 androidId = android.provider.Settings.Secure.getString(
                     context.getContentResolver(),
                     android.provider.Settings.Secure.ANDROID_ID
                 );
             } catch (Exception e) {}
             result.success(androidId);
             break;

         case "appVersionCode":
             // Stays 0 when the package lookup throws. On API 28 and above, the cast keeps only
             // the low 32 bits of the long version code, so 0x1_0000_0005 becomes 5.
             int version = 0;
             try {
                 PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                 if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                     version = (int) packageInfo.getLongVersionCode();
                 } else {
                     version = packageInfo.versionCode;
                 }
             } catch (Exception e) {}
             result.success(version);
             break;

         default:
            result.notImplemented();
            break;
      }
   }

   @Override
   public void reply(Object reply) {
      // The three branches differ only in the channel name used in the connection error. In each
      // of them, send is called exactly once with the envelope that was built.
      switch (this.id) {
            case 0: {
               Responder responder = (Responder) this.owner;
               ReplyEnvelope envelope;
               // A list with more than one element is read as code, message and details at indices
               // 0 to 2, so an error list needs three entries. A list of size 0 or 1, such as
               // [null], counts as success and carries Unit. Any non-list answer, including null,
               // is reported as a channel-error with empty details.
               if (reply instanceof List) {
                  List values = (List) reply;
                  if (values.size() > 1) {
                     String code = (String) values.get(0);
                     String message = (String) values.get(1);
                     String details = (String) values.get(2);
                     ChannelError error = new ChannelError(code, message, details);
                     envelope = new ReplyEnvelope(new ErrorPayload(error));
                  } else {
                     envelope = new ReplyEnvelope(Unit.INSTANCE);
                  }
               } else {
                  ChannelError error = new ChannelError(
                     "channel-error",
                     "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.WebViewClient.pigeon_newInstance'.",
                     ""
                  );
                  envelope = new ReplyEnvelope(new ErrorPayload(error));
               }
               responder.send(envelope);
               break;
            }
            case 2: {
               Responder responder = (Responder) this.owner;
               ReplyEnvelope envelope;
               // The check and the decoding match case 0: for example, ["E", "m", "d"] becomes an
               // ErrorPayload with code E, message m and details d.
               if (reply instanceof List) {
                  List values = (List) reply;
                  if (values.size() > 1) {
                     String code = (String) values.get(0);
                     String message = (String) values.get(1);
                     String details = (String) values.get(2);
                     ChannelError error = new ChannelError(code, message, details);
                     envelope = new ReplyEnvelope(new ErrorPayload(error));
                  } else {
                     envelope = new ReplyEnvelope(Unit.INSTANCE);
                  }
               } else {
                  ChannelError error = new ChannelError(
                     "channel-error",
                     "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.WebViewPoint.pigeon_newInstance'.",
                     ""
                  );
                  envelope = new ReplyEnvelope(new ErrorPayload(error));
               }
               responder.send(envelope);
               break;
            }
            default: {
               Responder responder = (Responder) this.owner;
               ReplyEnvelope envelope;
               // The decoding is the same as in the branches above. Only the channel name in the
               // error differs.
               if (reply instanceof List) {
                  List values = (List) reply;
                  if (values.size() > 1) {
                     String code = (String) values.get(0);
                     String message = (String) values.get(1);
                     String details = (String) values.get(2);
                     ChannelError error = new ChannelError(code, message, details);
                     envelope = new ReplyEnvelope(new ErrorPayload(error));
                  } else {
                     envelope = new ReplyEnvelope(Unit.INSTANCE);
                  }
               } else {
                  ChannelError error = new ChannelError(
                     "channel-error",
                     "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.X509Certificate.pigeon_newInstance'.",
                     ""
                  );
                  envelope = new ReplyEnvelope(new ErrorPayload(error));
               }
               responder.send(envelope);
               break;
            }
      }
   }
}
