/*
 * Writes a ride's track points to a GPX 1.1 file in the cache's exports folder and returns a
 * chooser intent that shares the file through a FileProvider. The file name comes from the ride's
 * start time, so exporting the same ride again overwrites the earlier file.
 */
package fr.bravetia.app;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/** Enregistre une sortie en GPX et prépare l'intention de partage du fichier. */
public final class GpxExporter {
    private GpxExporter() {}

    public static Intent share(Context context, Ride ride, List<TrackPoint> points) throws Exception {
        File directory = new File(context.getCacheDir(), "exports");
        // Fails only when the folder is missing and cannot be created.
        if (!directory.exists() && !directory.mkdirs()) throw new IllegalStateException("Impossible de créer le dossier d’export");
        File file = new File(directory, "bravetia-" + ride.startedAt + ".gpx");

        // Times are written in UTC with a literal Z, so 0 ms becomes 1970-01-01T00:00:00Z.
        SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        time.setTimeZone(TimeZone.getTimeZone("UTC"));
        StringBuilder gpx = new StringBuilder();
        gpx.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
           .append("<gpx version=\"1.1\" creator=\"Cyclivio\" xmlns=\"http://www.topografix.com/GPX/1/1\">")
           .append("<trk><name>Sortie Cyclivio</name><trkseg>\n");
        // An empty point list still produces a well-formed file with an empty track segment.
        for (TrackPoint point : points) {
            gpx.append("<trkpt lat=\"").append(point.latitude).append("\" lon=\"").append(point.longitude).append("\">")
               .append("<ele>").append(point.altitude).append("</ele>")
               .append("<time>").append(time.format(new Date(point.timeMs))).append("</time></trkpt>\n");
        }
        gpx.append("</trkseg></trk></gpx>");
        try (FileOutputStream out = new FileOutputStream(file)) { out.write(gpx.toString().getBytes(StandardCharsets.UTF_8)); }

        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("application/gpx+xml");
        // The authority, the package name plus ".files", must match the app's declared
        // FileProvider. The read-grant flag lets the receiving app open the content URI.
        share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, context.getPackageName() + ".files", file));
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return Intent.createChooser(share, "Exporter la sortie GPX");
    }
}
