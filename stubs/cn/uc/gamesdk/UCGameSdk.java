// Stand-in for the UC game SDK: no UC service is reached. Each call is logged under the tag "UCGameSdk",
// and its answer reaches the @Subscribe(event = N) methods of every registered receiver.
// Sign-in and exit ask the player in a plain dialog; pay answers unpaid unless a test sets paid.
package cn.uc.gamesdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;

import cn.uc.gamesdk.even.SDKEventReceiver;
import cn.uc.gamesdk.even.Subscribe;
import cn.uc.gamesdk.exception.AliLackActivityException;
import cn.uc.gamesdk.exception.AliNotInitException;
import cn.uc.gamesdk.open.OrderInfo;
import cn.uc.gamesdk.param.SDKParams;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class UCGameSdk {
    private static final String TAG = "UCGameSdk";
    private static final UCGameSdk SDK = new UCGameSdk();
    /** Only tests set it: pay then answers paid (event 7). */
    public static boolean paid;

    private final List<SDKEventReceiver> receivers = new CopyOnWriteArrayList<>();
    private boolean initialised;

    public static UCGameSdk defaultSdk() {
        return SDK;
    }

    public void registerSDKEventReceiver(SDKEventReceiver receiver) {
        receivers.add(receiver);
    }

    public void unregisterSDKEventReceiver(SDKEventReceiver receiver) {
        receivers.remove(receiver);
    }

    public void initSdk(Activity activity, SDKParams params) throws AliLackActivityException {
        Log.i(TAG, "initSdk " + params);
        initialised = true;
        post(1);
    }

    public void login(Activity activity, SDKParams params) throws AliNotInitException, AliLackActivityException {
        called("login", params);
        ask(activity, "UC sign-in", "Sign in", () -> post(4, UUID.randomUUID().toString()), () -> post(5, "cancelled"));
    }

    public void pay(Activity activity, SDKParams params) throws AliNotInitException, AliLackActivityException {
        called("pay", params);
        post(paid ? 7 : 8, new OrderInfo(UUID.randomUUID().toString(), (String) params.get("amount")));
    }

    public void submitRoleData(Activity activity, SDKParams params) throws AliNotInitException, AliLackActivityException {
        called("submitRoleData", params);
    }

    public void exit(Activity activity, SDKParams params) throws AliNotInitException, AliLackActivityException {
        called("exit", params);
        ask(activity, "Exit the game?", "Exit", () -> post(15), () -> post(16));
    }

    private void called(String call, SDKParams params) throws AliNotInitException {
        Log.i(TAG, call + " " + params);
        if (!initialised) {
            throw new AliNotInitException();
        }
    }

    private static void ask(Activity activity, String title, String confirm, Runnable onConfirm, Runnable onCancel) {
        new AlertDialog.Builder(activity).setTitle(title).setCancelable(false)
                .setPositiveButton(confirm, (dialog, which) -> onConfirm.run())
                .setNegativeButton("Cancel", (dialog, which) -> onCancel.run())
                .show();
    }

    private void post(int event, Object... args) {
        Log.i(TAG, "event " + event + " " + Arrays.toString(args));
        for (SDKEventReceiver receiver : receivers) {
            for (Method method : receiver.getClass().getDeclaredMethods()) {
                Subscribe subscribe = method.getAnnotation(Subscribe.class);
                if (subscribe != null && subscribe.event() == event) {
                    method.setAccessible(true);
                    try {
                        method.invoke(receiver, args);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
    }
}
