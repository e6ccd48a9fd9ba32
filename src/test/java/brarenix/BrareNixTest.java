/*
 * Drives the Caml GUI window end to end through its Swing buttons and menu items, then checks the
 * editor, the output pane, the title and the child processes. setUp builds a visible window and
 * finds the editor and output components by type, and the button and menuItem helpers find
 * controls by their labels. Actions that open a modal dialog are started with clickLater, and the
 * dialog is then answered on the event thread by answer or choose, which both end with flush so
 * the rest of the action has run before any assertion. Caml answers asynchronously, so
 * waitForOutput and waitForEnd poll against TIMEOUT. tearDown stops a running Caml and disposes
 * every window.
 */
package brarenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;
import javax.swing.text.StyleConstants;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each test builds the window as main does, with stubs/camllight first on the PATH, and drives it
 * through its own buttons and menus. Caml's answers are awaited by polling the output pane.
 */
public class BrareNixTest
{
    /**
     * Deadline in milliseconds for every polling helper: 60000 ms is one minute before a test
     * fails.
     */
    private static final long TIMEOUT = 60000;

    /**
     * Gives each test its own empty directory for the files it saves and opens, removed after the
     * test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private BrareNix window;
    private JTextPane editor;
    private JTextArea output;
    /**
     * What an action started by clickLater threw, which Swing would only print.
     */
    private volatile RuntimeException thrown;

    @Before
    public void setUp() throws Exception
    {
        window = new BrareNix();
        window.setVisible(true);
        // With a null text, find returns the first component of the type in depth-first order, so
        // the first JTextPane is taken as the editor and the first JTextArea as the output pane.
        editor = find(window.getContentPane(), JTextPane.class, null);
        output = find(window.getContentPane(), JTextArea.class, null);
    }

    @After
    public void tearDown() throws Exception
    {
        // The tests expect Stop to be enabled only while Caml runs, so this ends a live Caml
        // before the windows go.
        if(button("Stop").isEnabled())
        {
            click(button("Stop"));
        }
        // Also closes what a failed test left open, so that the next test starts clean.
        for(Window w : Window.getWindows())
        {
            w.dispose();
        }
    }

    @Test
    public void startShowsCamlBanner()
    {
        assertEquals("Caml GUI", window.getTitle());
        // The output is read at once with no polling, so the banner must already be there when
        // setUp returns; the message argument prints the whole output on failure.
        assertTrue(output.getText(), output.getText().contains("OCaml version"));
    }

    @Test
    public void compilerSendsPhraseAtCaretOrSelection() throws Exception
    {
        setText("let a = 2;;\nlet b = a * 21;;");
        // An empty selection at offset 3 lies inside the first phrase; offset 15 is three
        // characters into the second line, since the first line and its newline take 12.
        caret(3, 3);
        click(button("Compiler"));
        waitForOutput("val a : int = 2");
        caret(15, 15);
        click(menuItem("Compiler"));
        waitForOutput("val b : int = 42");

        // The selection is sent as it stands, not the whole phrase around it.
        setText("let u = 5 + 6;;");
        // "let u = " is 8 characters and "5 + 6;;" is 7 more, so the range 8 to 15 selects exactly
        // "5 + 6;;".
        caret(8, 15);
        click(button("Compiler"));
        waitForOutput("- : int = 11");

        // Without ";;" the message is expected as soon as the synchronous click returns, with no
        // polling.
        setText("let v = 1");
        click(button("Compiler"));
        assertTrue(output.getText().contains("Double point virgule manquant"));
    }

