/*
 * Runs on the same engine-less host as the tests, so initialization fails and every later step
 * runs in the not-ready state. The steps go through initialization, the method registry, plain and
 * intercepted dispatch, adding listeners, and verifyState, in that order.
 */
package com.apptimize;

import android.content.Context;
import android.view.View;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The host's part: run by `mvn -B -q test -Dtest=Example`, it calls each entry point once and
// prints what it returned.
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Environment env = new Environment();

        // The concatenation evaluates initialize before isReady, so isReady shows the state after
        // the attempt.
        System.out.println("initialize: " + ApptimizeNative.initialize(context, env)
                + ", isReady: " + ApptimizeNative.isReady());
        ApptimizeNative.initNative(env, context);
        System.out.println("initNative: isNativeLoaded " + ApptimizeNative.isNativeLoaded());

        Object receiver = new Object();
        ApptimizeNative.registerMethod(receiver, Object.class.getMethod("toString"));
        System.out.println("findMethod: " + ApptimizeNative.findMethod(receiver));

        Method concat = String.class.getMethod("concat", String.class);
        // A null context is never intercepted, so this prints "abcd".
        System.out.println("dispatchInvocation: "
                + ApptimizeNative.dispatchInvocation(null, concat, "ab", "cd"));
        List<String> list = new ArrayList<>();
        ApptimizeNative.enableInterception();
        // Interception is switched on for this one call only, and off again before anything else
        // is dispatched.
        Object intercepted = ApptimizeNative.dispatchInvocation(new View(context),
                List.class.getMethod("add", Object.class), list, "x");
        ApptimizeNative.disableInterception();
        System.out.println("dispatchInvocation on an intercepted View: " + intercepted
                + " (the target, unchanged), hasActiveCalls: " + ApptimizeNative.hasActiveCalls());

        // The listener prints only when a hooked method calls it; while the library is not ready
        // nothing is hooked, so it stays silent.
        MethodListener listener = (method, callContext, arguments, result) ->
                System.out.println("listener called for " + method);
        ApptimizeNative.addListenerForMethod(listener, String.class, "concat", String.class);
        ApptimizeNative.addListenerToHierarchy(ArrayList.class, "add", listener);
        System.out.println("listeners added while not ready: nothing hooked");

        ApptimizeNative.verifyState();
        // The flag is read after verifyState; the tests show verifyState clears it to false when
        // the library is not ready.
        System.out.println("verifyState: timeSafe " + ApptimizeNative.timeSafe);
    }
}
