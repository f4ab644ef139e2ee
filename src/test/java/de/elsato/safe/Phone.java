/*
 * Boots Safe in a headless MicroEmulator and gives tests user-level actions. The static
 * initializer creates a new home folder under target and points user.home at it, so the emulator
 * keeps its record stores and file system there. Actions that change the UI (commands, alert
 * dismissal, item edits) run on the display's event thread through onEventThread, while reads of
 * the current screen happen on the test thread. waitFor bridges the two by polling every 20 ms for
 * up to 20 seconds.
 */
package de.elsato.safe;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts Safe headless in MicroEmulator, with its records and files in a fresh
 * home folder for this JVM (one per test class), and drives it as a user does.
 */
final class Phone {
    static final File HOME;

    static {
        try {
            // createDirectories makes target if needed, and createTempDirectory adds a uniquely
            // named folder inside it, so records from earlier runs never leak in.
            HOME = Files.createTempDirectory(Files.createDirectories(Paths.get("target")), "home").toFile().getAbsoluteFile();
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
        // These properties must be set before the emulator reads them; the static block runs
        // before start can call Headless.main.
        System.setProperty("user.home", HOME.getPath());
        System.setProperty("java.awt.headless", "true");
    }

    final Safe safe;

    private Phone(Safe safe) {
        this.safe = safe;
    }

    /** Starts Safe as the phone does; a second call is a restart on the same records. */
    static Phone start() throws Exception {
        // Clears the Settings singleton by reflection so the restarted application loads its
        // settings again instead of reusing the previous run's object.
        Field instance = Settings.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null); // a restart begins in a fresh VM
        Object before = MIDletBridge.getCurrentMIDlet();
        // Uses file-based record stores and the system class loader, so Safe is loaded by the same
        // loader as the test; that is what lets the cast to Safe and the Settings reset work.
        Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", Safe.class.getName()});
        Phone phone = new Phone((Safe) MIDletBridge.getCurrentMIDlet());
        if (phone.safe == before) {
            throw new IllegalStateException("Safe did not start");
        }
        phone.waitFor(() -> phone.screen() != null);
        return phone;
    }

    /** Deletes the records of earlier starts. */
    static void clearRecords() {
        // listFiles returns null when the .microemulator folder does not exist yet, hence the
        // empty array in the loop below.
        File[] suites = new File(HOME, ".microemulator").listFiles((dir, name) -> name.startsWith("suite-"));
        for (File suite : suites == null ? new File[0] : suites) {
            for (File store : suite.listFiles()) {
                store.delete();
            }
        }
    }

    /** Starts on no records, sets the root password on the Welcome screen and waits for the list. */
    static Phone startWithPassword(String password) throws Exception {
        clearRecords();
        Phone phone = start();
        phone.type("New root password:", password);
        phone.type("Verify root password:", password);
        phone.press("Ok");
        phone.waitForTitle("Safe");
        return phone;
    }

    File file(String path) {
        // The emulator's file system root maps to this folder, so "c/safe.xml" is the file an
        // export to c/ named safe.xml writes.
        return new File(HOME, ".microemulator/filesystem/" + path);
    }

    /** False once Safe has been destroyed (Exit, automatic logout). */
    boolean running() {
        return MIDletBridge.getMIDletContext(safe) != null;
    }

    private DisplayAccess access() {
        return MIDletBridge.getMIDletAccess(safe).getDisplayAccess();
    }

    <T> T onEventThread(Callable<T> work) throws Exception {
        // The result and any exception cross from the event thread through atomic references, and
        // the latch blocks the test until the work has run. An exception thrown by work is
        // rethrown here.
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> failure = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        safe.getDisplay().callSerially(() -> {
            try {
                result.set(work.call());
            } catch (Exception e) {
                failure.set(e);
            } finally {
                done.countDown();
            }
        });
        done.await();
        if (failure.get() != null) {
            throw failure.get();
        }
        return result.get();
    }

    Displayable screen() {
        return access().getCurrent();
    }

    String title() {
        Displayable screen = screen();
        return screen == null ? null : screen.getTitle();
    }

    /** The alert's text, where an alert is shown, else null. */
    String alert() {
        Displayable screen = screen();
        return screen instanceof Alert ? ((Alert) screen).getString() : null;
    }