    @Test
    public void parseCommandRules()
    {
        // The text is 23 characters long. Position 13 lies in the second phrase, whose result
        // begins with the newline after the first ";;". Position 11, just after the first ";;",
        // still gives the first phrase.
        assertEquals("\nlet b = 2;;", window.parseCommand("let a = 1;;\nlet b = 2;;", 13));
        assertEquals("let a = 1;;", window.parseCommand("let a = 1;;\nlet b = 2;;", 11));
        // A ";;" inside a comment does not cut the phrase.
        assertEquals("(* a;; *) let a = 1;;", window.parseCommand("(* a;; *) let a = 1;;", 15));

        // Unbalanced comment markers, and text with no ";;" at all, give an empty string; the two
        // marker cases also write a French message to the output pane.
        assertEquals("", window.parseCommand("let a = 1 *);;", 3));
        assertTrue(output.getText().contains("\"*)\" présent mais pas de \"(*\""));
        assertEquals("", window.parseCommand("(* let a = 1;;", 3));
        assertTrue(output.getText().contains("\"(*\" présent mais pas de \"*)\""));
        assertEquals("", window.parseCommand("a", 0));
    }

    @Test
    public void stopEndsCamlBusyOrEnded() throws Exception
    {
        // Every descendant of the test's JVM is taken as Caml; the list must not be empty, which
        // shows Caml was started.
        List<ProcessHandle> caml = ProcessHandle.current().descendants().collect(Collectors.toList());
        assertFalse(caml.isEmpty());
        // A computation that prints nothing holds the reader thread in its read.
        setText("while true do () done;;");
        click(button("Compiler"));
        // Queued without waiting; a RuntimeException from it is kept in thrown.
        clickLater(button("Stop"));
        waitForOutput("Éxecution de CamlLight interrompu");

        // After Stop, only Relancer Caml is enabled among the three buttons.
        assertTrue(button("Relancer Caml").isEnabled());
        assertFalse(button("Stop").isEnabled());
        assertFalse(button("Compiler").isEnabled());
        // Passes only when every process collected before the Stop has ended.
        waitForEnd(caml);

        // Caml that has ended by itself can still be stopped, and then restarted.
        click(button("Relancer Caml"));
        // Collected again because the restarted Caml runs in new processes.
        caml = ProcessHandle.current().descendants().collect(Collectors.toList());
        // Makes Caml end on its own; the Stop that follows must still succeed and enable Relancer
        // Caml.
        setText("exit 0;;");
        click(button("Compiler"));
        waitForEnd(caml);
        click(button("Stop"));
        assertTrue(button("Relancer Caml").isEnabled());
    }

    @Test
    public void relancerStartsFreshCaml() throws Exception
    {
        setText("let gardee = 3;;");
        click(button("Compiler"));
        waitForOutput("val gardee");
        click(button("Stop"));
        click(button("Relancer Caml"));

        // A limit of -1 keeps trailing empty pieces, so pieces minus one counts the occurrences:
        // "xOCaml versionyOCaml version" splits into 3 pieces, giving 2 banners, one from the
        // first Caml and one from the second.
        assertEquals(2, output.getText().split("OCaml version", -1).length - 1);
        assertFalse(button("Relancer Caml").isEnabled());
        assertTrue(button("Stop").isEnabled());
        assertTrue(button("Compiler").isEnabled());
        setText("gardee;;");
        click(button("Compiler"));
        // The new Caml keeps no binding from the earlier session.
        waitForOutput("Unbound value gardee");

        // Stop ends the new Caml, not the first one.
        List<ProcessHandle> caml = ProcessHandle.current().descendants().collect(Collectors.toList());
        setText("while true do () done;;");
        click(button("Compiler"));
        clickLater(button("Stop"));
        // Uses the processes collected after the restart, so the first Caml's processes play no
        // part.
        waitForEnd(caml);
    }

    @Test
    public void syntaxColorMarksKeywords() throws Exception
    {
        setText("let x = 1;;");
        // Lets the queued colouring run before the attributes are read.
        flush();
        // Offset 0 lies in the keyword "let" and offset 4 in the name "x".
        AttributeSet let = editor.getStyledDocument().getCharacterElement(0).getAttributes();
        AttributeSet x = editor.getStyledDocument().getCharacterElement(4).getAttributes();
        assertEquals(Color.blue, StyleConstants.getForeground(let));
        assertTrue(StyleConstants.isBold(let));
        assertEquals(Color.black, StyleConstants.getForeground(x));
        assertFalse(StyleConstants.isBold(x));
    }

