/*
 * Loads a native method-hooking layer at runtime and routes calls on hooked methods to registered
 * listeners or handlers. extractAndLoad picks a bridge and payload for the SDK level and platform.
 * It loads a helper class from a jar written to the cache, writes the decoded payload to a file,
 * has the helper load it, then deletes the file. initialize runs that step, sets up and enables
 * the bridge, and proves hooking works before setting ready. Registration keeps listeners and
 * handlers in maps keyed by Method under the class lock, and the bridge hooks a method only when
 * it first enters either map.
 */
package com.apptimize;

import android.content.Context;
import android.os.Build;
import android.view.View;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

public class ApptimizeNative {
    public static final String logTag;
    private static boolean ready;
    private static boolean nativeLoaded;
    /**
     * Volatile because dispatchInvocation reads it without taking the class lock.
     */
    private static volatile boolean interceptEnabled;
    /**
     * Counts dispatchInvocation calls that are still running; hasActiveCalls reports whether any
     * are in flight.
     */
    private static final AtomicInteger activeCalls;
    /**
     * Copy-on-write lists let dispatch iterate a snapshot outside the lock while addListener
     * appends to the same list.
     */
    private static Map<Method, CopyOnWriteArrayList<MethodListener>> listenersByMethod;
    private static Map<Method, MethodHandler> handlersByMethod;
    private static Class<?> nativeClass;
    private static NativeBridge bridge;
    private static boolean initAttempted;
    /**
     * Plain HashMap, so every access goes through the synchronized registerMethod and findMethod.
     */
    private static Map<Object, Method> methodsByReceiver;
    /**
     * extracted marks that extraction was tried and extractSucceeded holds its outcome. A failed
     * attempt is never retried: extracted stays true and later calls return false.
     */
    private static boolean extracted;
    private static boolean extractSucceeded;
    /**
     * Package-private so code outside this class can set them. hooksInstalled requires both to be
     * true, and verifyState clears timeSafe.
     */
    static boolean timeSafe;
    static boolean dateSafe;
    private static final String[] encodedStrings;

    static {
        logTag = ApptimizeNative.class.getSimpleName();
        activeCalls = new AtomicInteger();
        listenersByMethod = new HashMap<>();
        handlersByMethod = new HashMap<>();
        methodsByReceiver = new HashMap<>();
        // The hidden strings are withheld; each entry is a placeholder that fails where it is used.
        encodedStrings = new String[32];
        Arrays.fill(encodedStrings, "AAAA");
    }

    public static synchronized void registerMethod(Object component, Method method) {
        methodsByReceiver.put(component, method);
    }

    public static synchronized Method findMethod(Object component) { return methodsByReceiver.get(component); }

    public static boolean isReady() {
        return ready;
    }

    public static boolean isNativeLoaded() {
        return nativeLoaded;
    }

    public static void enableInterception() {
        interceptEnabled = true;
    }

    public static void disableInterception() {
        interceptEnabled = false;
    }

    public static boolean hasActiveCalls() {
        return activeCalls.get() > 0;
    }

