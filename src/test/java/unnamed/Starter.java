/*
 * main runs the single test method through JUnitCore so that the Robolectric runner sets up the
 * Android environment first, prints each failure's trace to standard error, and exits 0 only when
 * the run succeeded; run's loop lasts until standard input ends.
 */
package unnamed;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * The start command: starts the app under Robolectric, reads lines "CHANNEL METHOD [JSON]" from
 * standard input and prints one line a reply (and a "started" line for each activity the app
 * opens).
 */
@RunWith(RobolectricTestRunner.class)
public final class Starter {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Starter.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Host host = new Host();
        System.out.println("ready");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null;) {
            // The split limit of 3 keeps spaces inside the JSON whole, so "vpn start {"a": 1}"
            // gives vpn, start and the full JSON; a line of fewer than two words is skipped.
            String[] parts = line.trim().split(" ", 3);
            if (parts.length < 2) {
                continue;
            }
            String reply = host.call(parts[0], parts[1], parts.length > 2 ? Host.arguments(parts[2]) : null);
            // Activities opened during the call are printed before its reply and then cleared, so
            // each appears once.
            host.started.forEach(activity -> System.out.println("started " + activity));
            host.started.clear();
            System.out.println(reply);
        }
    }
}