    @Test
    public void enregistrerSousWritesChosenFile() throws Exception
    {
        File file = new File(folder.getRoot(), "essai.ml");
        setText("let a = 1;;");
        clickLater(menuItem("Enregistrer sous"));
        // Cancelling the chooser must throw nothing and leave the title unchanged.
        choose(null);
        assertNull(thrown);
        assertEquals("Caml GUI", window.getTitle());

        clickLater(menuItem("Enregistrer sous"));
        choose(file);

        assertEquals("let a = 1;;", read(file));
        // A successful save puts the file name after the program name in the title.
        assertEquals("Caml GUI - essai.ml", window.getTitle());
        assertTrue(output.getText().contains("Fichier enregistré"));
    }

    @Test
    public void enregistrerAsksOnceThenOverwrites() throws Exception
    {
        File file = new File(folder.getRoot(), "essai.ml");
        setText("let a = 1;;");
        clickLater(menuItem("Enregistrer"));
        // With no known path, the first Enregistrer opens the chooser.
        choose(file);
        assertEquals("let a = 1;;", read(file));

        // The path is known now: the file is written at once, with no chooser.
        setText("let a = 2;;");
        clickLater(menuItem("Enregistrer"));
        // No dialog opens here, so flush alone waits for the queued click to finish writing.
        flush();
        assertEquals("let a = 2;;", read(file));
    }

    @Test
    public void ouvrirLoadsFileAndRestartsCaml() throws Exception
    {
        File file = folder.newFile("deux.ml");
        Files.write(file.toPath(), "let a = 1;;\nlet b = 2;;".getBytes(StandardCharsets.UTF_8));
        setText("let marque = 4;;");
        click(button("Compiler"));
        waitForOutput("val marque");

        clickLater(menuItem("Ouvrir"));
        // Ouvrir first asks whether to save; No skips saving and goes on to the chooser.
        answer(JOptionPane.NO_OPTION);
        choose(null);
        assertNull(thrown);
        assertEquals("let marque = 4;;", editor.getText());

        clickLater(menuItem("Ouvrir"));
        answer(JOptionPane.NO_OPTION);
        choose(file);

        // The loaded text is expected to end in a newline that the file lacks.
        assertEquals("let a = 1;;\nlet b = 2;;\n", editor.getText());
        assertEquals("Caml GUI - deux.ml", window.getTitle());
        // The banner is present and the old binding is absent, so the output was replaced by a
        // fresh Caml's.
        assertTrue(output.getText().contains("OCaml version"));
        assertFalse(output.getText().contains("marque"));
    }

    @Test
    public void nouveauClearsOnNoAndKeepsAllOnCancel() throws Exception
    {
        setText("let marque = 4;;");
        click(button("Compiler"));
        waitForOutput("val marque");
        String before = output.getText();

        clickLater(menuItem("Nouveau"));
        // Cancel must leave the editor and the output unchanged, character for character.
        answer(JOptionPane.CANCEL_OPTION);
        assertEquals("let marque = 4;;", editor.getText());
        assertEquals(before, output.getText());

        // Yes, then Cancel in the save chooser: nothing saved, so nothing is cleared.
        clickLater(menuItem("Nouveau"));
        answer(JOptionPane.YES_OPTION);
        choose(null);
        assertNull(thrown);
        assertEquals("let marque = 4;;", editor.getText());

        clickLater(menuItem("Nouveau"));
        // No discards the text without saving: the editor is empty, the title is reset and a fresh
        // Caml replaces the old output.
        answer(JOptionPane.NO_OPTION);
        assertEquals("", editor.getText());
        assertEquals("Caml GUI", window.getTitle());
        assertTrue(output.getText().contains("OCaml version"));
        assertFalse(output.getText().contains("marque"));
    }