    /**
     * Not synchronized itself. Its callers, initialize and initNative, hold the class lock, so the
     * check and set of extracted cannot interleave.
     */
    private static boolean extractAndLoad(Context context, Environment env) {
        // Only the first call does the work; later calls report its result.
        if (extracted) {
            return extractSucceeded;
        }
        extracted = true;
        String payload;
        // KitKat Watch (API 20) and later use NativeLoader and choose among three platform
        // payloads. Older SDKs use ReflectiveLoader and accept only two platforms. Any other
        // platform is logged with its description, and the method returns false.
        if (isModernSdk()) {
            nativeClass = loadDexClass(context, encodedStrings[31]);
            if (nativeClass == null) {
                return false;
            }
            bridge = new NativeLoader(nativeClass, env);
            if (DeviceChecks.isPrimaryPlatform()) {
                payload = encodedStrings[21];
            } else if (DeviceChecks.isSecondaryPlatform()) {
                payload = encodedStrings[22];
            } else if (DeviceChecks.isTertiaryPlatform()) {
                payload = encodedStrings[26];
            } else {
                env.getLogger().log(logTag, encodedStrings[18],
                        DeviceChecks.platformDescription());
                return false;
            }
        } else {
            nativeClass = loadDexClass(context, encodedStrings[28]);
            if (nativeClass == null) {
                return false;
            }
            bridge = new ReflectiveLoader(nativeClass, env);
            if (DeviceChecks.isPrimaryPlatform()) {
                payload = encodedStrings[23];
            } else if (DeviceChecks.isTertiaryPlatform()) {
                payload = encodedStrings[19];
            } else {
                env.getLogger().log(logTag, encodedStrings[16],
                        DeviceChecks.platformDescription());
                return false;
            }
        }
        // The payload file lives in the app's private files directory, under a fixed encoded name.
        File nativeTempFile = new File(context.getFilesDir().getPath(), encodedStrings[24]);
        try {
            OutputStream fileOutputStream = new BufferedOutputStream(new FileOutputStream(nativeTempFile));
            fileOutputStream.write(Base64Codec.decode(payload));
            fileOutputStream.close();
            // The environment is registered before the helper's static load method is invoked with
            // the file's absolute path.
            NativeRegistrar.register(env);
            nativeClass.getMethod(encodedStrings[25], String.class).invoke(null, nativeTempFile.getAbsolutePath());
            extractSucceeded = true;
            return true;
        } catch (IOException e) {
            env.getLogger().log(logTag, encodedStrings[20]
                    + e.getClass().getName() + encodedStrings[29], ExceptionFormatter.format(e));
            return false;
        } catch (NoSuchMethodException e) {
            env.getLogger().log(logTag, encodedStrings[17], ExceptionFormatter.format(e));
            return false;
        } catch (IllegalAccessException e) {
            env.getLogger().log(logTag, encodedStrings[30], ExceptionFormatter.format(e));
            return false;
        } catch (InvocationTargetException e) {
            env.getLogger().log(logTag, encodedStrings[27],
                    ExceptionFormatter.format(e));
            return false;
        } finally {
            // Runs on every exit path, including success, so the decoded payload never stays on
            // disk after this call.
            nativeTempFile.delete();
        }
    }

    /**
     * Each step must succeed before the next runs. hooksInstalled needs a set-up bridge because
     * addListener calls bridge.hookMethod, and ready is set only after Installer.install. On
     * modern SDKs, Flags.hooksDisabled stops everything before extraction. Any false step leaves
     * ready false.
     */
    public static synchronized boolean initialize(Context context, Environment env) {
        if (isModernSdk() && Flags.hooksDisabled) {
            return false;
        }
        if (!extractAndLoad(context, env)) {
            return false;
        }
        if (!bridge.setUp()) {
            return false;
        }
        if (!hooksInstalled()) {
            return false;
        }
        if (!bridge.enable()) {
            return false;
        }
        Installer.install();
        ready = true;
        return true;
    }

    /**
     * When the class is not ready, the thrown exception is caught at once. On modern SDKs it
     * requests garbage collection, and in every case it clears timeSafe. When the class is ready,
     * nothing changes.
     */
    static void verifyState() {
        try {
            if (!isReady()) {
                throw new Exception();
            }
        } catch (Exception e) {
            if (isModernSdk()) {
                Runtime.getRuntime().gc();
            }
            timeSafe = false;
        }
    }

