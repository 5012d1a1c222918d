/*
 * Answers method-channel calls by bridging them to Android services, with kind choosing between
 * two method sets. Kind 0 serves device and app utilities: screen corner radii, installing a
 * downloaded package from the cache "updates" directory through a FileProvider content URI, the
 * Android ID, keystore seal and open of byte arrays, and storage paths. Any other kind serves VPN
 * control: start, stop, connection state and time, always-on and captive-portal checks, latency
 * probes and the stop reason. The start and stop calls share pendingRequest and
 * awaitingVpnPermission with MainActivity, so that only one start request waits for VPN permission
 * at a time.
 */
package unnamed;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Process;
import android.os.UserManager;
import android.provider.Settings;
import android.view.RoundedCorner;
import android.view.WindowInsets;

import androidx.core.content.FileProvider;

import com.talrarix.app.MainActivity;
import com.talrarix.app.TalraRixVpnService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class VpnMethodHandler
  implements ChannelCallHandler {
  public final MainActivity activity;
  /**
   * 0 selects the utility methods, and any other value selects the VPN methods.
   */
  public final int kind;

  public VpnMethodHandler(MainActivity mainActivity, int kind) {
    this.kind = kind;
    this.activity = mainActivity;
  }

  @Override
  public final void onChannelCall(ChannelCall call, ChannelResult result) throws IOException {
    int optionsLength;
    // These defaults are what the boolean and nullable queries report when their conditions do not
    // hold.
    boolean answer = false;
    MainActivity mainActivity = this.activity;
    Object value = null;
    switch (this.kind) {
      case 0: {
        String method = call.method;
        switch (method) {
          case "screenCorners": {
            // Below Android 12, or when there are no root insets, the call succeeds with null in
            // place of a list.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
              WindowInsets rootWindowInsets = mainActivity.getWindow().getDecorView().getRootWindowInsets();
              if (rootWindowInsets != null) {
                // Dividing by density turns pixel radii into density-independent units; for
                // example, 84 px at density 2.625 gives 32.0.
                double density = mainActivity.getResources().getDisplayMetrics().density;
                // top-left, top-right, bottom-left, bottom-right
                Iterable corners = ListFactory.listOf(new Integer[]{RoundedCorner.POSITION_TOP_LEFT, RoundedCorner.POSITION_TOP_RIGHT,
                    RoundedCorner.POSITION_BOTTOM_LEFT, RoundedCorner.POSITION_BOTTOM_RIGHT});
                ArrayList radii = new ArrayList(IterableSizes.sizeOrDefault(corners, 10));
                Iterator it = corners.iterator();
                while (it.hasNext()) {
                  RoundedCorner roundedCorner = rootWindowInsets.getRoundedCorner(((Number) it.next()).intValue());
                  // A corner the display reports no rounding for is stored as null, so the list
                  // always keeps four slots in a fixed order.
                  radii.add(roundedCorner != null ? Double.valueOf(roundedCorner.getRadius() / density) : null);
                }
                value = radii;
              }
            }
            result.success(value);
            return;
          }
          case "installUpdate": {
            String path = (String) call.argument("path");
            // Canonicalising resolves ".." and symbolic links, so the parent comparison below
            // checks the real location; a missing path falls through to the arguments error.
            File updateFile = path != null ? new File(path).getCanonicalFile() : null;
            if (updateFile != null && updateFile.isFile()) {
              File parentFile = updateFile.getParentFile();
              File file = new File(mainActivity.getCacheDir(), "updates");
              // The updates directory is created if it is absent, just as the updateDirectory call
              // does.
              file.mkdirs();
              // only files placed directly in the updates directory may be installed
              if (Equality.areEqual(parentFile, file.getCanonicalFile())) {
                String authority = mainActivity.getPackageName() + ".updates";
                RootPathMap pathMap = FileProvider.getPathStrategy(mainActivity, authority, 0);
                String canonicalPath;
                try {
                  canonicalPath = updateFile.getCanonicalPath();
                } catch (IOException e) {
                  Failures.unresolvedPath(updateFile, "Failed to resolve canonical path for ");
                  return;
                }
                Map.Entry entry = null;
                for (Map.Entry candidate : (Set<Map.Entry>) pathMap.roots.entrySet()) {
                  String rootPath = ((File) candidate.getValue()).getPath();
                  // Keeps the configured root with the longest path that is a directory prefix of
                  // the file; adding "/" stops a root "/a/cache" from matching "/a/cache2/x".
                  if (FileProvider.removeTrailingSlash(canonicalPath).startsWith(FileProvider.removeTrailingSlash(rootPath).concat("/")) && (entry == null || rootPath.length() > ((File) entry.getValue()).getPath().length())) {
                    entry = candidate;
                  }
                }
                if (entry != null) {
                  String rootPath = ((File) entry.getValue()).getPath();
                  // Strips the root and its separator; for example, root "/a/cache" and file
                  // "/a/cache/updates/p.apk" give "updates/p.apk".
                  String relativePath = rootPath.endsWith("/") ? canonicalPath.substring(rootPath.length()) : canonicalPath.substring(rootPath.length() + 1);
                  Uri.Builder builder = new Uri.Builder().scheme("content").authority(pathMap.authority);
                  StringBuilder sb = new StringBuilder();
                  sb.append(Uri.encode((String) entry.getKey()));
                  sb.append("/");
                  // The root name and relative path are encoded separately, and "/" is left
                  // unescaped in the relative part, which yields a path like
                  // rootName/updates/p.apk under the content authority.
                  sb.append(Uri.encode(relativePath, "/"));
                  Uri uri = builder.encodedPath(sb.toString()).build();
                  // The read-grant flag lets the receiving installer open the content URI, and the
                  // new-task flag starts it in its own task.
                  Intent intent = new Intent("android.intent.action.VIEW").setDataAndType(uri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                  try {
                    mainActivity.startActivity(intent);
                    result.success(null);
                    return;
                  } catch (ActivityNotFoundException e) {
                    // No activity can handle the package view intent.
                    result.error("unavailable", null, null);
                    return;
                  }
                } else {
                  // If no configured root contains the file, the failure call receives its path
                  // and the method returns.
                  Checks.fail(StringHelper.concat("Failed to find configured root that contains ", canonicalPath));
                  return;
                }
              }
            }
            // Reached when the path is missing, is not a regular file, or does not sit directly in
            // the updates directory.
            result.error("arguments", null, null);
            return;
          }
          case "systemHwid": {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
              String string = Settings.Secure.getString(mainActivity.getContentResolver(), "android_id");
              // A null or empty Android ID is an error, but below Android O the call succeeds with
              // null.
              if (string == null || string.length() == 0) {
                result.error("unavailable", "Android ID unavailable", null);
                return;
              }
              result.success(string);
            } else {
              result.success(null);
            }
            return;
          }
          case "seal":
          case "open": {
            KeystoreCipher cipher = KeystoreCipher.INSTANCE;
            Object arguments = call.arguments;
            // The arguments must be a raw byte array; anything else is answered with an arguments
            // error.
            byte[] input = arguments instanceof byte[] ? (byte[]) arguments : null;
            if (input == null) {
              result.error("arguments", null, null);
              return;
            }
            byte[] resultBytes;
            try {
              // "seal" and "open" share this block, and the method name picks the direction.
              resultBytes = method.equals("seal") ? cipher.seal(input) : cipher.open(input);
            } catch (Exception e) {
              // Any exception from the cipher is reported as a keystore error, with the
              // exception's simple class name as the message.
              result.error("keystore", e.getClass().getSimpleName(), null);
              return;
            }
            result.success(resultBytes);
            return;
          }
          case "storageDirectory": {
            result.success(mainActivity.getNoBackupFilesDir().getAbsolutePath());
            return;
          }
          case "updateDirectory": {
            File file = new File(mainActivity.getCacheDir(), "updates");
            file.mkdirs();
            result.success(file.getAbsolutePath());
            return;
          }
          default: {
            result.notImplemented();
            return;
          }
        }
      }
      default: {
        switch (call.method) {
          case "ping": {
            List links = (List) call.argument("links");
            String url = (String) call.argument("url");
            Integer timeout = (Integer) call.argument("timeout");
            // The timeout defaults to 5 seconds when it is not given.
            int timeoutSeconds = timeout != null ? timeout.intValue() : 5;
            // Needs a url and between 1 and 200 links.
            if (links == null || url == null || links.isEmpty() || links.size() > 200) {
              result.error("config_invalid", null, null);
              return;
            } else {
              // The probe runs on the service's worker, and its outcome goes to ResultCallback
              // kind 1, so this method returns without answering.
              TalraRixVpnService.worker.execute(new ChannelTask(timeoutSeconds, 2, links, new ResultCallback(result, 1), url));
              return;
            }
          }
          case "stopReason": {
            // Only a "user" stop is checked again; any other reason is returned unchanged.
            if (Equality.areEqual(TalraRixVpnService.stopReason, "user")) {
              List capabilitiesList = VpnControl.networkCapabilities(mainActivity);
              if (!capabilitiesList.isEmpty()) {
                Iterator it = capabilitiesList.iterator();
                while (it.hasNext()) {
                  NetworkCapabilities networkCapabilities = (NetworkCapabilities) it.next();
                  // The owner UID is only read on Android R and later; below that ownedByApp stays
                  // false, so any VPN transport counts as another app's.
                  boolean ownedByApp = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && networkCapabilities.getOwnerUid() == Process.myUid();
                  // a VPN transport belonging to another app took over
                  if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) && !ownedByApp) {
                    result.success("replaced");
                    return;
                  }
                }
              }
            }
            result.success(TalraRixVpnService.stopReason);
            return;
          }
          case "isCaptive": {
            Iterable capabilities = VpnControl.networkCapabilities(mainActivity);
            ArrayList candidates = new ArrayList();
            for (Object next : capabilities) {
              NetworkCapabilities networkCapabilities = (NetworkCapabilities) next;
              // not a VPN and has internet
              if (networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                  && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                candidates.add(next);
              }
            }
            // captive when some network reports a captive portal and none is validated
            if (!candidates.isEmpty()) {
              // The first scan looks for any captive-portal network; if none is found, the answer
              // stays false.
              int index = 0;
              while (true) {
                if (index >= candidates.size()) {
                  result.success(answer);
                  return;
                }
                if (((NetworkCapabilities) candidates.get(index)).hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL)) {
                  break;
                }
                index++;
              }
              // Any validated candidate means internet is reachable, so the answer stays false
              // even when a portal was seen.
              int validatedIndex = 0;
              while (validatedIndex < candidates.size()) {
                if (((NetworkCapabilities) candidates.get(validatedIndex)).hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                  result.success(answer);
                  return;
                }
                validatedIndex++;
              }
              answer = true;
            }
            result.success(answer);
            return;
          }
          case "isAlwaysOn": {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
              VpnService vpnService = TalraRixVpnService.runningInstance;
              // Below Android Q, or with no running instance, the answer stays false.
              if (vpnService != null && vpnService.isAlwaysOn()) {
                answer = true;
              }
            }
            result.success(answer);
            return;
          }
          case "connectedAt": {
            if (TalraRixVpnService.connected) {
              // connectedAt is reported only while connected, and is null otherwise.
              value = TalraRixVpnService.connectedAt;
            }
            result.success(value);
            return;
          }
          case "stop": {
            PendingVpnRequest pendingVpnRequest = mainActivity.pendingRequest;
            // A start request still waiting for permission is cleared and failed with
            // vpn_permission before the stop is issued.
            mainActivity.pendingRequest = null;
            if (pendingVpnRequest != null) {
              pendingVpnRequest.result.error("vpn_permission", null, null);
            }
            // The stop outcome is delivered through ResultCallback kind 0.
            VpnControl.stop(new ResultCallback(result, 0));
            return;
          }
          case "running": {
            result.success(TalraRixVpnService.connected);
            return;
          }
          case "start": {
            String link = (String) call.argument("link");
            String options = (String) call.argument("options");
            if (link != null) {
              if (VpnControl.isValidLink(link)) {
                if (options != null) {
                  // Options are limited by their UTF-8 byte length, not by character count, and
                  // missing options count as 0; for example, "é" counts as 2 bytes.
                  optionsLength = options.getBytes(Charsets.UTF_8).length;
                } else {
                  optionsLength = 0;
                }
                if (optionsLength <= 65536) {
                  PendingVpnRequest pendingVpnRequest = new PendingVpnRequest(link, options, result);
                  // While a permission dialog is open, the new request replaces any earlier
                  // pending one, which is failed with vpn_permission, and then waits for that
                  // dialog.
                  if (mainActivity.awaitingVpnPermission) {
                    PendingVpnRequest previousRequest = mainActivity.pendingRequest;
                    if (previousRequest != null) {
                      previousRequest.result.error("vpn_permission", null, null);
                    }
                    mainActivity.pendingRequest = pendingVpnRequest;
                    return;
                  }
                  try {
                    Intent prepare = VpnService.prepare(mainActivity);
                    // A null intent from prepare means VPN permission is already granted, so the
                    // service starts at once.
                    if (prepare == null) {
                      mainActivity.startVpnService(pendingVpnRequest);
                      return;
                    }
                    UserManager userManager = mainActivity.getSystemService(UserManager.class);
                    // The no_config_vpn user restriction is reported as vpn_restricted, and no
                    // permission dialog is shown.
                    if (userManager != null && userManager.hasUserRestriction("no_config_vpn")) {
                      result.error("vpn_restricted", null, null);
                      return;
                    } else {
                      // The request is kept as pending and the permission dialog is launched under
                      // vpnRequestCode.
                      mainActivity.pendingRequest = pendingVpnRequest;
                      mainActivity.awaitingVpnPermission = true;
                      mainActivity.startActivityForResult(prepare, mainActivity.vpnRequestCode);
                      return;
                    }
                  } catch (IllegalStateException e) {
                    mainActivity.awaitingVpnPermission = false;
                    mainActivity.pendingRequest = null;
                    pendingVpnRequest.result.error("other_vpn", null, null);
                    return;
                  } catch (Exception e) {
                    mainActivity.awaitingVpnPermission = false;
                    mainActivity.pendingRequest = null;
                    pendingVpnRequest.result.error("vpn_restricted", null, null);
                    return;
                  }
                }
              }
            }
            // Reached when the link is missing or invalid, or when the options exceed 65536 bytes.
            result.error("config_invalid", null, null);
            return;
          }
          default: {
            result.notImplemented();
            return;
          }
        }
      }
    }
  }
}
