/*
 * Starts the whole web app on a free port through IJetty.start and drives each servlet over
 * HttpURLConnection. The tests check the JSON replies, the files on disk and the media store
 * index. Each test wipes and refills target/sdcard before starting, and @After stops the server.
 * Multipart bodies are built by hand, and one upload can be sent in two halves so that progress
 * and stop can be seen mid-request. Indexing after an upload and deletion after a remove may
 * finish after the reply, so those results are polled with waitFor.
 */
package cn.quavilix.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;
import org.eclipse.jetty.server.Server;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mortbay.ijetty.IJetty;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Each servlet over HTTP against the web app as the i-jetty stand-in starts it, on files in the SD card
 * folder. BaseServlet keeps the SD card path it first sees, so every test uses the same folder.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoServletsTest {

    /**
     * Absolute, so that getPath here matches the path the media store keeps and the servlets
     * return as "sd_pt".
     */
    private static final File SDCARD = new File("target/sdcard").getAbsoluteFile();
    private static final String BOUNDARY = "----upload-boundary";

    /**
     * 200000 bytes of content span many 8192-byte buffers, so half the body leaves the upload
     * clearly between 0 and 100 percent.
     */
    private static final byte[] BIG_UPLOAD = multipart("big.mp4", "x".repeat(200000));

    private Server server;
    private String base;

    @Before
    public void cleanSdcard() throws IOException {
        // deleteDirectory returns quietly when the folder is missing, so the first test needs no
        // special case.
        FileUtils.deleteDirectory(SDCARD);
        SDCARD.mkdirs();
    }

    @After
    public void stop() throws Exception {
        if (server != null) {
            server.stop();
        }
    }

    /** Puts the files under the SD card, then starts the program, whose media store scans them. */
    private void start(String... paths) throws Exception {
        for (String path : paths) {
            // Each file is 1000 zero bytes. The scan goes by extension only, so no real video is
            // needed, and .txt files are never indexed.
            FileUtils.writeByteArrayToFile(new File(SDCARD, path), new byte[1000]);
        }
        // Port 0 lets Jetty pick a free port. The URI ends in the context path "/", so request
        // paths are appended without a leading slash.
        server = IJetty.start(0, SDCARD);
        base = server.getURI().toString();
    }

    private void startWithCameraAndAlpha() throws Exception {
        start("Alpha/clip.mkv", "Alpha/notes.txt", "DCIM/Camera/beach.mp4", "DCIM/Camera/party.3gp");
    }

    private HttpURLConnection open(String path) throws IOException {
        return (HttpURLConnection) new URL(base + path).openConnection();
    }

    private static String read(HttpURLConnection connection) throws IOException {
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private String get(String path) throws IOException {
        return read(open(path));
    }

    private JSONArray list(String query) throws IOException {
        // Every VideoList reply is an object whose "mata" array holds the rows.
        return (JSONArray) ((JSONObject) JSONValue.parse(get("VideoList?" + query))).get("mata");
    }

    /** The names in the list; the boot scan indexes in no set order. */
    private static Set<Object> names(JSONArray items) {
        Set<Object> names = new HashSet<Object>();
        for (Object item : items) {
            names.add(((JSONObject) item).get("nm"));
        }
        return names;
    }

    private static Set<Object> names(String... names) {
        return new HashSet<Object>(Arrays.asList(names));
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Tries up to 100 times, 100 ms apart (about ten seconds), then asserts once more so that
        // a timeout fails the test.
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.call());
    }

    private static byte[] multipart(String... namesAndContents) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Arguments come in pairs of file name and content, each becoming a part named "file"; an
        // odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < namesAndContents.length; i += 2) {
            body.writeBytes(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
                    + namesAndContents[i] + "\"\r\nContent-Type: application/octet-stream\r\n\r\n"
                    + namesAndContents[i + 1] + "\r\n").getBytes(StandardCharsets.UTF_8));
        }
        body.writeBytes(("--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return body.toByteArray();
    }

    /** Opens an upload whose body is sent through the returned connection's output stream. */
    private HttpURLConnection openUpload(String query, int length) throws IOException {
        HttpURLConnection connection = open("VideoFileUpload?" + query);
        connection.setDoOutput(true);
        // With a fixed length the body is sent as it is written rather than buffered until the
        // reply is read, so the server can start on the first half while the second is held back.
        // The server also sees the Content-Length.
        connection.setFixedLengthStreamingMode(length);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
        return connection;
    }

    private String upload(String query, byte[] body) throws IOException {
        HttpURLConnection connection = openUpload(query, body.length);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body);
        }
        return read(connection);
    }

    /** Starts an upload of BIG_UPLOAD and sends the first half of its body. */
    private HttpURLConnection uploadFirstHalf(String taskId) throws IOException {
        HttpURLConnection connection = openUpload("taskid=" + taskId, BIG_UPLOAD.length);
        // The stream is flushed but left open, so the request stays in progress until
        // sendSecondHalf closes it.
        connection.getOutputStream().write(BIG_UPLOAD, 0, BIG_UPLOAD.length / 2);
        connection.getOutputStream().flush();
        return connection;
    }

    private static String sendSecondHalf(HttpURLConnection connection) throws IOException {
        try (OutputStream out = connection.getOutputStream()) {
            // The second half starts where the first ended and takes the remainder, so an odd
            // length such as 11 splits into 5 and 6.
            out.write(BIG_UPLOAD, BIG_UPLOAD.length / 2, BIG_UPLOAD.length - BIG_UPLOAD.length / 2);
        }
        return read(connection);
    }

    @Test
    public void categoriesCountTheCameraBucketAfterOtherBuckets() throws Exception {
        startWithCameraAndAlpha();
        HttpURLConnection connection = open("VideoDirList");
        // Only clip.mkv, beach.mp4 and party.3gp are indexed (notes.txt is not a video), so a
        // count of "3" covers every video, and the camera entry at index 1 counts its two.
        JSONArray cata = (JSONArray) ((JSONObject) JSONValue.parse(read(connection))).get("cata");

        assertEquals("application/json;charset=utf-8", connection.getContentType());
        JSONObject camera = (JSONObject) cata.get(1);
        assertEquals("2", camera.get("num"));
        assertEquals(new File(SDCARD, "DCIM/Camera").getPath(), camera.get("sd_pt"));
        assertEquals(names("party.3gp", "beach.mp4"), names(list((String) camera.get("url"))));
        assertEquals("3", ((JSONObject) cata.get(3)).get("num"));
        assertEquals("3", ((JSONObject) cata.get(6)).get("num"));
    }

    @Test
    public void listShowsFolderDaysAndSearchWithTheTimeTaken() throws Exception {
        // Today at 15:30:00. The milliseconds are left as they are, which the seconds-only "dt"
        // text ignores.
        Calendar taken = Calendar.getInstance();
        taken.set(Calendar.HOUR_OF_DAY, 15);
        taken.set(Calendar.MINUTE, 30);
        taken.set(Calendar.SECOND, 0);
        FileUtils.writeByteArrayToFile(new File(SDCARD, "DCIM/Camera/late.mp4"), new byte[10]);
        // The scan takes "datetaken" from the file's modification time, which gives this time.
        new File(SDCARD, "DCIM/Camera/late.mp4").setLastModified(taken.getTimeInMillis());
        startWithCameraAndAlpha();

        assertEquals(names("clip.mkv", "party.3gp", "beach.mp4", "late.mp4"), names(list("listtype=all&value=4video")));
        // "lat" matches only late.mp4.
        JSONObject found = (JSONObject) list("listtype=search&value=lat").get(0);
        assertEquals("late.mp4", found.get("nm"));
        assertEquals("mp4", found.get("mt"));
        assertTrue((String) found.get("dt"), ((String) found.get("dt")).endsWith(" 15:30:00"));
        JSONArray inFolder = list("listtype=all&value=DCIM_Camera");
        assertTrue(inFolder.toString(), inFolder.toString().contains(" 15:30:00"));
    }

    @Test
    public void listPagesBySixteenNewestFirst() throws Exception {
        // 17 files, one more than a page of 16.
        String[] paths = new String[17];
        for (int i = 0; i < paths.length; i++) {
            paths[i] = "Movies/m" + i + ".mp4";
        }
        start(paths);

        JSONArray first = list("listtype=all&value=all");
        // st counts pages from 0, so st=1 holds the 17th row and st=2 is empty.
        JSONArray second = list("listtype=all&value=all&st=1");
        assertEquals(16, first.size());
        assertEquals(1, second.size());
        long previous = Long.MAX_VALUE;
        for (Object item : first) {
            long id = Long.parseLong((String) ((JSONObject) item).get("id"));
            // Ids strictly fall within the first page, and the second page continues below the
            // first page's lowest id.
            assertTrue(id < previous);
            previous = id;
        }
        assertTrue(Long.parseLong((String) ((JSONObject) second.get(0)).get("id")) < previous);
        assertEquals(0, list("listtype=all&value=all&st=2").size());
        // search is not paged
        assertEquals(17, list("listtype=search&value=m").size());
    }

    @Test
    public void listRejectsWhatMayNotGoIntoTheQuery() throws Exception {
        startWithCameraAndAlpha();

        // Each value tries to widen the query's condition. Each returns an empty list instead of
        // every row, as an unknown or missing listtype does.
        assertEquals("{\"mata\":[]}", get("VideoList?listtype=folder&value=1)%20or%20(1=1"));
        assertEquals("{\"mata\":[]}", get("VideoList?listtype=all&value=1%20or%201=1video"));
        assertEquals("{\"mata\":[]}", get("VideoList?listtype=other&value=all"));
        assertEquals("{\"mata\":[]}", get("VideoList?value=all"));
    }

    @Test
    public void thumbnailIsAJpegForAVideoAndMinusOneOtherwise() throws Exception {
        start("DCIM/Camera/beach.mp4");
        // Only one file is indexed, so row 0 is beach.mp4.
        String id = (String) ((JSONObject) list("listtype=all&value=all").get(0)).get("id");

        HttpURLConnection connection = open("VideoFetch?id=" + id);
        byte[] jpeg;
        try (InputStream in = connection.getInputStream()) {
            jpeg = in.readAllBytes();
        }
        assertEquals("image/jpeg", connection.getContentType());
        // 0xFF 0xD8 opens every JPEG. The thumbnail the stub gives is a PNG, so this checks the
        // servlet's reply format, not the stub's.
        assertArrayEquals(new byte[] { (byte) 0xFF, (byte) 0xD8 }, Arrays.copyOf(jpeg, 2));
        // With one row, id + 1 matches nothing; a non-numeric id also gives "-1".
        assertEquals("-1", get("VideoFetch?id=" + (Long.parseLong(id) + 1)));
        assertEquals("-1", get("VideoFetch?id=beach"));
    }

    @Test
    public void removeDeletesTheRowsAndOnlyTheirFiles() throws Exception {
        startWithCameraAndAlpha();
        JSONArray camera = list("listtype=all&value=DCIM_Camera");
        String ids = ((JSONObject) camera.get(0)).get("id") + "," + ((JSONObject) camera.get(1)).get("id");
        File beach = new File(SDCARD, "DCIM/Camera/beach.mp4");
        File party = new File(SDCARD, "DCIM/Camera/party.3gp");
        File clip = new File(SDCARD, "Alpha/clip.mkv");

        // The ids are wrapped in extra commas to show that empty entries are tolerated. clip.mkv
        // is listed as a path, but its id is not given, so its row and file must stay.
        assertEquals("1", get("VideoRemove?value=," + ids + ",&filepathnames=" + beach + "," + party + "," + clip));
        assertEquals(names("clip.mkv"), names(list("listtype=all&value=all")));
        waitFor(() -> !beach.exists() && !party.exists());
        assertTrue(clip.exists());
    }

    @Test
    public void removeRefusesUnknownIdsAndBadInput() throws Exception {
        startWithCameraAndAlpha();
        File clip = new File(SDCARD, "Alpha/clip.mkv");

        assertEquals("-1", get("VideoRemove?value=999&filepathnames=" + clip));
        assertEquals("-1", get("VideoRemove?value=1%20or%201=1&filepathnames=" + clip));
        assertEquals("-1", get("VideoRemove?value=,&filepathnames=" + clip));
        assertEquals("-1", get("VideoRemove?value=1"));
        assertEquals(3, list("listtype=all&value=all").size());
        assertTrue(clip.exists());
    }

    @Test
    public void uploadSavesEachFileAndIndexesIt() throws Exception {
        start();

        // "1" is success. Uploads land in quavilix/video under the SD card, one file per part,
        // each named by its part's file name.
        assertEquals("1", upload("taskid=5", multipart("one.mp4", "first video", "two.3gp", "second")));
        File folder = new File(SDCARD, "quavilix/video");
        assertEquals("first video", FileUtils.readFileToString(new File(folder, "one.mp4"), StandardCharsets.UTF_8));
        assertEquals("second", FileUtils.readFileToString(new File(folder, "two.3gp"), StandardCharsets.UTF_8));
        // Indexing follows a broadcast sent after the reply, so the count is polled.
        waitFor(() -> list("listtype=all&value=all").size() == 2);
        assertEquals(names("one.mp4"), names(list("listtype=search&value=one")));
    }

    @Test
    public void uploadRefusesWhatIsNotAMultipartUploadWithATaskId() throws Exception {
        start();

        assertEquals("-1", upload("", multipart("one.mp4", "video")));
        // With no Content-Type set, HttpURLConnection posts as application/x-www-form-urlencoded,
        // which is not multipart.
        HttpURLConnection form = open("VideoFileUpload?taskid=5");
        form.setDoOutput(true);
        try (OutputStream out = form.getOutputStream()) {
            out.write("file=video".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals("-1", read(form));
        assertFalse(new File(SDCARD, "quavilix/video/one.mp4").exists());
        // A poll without a task id is refused.
        assertEquals("-1", get("ProcessServlet"));
    }

    @Test
    public void progressRisesDuringAnUploadAndReachesOneHundred() throws Exception {
        start();
        HttpURLConnection connection = uploadFirstHalf("8");

        // "0" is what a poll gets before the server has read any of the body.
        waitFor(() -> !get("ProcessServlet?taskid=8").equals("0"));
        int percent = Integer.parseInt(get("ProcessServlet?taskid=8"));
        // Only half the body has been sent, so progress must be strictly between 0 and 100.
        assertTrue("" + percent, percent > 0 && percent < 100);
        assertEquals("1", sendSecondHalf(connection));
        assertEquals("100", get("ProcessServlet?taskid=8"));
        // "100" is reported once; after that the task polls as "0" again.
        assertEquals("0", get("ProcessServlet?taskid=8"));
    }

    @Test
    public void stopEndsAnUploadAndDropsItsFile() throws Exception {
        start();
        HttpURLConnection connection = uploadFirstHalf("9");
        // The file appears once the server has reached the part's copy loop, so the stop lands
        // mid-part.
        waitFor(() -> new File(SDCARD, "quavilix/video/big.mp4").exists());

        assertEquals("1", get("ProcessServlet?taskid=9&stop=true"));
        // The rest of the body is still sent, but the upload has already returned null, so the
        // reply is "-1".
        assertEquals("-1", sendSecondHalf(connection));
        // After a stop, the next poll gives "1001" once and later polls give "0".
        assertEquals("1001", get("ProcessServlet?taskid=9"));
        assertEquals("0", get("ProcessServlet?taskid=9"));
        assertFalse(new File(SDCARD, "quavilix/video/big.mp4").exists());
    }

    @Test
    public void durationIsEstimatedFromTheSizeWhenUnknown() {
        // 3725500 ms is 3725.5 s, which is 1 h 2 min 5 s; the half second is dropped.
        assertEquals("01:02:05", BaseServlet.formatDuration(3725500, 0));
        // With no known duration, 100 MiB (104857600 bytes) is estimated at 819 s, which is 13 min
        // 39 s.
        assertEquals("00:13:39", BaseServlet.formatDuration(0, 100L * 1024 * 1024));
        // A negative duration with a 1000-byte size gives all zeros.
        assertEquals("00:00:00", BaseServlet.formatDuration(-1, 1000));
    }
}