    /**
     * Hooks DateHooks.a(String) as a one-argument method and calls it. Then it hooks a no-argument
     * GregorianCalendar method found by an encoded name and exercises a new calendar. If a method
     * lookup fails, the result is false. Listeners added before a failure stay registered.
     */
    private static boolean hooksInstalled() {
        try {
            addListener(DateHooks.class.getDeclaredMethod("a", String.class),
                    new MethodInterceptor(), 1, false);
            DateHooks.a(encodedStrings[11]);
            addListener(GregorianCalendar.class.getDeclaredMethod(encodedStrings[10]),
                    new CalendarInterceptor(), 0, false);
            GregorianCalendar gc = new GregorianCalendar();
            gc.setGregorianChange(new Date());
            // The listeners set these flags when the hooked calls above reach them.
            return timeSafe && dateSafe;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    /**
     * A one-shot path separate from initialize, guarded by initAttempted, which is set before any
     * check so a failure is not retried. Below Gingerbread (API 9) it does nothing. It shares
     * extraction with initialize, so whichever runs first decides the outcome. nativeLoaded takes
     * the helper's boolean result for the resolved path.
     */
    public static synchronized void initNative(Environment env, Context context) {
        if (!initAttempted) {
            initAttempted = true;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
                return;
            }
            if (!extractAndLoad(context, env)) {
                return;
            }
            File customLocation = PathResolver.resolve(context);
            nativeLoaded = callNativeBoolean(env, customLocation.getAbsolutePath());
        }
    }

    /**
     * Invokes a static String-taking method on the helper class and unboxes its Boolean.
     * Reflection failures are logged and read as false.
     */
    private static boolean callNativeBoolean(Environment env, String path) {
        try {
            return (Boolean) nativeClass.getMethod(encodedStrings[15], String.class)
                    .invoke(null, path);
        } catch (NoSuchMethodException e) {
            env.getLogger().log(logTag, encodedStrings[13],
                    ExceptionFormatter.format(e));
            return false;
        } catch (IllegalAccessException e) {
            env.getLogger().log(logTag, encodedStrings[14],
                    ExceptionFormatter.format(e));
            return false;
        } catch (InvocationTargetException e) {
            env.getLogger().log(logTag, encodedStrings[12],
                    ExceptionFormatter.format(e));
            return false;
        }
    }

    /**
     * Only the first registration for a method hooks it, and only if no handler already did. Later
     * numArguments and requiresPrimitives values are ignored. Adding the same listener twice
     * stores it twice, so it is called twice.
     */
    static synchronized void addListener(Method method, MethodListener listener,
                                         int numArguments, boolean requiresPrimitives) {
        if (!listenersByMethod.containsKey(method)) {
            if (!handlersByMethod.containsKey(method)) {
                bridge.hookMethod(method, numArguments, requiresPrimitives);
            }
            listenersByMethod.put(method, new CopyOnWriteArrayList<>());
        }
        listenersByMethod.get(method).add(listener);
    }

    /**
     * When the class is not ready, the listener is dropped without notice.
     */
    public static synchronized void addListenerIfReady(Method method,
                                                       MethodListener listener) {
        if (isReady()) {
            addListener(method, listener, 0, false);
        }
    }

    /**
     * Accepts methods with at most two parameters, none of them primitive. For example, (String,
     * Object) registers with numArguments 2, while (int) throws. Nothing is checked or added until
     * the class is ready.
     */
    public static synchronized void addValidatedListener(Method method,
                                                         MethodListener listener) {
        if (!isReady()) {
            return;
        }
        Class<?>[] paramTypes = method.getParameterTypes();
        if (paramTypes.length > 2) {
            throw new IllegalArgumentException(encodedStrings[8]);
        }
        for (Class<?> type : paramTypes) {
            if (type.isPrimitive()) {
                throw new IllegalArgumentException(encodedStrings[9]);
            }
        }
        addListener(method, listener, paramTypes.length, false);
    }

    /**
     * Skips methods that already have a listener list. The check and the add run under the same
     * reentrant lock.
     */
    public static synchronized void addIfAbsent(Method method, MethodListener listener) {
        if (!listenersByMethod.containsKey(method)) {
            addListenerIfReady(method, listener);
        }
    }

    public static synchronized void addValidatedIfAbsent(Method method,
                                                         MethodListener listener) {
        if (!listenersByMethod.containsKey(method)) {
            addValidatedListener(method, listener);
        }
    }

    /**
     * Both lookup and registration go through addValidatedListener's rules. A missing method
     * leaves nothing registered.
     */
    public static void addListenerForMethod(MethodListener listener, Class<?> clazz,
                                            String methodName, Class<?>... paramTypes) {
        try {
            addValidatedListener(ReflectionUtil.findMethod(clazz, methodName, paramTypes), listener);
        } catch (NoSuchMethodException e) {
            // A missing method is simply not hooked.
        }
    }

    /**
     * Recurses through superclasses until getSuperclass returns null. Every overload with a
     * matching name gets the listener, and an override and the method it overrides are separate
     * Method keys, so both are hooked. Registration uses addListenerIfReady, so it is unvalidated
     * with zero arguments.
     */
    public static void addListenerToHierarchy(Class<?> component, String methodName,
                                              MethodListener listener) {
        if (component == null) {
            return;
        }
        for (Method method : component.getDeclaredMethods()) {
            if (method.getName().equals(methodName)) {
                addIfAbsent(method, listener);
            }
        }
        addListenerToHierarchy(component.getSuperclass(), methodName, listener);
    }

    /**
     * A new handler replaces an earlier one for the same method. The bridge hooks the method only
     * if neither map held it.
     */
    static synchronized void putHandler(Method method, MethodHandler handler) {
        if (!(handlersByMethod.containsKey(method) ||
                listenersByMethod.containsKey(method))) {
            bridge.hookMethod(method, 0, false);
        }
        handlersByMethod.put(method, handler);
    }

    /**
     * While interception is enabled, calls whose context is a View return target at once and are
     * not counted. Otherwise the counter wraps the ProxyFactory call, and the finally block
     * decrements it even when execute throws.
     */
    public static Object dispatchInvocation(Object context, Method method, Object target,
                                            Object... arguments) {
        if (interceptEnabled && (context instanceof View)) {
            return target;
        }

        try {
            activeCalls.incrementAndGet();
            return ProxyFactory.execute(logTag, target, new InvocationRecord(context,
                    method, target, arguments));
        } finally {
            activeCalls.decrementAndGet();
        }
    }

    /**
     * Takes the handler and listener list under the lock, then calls them outside it. A handler
     * takes precedence: listeners are skipped and the handler's return value replaces result.
     * Without a handler, each listener runs in order and result comes back unchanged.
     */
    private static Object dispatch(Object context, Method method, Object result,
                                   Object[] arguments) {
        MethodHandler handler;
        CopyOnWriteArrayList<MethodListener> listeners;
        synchronized (ApptimizeNative.class) {
            handler = handlersByMethod.get(method);
            listeners = listenersByMethod.get(method);
        }
        if (handler != null) {
            return handler.handle(method, context, result);
        }
        if (listeners != null) {
            for (MethodListener listener : listeners) {
                listener.onCall(method, context, arguments, result);
            }
        }
        return result;
    }

    /**
     * KITKAT_WATCH is API level 20, the split between the two loader paths.
     */
    static boolean isModernSdk() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH;
    }

