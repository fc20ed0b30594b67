// Stands in for mobile-ffmpeg (com.arthenica.mobileffmpeg.FFmpeg, not served): runs Debian's ffmpeg binary (/usr/bin/ffmpeg); JVM runs only.
package com.arthenica.mobileffmpeg;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class FFmpeg {

    private FFmpeg() {
    }

    /**
     * Runs ffmpeg with the arguments (no program name) and waits for it on the calling thread;
     * returns its exit code, 0 on success. An existing output is overwritten, stdin is not read and
     * the output is discarded.
     */
    public static int execute(String[] arguments) {
        List<String> command = new ArrayList<>(Arrays.asList("/usr/bin/ffmpeg", "-nostdin", "-y", "-hide_banner", "-loglevel", "error"));
        command.addAll(Arrays.asList(arguments));
        Process process;
        try {
            process = new ProcessBuilder(command).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        } catch (IOException e) {
            // The binary could not be started: reported like an ffmpeg error exit.
            return 1;
        }
        try {
            return process.waitFor();
        } catch (InterruptedException e) {
            process.destroy();
            Thread.currentThread().interrupt();
            // mobile-ffmpeg's code for a cancelled run.
            return 255;
        }
    }
}
