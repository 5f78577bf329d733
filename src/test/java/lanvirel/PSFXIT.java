/*
 * Drives the MIDlet end to end from the built jar in MicroEmulator's headless host. startHost
 * starts the local webcam server process and the host, then ends the first PSFX instance so that
 * each test starts it afresh from the launcher through launch. Tests act through DisplayAccess key
 * and command events, read private fields by reflection and poll with waitFor, because screens,
 * downloads and timers change on other threads. The standIn process is shared by all tests, so any
 * test that stops it starts it again in finally. The name-ascending order fixes the sequence the
 * shared state passes through, and exit quits a PSFX still running after each test.
 */
package lanvirel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.JarFile;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.CommonInterface;
import org.microemu.app.Headless;

import unnamed.HttpGetThread;
import unnamed.ImageDownloadThread;
import unnamed.SlideshowCanvas;
import unnamed.SplashCanvas;
import unnamed.StatusListener;

/**
 * The jobs of the MIDlet, run from the built jar in MicroEmulator's headless host against the
 * webcam server stand-in in stubs/.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PSFXIT {

    /**
     * Index 1 of this list is queried as cam=2, which is why the image checks compare against
     * cameraColour(2) after firing on the first selection.
     */
    static final String[] CAMERAS = {"Harbour", "Square", "Beach"};
    /**
     * Port 8765 is the one the server in stubs/WebcamServer.java binds; pngBytes and the directly
     * built download threads fetch from it.
     */
    static final String IMAGE_URL = "http://127.0.0.1:8765/snapshot";
    /**
     * Replaced whenever a test restarts the server, so stopStandIn always ends the latest process.
     */
    static Process standIn;
    PSFX app;

    @BeforeClass
    public static void startHost() throws Exception {
        // startStandIn returns only once port 8765 accepts connections, waiting up to 20 s.
        standIn = startStandIn(CAMERAS);
        // the host reads the MIDlet's properties from the built jar's manifest
        File manifest = new File("target/psfx-manifest.jad");
        // Copying the manifest out of the jar lets --propertiesjad read the MIDlet attributes
        // without a separate descriptor file.
        try (JarFile jar = new JarFile("target/psfx.jar")) {
            Files.copy(jar.getInputStream(jar.getEntry("META-INF/MANIFEST.MF")), manifest.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // With the system class loader, PSFX is loaded by the same class loader as this class, so
        // the casts to PSFX and the reflective field reads work.
        Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", manifest.getPath(), "lanvirel.PSFX"});
        // the host starts the MIDlet at once: end it, so that each test starts it from the launcher
        PSFX first = waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof PSFX ? (PSFX) MIDletBridge.getCurrentMIDlet() : null);
        first.quit();
        // Quitting returns to the launcher's List; launcherList gives null until that screen is
        // current.
        waitFor(() -> launcherList());
    }

    @AfterClass
    public static void stopStandIn() throws Exception {
        // waitFor returns only after the process has exited, so a following test can bind port
        // 8765 itself or start a new server.
        standIn.destroy();
        standIn.waitFor();
    }

    @After
    public void exit() {
        // A test that fails midway leaves PSFX running; quitting it here lets the next launch find
        // the launcher list.
        if (MIDletBridge.getCurrentMIDlet() instanceof PSFX) {
            ((PSFX) MIDletBridge.getCurrentMIDlet()).quit();
        }
    }

    @Test
    public void startShowsSplashThenTheList() throws Exception {
        // With skipSplash false, launch returns while the splash is still counting.
        app = launch(false, SplashCanvas.class);
        Thread.sleep(2000);
        // Two seconds in, the splash must still be current.
        assertTrue("the splash lasts about 3 s", current() instanceof SplashCanvas);
        access().pointerPressed(10, 10);
        // A pointer press must end the splash early: the canvas has to appear within 1 s, before
        // the splash would have run out by itself.
        waitFor(() -> current() instanceof SlideshowCanvas, 1000);
    }

    @Test
    public void cameraListFillsTheNavigationBar() throws Exception {
        app = launch(true);
        // The private items array must hold the three names in the order the server listed them.
        assertArrayEquals(CAMERAS, (String[]) field(current(), "items"));
        StatusListener wait = (StatusListener) field(app, "wait_canvas");
        // The wait screen keeps the last status it was given, so it still shows the list request's
        // text after the list has arrived.
        assertEquals("Reading cameras...", field(wait, "status"));
        assertNotNull(command(wait, "Cancel"));
    }

    @Test
    public void leftAndRightStopAtTheEnds() throws Exception {
        app = launch(true);
        SlideshowCanvas canvas = (SlideshowCanvas) current();
        // The selection starts at the middle one of the three cameras.
        assertEquals(1, canvas.getSelectedIndex());
        int left = canvas.getKeyCode(Canvas.LEFT);
        int right = canvas.getKeyCode(Canvas.RIGHT);
        access().keyPressed(left);
        // From index 1 only one step left is possible; the repeated key must not wrap round.
        access().keyRepeated(left);
        waitFor(() -> canvas.getSelectedIndex() == 0);
        // The pause gives any queued key event time to act before the index is checked again.
        Thread.sleep(200);
        assertEquals(0, canvas.getSelectedIndex());
        access().keyPressed(right);
        access().keyRepeated(right);
        // Three moves right from 0 reach 2 after two of them; the third must leave the index at 2.
        access().keyRepeated(right);
        waitFor(() -> canvas.getSelectedIndex() == 2);
        Thread.sleep(200);
        assertEquals(2, canvas.getSelectedIndex());
    }

    @Test
    public void fireShowsTheCameraAgainAndAgain() throws Exception {
        app = launch(true);
        SlideshowCanvas canvas = (SlideshowCanvas) current();
        access().keyPressed(canvas.getKeyCode(Canvas.FIRE));
        // waitFor returns the first non-null currentImage, the first decoded snapshot.
        Image first = waitFor(() -> (Image) field(canvas, "currentImage"));
        // scale mode 0 asks for a 4:3 image as high as the image area, and crops it to the canvas
        int height = canvas.getHeight() - (int) field(canvas, "barHeight");
        assertEquals(height, first.getHeight());
        // Dividing before multiplying follows integer rounding: an image area 250 high gives 83 *
        // 4 = 332, not 333.
        assertEquals(height / 3 * 4, first.getWidth());
        // Pixel (0,0) of a snapshot is its camera's background colour, so the colour shows which
        // camera was fetched.
        assertEquals(cameraColour(2), pixel(first));
        // A different Image object means the refresh fetched again without another key press.
        waitFor(() -> field(canvas, "currentImage") != first);
        assertFalse((boolean) field(canvas, "animating"));

        // while no image comes, the loading label moves on frame by frame
        stopStandIn();
        try {
            ImageDownloadThread images = (ImageDownloadThread) field(app, "img_thread");
            // The failing refresh must clear its request flag first, so that the next FIRE starts
            // a fresh request.
            waitFor(() -> !images.isRequested());
            access().keyPressed(canvas.getKeyCode(Canvas.FIRE));
            // the key is handled on the host's event thread: wait for the new animation to start
            waitFor(() -> field(canvas, "animationTimer"));
            // frame counts the AnimationTask ticks; reaching 3 shows the timer kept firing while
            // no image came.
            waitFor(() -> (int) field(canvas, "frame") >= 3);
            assertNull(field(canvas, "currentImage"));
        } finally {
            // Restarted in finally, so the later tests have a server even when an assertion here
            // fails.
            standIn = startStandIn(CAMERAS);
        }
    }

    @Test
    public void settingsSaveTheImageSizeUntilTheNextStart() throws Exception {
        app = launch(true);
        // choose acts on whatever screen is current, so each step waits for the next screen
        // through screen().
        choose("Settings");
        ChoiceGroup choice = (ChoiceGroup) screen(Form.class).get(0);
        assertEquals("Fit to screen", choice.getString(1));
        choice.setSelectedIndex(1, true);
        choose("Save");
        // The setting is stored as the decimal index text in record 1 of the Webcams store.
        assertEquals("1", storedSetting());
        SlideshowCanvas canvas = screen(SlideshowCanvas.class);
        // Choosing Select on the canvas starts a download, as FIRE does above.
        access().commandAction(command(canvas, "Select"), canvas);
        // any other mode asks for an image as wide as the canvas and draws it centred
        Image image = waitFor(() -> (Image) field(canvas, "currentImage"));
        assertEquals(canvas.getWidth(), image.getWidth());
        assertEquals(cameraColour(2), pixel(image));
        // Quitting and launching again shows that the stored choice outlives the MIDlet instance.
        app.quit();

        app = launch(true);
        choose("Settings");
        choice = (ChoiceGroup) screen(Form.class).get(0);
        assertEquals(1, choice.getSelectedIndex());
        choose("Back");
        screen(SlideshowCanvas.class);
        // back to the first choice for the other tests
        choose("Settings");
        ((ChoiceGroup) screen(Form.class).get(0)).setSelectedIndex(0, true);
        choose("Save");
        assertEquals("0", storedSetting());
    }

    @Test
    public void helpShowsTheHelpText() throws Exception {
        app = launch(true);
        choose("Help");
        // Only the start of the help text is checked.
        assertTrue(((StringItem) screen(Form.class).get(0)).getText().startsWith("Press left and right"));
        choose("Back");
        screen(SlideshowCanvas.class);
    }

    @Test
    public void aboutShowsTheVersionFromTheJar() throws Exception {
        app = launch(true);
        choose("About");
        Form about = screen(Form.class);
        // The version is the last item on the about form.
        StringItem version = (StringItem) about.get(about.size() - 1);
        assertEquals("Version", version.getLabel());
        // The expected value depends on the version written into the built jar.
        assertEquals("1.0.0", version.getText());
        choose("Back");
        screen(SlideshowCanvas.class);
    }

    @Test
    public void exitStopsTheThreadsAndEndsTheMIDlet() throws Exception {
        app = launch(true);
        Thread get = (Thread) field(app, "get_thread");
        // Both worker threads are read before Exit, so that their end can be checked afterwards.
        Thread images = (Thread) field(app, "img_thread");
        SlideshowCanvas canvas = (SlideshowCanvas) current();
        access().commandAction(command(canvas, "Exit"), canvas);
        // showClosing must already be set when commandAction returns, before the threads have
        // stopped.
        assertTrue((boolean) field(canvas, "showClosing"));
        get.join(2000);
        images.join(2000);
        // Each join waits at most 2 s; after that, neither thread may be alive.
        assertFalse(get.isAlive() || images.isAlive());
        waitFor(() -> launcherList());
    }

    @Test
    public void cancelEndsTheMIDletWhenTheServerIsSilent() throws Exception {
        stopStandIn();
        // A socket that accepts connections but never answers keeps the list request hanging, so
        // the wait screen stays up for Cancel.
        try (ServerSocket silent = new ServerSocket(8765, 5, InetAddress.getByName("127.0.0.1"))) {
            Thread holder = new Thread(() -> {
                try (Socket held = silent.accept()) {
                    // The holder accepts one connection and keeps it open for 10 s without a
                    // reply.
                    Thread.sleep(10000);
                } catch (Exception e) {
                    // the test is over
                }
            });
            holder.start();
            // launch waits for the wait screen here instead of the main canvas.
            app = launch(true, StatusListener.class);
            choose("Cancel");
            // Cancel must end the MIDlet although the request has not returned.
            waitFor(() -> launcherList());
            // The interrupt ends the holder's sleep, so the held socket closes before the server
            // is restarted on the port.
            holder.interrupt();
        } finally {
            standIn = startStandIn(CAMERAS);
        }
    }

    @Test
    public void noServerShowsTheConnectError() throws Exception {
        stopStandIn();
        try {
            // With no server the connection is refused; launchHoldingTheAnswer keeps the error
            // back until the wait screen is up.
            app = launchHoldingTheAnswer();
            Alert alert = screen(Alert.class);
            // Only the start of the message is checked.
            assertTrue(alert.getString().startsWith("Error loading cameras cannot connect"));
            // Exit on this alert ends the MIDlet.
            access().commandAction(command(alert, "Exit"), alert);
            waitFor(() -> launcherList());
        } finally {
            standIn = startStandIn(CAMERAS);
        }
    }

    @Test
    public void noCamerasShowsTheErrorThenTheMainCanvas() throws Exception {
        stopStandIn();
        // Started with no names, the server answers CAMS|0|, a list of no cameras.
        standIn = startStandIn();
        try {
            app = launchHoldingTheAnswer();
            Alert alert = screen(Alert.class);
            assertEquals("Error loading cams. Please try again.", alert.getString());
            access().commandAction(Alert.DISMISS_COMMAND, alert);
            screen(SlideshowCanvas.class);
            // Unlike the connect error, dismissing this alert returns to the main canvas and PSFX
            // keeps running.
            assertSame(app, MIDletBridge.getCurrentMIDlet());
        } finally {
            stopStandIn();
            // The empty-list server is stopped and one with the three cameras started for later
            // tests.
            standIn = startStandIn(CAMERAS);
        }
    }

    @Test
    public void pauseStopsTheDownloadsAndResumeReturnsToTheMainCanvas() throws Exception {
        app = launch(true);
        SlideshowCanvas canvas = (SlideshowCanvas) current();
        Object get = field(app, "get_thread");
        ImageDownloadThread images = (ImageDownloadThread) field(app, "img_thread");
        access().keyPressed(canvas.getKeyCode(Canvas.FIRE));
        // A running refresh is needed, so that pausing has something to stop.
        waitFor(() -> field(canvas, "currentImage"));
        MIDletBridge.getMIDletAccess(app).pauseApp();
        // pauseApp must have cleared the request flag by the time it returns.
        assertFalse(images.isRequested());
        Thread.sleep(300);
        Object shown = field(canvas, "currentImage");
        Thread.sleep(500);
        // The 300 ms let a download already under way land; after that the image must stay the
        // same for 500 ms more.
        assertSame(shown, field(canvas, "currentImage"));
        MIDletBridge.getMIDletAccess(app).startApp();
        assertSame(canvas, screen(SlideshowCanvas.class));
        assertSame(get, field(app, "get_thread"));
        // Resuming shows the same canvas and keeps the same two threads instead of making new
        // ones.
        assertSame(images, field(app, "img_thread"));
    }

    @Test
    public void listWithoutAUsableCountShowsTheErrorAlert() throws Exception {
        app = launch(true);
        // The first list's count is not a number and the second has no count; each must give the
        // same alert as an empty list.
        for (String list : new String[] {"CAMS|x|Harbour,cam=1|", "CAMS|"}) {
            app.dataReceivedGet(list, 1);
            assertEquals("Error loading cams. Please try again.", screen(Alert.class).getString());
            // After dismissing, the main canvas must return before the next list is tried.
            access().commandAction(Alert.DISMISS_COMMAND, current());
            screen(SlideshowCanvas.class);
        }
    }

    @Test
    public void snapshotsThatAreNoImagesAreNotShown() throws Exception {
        app = launch(true);
        SlideshowCanvas canvas = (SlideshowCanvas) current();
        // A valid 4x4 PNG must give a non-null currentImage.
        app.updateImageData(pngBytes(1));
        Object shown = field(canvas, "currentImage");
        assertNotNull(shown);

        // an answer that is not an image is not handed on, however often it comes
        ImageDownloadThread thread = new ImageDownloadThread(app, "http://127.0.0.1:8765/list");
        start(thread);
        thread.setQuery("cam=1");
        thread.signalRequest();
        Thread.sleep(500);
        // Still requested after 500 ms: text answers don't end the refresh.
        assertTrue(thread.isRequested());
        assertSame(shown, field(canvas, "currentImage"));
        thread.abortDownload();
        thread.shutdown();

        // error answers end the refresh after six tries
        ImageDownloadThread failing = new ImageDownloadThread(app, IMAGE_URL);
        start(failing);
        // cam=9 is past the three cameras, so every answer is a 404.
        failing.setQuery("cam=9&width=10&height=10");
        failing.signalRequest();
        waitFor(() -> !failing.isRequested());
        failing.shutdown();

        // bytes that do not decode clear the image and the MIDlet goes on
        app.updateImageData(new byte[] {1, 2, 3});
        assertNull(field(canvas, "currentImage"));
        assertSame(app, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void listRequestsSignalledEarlyAreSentAndBadAddressesShowTheError() throws Exception {
        app = launch(true);
        // a request signalled before the thread first waits is still sent
        StatusListener status = new StatusListener(0, 0);
        HttpGetThread early = new HttpGetThread(app, status);
        early.setRequest("http://127.0.0.1:8765/list", 0, true);
        synchronized (early) {
            early.start();
            // Holding the thread's monitor across start and signalRequest means the signal comes
            // before the thread can reach its first wait on that monitor.
            early.signalRequest();
        }
        waitFor(() -> "Reading cameras...".equals(field(status, "status")));
        // Afterwards the thread waits again for the next request.
        waitFor(() -> early.getState() == Thread.State.WAITING);
        early.shutdown();

        // an address that is no URL, such as a relative redirect, ends in the error alert
        HttpGetThread get = (HttpGetThread) field(app, "get_thread");
        get.setRequest("/list", 0, false);
        get.signalRequest();
        // The bad address gives the same alert as an unreachable server.
        assertTrue(screen(Alert.class).getString().startsWith("Error loading cameras cannot connect"));
        // The thread survives the error and waits for the next request.
        waitFor(() -> get.getState() == Thread.State.WAITING);
    }

    @Test
    public void eachImageAnswerIsTakenOnceAndShutdownEndsTheRefresh() throws Exception {
        app = launch(true);
        SlideshowCanvas canvas = (SlideshowCanvas) current();
        // an error, two pictures and a text: each picture is shown, the text is not
        HttpServer server = serve(-1, 1, 2, 0);
        try {
            // Port 0 gave the server a free port, which is read back here.
            ImageDownloadThread images = new ImageDownloadThread(app, "http://127.0.0.1:" + server.getAddress().getPort() + "/");
            start(images);
            images.setQuery("cam");
            images.signalRequest();
            // Once the four scripted answers are used up, serve sends only 404s, and those end the
            // refresh.
            waitFor(() -> !images.isRequested());
            images.shutdown();
            // The last picture shown is the second one, camera 2's; the text after it did not
            // replace it.
            assertEquals(cameraColour(2), pixel((Image) field(canvas, "currentImage")));
        } finally {
            server.stop(0);
        }

        // shutdown alone ends a refresh that goes on succeeding
        ImageDownloadThread images = new ImageDownloadThread(app, IMAGE_URL);
        start(images);
        images.setQuery("cam=1&width=4&height=4");
        images.signalRequest();
        waitFor(() -> field(canvas, "currentImage") != null);
        // shutdown runs on its own thread, so a blocking shutdown cannot stall the test; waitFor
        // bounds the wait to 5 s.
        new Thread(images::shutdown).start();
        try {
            waitFor(() -> !images.isAlive());
        } finally {
            // Ends a download that is still open if the wait times out.
            images.abortDownload();
        }
    }

    // --- helpers ---

    /** Answers each request in turn: the picture of camera n, 0 for a text, -1 for 404; then 404. */
    static HttpServer serve(int... answers) throws Exception {
        // Port 0 lets the system pick a free port, and backlog 0 uses the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        AtomicInteger next = new AtomicInteger();
        server.createContext("/", exchange -> {
            // getAndIncrement numbers the requests from 0, even across the handler's threads.
            int i = next.getAndIncrement();
            // Past the scripted answers, every request gets -1, a 404.
            int answer = i < answers.length ? answers[i] : -1;
            try {
                // pngBytes fetches from the server on 8765, so that server must be running.
                byte[] body = answer > 0 ? pngBytes(answer) : "no picture".getBytes();
                exchange.getResponseHeaders().set("Content-Type", answer > 0 ? "image/png" : "text/plain");
                // Passing the body length sends a fixed-length response.
                exchange.sendResponseHeaders(answer < 0 ? 404 : 200, body.length);
                exchange.getResponseBody().write(body);
            } catch (Exception e) {
                // The handler may throw only IOException, so other failures are wrapped.
                throw new IOException(e);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    static Process startStandIn(String... cameras) throws Exception {
        // Runs the server from its source file with the same Java; source-file mode compiles it at
        // start.
        ArrayList<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "stubs/WebcamServer.java"));
        command.addAll(Arrays.asList(cameras));
        Process process = new ProcessBuilder(command).inheritIO().start();
        waitFor(() -> {
            // A successful connect shows the port is open; null keeps waitFor polling for up to 20
            // s while the server compiles and starts.
            try (Socket probe = new Socket("127.0.0.1", 8765)) {
                return true;
            } catch (IOException e) {
                return null;
            }
        }, 20000);
        return process;
    }

    /** Starts the MIDlet from the launcher, as its Start command does, and waits for a screen. */
    static PSFX launch(boolean skipSplash, Class<?>... screen) throws Exception {
        // The launcher, not PSFX, must be the current MIDlet.
        waitFor(() -> launcherList());
        ((CommonInterface) field(MIDletBridge.getCurrentMIDlet(), "common")).initMIDlet(true);
        PSFX app = waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof PSFX ? (PSFX) MIDletBridge.getCurrentMIDlet() : null);
        SplashCanvas splash = screen(SplashCanvas.class);
        // a person presses once the splash is up and counting
        waitFor(() -> ((Thread) field(splash, "thread")).getState() == Thread.State.TIMED_WAITING);
        if (skipSplash) {
            // FIRE ends the splash at once.
            access().keyPressed(((Canvas) current()).getKeyCode(Canvas.FIRE));
        }
        Class<?> wanted = screen.length > 0 ? screen[0] : SlideshowCanvas.class;
        // Without a key the splash has to run out by itself, so the wait grows from 2 s to 6 s.
        waitFor(() -> wanted.isInstance(current()), skipSplash ? 2000 : 6000);
        return app;
    }

    /**
     * Starts the MIDlet and lets the list request go only once the wait screen is up, as on a
     * phone: the host sets an alert current at once but queues other screens.
     */
    static PSFX launchHoldingTheAnswer() throws Exception {
        PSFX app = launch(false, SplashCanvas.class);
        // Holding get_thread's monitor keeps the list thread from handing on its result until the
        // wait screen is current; leaving the block lets the answer through.
        synchronized (field(app, "get_thread")) {
            screen(StatusListener.class);
        }
        return app;
    }

    static List launcherList() {
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        // Counts only while a MIDlet other than PSFX is current and shows a List.
        Displayable shown = midlet instanceof PSFX ? null : Display.getDisplay(midlet).getCurrent();
        return shown instanceof List ? (List) shown : null;
    }

    static Displayable current() {
        return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    static <T> T screen(Class<T> type) throws Exception {
        // Polls until the current screen has the given type, with the 5 s default.
        return waitFor(() -> type.isInstance(current()) ? type.cast(current()) : null);
    }

    static DisplayAccess access() {
        return MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
    }

    /** Chooses the command with that label on the current screen. */
    static void choose(String label) throws Exception {
        Displayable screen = current();
        access().commandAction(command(screen, label), screen);
    }

    static Command command(Displayable screen, String label) throws Exception {
        // getCommands is not public, so it is reached by reflection.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object command : (Vector<?>) commands.invoke(screen)) {
            if (((Command) command).getLabel().equals(label)) {
                return (Command) command;
            }
        }
        throw new AssertionError("no command " + label + " on " + screen);
    }

    static Object field(Object owner, String name) throws Exception {
        // getDeclaredField finds only fields declared by the exact runtime class, not inherited
        // ones.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    static String storedSetting() throws Exception {
        // With false the store must already exist, or opening it throws.
        RecordStore store = RecordStore.openRecordStore("Webcams", false);
        try {
            // The record bytes are decoded with the platform's default charset.
            return new String(store.getRecord(1));
        } finally {
            store.closeRecordStore();
        }
    }

    /** The colour of a camera's picture, as the stand-in answers it directly. */
    static int cameraColour(int cam) throws Exception {
        // The & 0xffffff drops the alpha byte, so the value compares with pixel().
        return ImageIO.read(new ByteArrayInputStream(pngBytes(cam))).getRGB(0, 0) & 0xffffff;
    }

    static int pixel(Image image) {
        int[] rgb = new int[1];
        // Reads the single pixel at (0,0), with a scan length of 1.
        image.getRGB(rgb, 0, 1, 0, 0, 1, 1);
        return rgb[0] & 0xffffff;
    }

    static byte[] pngBytes(int cam) throws Exception {
        // A 4x4 image is enough, as only the first pixel is compared.
        try (InputStream in = new URL(IMAGE_URL + "?cam=" + cam + "&width=4&height=4").openStream()) {
            return in.readAllBytes();
        }
    }

    /** Starts a download thread and waits until it waits for a request. */
    static void start(Thread thread) throws Exception {
        thread.start();
        // Only WAITING counts; a thread that is running or in a timed wait has not yet blocked
        // waiting for signalRequest.
        waitFor(() -> thread.getState() == Thread.State.WAITING);
    }

    static <T> T waitFor(Callable<T> condition) throws Exception {
        return waitFor(condition, 5000);
    }

    static <T> T waitFor(Callable<T> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            T result = condition.call();
            // Boolean.FALSE counts as not ready, so a condition may return either a boolean or a
            // value.
            if (result != null && !Boolean.FALSE.equals(result)) {
                return result;
            }
            if (System.currentTimeMillis() > end) {
                // The current screen in the message shows where the flow stopped.
                throw new AssertionError("timed out waiting, on " + current());
            }
            // Polls every 20 ms.
            Thread.sleep(20);
        }
    }
}
