/*
 * Drives the "app" channel end to end through Host on Robolectric: startup state, directory and
 * device-id answers, the update installer's path rules, and the seal and open round trip. Each
 * test gets a fresh Host and compares the printed reply text.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Base64;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AppChannelTest {
    private final Host host = new Host();

    private String call(String method, Object arguments) throws Exception {
        return host.call("app", method, arguments);
    }

    @Test
    public void startsWithBothChannelsAndTheSystemBarsHidden() throws Exception {
        // An unknown method falls through to notImplemented, and the vpn channel already answers,
        // so both channels are registered once startup is done.
        assertEquals("notImplemented", call("nothing", null));
        assertEquals("success false", host.call("vpn", "running", null));
        assertTrue((host.activity.getWindow().getAttributes().flags
                & android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    }

    @Test
    public void screenCornersAnswersFourCorners() throws Exception {
        assertEquals("success [null, null, null, null]", call("screenCorners", null));
    }

    @Test
    public void directoriesAreTheNoBackupAndUpdatesDirectories() throws Exception {
        assertEquals("success " + host.activity.getNoBackupFilesDir().getAbsolutePath(), call("storageDirectory", null));
        File updates = new File(host.activity.getCacheDir(), "updates");
        assertEquals("success " + updates.getAbsolutePath(), call("updateDirectory", null));
        // The test never creates this directory, so updateDirectory must create it itself.
        assertTrue(updates.isDirectory());
    }

    @Test
    public void systemHwidIsTheAndroidIdAndUnavailableWithoutOne() throws Exception {
        assertEquals("success 5f2b9c01d4e3a786", call("systemHwid", null));
        Settings.Secure.putString(host.activity.getContentResolver(), Settings.Secure.ANDROID_ID, "");
        assertEquals("error unavailable Android ID unavailable", call("systemHwid", null));
    }

    @Test
    public void installUpdateOpensTheInstallerOnlyForAFileInTheUpdatesDirectory() throws Exception {
        File updates = new File(host.activity.getCacheDir(), "updates");
        updates.mkdirs();
        File apk = new File(updates, "app 1.apk");
        apk.createNewFile();
        assertEquals("success null", call("installUpdate", Collections.singletonMap("path", apk.getPath())));
        // The space in the file name appears as %20 in the content URI handed to the VIEW intent.
        assertEquals(Collections.singletonList(
                "android.intent.action.VIEW content://com.talrarix.app.updates/updates/app%201.apk"), host.started);

        File outside = new File(host.activity.getCacheDir(), "app.apk");
        outside.createNewFile();
        assertEquals("error arguments", call("installUpdate", Collections.singletonMap("path", outside.getPath())));
        // This path resolves to the existing cache file created above, but a path that climbs out
        // of updates with .. is still refused.
        String sneaky = updates.getPath() + "/../app.apk";
        assertEquals("error arguments", call("installUpdate", Collections.singletonMap("path", sneaky)));
        // A file that does not exist inside updates is refused as well.
        assertEquals("error arguments", call("installUpdate", Collections.singletonMap("path", updates + "/none.apk")));
        assertEquals("error arguments", call("installUpdate", null));
    }

    @Test
    public void openGivesBackWhatSealSealedAndRefusesTamperedData() throws Exception {
        byte[] secret = "{\"link\":\"vless://id@host:443\"}".getBytes();
        // Reply prints byte arrays as base64, so the sealed bytes are recovered by decoding the
        // text after the prefix.
        String sealed = call("seal", secret).substring("success ".length());
        assertEquals("success " + Base64.getEncoder().encodeToString(secret), call("open", Base64.getDecoder().decode(sealed)));

        byte[] tampered = Base64.getDecoder().decode(sealed);
        // Flipping one bit of the last byte, which is part of the GCM tag, makes open fail
        // authentication.
        tampered[tampered.length - 1] ^= 1;
        assertEquals("error keystore AEADBadTagException", call("open", tampered));
        // Unsealed bytes start with '{' rather than VERSION, so they fail the framing check
        // instead.
        assertEquals("error keystore GeneralSecurityException", call("open", secret));
        // seal takes bytes only; a String argument is refused.
        assertEquals("error arguments", call("seal", "text"));
    }
}
