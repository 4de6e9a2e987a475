package com.pelnozo.douchette.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.altevia.ScannerSpaService;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.pelnozo.douchette.MainApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Does React Native's part, under Robolectric: a React context on the manifest's MainApplication whose JavaScript
 * side prints each event it gets, every module of getPackages(), and calls of their @ReactMethods. It also binds
 * ScannerSpaService as Android would.
 */
public class Host {
    /** What a call answers when its promise or callback has not settled in time. */
    public static final String NOT_SETTLED = "(not settled)";

    /**
     * The cast holds only while the manifest names MainApplication as the application.
     */
    public final MainApplication application = (MainApplication) RuntimeEnvironment.getApplication();
    public final ReactApplicationContext context = new ReactApplicationContext(application);
    /**
     * Keyed by getName(), in the packages' order; a later module with the same name replaces the
     * earlier one.
     */
    public final Map<String, NativeModule> modules = new LinkedHashMap<>();
    /** Each event JavaScript got, as its name, a space and its data. */
    public final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * How long call waits, in milliseconds, for a promise or callback before answering
     * NOT_SETTLED.
     */
    public long settleMillis = 5000;

    public Host() {
        // JavaScript's event emitter: every emit from a module lands here, from whatever thread it
        // runs on, hence the copy-on-write list.
        context.attachJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class, (name, data) -> {
            events.add(name + " " + data);
            System.out.println("event " + name + " " + data);
        });
        ScannerSpaService scanner = Robolectric.buildService(ScannerSpaService.class).create().get();
        // Set before the packages' modules are created, so a module that binds ScannerSpaService,
        // even while being created, gets the binder of the service built above.
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, ScannerSpaService.class),
                scanner.onBind(new Intent(application, ScannerSpaService.class)));
        for (ReactPackage reactPackage : application.getPackages()) {
            for (NativeModule module : reactPackage.createNativeModules(context)) {
                modules.put(module.getName(), module);
            }
        }
    }

    /** One line of a calls file: Module.method and a JSON array of arguments. */
    public Object call(String line) throws Exception {
        // Only the first space splits: "Module.method [1, {"a": 2}]" gives the name and the rest
        // as the array; with no space the call takes no arguments.
        int space = line.indexOf(' ');
        return call(space < 0 ? line : line.substring(0, space), space < 0 ? "[]" : line.substring(space + 1));
    }

    /**
     * Calls Module.method with the JSON array's values, an object becoming a ReadableMap, and answers the value its
     * promise or callback settled with, the main looper idled meanwhile.
     */
    public Object call(String name, String jsonArguments) throws Exception {
        // A name without a dot makes the substring below throw StringIndexOutOfBoundsException.
        int dot = name.indexOf('.');
        NativeModule module = modules.get(name.substring(0, dot));
        if (module == null) throw new IllegalArgumentException("no module " + name);
        JSONArray arguments = new JSONArray(jsonArguments);
        // The first @ReactMethod of that name taking as many parameters as there are arguments, or
        // one more, is used, the class searched before its superclasses.
        Method method = find(module.getClass(), name.substring(dot + 1), arguments.length());
        Class<?>[] types = method.getParameterTypes();
        Settled settled = new Settled();
        Object[] values = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            // Only the last slot can lie past the arguments, and it gets the Settled, acting as
            // the Promise or Callback.
            values[i] = i < arguments.length() ? value(arguments.get(i), types[i]) : settled;
        }
        method.setAccessible(true);
        // What the method throws arrives wrapped in InvocationTargetException.
        method.invoke(module, values);
        // A method with no promise or callback never settles, so its call answers NOT_SETTLED
        // after settleMillis.
        return settled.await(settleMillis);
    }

    private static Method find(Class<?> type, String name, int count) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                int extra = method.getParameterCount() - count;
                if (method.getName().equals(name) && method.isAnnotationPresent(ReactMethod.class)
                        && (extra == 0 || extra == 1)) {
                    return method;
                }
            }
        }
        throw new IllegalArgumentException("no @ReactMethod " + name + " taking " + count + " arguments");
    }

    private static Object value(Object json, Class<?> type) throws JSONException {
        // JSON null becomes null whatever the parameter type.
        if (json == JSONObject.NULL) return null;
        // An int parameter truncates: 2.9 gives 2.
        if (type == int.class) return ((Number) json).intValue();
        if (type == double.class) return ((Number) json).doubleValue();
        // Only objects are converted; other values pass as org.json gives them.
        if (json instanceof JSONObject) return map((JSONObject) json);
        return json;
    }

    private static ReadableMap map(JSONObject object) throws JSONException {
        WritableMap map = Arguments.createMap();
        // Every number goes in as a double, 3 as 3.0.
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = object.get(key);
            if (value == JSONObject.NULL) map.putNull(key);
            else if (value instanceof JSONObject) map.putMap(key, map((JSONObject) value));
            else if (value instanceof Number) map.putDouble(key, ((Number) value).doubleValue());
            else if (value instanceof Boolean) map.putBoolean(key, (Boolean) value);
            else map.putString(key, value.toString());
        }
        return map;
    }

    /** Idles the main looper until the time runs out or the condition holds; answers whether it held. */
    public static boolean idleUntil(long millis, java.util.function.BooleanSupplier condition) throws InterruptedException {
        // The looper is idled and the condition checked before the deadline is, so even 0 millis
        // idles once, and a condition met at the deadline still counts.
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            // Lets other threads, which may settle a call, run between idles.
            Thread.sleep(10);
        }
    }

    /** The host's promise and callback: the first value given is the one JavaScript gets. */
    private static class Settled implements Promise, Callback {
        /**
         * Every settling is kept, but await reads only the first.
         */
        private final List<Object> values = new ArrayList<>();

        @Override
        public synchronized void resolve(Object value) {
            values.add(value);
        }

        @Override
        public synchronized void invoke(Object... args) {
            // A single callback argument is the value itself; none or several become a list.
            values.add(args.length == 1 ? args[0] : java.util.Arrays.asList(args));
        }

        private synchronized boolean settled() {
            return !values.isEmpty();
        }

        Object await(long millis) throws InterruptedException {
            if (!idleUntil(millis, this::settled)) return NOT_SETTLED;
            synchronized (this) {
                return values.get(0);
            }
        }
    }
}
