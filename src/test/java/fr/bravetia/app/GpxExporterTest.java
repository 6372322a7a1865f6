/*
 * Checks GpxExporter.share from end to end: the share intent grants read access to a FileProvider
 * content URI, the file behind it holds every track point with UTC timestamps, and a second export
 * of the same ride overwrites that file. FileProvider's cached roots are cleared first, and the
 * default time zone is switched to Europe/Paris and restored in finally, so a local offset would
 * show in the times if the exporter used it.
 */
package fr.bravetia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class GpxExporterTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private String read(Uri uri) throws Exception {
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * FileProvider keeps each authority's roots for the life of the process; Robolectric gives each
     * test a new data folder in the same process.
     */
    static void forgetFileProviderRoots() throws Exception {
        // Reads androidx FileProvider's private static sCache by reflection; clearing it makes the
        // next lookup build the roots again under the current data folder.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @Test public void writesEveryPointInUtcSharesItReadableAndOverwritesIt() throws Exception {
        forgetFileProviderRoots();
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"));
        try {
            Ride ride = new Ride(7, 1_600_000_000_000L, 1000, 20, 0f, 0f);
            List<TrackPoint> points = Arrays.asList(new TrackPoint(1_600_000_000_000L, 45.1, 4.1, 170.5, 9f),
                    new TrackPoint(1_600_000_001_000L, 45.2, 4.2, -3, 9f));
            // share returns a chooser; the share intent itself travels inside it under
            // EXTRA_INTENT.
            Intent share = GpxExporter.share(app, ride, points).getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
            // The file name comes from the ride's start time, so exporting the same ride again
            // writes to the same URI.
            assertEquals("content://com.cyclivio.app.files/exports/bravetia-1600000000000.gpx", uri.toString());
            String gpx = read(uri);
            // The negative elevation -3 is written as -3.0, and the times are UTC with a trailing
            // Z.
            assertTrue(gpx, gpx.contains("<trkpt lat=\"45.1\" lon=\"4.1\"><ele>170.5</ele><time>2020-09-13T12:26:40Z</time></trkpt>\n"
                    + "<trkpt lat=\"45.2\" lon=\"4.2\"><ele>-3.0</ele><time>2020-09-13T12:26:41Z</time></trkpt>\n</trkseg>"));

            GpxExporter.share(app, ride, points.subList(0, 1));
            // After exporting only the first point, the file equals the first output minus the
            // second point, so it was replaced rather than appended to.
            assertEquals(gpx.replace("<trkpt lat=\"45.2\" lon=\"4.2\"><ele>-3.0</ele><time>2020-09-13T12:26:41Z</time></trkpt>\n", ""), read(uri));
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
