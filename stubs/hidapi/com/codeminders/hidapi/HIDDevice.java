/*
 * Stand-in for the board behind the HID library (com.codeminders:hidapi). It reads flipbookHost's
 * feature reports into the frame shown, stores that frame on 'x', and on 'l' queues the stored
 * animation for read(). Until something is stored it holds one blank frame on one board at 100 ms.
 */
package com.codeminders.hidapi;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Arrays;

public class HIDDevice {
    // The frame shown: three corrected channels for each pixel of up to 4 boards across or down.
    int[][][] shown = new int[20][28][3];
    int frames = 1, boardsX = 1, boardsY = 1, frame = 0, time = 100, tone = 0;
    // The stored animation.
    int[][][][] stored = {new int[20][28][3]};
    int[] storedTimes = {100};
    int[] storedTones = {0};
    int storedX = 1, storedY = 1;
    final ArrayDeque<String> replies = new ArrayDeque<String>();

    // data[0] is the report number, then the characters up to a 0.
    public int sendFeatureReport(byte[] data) throws IOException {
        String p = "";
        for (int i = 1; i < data.length && data[i] != 0; i++) p += (char) data[i];
        if (p.length() == 8) {
            for (int c = 0; c < 3; c++) shown[p.charAt(0) - '0'][p.charAt(1) - '0'][c] = value(p, 2 + 2 * c, 2);
        } else if (p.length() == 4) {
            frames = p.charAt(0) - '0';
            boardsX = p.charAt(1) - '0';
            boardsY = p.charAt(2) - '0';
            frame = p.charAt(3) - '0';
        } else if (p.length() == 5) {
            time = value(p, 0, 3);
            tone = value(p, 3, 2);
        } else if (p.equals("x")) {
            store();
        } else if (p.equals("l")) {
            queueStored();
        }
        return data.length;
    }

    // The frame shown becomes frame 'frame' of an animation of 'frames' frames on the layout sent.
    void store() {
        if (stored.length != frames) {
            int old = stored.length;
            stored = Arrays.copyOf(stored, frames);
            storedTimes = Arrays.copyOf(storedTimes, frames);
            storedTones = Arrays.copyOf(storedTones, frames);
            for (int f = old; f < frames; f++) {
                stored[f] = new int[20][28][3];
                storedTimes[f] = 100;
            }
        }
        stored[frame] = new int[20][28][];
        for (int x = 0; x < 20; x++) {
            for (int y = 0; y < 28; y++) stored[frame][x][y] = shown[x][y].clone();
        }
        storedTimes[frame] = time;
        storedTones[frame] = tone;
        storedX = boardsX;
        storedY = boardsY;
    }

    // Count and layout; a 9-character record a pixel, sent as 8 characters and then 1; then
    // frame, time and tone for each frame.
    void queueStored() {
        replies.add("" + (char) ('0' + stored.length) + (char) ('0' + storedX) + (char) ('0' + storedY));
        for (int f = 0; f < stored.length; f++) {
            for (int x = 0; x < 5 * storedX; x++) {
                for (int y = 0; y < 7 * storedY; y++) {
                    int[] c = stored[f][x][y];
                    String record = "" + (char) ('0' + f) + (char) ('0' + x) + (char) ('0' + y) + chars(c[0], 2) + chars(c[1], 2) + chars(c[2], 2);
                    replies.add(record.substring(0, 8));
                    replies.add(record.substring(8));
                }
            }
        }
        for (int f = 0; f < stored.length; f++) {
            replies.add("" + (char) ('0' + f) + chars(storedTimes[f], 3) + chars(storedTones[f], 2));
        }
    }

    // n characters of '0' + nibble, the highest nibble first.
    static String chars(int value, int n) {
        String s = "";
        for (int i = n - 1; i >= 0; i--) s += (char) ('0' + ((value >> (4 * i)) & 0xF));
        return s;
    }

    static int value(String p, int from, int n) {
        int v = 0;
        for (int i = from; i < from + n; i++) v = v * 16 + (p.charAt(i) - '0');
        return v;
    }

    // The next queued report, or 0 when none waits.
    public int read(byte[] buf) throws IOException {
        String reply = replies.poll();
        if (reply == null) return 0;
        for (int i = 0; i < reply.length() && i < buf.length; i++) buf[i] = (byte) reply.charAt(i);
        return Math.min(reply.length(), buf.length);
    }

    public void disableBlocking() throws IOException {
    }

    public void close() throws IOException {
    }
}
