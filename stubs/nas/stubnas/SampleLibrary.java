package stubnas;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

/**
 * Makes a small music library folder for the NAS stand-in (tests and the start use it): short
 * generated WAV tones in the share folders "Multimedia" and "Public", in admin's private
 * collection and sync folder and in guest's private collection, a tags.txt naming them, two album
 * covers (plain coloured squares) and one song's lyrics. Run with a folder to make it there.
 */
public final class SampleLibrary {

    /** path, title, artist, album, album artist, genre, year, track, disc, rating, pitch (Hz), seconds */
    private static final String[][] SONGS = {
            {"Multimedia/Stand-in Quartet/First Light/01 Dawn.wav", "Dawn", "Stand-in Quartet", "First Light", "Stand-in Quartet", "Jazz", "2019", "1", "1", "4", "262", "3"},
            {"Multimedia/Stand-in Quartet/First Light/02 Morning.wav", "Morning", "Stand-in Quartet", "First Light", "Stand-in Quartet", "Jazz", "2019", "2", "1", "3", "294", "3"},
            {"Multimedia/Stand-in Quartet/First Light/03 Noon.wav", "Noon", "Stand-in Quartet", "First Light", "Stand-in Quartet", "Jazz", "2019", "3", "1", "", "330", "4"},
            {"Multimedia/Tone Collective/Waves/01 Low Tide.wav", "Low Tide", "Tone Collective", "Waves", "Tone Collective", "Ambient", "2021", "1", "1", "5", "196", "4"},
            {"Multimedia/Tone Collective/Waves/02 High Tide.wav", "High Tide", "Tone Collective", "Waves", "Tone Collective", "Ambient", "2021", "2", "1", "", "220", "3"},
            {"Multimedia/Tone Collective/Waves/03 Undertow.wav", "Undertow", "Guest Voice", "Waves", "Tone Collective", "Ambient", "2021", "3", "1", "2", "247", "2"},
            {"Public/Misc/Chime.wav", "Chime", "Bell Works", "Signals", "", "Electronic", "2015", "1", "", "", "880", "2"},
            {"homes/admin/Private Tune.wav", "Private Tune", "Admin Band", "Home Recordings", "", "Folk", "2023", "1", "", "", "349", "3"},
            {"homes/admin/.Qsync/Synced Song.wav", "Synced Song", "Admin Band", "Home Recordings", "", "Folk", "2023", "2", "", "", "392", "2"},
            {"homes/guest/Guest Song.wav", "Guest Song", "Guest Voice", "Visits", "", "Pop", "2022", "1", "", "", "440", "2"},
    };

    private SampleLibrary() {
    }

    /**
     * Writes the sample library into dir (made when missing); files already there are replaced.
     */
    public static File write(File dir) throws IOException {
        StringBuilder tags = new StringBuilder("# path\ttitle\tartist\talbum\talbum artist\tgenre\tyear\ttrack\tdisc\trating\n");
        for (String[] song : SONGS) {
            File file = new File(dir, song[0]);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), Wav.tone(Double.parseDouble(song[10]), Double.parseDouble(song[11])));
            tags.append(String.join("\t", Arrays.copyOfRange(song, 0, 10))).append('\n');
        }
        Files.write(new File(dir, MusicLibrary.TAGS_FILE).toPath(), tags.toString().getBytes(StandardCharsets.UTF_8));
        cover(new File(dir, "Multimedia/Stand-in Quartet/First Light/cover.png"), new Color(0xE0, 0x8A, 0x1E));
        cover(new File(dir, "Multimedia/Tone Collective/Waves/cover.png"), new Color(0x1E, 0x6F, 0xB4));
        Files.write(new File(dir, "Multimedia/Tone Collective/Waves/02 High Tide.lrc").toPath(),
                "[00:00.00]The tide comes in\n[00:01.50]The tide goes out\n".getBytes(StandardCharsets.UTF_8));
        return dir;
    }

    private static void cover(File file, Color color) throws IOException {
        BufferedImage image = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 300, 300);
        g.dispose();
        ImageIO.write(image, "png", file);
    }

    public static void main(String[] args) throws IOException {
        File dir = write(new File(args.length > 0 ? args[0] : "stubs/nas/library"));
        System.out.println("sample music library written to " + dir.getAbsolutePath());
    }
}
