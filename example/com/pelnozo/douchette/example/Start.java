package com.pelnozo.douchette.example;

import android.content.Intent;

import com.honeywell.aidc.BarcodeReader;
import com.zebra.adc.decoder.BarCodeReader;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start: runs the app under Robolectric as React Native would, then the calls of the file named on the command
 * line (example/calls.txt by default), one a line as Module.method and a JSON array of arguments, printing what
 * each answers. Blank lines and lines starting with # are skipped. The device's part: "broadcast ACTION" sends an
 * intent (a trigger button), "present zebra SYMBOLOGY TEXT" and "present honeywell TEXT" put a barcode in front of
 * that scanner; each prints whether it was taken.
 */
public class Start {
    public static void main(String[] args) {
        // JUnitCore builds App itself, so the file name reaches it through a system property.
        System.setProperty("calls", args.length > 0 ? args[0] : "example/calls.txt");
        Result result = new JUnitCore().run(App.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // Exits 0 only when the run passed, 1 otherwise.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class App {
        @Test
        public void run() throws Exception {
            Host host = new Host();
            System.out.println("modules " + host.modules.keySet());
            for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")), StandardCharsets.UTF_8)) {
                if (line.trim().isEmpty() || line.startsWith("#")) continue;
                System.out.println("> " + line);
                // At most four words, so words[3] holds the rest of the line, spaces included.
                String[] words = line.trim().split(" ", 4);
                if (words[0].equals("broadcast")) {
                    host.application.sendBroadcast(new Intent(words[1]));
                    // Idles the main looper once so the broadcast's receivers run; this always
                    // prints true.
                    System.out.println(Host.idleUntil(0, () -> true));
                } else if (words[0].equals("present") && words[1].equals("zebra")) {
                    System.out.println(BarCodeReader.present(Integer.parseInt(words[2]), words[3].getBytes()));
                } else if (words[0].equals("present") && words[1].equals("honeywell")) {
                    System.out.println(BarcodeReader.present(words[2]));
                } else {
                    System.out.println(host.call(line.trim()));
                }
                // About 100 ms of idling after each line, so work it started finishes before the
                // next line runs.
                Host.idleUntil(100, () -> false);
            }
        }
    }
}
