// Stand-in for the lyric line of the third-party LyricView library (com.lauzy.freedom.library), which no registry here serves.
package com.lauzy.freedom.library;

/**
 * One timed lyric line: the time it starts, in milliseconds from the start of the track, and its
 * text.
 */
public class Lrc {
    private long time;
    private String text;

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
