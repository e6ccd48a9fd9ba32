package brarenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Each test builds the window as main does, with stubs/camllight first on the PATH, and drives it
 * through its own buttons and menus. Caml's answers are awaited by polling the output pane.
 */
public class BrareNixTest
{
    private static final long TIMEOUT = 60000;

    private BrareNix window;
    private JTextPane editor;
    private JTextArea output;

    @Before
    public void setUp() throws Exception
    {
        window = new BrareNix();
        window.setVisible(true);
        editor = find(window.getContentPane(), JTextPane.class, null);
        output = find(window.getContentPane(), JTextArea.class, null);
    }

    @After
    public void tearDown() throws Exception
    {
        if(button("Stop").isEnabled())
        {
            click(button("Stop"));
        }
        window.dispose();
    }

    @Test
    public void startShowsCamlBanner()
    {
        assertEquals("Caml GUI", window.getTitle());
        assertTrue(output.getText(), output.getText().contains("OCaml version"));
    }

    @Test
    public void compilerSendsPhraseAtCaretOrSelection() throws Exception
    {
        setText("let a = 2;;\nlet b = a * 21;;");
        caret(3, 3);
        click(button("Compiler"));
        waitForOutput("val a : int = 2");
        caret(15, 15);
        click(menuItem("Compiler"));
        waitForOutput("val b : int = 42");

        // The selection is sent as it stands, not the whole phrase around it.
        setText("let u = 5 + 6;;");
        caret(8, 15);
        click(button("Compiler"));
        waitForOutput("- : int = 11");

        setText("let v = 1");
        click(button("Compiler"));
        assertTrue(output.getText().contains("Double point virgule manquant"));
    }

    @Test
    public void parseCommandRules()
    {
        assertEquals("\nlet b = 2;;", window.parseCommand("let a = 1;;\nlet b = 2;;", 13));
        assertEquals("let a = 1;;", window.parseCommand("let a = 1;;\nlet b = 2;;", 11));
        // A ";;" inside a comment does not cut the phrase.
        assertEquals("(* a;; *) let a = 1;;", window.parseCommand("(* a;; *) let a = 1;;", 15));

        assertEquals("", window.parseCommand("let a = 1 *);;", 3));
        assertTrue(output.getText().contains("\"*)\" présent mais pas de \"(*\""));
        assertEquals("", window.parseCommand("(* let a = 1;;", 3));
        assertTrue(output.getText().contains("\"(*\" présent mais pas de \"*)\""));
        assertEquals("", window.parseCommand("a", 0));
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
                T found = w instanceof JDialog && w.isShowing() ? find(w, type, null) : null;
                if(found != null)
                {
                    return found;
                }
            }
            Thread.sleep(50);
        }
        fail("Aucun " + type.getSimpleName() + " affiché");
        return null;
    }

    private static <T extends Component> T find(Container root, Class<T> type, String text)
    {
        for(Component c : root.getComponents())
        {
            if(type.isInstance(c) && (text == null || text.equals(((AbstractButton) c).getText())))
            {
                return type.cast(c);
            }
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
        SwingUtilities.invokeAndWait(task);
    }

    private static void click(final AbstractButton b) throws Exception
    {
        onEdt(new Runnable()
        {
            public void run()
            {
                b.doClick();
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
                editor.select(start, end);
            }
        });
    }
}
