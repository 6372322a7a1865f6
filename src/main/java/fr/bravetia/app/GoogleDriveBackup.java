/*
 * Backs up every saved ride, with its track points, as one JSON file in the Drive app-data folder,
 * and restores rides from that file. Both public entry points store the callback and the
 * direction, then request the drive.appdata scope. If Google asks for consent, the resolution
 * intent is launched, and the host activity must pass the result back to handleResolution. Once
 * there is a token, the network work runs on one background thread, and finish posts the outcome
 * to the main thread. Starting a second operation before the first one finishes replaces the
 * stored callback and direction.
 */
package fr.bravetia.app;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;

import com.google.android.gms.auth.api.identity.AuthorizationRequest;
import com.google.android.gms.auth.api.identity.AuthorizationResult;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.common.api.Scope;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GoogleDriveBackup {
    public interface Callback { void done(boolean success, String message); }
    private static final String SCOPE = "https://www.googleapis.com/auth/drive.appdata";
    private static final String FILE_NAME = "bravetia-backup.json";
    /**
     * The single-thread executor runs uploads and restores one after another, off the main thread.
     * The main handler is what finish uses to get back to the UI thread.
     */
    private final Activity activity; private final RideDatabase database; private final ActivityResultLauncher<IntentSenderRequest> resolutionLauncher; private final ExecutorService executor = Executors.newSingleThreadExecutor(); private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Set by authorize and read later by the background task and by finish. Only one operation at
     * a time can be held here.
     */
    private Callback pendingCallback; private boolean pendingRestore;

    public GoogleDriveBackup(Activity activity, RideDatabase database, ActivityResultLauncher<IntentSenderRequest> resolutionLauncher) { this.activity=activity; this.database=database; this.resolutionLauncher=resolutionLauncher; }
    public void connectAndBackup(Callback callback) { authorize(false, callback); }
    public void restore(Callback callback) { authorize(true, callback); }

    private void authorize(boolean restore, Callback callback) {
        pendingCallback=callback; pendingRestore=restore;
        AuthorizationRequest request=AuthorizationRequest.builder().setRequestedScopes(Collections.singletonList(new Scope(SCOPE))).build();
        // If authorization fails, the callback gets a French message with the exception text. On
        // success, handleAuthorization decides between asking for consent and using the token
        // directly.
        Identity.getAuthorizationClient(activity).authorize(request).addOnSuccessListener(this::handleAuthorization).addOnFailureListener(error->finish(false,"Connexion Google impossible : "+error.getMessage()));
    }

    /**
     * When consent is needed, control leaves this class: the launcher shows Google's screen, and
     * the result has to come back through handleResolution. Without a pending intent, the
     * operation ends as failed.
     */
    private void handleAuthorization(AuthorizationResult result) { if (result.hasResolution()) { PendingIntent intent=result.getPendingIntent(); if (intent!=null) resolutionLauncher.launch(new IntentSenderRequest.Builder(intent).build()); else finish(false,"Google n’a pas fourni d’écran de connexion."); } else useToken(result); }
    /**
     * Any exception while extracting the result, including a cancelled consent, is reported as a
     * cancelled authorization instead of being rethrown.
     */
    public void handleResolution(Intent data) { try { useToken(Identity.getAuthorizationClient(activity).getAuthorizationResultFromIntent(data)); } catch (Exception e) { finish(false,"Autorisation Google annulée."); } }

    /**
     * The 'connected' flag is saved before the network work starts, so it stays set even if the
     * upload or restore fails later. pendingRestore is read on the executor thread to pick the
     * direction, and any exception there becomes a failure message.
     */
    private void useToken(AuthorizationResult result) { String token=result.getAccessToken(); if (token==null) { finish(false,"Autorisation Drive incomplète."); return; } activity.getSharedPreferences("google",Context.MODE_PRIVATE).edit().putBoolean("connected",true).apply(); executor.execute(()->{ try { if (pendingRestore) restoreFromDrive(token); else uploadToDrive(token); } catch (Exception e) { finish(false,"Synchronisation impossible : "+e.getMessage()); } }); }

    private void uploadToDrive(String token) throws Exception {
        // The boundary only has to be absent from the JSON body. Its value, like "bravetia-"
        // followed by the current milliseconds, is unique per upload.
        String existing=findBackup(token); byte[] body=createJson().toString().getBytes(StandardCharsets.UTF_8); String boundary="bravetia-"+System.currentTimeMillis();
        // When findBackup returns an id, that file is PATCHed in place, so the folder keeps a
        // single backup. Otherwise a new file is POSTed.
        URL url=new URL(existing==null?"https://www.googleapis.com/upload/drive/v3/files?uploadType=multipart&fields=id":"https://www.googleapis.com/upload/drive/v3/files/"+existing+"?uploadType=multipart&fields=id");
        // Only a new file is given the appDataFolder parent; a PATCH sends just the name and
        // leaves the existing parent alone.
        HttpURLConnection conn=open(url,existing==null?"POST":"PATCH",token); conn.setRequestProperty("Content-Type","multipart/related; boundary="+boundary); conn.setDoOutput(true); String metadata=existing==null?"{\"name\":\""+FILE_NAME+"\",\"parents\":[\"appDataFolder\"]}":"{\"name\":\""+FILE_NAME+"\"}";
        // The multipart/related body is a metadata part, then the JSON part, then the closing
        // delimiter ending in "--". The blank CRLF line separates each part's headers from its
        // content.
        try(OutputStream out=conn.getOutputStream()){ out.write(("--"+boundary+"\r\nContent-Type: application/json; charset=UTF-8\r\n\r\n"+metadata+"\r\n--"+boundary+"\r\nContent-Type: application/json\r\n\r\n").getBytes(StandardCharsets.UTF_8)); out.write(body); out.write(("\r\n--"+boundary+"--").getBytes(StandardCharsets.UTF_8)); }
        // pending_backup is cleared only after a 2xx response. ensureSuccess throws otherwise, so
        // the flag stays set and the failure is reported through useToken's catch.
        ensureSuccess(conn); activity.getSharedPreferences("google",Context.MODE_PRIVATE).edit().putBoolean("pending_backup",false).apply(); finish(true,"Sorties sauvegardées dans votre Google Drive.");
    }

    private void restoreFromDrive(String token) throws Exception {
        // If no backup exists, this is reported as a failure rather than as zero rides restored.
        String id=findBackup(token); if (id==null) { finish(false,"Aucune sauvegarde Cyclivio trouvée sur ce compte."); return; } HttpURLConnection conn=open(new URL("https://www.googleapis.com/drive/v3/files/"+id+"?alt=media"),"GET",token); ensureSuccess(conn);
        JSONArray rides=new JSONObject(read(conn.getInputStream())).getJSONArray("rides"); int imported=0;
        // Rides are matched by startedAt, and one already in the database is skipped, so a second
        // restore imports nothing new. Missing alt and speed default to 0. Missing name, favorite,
        // sourceRideId and places default to empty, false, 0 and empty. If a required key such as
        // duration or lat is missing, an exception aborts the loop, but rides saved before that
        // point are kept.
        for (int i=0;i<rides.length();i++) { JSONObject item=rides.getJSONObject(i); long startedAt=item.getLong("startedAt"); if (database.containsRide(startedAt)) continue; JSONArray rawPoints=item.getJSONArray("points"); ArrayList<TrackPoint> points=new ArrayList<>(); for(int p=0;p<rawPoints.length();p++){ JSONObject point=rawPoints.getJSONObject(p); points.add(new TrackPoint(point.getLong("time"),point.getDouble("lat"),point.getDouble("lon"),point.optDouble("alt",0),(float)point.optDouble("speed",0))); } long newId=database.saveRide(startedAt,item.getLong("duration"),item.getDouble("distance"),(float)item.getDouble("maxSpeed"),(float)item.getDouble("avgSpeed"),points,item.optString("name",""),item.optBoolean("favorite",false),item.optLong("sourceRideId",0L)); database.updatePlaceNames(newId,item.optString("startPlace",""),item.optString("endPlace","")); imported++; }
        finish(true,imported+" sortie(s) restaurée(s) depuis Google Drive.");
    }

    /**
     * The root holds format 2 and exportedAt in milliseconds; restoreFromDrive reads only the
     * rides array.
     */
    private JSONObject createJson() throws Exception { JSONObject root=new JSONObject(); root.put("format",2); root.put("exportedAt",System.currentTimeMillis()); JSONArray rides=new JSONArray();
        // NaN coordinates, which mark unknown positions in Ride, are left out because JSONObject
        // rejects NaN numbers. Points are loaded ride by ride into a single JSON tree that holds
        // the whole history in memory.
        for(Ride ride:database.rides()) { JSONObject object=new JSONObject(); object.put("startedAt",ride.startedAt); object.put("duration",ride.durationMs); object.put("distance",ride.distanceM); object.put("maxSpeed",ride.maxSpeedKmh); object.put("avgSpeed",ride.avgSpeedKmh); object.put("name",ride.name); object.put("favorite",ride.favorite); object.put("sourceRideId",ride.sourceRideId); if(!Double.isNaN(ride.startLat)) object.put("startLat",ride.startLat); if(!Double.isNaN(ride.startLon)) object.put("startLon",ride.startLon); if(!Double.isNaN(ride.endLat)) object.put("endLat",ride.endLat); if(!Double.isNaN(ride.endLon)) object.put("endLon",ride.endLon); object.put("startPlace",ride.startPlace); object.put("endPlace",ride.endPlace); JSONArray points=new JSONArray(); for(TrackPoint point:database.points(ride.id)) { JSONObject item=new JSONObject(); item.put("time",point.timeMs); item.put("lat",point.latitude); item.put("lon",point.longitude); item.put("alt",point.altitude); item.put("speed",point.speedKmh); points.put(item); } object.put("points",points); rides.put(object); }
        root.put("rides",rides); return root;
    }

    /**
     * The query is URL-encoded into q. With pageSize=1, if several files share the name only the
     * first one listed is used, and null means none was found.
     */
    private String findBackup(String token) throws Exception { String query="name='"+FILE_NAME+"' and 'appDataFolder' in parents and trashed=false"; URL url=new URL("https://www.googleapis.com/drive/v3/files?spaces=appDataFolder&q="+URLEncoder.encode(query,"UTF-8")+"&fields=files(id)&pageSize=1"); HttpURLConnection conn=open(url,"GET",token); ensureSuccess(conn); JSONArray files=new JSONObject(read(conn.getInputStream())).getJSONArray("files"); return files.length()==0?null:files.getJSONObject(0).getString("id"); }
    /**
     * Allows 15 s to connect and 30 s for each read, and sends the token as a Bearer Authorization
     * header.
     */
    private static HttpURLConnection open(URL url,String method,String token) throws Exception { HttpURLConnection conn=(HttpURLConnection)url.openConnection(); conn.setRequestMethod(method); conn.setRequestProperty("Authorization","Bearer "+token); conn.setConnectTimeout(15000); conn.setReadTimeout(30000); return conn; }
    /**
     * Any status outside 200–299 throws. For example, a 404 produces "Google Drive (404)" followed
     * by the error body when one is present.
     */
    private static void ensureSuccess(HttpURLConnection conn) throws Exception { int code=conn.getResponseCode(); if(code<200||code>=300){ InputStream error=conn.getErrorStream(); throw new IllegalStateException("Google Drive ("+code+")"+(error==null?"":" : "+read(error))); } }
    /**
     * readLine drops line breaks, so lines are joined with no separator. JSON parsing is
     * unaffected, because JSON strings cannot contain raw line breaks.
     */
    private static String read(InputStream stream) throws Exception { StringBuilder out=new StringBuilder(); try(BufferedReader reader=new BufferedReader(new InputStreamReader(stream,StandardCharsets.UTF_8))){ String line; while((line=reader.readLine())!=null) out.append(line); } return out.toString(); }
    /**
     * Runs on the main thread and clears pendingCallback before calling it, so a later finish for
     * the same operation finds null and does nothing.
     */
    private void finish(boolean success,String message){ main.post(()->{ Callback c=pendingCallback; pendingCallback=null; if(c!=null) c.done(success,message); }); }
}
