// Stand-in host driver: the console, a thin loop over Host.exec reading standard input (plain host code, not the game's code).
package host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;

/** Runs the host on the run folder run/ (under the working directory); one verb per input line; stop or end of input stops it. */
public final class Console {
    private Console() {
    }

    public static void main(String[] args) throws IOException {
        Host host = Host.start(Paths.get(args.length > 0 ? args[0] : "run"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            host.exec(line);
            if (line.trim().equalsIgnoreCase("stop")) {
                return;
            }
        }
        host.stop();
    }
}
