/*
 * Keeps the activity fullscreen and turns a pending VPN request into a running tunnel service.
 * onCreate hides the status bar and posts a deferred task to the decor view, and each regain of
 * focus hides the bars again. When the permission result for request code 720 arrives,
 * onActivityResult clears awaitingVpnPermission, takes pendingRequest and either starts the
 * service or reports "vpn_permission". startVpnService publishes a new TunnelSession in
 * TalraRixVpnService.activeSession, which the service reads in onStartCommand, so the session is
 * set before the start intent is sent.
 */
package com.talrarix.app;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import unnamed.BaseActivity;
import unnamed.DeferredTask;
import unnamed.ErrorCallback;
import unnamed.FailureReporter;
import unnamed.PendingVpnRequest;
import unnamed.ResultCallback;
import unnamed.ServiceStarter;
import unnamed.TunnelSession;

/**
 * Main activity; requests VPN permission and starts the VPN service.
 */
public final class MainActivity extends BaseActivity {

    public static final int DEFAULT_FLAGS = 0;

    /**
     * Request code matched in onActivityResult; results with any other code only reach the
     * superclass.
     */
    public final int vpnRequestCode = 720;

    /**
     * Cleared when the permission result for vpnRequestCode arrives.
     */
    public boolean awaitingVpnPermission;

    /**
     * Request held while the permission dialog is open; onActivityResult takes it and nulls it so
     * one result cannot start it twice.
     */
    public PendingVpnRequest pendingRequest;

    /**
     * Applies fullscreen flags and hides system bars if applicable.
     */
    public final void hideSystemBars() {
        // FLAG_FULLSCREEN covers older releases; from API 30 (R) the insets controller also hides
        // the status bar, and the controller is null-checked because getInsetsController can
        // return null.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                controller.hide(WindowInsets.Type.statusBars());
            }
        }
    }

    /**
     * Starts the VPN service for the given request. A session still pending
     * from an earlier request is told about a tunnel error first.
     */
    public final void startVpnService(PendingVpnRequest request) {
        // Error reporter for this request; it is handed to the new session and is also called
        // directly if starting the service throws.
        FailureReporter onError = new FailureReporter(3, request);
        TunnelSession prev = TalraRixVpnService.activeSession;
        // Only one session is published at a time: an earlier one still set is ended with
        // "tunnel_error" before it is replaced.
        if (prev != null) {
            prev.listener.onError("tunnel_error");
        }
        TalraRixVpnService.activeSession = new TunnelSession(request.link, request.options, onError);
        try {
            Intent intent = new Intent(this, TalraRixVpnService.class);
            // From API 26 (O) the start goes through ServiceStarter; older releases call
            // startService directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ServiceStarter.start(this, intent);
            } else {
                startService(intent);
            }
        } catch (Exception e) {
            // On failure the session is withdrawn so the service cannot adopt it later, and the
            // request is told "vpn_restricted". If a running service instance is in the failed
            // state, it is asked to restart its tunnel.
            TalraRixVpnService.activeSession = null;
            onError.onError("vpn_restricted");
            TalraRixVpnService svc = TalraRixVpnService.runningInstance;
            if (svc != null && svc.failed) {
                svc.restartTunnel(new ErrorCallback(17));
            }
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == vpnRequestCode) {
            awaitingVpnPermission = false;
            PendingVpnRequest request = pendingRequest;
            if (request == null) {
                return;
            }
            ResultCallback callback = request.callback;
            pendingRequest = null;
            try {
                // Success needs both RESULT_OK and VpnService.prepare returning null, meaning no
                // further consent is needed; otherwise the request's callback gets
                // "vpn_permission".
                if (resultCode == Activity.RESULT_OK && VpnService.prepare(this) == null) {
                    startVpnService(request);
                } else {
                    callback.onResult("vpn_permission", null, null);
                }
            } catch (Exception e) {
                // Any exception from prepare or from starting the service is reported as
                // "vpn_restricted".
                callback.onResult("vpn_restricted", null, null);
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        hideSystemBars();

        // Posted to the decor view's queue so the task runs after onCreate returns rather than
        // inside it.
        getWindow().getDecorView().post(new DeferredTask(18, this));
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Bars can come back while focus is elsewhere, so they are hidden again whenever focus
        // returns.
        if (hasFocus) {
            hideSystemBars();
        }
    }
}
