/*
 * startSetup must end with an OK response before queryInventory or launchPurchaseFlow; calling
 * either earlier throws IllegalStateException. The operation field serializes them: begin claims
 * it, and each path releases it on success or failure. The exception is a started purchase, which
 * holds it until handleActivityResult sees the matching request code. Results come back through
 * per-call listeners, not return values. dispose unbinds and drops the service and the pending
 * listener, and clears setupDone, so later calls throw until setup runs again.
 */
package com.dp.ezfolderplayer.free.commerce.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.List;

/**
 * Client of Google Play's In-app Billing v3 service (in-app items): binds the service, checks
 * that billing is supported, queries the owned items and runs a purchase flow. One operation runs
 * at a time; a purchase flow lasts until its activity result is handed to handleActivityResult.
 */
public class BillingHelper {
    /**
     * The first two codes are service responses; the negative ones are produced here for failures
     * on this side.
     */
    static final int RESPONSE_OK = 0;
    static final int RESPONSE_BILLING_UNAVAILABLE = 3;
    static final int ERROR_REMOTE_EXCEPTION = -1001;
    static final int ERROR_BAD_RESPONSE = -1002;
    static final int ERROR_SEND_INTENT_FAILED = -1004;
    static final int ERROR_USER_CANCELLED = -1005;

    private static final String TAG = "BillingHelper";
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE = "inapp";

    /** Another operation is in progress. */
    public static class BillingException extends Exception {
        public BillingException(String message) {
            super(message);
        }
    }

    public interface OnIabSetupFinishedListener {
        void onSetupFinished(BillingResult result);
    }

    public interface OnInventoryQueryListener {
        void onInventoryQueried(BillingResult result, BillingInventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }

    private final Context context;
    /**
     * Set by enableDebugLogging; log writes only while it is true.
     */
    private boolean debugLogging;
    private boolean setupDone;
    private boolean bound;
    /**
     * Name of the running operation, quoted in BillingException messages; null when idle.
     */
    private String operation;
    private IInAppBillingService service;
    private ServiceConnection connection;
    /**
     * Request code of the pending purchase, which handleActivityResult matches against.
     */
    private int purchaseRequestCode;
    private OnIabPurchaseFinishedListener purchaseListener;

    /** base64PublicKey: the app's licence key (purchase signatures are not verified here). */
    public BillingHelper(Context context, String base64PublicKey) {
        // Keeps the application context, not the caller's, for binding and package queries.
        this.context = context.getApplicationContext();
    }

    public void enableDebugLogging(boolean enable) {
        debugLogging = enable;
    }

