package lanvirel;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.Config;
import unnamed.HttpGetThread;
import unnamed.ImageDownloadThread;
import unnamed.Messages;
import unnamed.SlideshowCanvas;
import unnamed.SplashCanvas;
import unnamed.StatusListener;
import unnamed.StringUtils;

/**
 * Main application class. Handles high level program flow.
 */
public class PSFX
        extends MIDlet
        implements CommandListener {

    // application constants...
    private final static String TITLE = Config.getValue("TITLE");
    private final static String ERROR = Messages.getMessage("ERROR2");
    private final static String NO_RESPONSE = "No Response";
    private final static String SETTINGS = Messages.getMessage("SETTINGS");
    private final static String HELP = Messages.getMessage("HELP");
    private final static String ABOUT = Messages.getMessage("ABOUT");
    private final static String EXIT = Messages.getMessage("EXIT");
    private final static String BACK = Messages.getMessage("BACK");
    private final static String SELECT = Messages.getMessage("SELECT");
    private final static String CANCEL = Messages.getMessage("CANCEL");
    private final static String SAVE = Messages.getMessage("SAVE");
    private final static Command CMD_SETTINGS = new Command(SETTINGS, Command.SCREEN, 1);
    private final static Command CMD_HELP = new Command(HELP, Command.SCREEN, 2);
    private final static Command CMD_ABOUT = new Command(ABOUT, Command.SCREEN, 3);
    private final static Command CMD_EXIT = new Command(EXIT, Command.BACK, 4);
    private final static Command CMD_BACK = new Command(BACK, Command.BACK, 2);
    private final static Command CMD_SELECT = new Command(SELECT, Command.SCREEN, 1);
    private final static Command CMD_CANCEL = new Command(CANCEL, Command.CANCEL, 1);
    private final static Command CMD_SAVE = new Command(SAVE, Command.SCREEN, 1);
    private final static String JAD_VERSION = "MIDlet-Version";
    private final static String LOCALE = "microedition.locale";
    private final static String CBO_IMAGE = Messages.getMessage("CBO_IMAGE");
    private final static String SEP = ",";
    private final static String SEP2 = "|";
    private final static String HELP_TEXT = Messages.getMessage("HELP_TEXT");
    private final static String ABOUT_US = Messages.getMessage("ABOUT_US");
    private final static String COPYRIGHT1 = Messages.getMessage("COPYRIGHT1");
    private final static String COPYRIGHT2 = Messages.getMessage("COPYRIGHT2");
    private final static String VERSION = Messages.getMessage("VERSION");
    private final static String COLON = ": ";

    // object references...
    private Display disp;
    private HttpGetThread get_thread;
    private int back_colour;
    private int bar_colour;
    private int border_colour;
    private int high_fore_colour;
    private int text_colour;
    private StatusListener wait_canvas;
    private String[] menu;
    private Displayable lastDisplay;
    private boolean started;
    private String locale;
    private SplashCanvas splash;
    private ImageDownloadThread img_thread;
    private SlideshowCanvas cam_canvas;
    private Image img;
    private int num_cams;
    private String[] cam_names;
    private String[] cam_urls;
    private Form frm_about;
    private String version;
    private Alert alert;
    private Form frm_settings;
    private ChoiceGroup cbo_image;
    private int idx_image;
    private Form frm_help;

    /**
     * Creates a new PSFX object.
     */
    public PSFX() {
        super();
    }

    /**
     * Begins execution of the application.
     */
    public void startApp() {
        // Runs once per instance. A colour value that is not hexadecimal makes parseInt throw
        // NumberFormatException out of startApp.
        if (this.disp == null) {
            // store display reference...
            this.disp = Display.getDisplay(this);
            // read colours from properties file...
            this.back_colour = Integer.parseInt(Config.getValue("CANVAS_BACKGROUND"), 16);
            this.bar_colour = Integer.parseInt(Config.getValue("CANVAS_CAM_LIST"), 16);
            this.border_colour = Integer.parseInt(Config.getValue("CANVAS_CAM_LIST_HIGHLIGHT"), 16);
            this.high_fore_colour = Integer.parseInt(Config.getValue("CANVAS_CAM_LIST_TEXT_HIGH"), 16);
            this.text_colour = Integer.parseInt(Config.getValue("CANVAS_CAM_LIST_TEXT"), 16);
        }

        // pauseApp keeps both threads, so resuming reuses them. They are only recreated after quit
        // has shut them down and cleared the references.
        if (this.get_thread == null) {
            // create thread to handle network access...
            this.get_thread = new HttpGetThread(this, this.getWaitCanvas());
            this.get_thread.start();
        }

        if (this.img_thread == null) {
            // create thread to loa images in the background...
            this.img_thread = new ImageDownloadThread(this, Config.getValue("IMAGE_URL"));
            this.img_thread.start();
        }

        if (this.version == null) {
            // read current version...
            this.version = this.getAppProperty(JAD_VERSION);
        }

        if (this.locale == null) {
            // read the language and country code the device is configured for...
            this.locale = System.getProperty(LOCALE);
        }
        
        // load settings...
        this.loadSettings();

        // The first start shows the splash, whose exit calls exitSplash to fetch the camera list.
        // Later calls only return to the main canvas.
        if (!this.started) {
            // first invocation, show splash then get config data on exit of splash screen...
            this.started = true;
            this.disp.setCurrent(this.getSplash());
        } else {
            // resume...
            this.disp.setCurrent(this.getMain());
        }
    }

    /**
     * Halts execution of the application.
     */
    public void pauseApp() {
        this.addLogEntry("Application paused.");

        // stop threads...
        this.stopGetThread(false);
        this.stopImageThread(false);
    }

    /**
     * Terminates the application.
     */
    public void destroyApp(boolean unconditional) {
    }

    /**
     * Handles all command invocations.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (command == CMD_EXIT) {
            // react to exit command...
            this.quit();
        } else if (command == CMD_CANCEL) {
            // react to cancel command...
            this.stopGetThread(false);
            // With no remembered screen to return to, cancelling ends the application.
            if (this.lastDisplay != null) {
                this.disp.setCurrent(this.lastDisplay);
            } else {
                this.quit();
            }
        } else if (command == CMD_BACK) {
            // react to back command...
            this.disp.setCurrent(this.getMain());
        } else if (command == CMD_SETTINGS) {
            // react to settings command...
            // note: disable polling while the user changes the scaling factor
            this.stopImageThread(false);
            // Settings is only offered on the main canvas, so cam_canvas exists here.
            this.cam_canvas.setAnimating(false);
            this.disp.setCurrent(this.getSettings());
        } else if (command == CMD_HELP) {
            // react to help command...
            this.disp.setCurrent(this.getHelp());
        } else if (command == CMD_ABOUT) {
            // react to about command...
            this.disp.setCurrent(this.getAbout());
        } else if (command == CMD_SAVE) {
            // react to save command...
            this.idx_image = this.cbo_image.getSelectedIndex();
            // changes will take effect immediately...
            this.saveSettings();
            // Nothing here restarts the image thread. The next Select does, through changeCamera.
            this.cam_canvas.setAnimating(false);
            this.cam_canvas.clearImage();
            this.cam_canvas.setScaleMode(this.idx_image);
            this.disp.setCurrent(this.getMain());
        } else if (command == CMD_SELECT) {
            // react to select command...
            this.cam_canvas.clearImage();
            // The canvas supplies the index of the highlighted camera name.
            this.changeCamera(this.cam_canvas.getSelectedIndex());
        } else {
            // unrecognised command...
            this.addLogEntry("Unrecognised command.");
        }
    }

    /**
     * Logging hook; currently discards the entry.
     */
    public void addLogEntry(String entry) {
        // Entries are dropped, so callers gain nothing from building log strings.
    }

    /**
     * Changes the camera currently to be displayed to the specified index.
     */
    public void changeCamera(int index) {
        // Does nothing if the image thread has been shut down by quit.
        if (this.img_thread != null) {
            // shutdown and destroy current thread and image...
            this.stopImageThread(false);

            // disable canvas image display...
            this.cam_canvas.setAnimating(false);

            // set width/height
            this.cam_canvas.updateImageArea();
            String[] vars = new String[2];
            String[] vals = new String[2];
            vars[0] = "width";
            vars[1] = "height";
            vals[0] = Integer.toString(this.cam_canvas.getImageAreaWidth());
            vals[1] = Integer.toString(this.cam_canvas.getImageAreaHeight());
            
            // index must be valid in cam_urls, which is only filled once the camera list has
            // arrived.
            String url = this.cam_urls[index] + StringUtils.buildQueryString(vars, vals);
            this.img_thread.setQuery(url);

            // renabled canvas image display...
            this.cam_canvas.setAnimating(true);

            // created a new thread to load the selected camera image...
            this.img_thread.signalRequest();
        }
    }

    /**
     * Passes the data received from a HTTP get request to the calling object
     * based on the data and request type. Handles all post request actions.
     */
    public void dataReceivedGet(String data, int request_type) {
        // check if data received...
        if ((data != null) && (!data.equals(NO_RESPONSE))) {
            switch (request_type) {
                case 1:
                    // must be request for list of cameras...
                    String[] elems = StringUtils.splitString(data, SEP2, 1);
                    // A missing or unparsable count gives -1, which shows the error alert
                    // instead of the camera list.
                    this.num_cams = StringUtils.parseInt(elems[1], 0);
                    if (this.num_cams > 0) {
                        // create arrays to hold cams...
                        this.cam_names = new String[num_cams];
                        this.cam_urls = new String[num_cams];

                        // extract elements for cams...
                        int idx = 0;
                        // Entries sit at elems[2] through elems[length - 2], and the first and
                        // last elements are skipped. With 6 elements, entries 2 to 4 fill idx 0 to
                        // 2, so the count in elems[1] must be 3, that is elems.length - 3.
                        for (int m = 2; m < elems.length - 1; m++) {
                           
                            String[] nlist = StringUtils.splitString(elems[m], SEP, 1);
                            this.cam_names[idx] = nlist[0];
                            this.cam_urls[idx] = nlist[1];
                           
                            nlist = null;
                            idx++;
                        }
                        elems = null;
                        // switch to main canvas...
                        this.disp.setCurrent(this.getMain());
                    } else {
                        this.showAlert(ERROR, "Error loading cams. Please try again.", AlertType.ERROR, Alert.FOREVER, getMain(), false);
                    }
                    
                    break;

                default:
                
            }
        } else if ((data != null) && (data.equals(NO_RESPONSE))) {
            // cancelled request...
            data = null;
            this.disp.setCurrent(this.getMain());
        } else {
            // A null result is fatal. The alert stays until Exit is chosen, and the null target
            // returns it to the current screen.
            this.showAlert(ERROR, "Error loading cameras cannot connect to Internet. The software must now shut down please try again.",
                    AlertType.ERROR, Alert.FOREVER, null, true);
        }
    }

    /**
     * Executes the specified HTTP get request on the network thread.
     */
    public void executeGetRequest(String url, int type, boolean sync) {
        // Once quit has destroyed the thread, requests are dropped without notice.
        if (this.get_thread != null) {
            // A null url re-signals whatever request was set last.
            if (url != null) {
                this.get_thread.setRequest(url, type, sync);
            }

            // switch to status screen...
            if (sync) {
                this.disp.setCurrent(this.getWaitCanvas());
            }
            this.get_thread.signalRequest();
        }
    }

    /**
     * Initiates the main part of the app, called on exit of splash screen.
     */
    public void exitSplash() {
        // get list of cams...
        if (this.locale != null) {
            // Request type 1 is what dataReceivedGet treats as the camera list. The locale is
            // appended without encoding.
            this.executeGetRequest(Config.getValue("LIST_URL") + "?locale=" + this.locale, 1, true);
        } else {
            this.executeGetRequest(Config.getValue("LIST_URL"), 1, true);
        }
    }

    /**
     * Form for displaying an about screen. This is only constructed initially
     * then reused.
     */
    private Form getAbout() {
        if (this.frm_about == null) {
            this.frm_about = new Form(TITLE);
            this.frm_about.addCommand(CMD_BACK);
            this.frm_about.setCommandListener(this);

            // create spacers for formatting...
            Spacer spacer1 = new Spacer(1, 5);
            // LAYOUT_2 selects the MIDP 2.0 layout rules, and NEWLINE_AFTER keeps each item on its
            // own row. The 5-pixel-high spacers separate the blocks.
            spacer1.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_LEFT);

            Spacer spacer2 = new Spacer(1, 5);
            spacer2.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_LEFT);

            // paragraph...
            StringItem about = new StringItem(TITLE + COLON, ABOUT_US);
            about.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_LEFT);

            // copyright text...
            StringItem copyright = new StringItem(COPYRIGHT1, COPYRIGHT2);
            copyright.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_LEFT);

            // version...
            StringItem str_ver = new StringItem(VERSION, this.version);
            str_ver.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_LEFT);

            // Items appear in this order, with a spacer between each pair of text blocks.
            this.frm_about.append(about);
            this.frm_about.append(spacer1);
            this.frm_about.append(copyright);
            this.frm_about.append(spacer2);
            this.frm_about.append(str_ver);

            about = null;
            copyright = null;
            str_ver = null;
        }
        return this.frm_about;
    }

    /**
     * Form for displaying help text screen. This is only constructed initially
     * then reused.
     */
    private Form getHelp() {
        if (this.frm_help == null) {
            this.frm_help = new Form(TITLE);
            this.frm_help.addCommand(CMD_BACK);
            this.frm_help.setCommandListener(this);
            this.frm_help.append(HELP_TEXT);
        }

        return this.frm_help;
    }

    private ChoiceGroup getImageChoice() {
        // construct group of list items for allowing the user choice of image sizes
        if (this.cbo_image == null) {
            // Each comma-separated entry of CBO_IMAGE becomes one option, and the option position
            // is the stored scale index.
            menu = StringUtils.splitString(CBO_IMAGE, SEP, 1);
            this.cbo_image = new ChoiceGroup(SETTINGS, ChoiceGroup.EXCLUSIVE, menu, null);
            this.cbo_image.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_AFTER);
            // idx_image must be below the number of comma-separated entries in CBO_IMAGE, or
            // setSelectedIndex throws IndexOutOfBoundsException. A stored value is not
            // range-checked.
            this.cbo_image.setSelectedIndex(idx_image, true);
            menu = null;
        }

        return this.cbo_image;
    }

    /**
     * Canvas for displaying camera images. This is only constructed initially
     * for the exit of the splash screen and then reused.
     */
    private Canvas getMain() {
        if (this.cam_canvas == null) {
            // cam_names is handed over only when the canvas is first built, so the camera list
            // must arrive before the first getMain call. Arrays assigned by a later list load are
            // not given to an existing canvas.
            this.cam_canvas = new SlideshowCanvas(this, this.cam_names, this.back_colour, this.bar_colour,
                    this.border_colour, this.text_colour, this.high_fore_colour, this.idx_image,
                    StringUtils.parseInt(Config.getValue("SPLASH_BACK"), 0x10));
            this.cam_canvas.addCommand(CMD_SELECT);
            this.cam_canvas.addCommand(CMD_SETTINGS);
            this.cam_canvas.addCommand(CMD_HELP);
            this.cam_canvas.addCommand(CMD_ABOUT);
            this.cam_canvas.addCommand(CMD_EXIT);
            this.cam_canvas.setCommandListener(this);
        }

        return this.cam_canvas;
    }

    /**
     * Form for specifying app settings. This is only constructed initially
     * then reused.
     */
    private Form getSettings() {
        if (this.frm_settings == null) {
            this.frm_settings = new Form(TITLE);
            this.frm_settings.addCommand(CMD_SAVE);
            this.frm_settings.addCommand(CMD_BACK);
            this.frm_settings.setCommandListener(this);

            this.frm_settings.append(this.getImageChoice());
        }

        return this.frm_settings;
    }

    /**
     * Canvas for displaying the splash screen. This is only constructed
     * initially and then reused.
     */
    private SplashCanvas getSplash() {
        if (this.splash == null) {
            this.splash = new SplashCanvas(this, StringUtils.parseInt(Config.getValue("SPLASH_BACK"), 0x10),
                    StringUtils.parseInt(Config.getValue("SPLASH_FORE"), 0x10));
        }

        return this.splash;
    }

    /**
     * Canvas for displaying status messages when loading data.
     */
    private StatusListener getWaitCanvas() {
        if (this.wait_canvas == null) {
            this.wait_canvas = new StatusListener(this.text_colour, this.back_colour);
            this.wait_canvas.addCommand(CMD_CANCEL);
            this.wait_canvas.setCommandListener(this);
        }

        return this.wait_canvas;
    }

    /**
     * Loads the application settings.
     */
    private final void loadSettings() {
        RecordStore store = null;
        String[] res = null;

        try {
            // attempt to open an existing record store...
            store = RecordStore.openRecordStore(TITLE, true);

            // try to retrieve existing records...
            res = new String[store.getNumRecords()];

            if (store.getNumRecords() == 0) {
                // no existing data, set default...
                this.idx_image = 0;
            } else {
                // convert records to string for processing...
                for (int m = 0; m < res.length; m++) {
                    // RMS record IDs start at 1, so slot m holds record m + 1. Only record 1 is
                    // read, as the scale index.
                    byte[] b = new byte[store.getRecordSize(m + 1)];
                    store.getRecord(m + 1, b, 0);
                    // Decodes with the default charset, matching the getBytes calls in
                    // saveSettings.
                    res[m] = new String(b);
                    b = null;
                }

                this.idx_image = StringUtils.parseInt(res[0], 0);
            }
        } catch (RecordStoreException e) {
            this.addLogEntry("RecordStoreException: " + e.getMessage());

            // set default values...
            this.idx_image = 0;

            // The finally block still closes the store after this return.
            return;
        } finally {
            if (store != null) {
                try {
                    // cclose the record store...
                    store.closeRecordStore();
                } catch (RecordStoreException e) {
                    this.addLogEntry("RecordStoreException: " + e.getMessage());
                }
                store = null;
            }

            res = null;
        }
    }

    /**
     * Quits application clearing down and destroying all objects.
     */
    public void quit() {
        if (this.cam_canvas != null) {
            // stop the slideshow to release system resources..
            this.cam_canvas.setAnimating(false);
            // Animation stops and the closing state is shown before the threads are shut down.
            this.cam_canvas.setShowClosing(true);
        }

        // stop network thread...
        this.stopGetThread(true);
        this.stopImageThread(true);

        // save settings...
        this.saveSettings();

        // closedown MIDlet...
        this.destroyApp(true);
        this.notifyDestroyed();
    }

    /**
     * Saves the application settings.
     */
    private final void saveSettings() {
        RecordStore store = null;

        try {
            // open existing record store...
            store = RecordStore.openRecordStore(TITLE, true);

            // check for existing record...
            if (store.getNumRecords() == 0) {
                // no existing data, so create a new record...
                byte[] record = Integer.toString(this.idx_image).getBytes();
                store.addRecord(record, 0, record.length);
            } else {
                // overwrite the existing record...
                byte[] record = Integer.toString(this.idx_image).getBytes();
                // On an empty store addRecord creates ID 1, so overwriting record 1 keeps a single
                // settings record.
                store.setRecord(1, record, 0, record.length);
            }
        } catch (RecordStoreException e) {
            this.addLogEntry("RecordStoreException: " + e.getMessage());
            return;
        } finally {
            if (store != null) {
                try {
                    // closing the record store...
                    store.closeRecordStore();
                } catch (RecordStoreException e) {
                    this.addLogEntry("RecordStoreException: " + e.getMessage());
                }

                store = null;
            }
        }
    }

    /**
     * Displays an alert with the specified parameters.
     */
    public void showAlert(String title, String message, AlertType type, int msec, Displayable display,
                          boolean quit) {
        try {
            // construct alert...
            if (this.alert == null) {
                this.alert = new Alert(title, message, null, type);
                // The timeout must be positive or Alert.FOREVER. Any other value throws
                // IllegalArgumentException, which is handled below by quitting.
                this.alert.setTimeout(msec);
            } else {
                this.alert.setTitle(title);
                this.alert.setString(message);
                this.alert.setTimeout(msec);
                this.alert.setType(type);
            }

            // Commands added here stay on the reused alert, so later alerts also offer Exit.
            // Setting a listener replaces the alert's default dismiss handling, so the user leaves
            // such an alert only through Exit.
            if (quit) {
                this.alert.setCommandListener(this);
                this.alert.addCommand(CMD_EXIT);
            }

            if (display != null) {
                // The screen shown after the alert must not itself be an Alert, or setCurrent
                // throws IllegalArgumentException.
                this.disp.setCurrent(this.alert, display);
            } else {
                // Without a target, the alert returns to whatever screen is current.
                this.disp.setCurrent(this.alert, this.disp.getCurrent());
            }
        } catch (IllegalArgumentException iae) {
            // Any rejected alert argument ends the application rather than leaving the display
            // unchanged.
            System.out.println("IllegalArgumentException: " + iae.getMessage());
            this.quit();
            return;
        }
    }

    /**
     * Stops and disables the network thread.
     */
    private void stopGetThread(boolean destroy) {
        if (get_thread != null) {
            if (get_thread.isFinished()) {
                // kill request thread request immediately...
                get_thread.abortRequest();
            }

            if (destroy) {
                // abandon clean shutdown...
                get_thread.shutdown();
                // Clearing the reference lets startApp's null check build a fresh thread and stops
                // later requests from reaching this one.
                get_thread = null;
            }
        }
    }

    /**
     * Stops the image background thread.
     */
    private void stopImageThread(boolean destroy) {
        if (this.img_thread != null) {
            if (this.img_thread.isRequested()) {
                // kill request thread request immediately...
                this.img_thread.abortDownload();
            }

            if (destroy) {
                // abandon clean shutdown...
                this.img_thread.shutdown();
                // Clearing the reference makes changeCamera a no-op until startApp builds a new
                // thread.
                this.img_thread = null;
            }
        }
    }

    /**
     * Updates the current image with the specified image bytes.
     */
    public void updateImageData(byte[] data) {
        // Null data leaves the current image on the canvas.
        if (data != null) {
            // create image from bytes...
            if (this.img != null) {
                // let GC discard old image bytes and free up memory reserved...
                this.img = null;
                // Releasing the old image before decoding keeps both from being held in memory at
                // once.
                System.gc();
            }

            // Catching Throwable also covers OutOfMemoryError from a large image. The canvas is
            // then given null.
            try {
                // create new image refernce...
                this.img = Image.createImage(data, 0, data.length);
            } catch (Throwable t) {
                this.addLogEntry("Error updating image: " + t.getMessage());
                this.img = null;
            }

            // update image on canvas...
            this.cam_canvas.setImage(this.img);
        }
    }
}