    @Test
    public void quitterCancelledKeepsCamlRunning() throws Exception
    {
        clickLater(menuItem("Quitter"));
        answer(JOptionPane.CANCEL_OPTION);
        // Yes, then Cancel in the save chooser, saves nothing and leaves the program open too.
        clickLater(menuItem("Quitter"));
        answer(JOptionPane.YES_OPTION);
        choose(null);
        assertNull(thrown);

        // The window is not disposed, and Caml still answers a new phrase.
        assertTrue(window.isDisplayable());
        setText("let vivant = 1;;");
        click(button("Compiler"));
        waitForOutput("val vivant : int = 1");
    }

    @Test
    public void aideAndAProposShowTheirText() throws Exception
    {
        // Each pair holds a menu item's label and the text its dialog must start with.
        String[][] expected = {{"Aide", "Le bouton \"Compiler\""}, {"À propos", "Caml GUI est une application"}};
        for(String[] item : expected)
        {
            // click waits for the action to finish, so these dialogs must not block the event
            // thread.
            click(menuItem(item[0]));
            JTextPane text = waitForShowing(JTextPane.class);
            JDialog dialog = (JDialog) SwingUtilities.getWindowAncestor(text);
            // Disposed before the assertions, so the search for the next item's pane cannot find
            // this dialog again; its title stays readable after disposal.
            dialog.dispose();
            assertEquals("Caml GUI  v 0.6", dialog.getTitle());
            assertTrue(text.getText(), text.getText().startsWith(item[1]));
        }
    }

    @Test
    public void fileErrorsAreReported()
    {
        // Writing to a directory fails and returns 0; loading a missing path gives an empty array,
        // and a null path gives null.
        assertEquals(0, window.saveToFile(folder.getRoot(), "x"));
        assertTrue(output.getText().contains("Erreur lors de l'enregistrement du fichier"));
        assertEquals(0, window.from_file_to_string(new File(folder.getRoot(), "absent").getPath()).length);
        assertTrue(output.getText().contains("Erreur lors du chargement du fichier"));
        assertNull(window.from_file_to_string(null));
    }

    private void waitForOutput(String text) throws InterruptedException
    {
        long end = System.currentTimeMillis() + TIMEOUT;
        while(!output.getText().contains(text))
        {
            if(System.currentTimeMillis() > end)
            {
                fail("\"" + text + "\" absent de la sortie :\n" + output.getText());
            }
            // Polls every 50 ms until the text appears or the deadline passes.
            Thread.sleep(50);
        }
    }