    private void log(String message) {
        if (debugLogging) {
            Log.d(TAG, message);
        }
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // A connection that arrives after dispose has cleared the field is ignored.
                if (connection == null) {
                    return;
                }
                service = IInAppBillingService.Stub.asInterface(binder);
                BillingResult result;
                try {
                    int response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE);
                    // Only an OK response permits later operations; any other code reaches the
                    // listener with setupDone still false.
                    setupDone = response == RESPONSE_OK;
                    result = new BillingResult(response, setupDone ? "Setup successful." : "Billing v3 not supported.");
                } catch (RemoteException e) {
                    result = new BillingResult(ERROR_REMOTE_EXCEPTION, "Remote exception during setup.");
                }
                log(result.toString());
                listener.onSetupFinished(result);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                service = null;
            }
        };
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND")
                .setPackage("com.android.vending");
        List<?> services = context.getPackageManager().queryIntentServices(intent, 0);
        // Binding is tried only when some service answers the intent. When none does, or
        // bindService fails, the listener hears BILLING_UNAVAILABLE at once; success is reported
        // later from onServiceConnected.
        bound = services != null && !services.isEmpty() && context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        if (!bound) {
            listener.onSetupFinished(new BillingResult(RESPONSE_BILLING_UNAVAILABLE, "Billing service unavailable."));
        }
    }

    private void begin(String name) throws BillingException {
        // Calling before setup throws an unchecked exception, while overlapping calls throw the
        // checked BillingException, which the caller must handle.
        if (!setupDone) {
            throw new IllegalStateException("Billing helper is not set up: can't " + name + ".");
        }
        if (operation != null) {
            throw new BillingException("Can't " + name + " while " + operation + " is in progress.");
        }
        operation = name;
    }

    private static int responseOf(Bundle bundle) {
        Object code = bundle != null ? bundle.get("RESPONSE_CODE") : null;
        // A missing code counts as OK; the value is read as a Number, so both Integer and Long
        // convert.
        return code == null ? RESPONSE_OK : ((Number) code).intValue();
    }

    public void queryInventory(OnInventoryQueryListener listener) throws BillingException {
        begin("query inventory");
        BillingInventory inventory = new BillingInventory();
        BillingResult result;
        try {
            Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE, null);
            int response = responseOf(owned);
            if (response == RESPONSE_OK) {
                List<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                // Each JSON entry becomes a Purchase. A malformed entry ends the loop with
                // ERROR_BAD_RESPONSE, and the entries read before it stay in the inventory.
                for (String json : data) {
                    inventory.addPurchase(new Purchase(json));
                }
            }
            result = new BillingResult(response, "Inventory query.");
        } catch (RemoteException e) {
            result = new BillingResult(ERROR_REMOTE_EXCEPTION, "Remote exception while querying inventory.");
        } catch (JSONException e) {
            result = new BillingResult(ERROR_BAD_RESPONSE, "Bad purchase data.");
        }
        // Released on every outcome before the listener runs, so the listener may start another
        // operation.
        operation = null;
        log(result.toString());
        listener.onInventoryQueried(result, inventory);
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) throws BillingException {
        begin("launch purchase flow");
        BillingResult failure;
        try {
            Bundle buy = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE, extraData);
            int response = responseOf(buy);
            if (response == RESPONSE_OK) {
                PendingIntent flow = buy.getParcelable("BUY_INTENT");
                // Stored before the flow starts, because its result comes back through the
                // activity and must be matched there.
                purchaseRequestCode = requestCode;
                purchaseListener = listener;
                activity.startIntentSenderForResult(flow.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                // Returns with the operation still held; only handleActivityResult releases it.
                return;
            }
            failure = new BillingResult(response, "Unable to buy item.");
        } catch (RemoteException e) {
            failure = new BillingResult(ERROR_REMOTE_EXCEPTION, "Remote exception while starting the purchase.");
        } catch (IntentSender.SendIntentException e) {
            failure = new BillingResult(ERROR_SEND_INTENT_FAILED, "Failed to send the purchase intent.");
        }
        // Any failure releases the operation and reports a null purchase.
        operation = null;
        purchaseListener = null;
        listener.onPurchaseFinished(failure, null);
    }

    /** Hands a purchase flow's activity result to its listener; false for other requests. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Also refuses a result when no purchase is pending, such as a second delivery after one
        // was already handled.
        if (requestCode != purchaseRequestCode || purchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;
        operation = null;
        // Missing data counts as a bad response. Any result other than RESULT_OK is reported as
        // ERROR_USER_CANCELLED, whatever its response code.
        int response = data != null ? responseOf(data.getExtras()) : ERROR_BAD_RESPONSE;
        if (resultCode != Activity.RESULT_OK || response != RESPONSE_OK) {
            listener.onPurchaseFinished(new BillingResult(resultCode == Activity.RESULT_OK ? response
                    : ERROR_USER_CANCELLED, "Purchase not completed."), null);
            return true;
        }
        try {
            listener.onPurchaseFinished(new BillingResult(RESPONSE_OK, "Purchase successful."), new Purchase(
                    data.getStringExtra("INAPP_PURCHASE_DATA")));
        } catch (JSONException e) {
            listener.onPurchaseFinished(new BillingResult(ERROR_BAD_RESPONSE, "Bad purchase data."), null);
        }
        return true;
    }

    public void dispose() {
        // Cleared first, so later operations throw; unbindService is called only if bindService
        // succeeded.
        setupDone = false;
        if (bound) {
            context.unbindService(connection);
            bound = false;
        }
        connection = null;
        service = null;
        purchaseListener = null;
    }
}
