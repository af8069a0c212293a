/*
 * Robolectric tests of ApptimizeNative on a host where the native engine can never load. They
 * check that initialization fails and stays not ready, and that the receiver-to-method registry
 * looks methods up. They check that dispatch runs a call unless a View context meets enabled
 * interception, and that the active-call count covers only the running call. They also check that
 * adding listeners hooks nothing while not ready, and that verifyState clears timeSafe. The tests
 * share ApptimizeNative's static state, so each one resets two of its flags first. Tests that
 * switch on a static switch turn it off again in a finally block.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApptimizeNativeTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Does nothing; the listener tests only need some listener to pass in.
     */
    private final MethodListener listener = (method, callContext, arguments, result) -> { };

    // Static fields outlive a test: each test starts as a fresh process would.
    @Before
    public void startAsNewProcess() throws Exception {
        // Without these resets, an earlier test's extraction or init attempt would make later
        // calls skip work and change what they assert.
        setFlag("extracted", false);
        setFlag("initAttempted", false);
    }

    /**
     * setAccessible reaches the field whatever its access modifier; a renamed field fails here
     * with NoSuchFieldException.
     */
    private static void setFlag(String name, boolean value) throws Exception {
        Field field = ApptimizeNative.class.getDeclaredField(name);
        field.setAccessible(true);
        field.setBoolean(null, value);
    }

    private String[] cacheFiles() {
        return context.getCacheDir().list();
    }

    // Called through dispatchInvocation: it sees the call it runs in.
    public static boolean activeNow() {
        // Returns true only if the count already includes the call that is running it.
        return ApptimizeNative.hasActiveCalls();
    }

    @Test
    public void initializeFailsWithoutNativeEngine() {
        // With hooks disabled, initialize returns false before it writes anything into the cache.
        Flags.hooksDisabled = true;
        try {
            assertFalse(ApptimizeNative.initialize(context, new Environment()));
            assertEquals(0, cacheFiles().length);
        } finally {
            // Restored in finally so that a failed assertion cannot leave hooks disabled for later
            // tests.
            Flags.hooksDisabled = false;
        }
        assertFalse(ApptimizeNative.initialize(context, new Environment()));
        // The engine's jar was written to the cache before its class loader could not be found.
        assertEquals(1, cacheFiles().length);
        assertFalse(ApptimizeNative.isReady());
        // Calling again after a failure still answers false and does not make the library ready.
        assertFalse(ApptimizeNative.initialize(context, new Environment()));
        assertFalse(ApptimizeNative.isReady());
    }

    @Test
    public void initNativeRunsOncePerProcess() throws Exception {
        ApptimizeNative.initNative(new Environment(), context);
        assertFalse(ApptimizeNative.isNativeLoaded());
        // The cache is emptied so that anything the second call writes can be counted from zero; a
        // file that cannot be deleted fails the test.
        for (File file : context.getCacheDir().listFiles()) {
            assertTrue(file.delete());
        }
        // Only extracted is cleared; initAttempted is still set from the first call, and the empty
        // cache afterwards shows the second call extracted nothing.
        setFlag("extracted", false);
        ApptimizeNative.initNative(new Environment(), context);
        assertEquals(0, cacheFiles().length);
        assertFalse(ApptimizeNative.isNativeLoaded());
    }

    @Test
    public void registeredMethodIsFoundForItsReceiver() throws Exception {
        Object receiver = new Object();
        Method first = Object.class.getMethod("toString");
        Method second = Object.class.getMethod("hashCode");
        // Registering again for the same receiver replaces its method; a different receiver that
        // was never registered finds null.
        ApptimizeNative.registerMethod(receiver, first);
        assertSame(first, ApptimizeNative.findMethod(receiver));
        assertNull(ApptimizeNative.findMethod(new Object()));
        ApptimizeNative.registerMethod(receiver, second);
        assertSame(second, ApptimizeNative.findMethod(receiver));
    }

    @Test
    public void dispatchRunsCallUnlessViewIsIntercepted() throws Exception {
        Method concat = String.class.getMethod("concat", String.class);
        // Target "ab" with argument "cd" runs "ab".concat("cd") and gives "abcd"; a plain Object
        // context is never intercepted.
        assertEquals("abcd", ApptimizeNative.dispatchInvocation(new Object(), concat, "ab", "cd"));

        Method add = List.class.getMethod("add", Object.class);
        List<String> list = new ArrayList<>();
        View view = new View(context);
        ApptimizeNative.enableInterception();
        try {
            // With interception on and a View context, the call is skipped: the target list itself
            // comes back and add never runs.
            assertSame(list, ApptimizeNative.dispatchInvocation(view, add, list, "x"));
            assertTrue(list.isEmpty());
        } finally {
            // Turned off in finally so the static switch cannot stay on for later tests.
            ApptimizeNative.disableInterception();
        }
        // Once interception is off, the same call runs: add returns true and the list holds "x".
        assertEquals(true, ApptimizeNative.dispatchInvocation(view, add, list, "x"));
        assertEquals(List.of("x"), list);
    }

    @Test
    public void activeCallsCountOnlyWhileCallRuns() throws Exception {
        Method active = ApptimizeNativeTest.class.getMethod("activeNow");
        // The static method gets a null target and no arguments; true from inside and false
        // afterwards shows the count drops when the call returns.
        assertEquals(true, ApptimizeNative.dispatchInvocation(null, active, null));
        assertFalse(ApptimizeNative.hasActiveCalls());

        Method parse = Integer.class.getMethod("parseInt", String.class);
        // parseInt("x") throws NumberFormatException, which arrives unwrapped, and the count still
        // drops after the throw.
        assertThrows(NumberFormatException.class,
                () -> ApptimizeNative.dispatchInvocation(null, parse, null, "x"));
        assertFalse(ApptimizeNative.hasActiveCalls());
    }

    @Test
    public void listenersAreNotHookedWhileNotReady() throws Exception {
        // Hooking would go through the bridge, which is never set on this host, and throw.
        Method toString = Object.class.getMethod("toString");
        // Three parameters, a primitive parameter, a method that does not exist and a class
        // hierarchy: reaching the final assertion means none of them threw.
        Method threeParams = String.class.getMethod("format", Locale.class, String.class,
                Object[].class);
        Method primitive = String.class.getMethod("charAt", int.class);
        ApptimizeNative.addListenerIfReady(toString, listener);
        ApptimizeNative.addValidatedListener(threeParams, listener);
        ApptimizeNative.addValidatedListener(primitive, listener);
        ApptimizeNative.addIfAbsent(toString, listener);
        ApptimizeNative.addValidatedIfAbsent(primitive, listener);
        ApptimizeNative.addListenerForMethod(listener, String.class, "concat", String.class);
        ApptimizeNative.addListenerForMethod(listener, String.class, "noSuchMethod");
        ApptimizeNative.addListenerToHierarchy(ArrayList.class, "add", listener);
        assertFalse(ApptimizeNative.isReady());
    }

    @Test
    public void verifyStateClearsTimeSafeWhenNotReady() {
        // Set by hand so that the test can see verifyState clear it while the library is not
        // ready.
        ApptimizeNative.timeSafe = true;
        ApptimizeNative.verifyState();
        assertFalse(ApptimizeNative.timeSafe);
    }
}