    void waitFor(Callable<Boolean> condition) throws Exception {
        // After 20 seconds this fails with the current title and alert text, so a stuck test shows
        // where it stopped.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out on screen " + title() + " / " + alert());
            }
            Thread.sleep(20);
        }
    }

    void waitForTitle(String title) throws Exception {
        waitFor(() -> title.equals(title()));
    }

    String waitForAlert() throws Exception {
        waitFor(() -> alert() != null);
        return alert();
    }

    /** Presses the command and dismisses the warning it shows, back to this screen; returns the warning. */
    String warningOf(String command) throws Exception {
        // The title is taken before pressing, so waitForTitle confirms that dismissing the alert
        // returned to the same form.
        String title = title();
        press(command);
        String warning = waitForAlert();
        dismiss();
        waitForTitle(title);
        return warning;
    }

    /** Waits past the "Processing" alert of Import, Export and Synchronize for the alert that ends them. */
    String waitForOutcome() throws Exception {
        // The first alert of these tasks starts with "Processing"; skipping it returns the success
        // or error alert that follows.
        waitFor(() -> alert() != null && !alert().startsWith("Processing"));
        return alert();
    }

    /** Dismisses the shown alert as its soft key does. */
    void dismiss() throws Exception {
        // Keeps the alert object itself, so the wait ends on any change of screen rather than on a
        // particular title.
        Displayable alert = screen();
        onEventThread(() -> {
            access().commandAction(Alert.DISMISS_COMMAND, alert);
            return null;
        });
        waitFor(() -> screen() != alert);
    }

    /**
     * Returns the first item of the given type whose label equals label. A null label matches an
     * unlabelled item, as with the action and folder choices in CatalogTest.
     */
    private <T extends Item> T item(String label, Class<T> type) {
        Form form = (Form) screen();
        for (int i = 0; i < form.size(); i++) {
            Item item = form.get(i);
            if (type.isInstance(item) && Objects.equals(label, item.getLabel())) {
                return type.cast(item);
            }
        }
        throw new AssertionError("no item " + label + " on " + form.getTitle());
    }

    String text(String label) {
        return item(label, TextField.class).getString();
    }

    void type(String label, String text) throws Exception {
        TextField field = item(label, TextField.class);
        changed(field, () -> field.setString(text));
    }

    /** Selects (or, in a multiple choice, ticks or clears) an element of a ChoiceGroup. */
    void choose(String label, String element, boolean selected) throws Exception {
        ChoiceGroup group = item(label, ChoiceGroup.class);
        for (int i = 0; i < group.size(); i++) {
            if (element.equals(group.getString(i))) {
                int index = i;
                changed(group, () -> group.setSelectedIndex(index, selected));
                return;
            }
        }
        throw new AssertionError("no choice " + element);
    }

    /**
     * Setting a value from code does not notify the ItemStateListener. The form's private
     * fireItemStateListener is therefore invoked by reflection to act like user input, which in
     * SettingsForm, for example, resets the session timer.
     */
    private void changed(Item item, Runnable change) throws Exception {
        Form form = (Form) screen();
        onEventThread(() -> {
            change.run();
            Method fire = Form.class.getDeclaredMethod("fireItemStateListener", Item.class);
            fire.setAccessible(true);
            fire.invoke(form, item);
            return null;
        });
    }

    List<String> commands() throws Exception {
        List<String> labels = new ArrayList<>();
        for (Object command : commandsOf(screen())) {
            labels.add(((Command) command).getLabel());
        }
        return labels;
    }

    private static Vector<?> commandsOf(Displayable screen) throws Exception {
        // The command list is reachable only through the non-public getCommands, hence the
        // reflection.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        return (Vector<?>) commands.invoke(screen);
    }

    /** Fires the current screen's command with this label through the soft-key path. */
    void press(String label) throws Exception {
        Displayable screen = screen();
        for (Object command : commandsOf(screen)) {
            if (label.equals(((Command) command).getLabel())) {
                onEventThread(() -> {
                    // Going through the display's commandAction reaches the screen's own
                    // CommandListener, as a soft key would.
                    access().commandAction((Command) command, screen);
                    return null;
                });
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + screen.getTitle() + ": " + commands());
    }

    List<String> items() {
        javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) screen();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            items.add(list.getString(i));
        }
        return items;
    }

    String selectedItem() {
        javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) screen();
        return list.getString(list.getSelectedIndex());
    }

    /** Selects the list item and presses the select key. */
    void open(String item) throws Exception {
        javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) screen();
        // indexOf gives -1 for an unknown title, and setSelectedIndex rejects that with an
        // exception before anything is fired.
        list.setSelectedIndex(items().indexOf(item), true);
        onEventThread(() -> {
            // SELECT_COMMAND is what an implicit List sends when its select key is pressed.
            access().commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, list);
            return null;
        });
    }

    /** Selects the list item (for Delete). */
    void highlight(String item) {
        javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) screen();
        // Only moves the selection; a later press, such as Delete, acts on it.
        list.setSelectedIndex(items().indexOf(item), true);
    }
}