    /**
     * The cache file name embeds a hash of the jar bytes, so the same content is written once and
     * reused. A new jar is written to a temp file and then renamed into place. The class loader is
     * built reflectively with the jar path, the cache directory, null and this class's loader as
     * parent. Any reflective or I/O failure returns null, which callers treat as failure.
     */
    private static Class<?> loadDexClass(Context context, String encodedJar) {
        try {
            byte[] jarBytes = Base64Codec.decode(encodedJar);
            String jarHash = HashUtil.hash(jarBytes);
            File jarFile = new File(context.getCacheDir(), encodedStrings[7] + jarHash + encodedStrings[0]);
            if (!jarFile.exists()) {
                File tempJarFile = File.createTempFile(encodedStrings[2], encodedStrings[6],
                        context.getCacheDir());
                JarOutputStream jarOut = new JarOutputStream(new FileOutputStream(tempJarFile));
                jarOut.putNextEntry(new JarEntry(encodedStrings[5]));
                jarOut.write(jarBytes);
                jarOut.closeEntry();
                jarOut.close();
                tempJarFile.renameTo(jarFile);
            }
            Object classLoader = Class.forName(encodedStrings[3]).getConstructor(
                    String.class, String.class, String.class, ClassLoader.class
            ).newInstance(jarFile.getPath(), context.getCacheDir().getAbsolutePath(), null,
                    ApptimizeNative.class.getClassLoader());
            Method loadClassMethod = classLoader.getClass().getMethod(encodedStrings[1], String.class);
            return (Class<?>) loadClassMethod.invoke(classLoader, encodedStrings[4]);
        } catch (ClassNotFoundException e) {
            return null;
        } catch (InvocationTargetException e) {
            return null;
        } catch (InstantiationException e) {
            return null;
        } catch (NoSuchMethodException e) {
            return null;
        } catch (IllegalAccessException e) {
            return null;
        } catch (IOException e) {
            return null;
        }
    }
}
