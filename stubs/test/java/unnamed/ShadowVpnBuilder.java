package unnamed;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;

/**
 * Stand-in for Android's VPN device under Robolectric: establish() hands back the read end of a
 * real pipe in place of a TUN interface. The other builder calls run Android's own code.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        return ParcelFileDescriptor.createPipe()[0];
    }
}
