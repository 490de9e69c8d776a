/*
 * Runs the web app in an embedded Jetty inside Robolectric: start points external storage at the
 * given folder, registers MediaProvider under "media", and sets the resolver and context
 * attributes under the org.mortbay.ijetty names.
 */
package org.mortbay.ijetty;

import android.app.Application;

import com.android.providers.media.MediaProvider;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * STAND-IN for i-jetty, the Android app that hosts the web app in Jetty: inside Robolectric it points
 * the SD card at a folder, registers the media store stand-in, and deploys src/main/webapp in an
 * embedded Jetty with the app's ContentResolver and Context as the servlet context attributes that
 * i-jetty sets. Start it with: mvn test -Dtest=IJetty [-Dport=8080] [-Dsdcard=DIR]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IJetty {

    /** Starts the web app on localhost at port (0: any free one) with the SD card at sdcard. */
    public static Server start(int port, File sdcard) throws Exception {
        ShadowEnvironment.setExternalStorageDirectory(sdcard.toPath());
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        Application app = RuntimeEnvironment.getApplication();
        WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
        webapp.setClassLoader(IJetty.class.getClassLoader());
        webapp.setAttribute("org.mortbay.ijetty.contentResolver", app.getContentResolver());
        webapp.setAttribute("org.mortbay.ijetty.context", app);
        Server server = new Server(new InetSocketAddress("localhost", port));
        server.setHandler(webapp);
        server.start();
        return server;
    }

    /** Serves until the process is stopped. */
    @Test
    public void serve() throws Exception {
        String dir = System.getProperty("sdcard");
        File sdcard = dir == null ? Files.createTempDirectory("sdcard").toFile() : new File(dir);
        sdcard.mkdirs();
        Server server = start(Integer.getInteger("port", 8080), sdcard);
        System.out.println("i-jetty stand-in serving " + server.getURI() + " with the SD card at " + sdcard);
        server.join();
    }
}