    private static void waitForEnd(List<ProcessHandle> caml) throws InterruptedException
    {
        long end = System.currentTimeMillis() + TIMEOUT;
        while(caml.stream().anyMatch(ProcessHandle::isAlive))
        {
            // Fails once the deadline has passed while any collected process is still alive.
            assertTrue("Caml tourne encore", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    /**
     * Polls the showing dialogs for a component of the given type, such as the JOptionPane or the
     * JFileChooser that the program opens.
     */
    private <T extends Component> T waitForShowing(Class<T> type) throws InterruptedException
    {
        long end = System.currentTimeMillis() + TIMEOUT;
        while(System.currentTimeMillis() < end)
        {
            for(Window w : Window.getWindows())
            {
                // Only showing JDialogs are searched, which is where the option panes and file
                // choosers appear.
                T found = w instanceof JDialog && w.isShowing() ? find(w, type, null) : null;
                if(found != null)
                {
                    return found;
                }
            }
            Thread.sleep(50);
        }
        fail("Aucun " + type.getSimpleName() + " affiché");
        // fail always throws, so this return only satisfies the compiler.
        return null;
    }

    /**
     * Answers the program's "Sauvegarder ?" question, then lets the action go on to its end.
     */
    private void answer(final int choice) throws Exception
    {
        final JOptionPane pane = waitForShowing(JOptionPane.class);
        onEdt(new Runnable()
        {
            public void run()
            {
                // Setting the value closes the dialog opened by JOptionPane's show methods, which
                // then return this option.
                pane.setValue(Integer.valueOf(choice));
            }
        });
        // Lets the action go on past the closed dialog, for instance into a file chooser.
        flush();
    }

    /**
     * Picks the file in the program's chooser, or cancels it when file is null, then lets the
     * action go on to its end.
     */
    private void choose(final File file) throws Exception
    {
        final JFileChooser chooser = waitForShowing(JFileChooser.class);
        onEdt(new Runnable()
        {
            public void run()
            {
                if(file == null)
                {
                    // Makes the chooser's show method return CANCEL_OPTION; approveSelection below
                    // makes it return APPROVE_OPTION with the set file.
                    chooser.cancelSelection();
                    return;
                }
                chooser.setSelectedFile(file);
                chooser.approveSelection();
            }
        });
        flush();
    }

    private static String read(File file) throws Exception
    {
        // Decodes as UTF-8, the same charset the tests use to write their files.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static <T extends Component> T find(Container root, Class<T> type, String text)
    {
        for(Component c : root.getComponents())
        {
            // A given text is compared through an AbstractButton cast, so text is only passed for
            // button types; a null text matches the first component of the type.
            if(type.isInstance(c) && (text == null || text.equals(((AbstractButton) c).getText())))
            {
                return type.cast(c);
            }
            // Depth-first: a component's children are searched before its later siblings.
            T found = c instanceof Container ? find((Container) c, type, text) : null;
            if(found != null)
            {
                return found;
            }
        }
        return null;
    }

    private JButton button(String text)
    {
        return find(window.getContentPane(), JButton.class, text);
    }

    private JMenuItem menuItem(String text)
    {
        // Only items directly in each top-level menu are compared, and null is returned when no
        // label matches.
        for(int i = 0; i < window.getJMenuBar().getMenuCount(); i++)
        {
            JMenu menu = window.getJMenuBar().getMenu(i);
            for(int j = 0; j < menu.getItemCount(); j++)
            {
                if(menu.getItem(j).getText().equals(text))
                {
                    return menu.getItem(j);
                }
            }
        }
        return null;
    }

    private static void onEdt(Runnable task) throws Exception
    {
        // Runs the task on the event thread and waits; an exception inside it reaches the test
        // wrapped in an InvocationTargetException.
        SwingUtilities.invokeAndWait(task);
    }

    /**
     * Returns once the Swing tasks queued so far, such as the colouring or the rest of an action
     * whose dialog has just closed, have run.
     */
    private static void flush() throws Exception
    {
        // The event queue is first in, first out, so when this empty task runs, everything queued
        // before it has already run.
        onEdt(new Runnable()
        {
            public void run()
            {
            }
        });
    }

    private static void click(final AbstractButton b) throws Exception
    {
        onEdt(new Runnable()
        {
            public void run()
            {
                // doClick runs the listeners on the event thread, so click returns only after the
                // action has ended.
                b.doClick();
            }
        });
    }

    /**
     * For the actions that open a modal dialog, which a synchronous click would wait on.
     */
    private void clickLater(final AbstractButton b)
    {
        // Returns at once; the modal dialog then pumps events itself, so the tasks sent by answer
        // and choose still run.
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                try
                {
                    b.doClick();
                }
                catch(RuntimeException e)
                {
                    // Kept for the test thread to assert on; volatile makes the value visible
                    // across threads.
                    thrown = e;
                }
            }
        });
    }

    private void setText(final String text) throws Exception
    {
        onEdt(new Runnable()
        {
            public void run()
            {
                editor.setText(text);
            }
        });
    }

    private void caret(final int start, final int end) throws Exception
    {
        onEdt(new Runnable()
        {
            public void run()
            {
                // With start equal to end this only places the caret; otherwise it selects the
                // range from start to end.
                editor.select(start, end);
            }
        });
    }
}
