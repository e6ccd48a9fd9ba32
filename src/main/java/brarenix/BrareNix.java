/*
 * Runs a Caml Light interpreter as a child process behind a two-pane Swing editor. The phrase at
 * the caret, or the selected text, is written to the interpreter's standard input, and a
 * background thread copies its merged output line by line into the read-only lower pane. The
 * constructor builds the window and menus, starts the process, reads its first two output lines
 * itself, then starts the reader thread; Stop ends the process and Relancer Caml starts a fresh
 * one, swapping which of the three buttons are enabled. The process, its streams, the shared line
 * field and the stop flag are instance fields that start, stop, restart and closeApp replace or
 * close. File menu actions move the editor text through saveToFile and from_file_to_string, with
 * filePath naming the current file, and each edit reruns keyword highlighting.
 */
package brarenix;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileSystemView;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * Window and controller in one; the anonymous listeners and inner classes work directly on its
 * fields, so they all see whichever process and streams were started last.
 */
public class BrareNix extends JFrame
{
    /**
     * Content pane: the split pane fills the center and the button bar sits at the bottom.
     */
    private JPanel panelMain = new JPanel(new BorderLayout());
    
    private JPanel panelTop = new JPanel(new BorderLayout());
    private JPanel panelMid = new JPanel(new BorderLayout());
    private JPanel panelBottom = new JPanel();
    
    /**
     * Editor above, interpreter output below, with a divider the user can drag.
     */
    private JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, panelTop, panelMid);
    
    private JButton compilButton = new JButton("Compiler");
    private JButton stopButton = new JButton("Stop");
    /**
     * Disabled while an interpreter runs; Stop enables it and its own handler disables it again.
     */
    private JButton newInstanceButton = new JButton("Relancer Caml");
    
    private JTextPane textPaneInput = new JTextPane();
    private JTextArea textPaneOutput = new JTextArea();
    private JScrollPane scrollInput = new JScrollPane(textPaneInput);
    private JScrollPane scrollOutput = new JScrollPane(textPaneOutput);
    
    private JMenuBar menuBar = new JMenuBar();
    private JMenu fichier = new JMenu("Fichier");
    private JMenu interrogation = new JMenu("?");
    private JMenuItem compilMenu = new JMenuItem("Compiler");
    private JMenuItem nouveau = new JMenuItem("Nouveau");
    private JMenuItem ouvrir = new JMenuItem("Ouvrir");
    private JMenuItem enregistrer = new JMenuItem("Enregistrer");
    private JMenuItem enregistrerSous = new JMenuItem("Enregistrer sous");
    private JMenuItem quitter = new JMenuItem("Quitter");
    private JMenuItem aide = new JMenuItem("Aide");
    private JMenuItem aPropos = new JMenuItem("À propos");
    
    /**
     * Current interpreter's pipes and their buffered wrappers; the constructor and the restart
     * handler reassign all of them, and Stop and closeApp close them.
     */
    private OutputStream stdin;
    /**
     * Because the builder merges error output into standard output, this stream carries nothing of
     * its own and is only closed.
     */
    private InputStream stderr;
    private InputStream stdout;
    private BufferedReader reader;
    private BufferedWriter writer;    
    private Process process;
   
    /**
     * Last line read from the interpreter; written by the constructor, the restart handler and the
     * reader thread, and set to null by from_file_to_string when a load fails.
     */
    private String line;
    private GetCamlOutput getCamlOutput;
    
    /**
     * Set by Stop and closeApp, cleared by restart; the reader thread tests it after each line it
     * reads.
     */
    private boolean stop = false;
    
    /**
     * Absolute path of the file last saved or opened, or null; Save writes straight to it, and New
     * and Open test it after saving to tell whether a save happened.
     */
    private String filePath = null;
    
    /**
     * Base window title, also used by the dialogs; a saved or opened file's name is appended after
     * " - ".
     */
    private String title = "Caml GUI";
    private String version = "0.6";
    private String system = "Windows";
    
    /**
     * The IOException of starting Caml is caught below, where a message is shown and the program
     * exits.
     */
    public BrareNix() throws IOException
    {
        setTitle(title);
        setSize(700, 400);
        setResizable(true);
        setMinimumSize(new Dimension(400, 300));
        setLocationRelativeTo(null);
        // Closing the window is routed to closeApp, whose Cancel choice keeps the window open.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowClosing(WindowEvent e)
            {
                closeApp();
            }
        });        

        setContentPane(panelMain);
        setJMenuBar(menuBar);
        panelBottom.add(newInstanceButton);
        panelBottom.add(stopButton);        
        panelBottom.add(compilButton);
        panelMid.add(scrollOutput, BorderLayout.CENTER);
        // Taken after setSize, so the editor pane keeps at least two fifths of 400, that is 160
        // pixels, of height when the divider is dragged.
        panelTop.setMinimumSize(new Dimension(getWidth(), (getHeight()*2)/5));        
        panelTop.add(scrollInput, BorderLayout.CENTER);
        panelMain.add(split, BorderLayout.CENTER);
        panelMain.add(panelBottom, BorderLayout.SOUTH);
        scrollOutput.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        scrollInput.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        textPaneOutput.setEditable(false);
        textPaneInput.setFont(new Font("Monospaced", Font.PLAIN, 12));
        textPaneOutput.setFont(new Font("Monospaced", Font.PLAIN, 12));
  
        // Any insertion or removal, including setText from New and Open, recolors the whole text;
        // changedUpdate is left empty because the highlighting's own attribute changes arrive
        // through it and would otherwise restart it endlessly.
        textPaneInput.getDocument().addDocumentListener(new DocumentListener()
        {
            @Override
            public void insertUpdate(DocumentEvent de)
            {
                new SyntaxColor(textPaneInput);
            }

            @Override
            public void removeUpdate(DocumentEvent de)
            {
                new SyntaxColor(textPaneInput);
            }

            @Override
            public void changedUpdate(DocumentEvent de){}
        });
        
        // Gestion du menu
        fichier.add(compilMenu); 
        fichier.add(nouveau);
        fichier.add(ouvrir);
        fichier.add(enregistrer);
        fichier.add(enregistrerSous);
        fichier.add(quitter);
        fichier.setMnemonic(KeyEvent.VK_F);
        // Ctrl+Enter sends the current phrase through the compile button's handler.
        compilMenu.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.CTRL_MASK));
        nouveau.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, InputEvent.CTRL_MASK));
        ouvrir.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, InputEvent.CTRL_MASK));
        enregistrer.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_MASK));
        enregistrerSous.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK));        
        interrogation.add(aide);
        interrogation.add(aPropos);
        
        compilMenu.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent event)
            {
                // doClick goes through the button's model, which ignores presses while the button
                // is disabled, so after Stop this menu item and Ctrl+Enter do nothing until a
                // restart.
                compilButton.doClick();
            }
        });  
        
        quitter.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent event)
            {
                closeApp();
            }    
        });

        aide.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent event)
            {
                // Help and About make themselves visible in their constructors, so creating one is
                // enough to show it.
                new Help(null);            
            }    
        });        
        
        aPropos.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent event)
            {
                new About(null);            
            }    
        });        
        
        enregistrerSous.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent ae)
            {
                // The chooser opens in the platform's home directory.
                FileSystemView vueSysteme = FileSystemView.getFileSystemView();
                File home = vueSysteme.getHomeDirectory();
                JFileChooser homeChooser = new JFileChooser(home);
                int result = homeChooser.showSaveDialog(null) == JFileChooser.APPROVE_OPTION ? saveToFile(homeChooser.getSelectedFile(), textPaneInput.getText()) : 0;
                // saveToFile returns 1 on success and 0 on failure, and nothing is written when the
                // chooser is cancelled; the path and title change only on success.
                if(result == 1)
                {
                    filePath = homeChooser.getSelectedFile().getAbsolutePath();
                    setTitle(title + " - " + homeChooser.getSelectedFile().getName());
                    textPaneOutput.setText(textPaneOutput.getText()+ "\n*********************\nFichier enregistré\n*********************\n");
                    // The output pane is made editable just long enough to move its caret to the
                    // end, which scrolls the new message into view; the same three steps follow
                    // every message appended in this class.
                    textPaneOutput.setEditable(true);
                    textPaneOutput.setCaretPosition(textPaneOutput.getDocument().getLength());       
                    textPaneOutput.setEditable(false);
                }
            }
        });
        
        enregistrer.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent ae)
            {
                // With a known file the text is written without a dialog; otherwise this is the
                // same flow as Save As.
                if(filePath != null)
                {
                    if(saveToFile(new File(filePath), textPaneInput.getText()) == 1)
                    {
                        textPaneOutput.setText(textPaneOutput.getText()+ "\n*********************\nFichier enregistré\n*********************\n");
                        textPaneOutput.setEditable(true);
                        textPaneOutput.setCaretPosition(textPaneOutput.getDocument().getLength());       
                        textPaneOutput.setEditable(false);
                    }
                }
                else
                {
                    FileSystemView vueSysteme = FileSystemView.getFileSystemView();
                    File home = vueSysteme.getHomeDirectory();
                    JFileChooser homeChooser = new JFileChooser(home);
                    int result = homeChooser.showSaveDialog(null) == JFileChooser.APPROVE_OPTION ? saveToFile(homeChooser.getSelectedFile(), textPaneInput.getText()) : 0;
                    if(result == 1)
                    {
                        filePath = homeChooser.getSelectedFile().getAbsolutePath();
                        setTitle(title + " - " + homeChooser.getSelectedFile().getName());
                        textPaneOutput.setText(textPaneOutput.getText()+ "\n*********************\nFichier enregistré\n*********************\n");
                        textPaneOutput.setEditable(true);
                        textPaneOutput.setCaretPosition(textPaneOutput.getDocument().getLength());       
                        textPaneOutput.setEditable(false);
                    }
                }
            }
        });

        nouveau.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent ae)
            {
                // Yes, No and Cancel; closing the dialog returns a value that matches neither
                // branch, so nothing happens.
                int choice = JOptionPane.showConfirmDialog(null, "Voulez-vous sauvegarder votre travail ?", "Sauvegarder ?", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
                if(choice == JOptionPane.YES_OPTION)
                {
                    // Saves first, which may open a chooser when no path is set yet, then clears
                    // everything; when that chooser saved nothing, nothing is cleared.
                    enregistrer.doClick();
                    if(filePath == null)
                    {
                        return;
                    }
                    textPaneInput.setText("");
                    // Stop runs before the output is cleared, so its interruption message is
                    // wiped, and the restart then prints the new interpreter's first lines into
                    // the empty pane.
                    stopButton.doClick();
                    textPaneOutput.setText("");
                    newInstanceButton.doClick();
                    setTitle(title);
                    // The file is forgotten only after the save above has used it, so the next
                    // Save asks for a name.
                    filePath = null;
                }
                else if(choice == JOptionPane.NO_OPTION)
                {
                    textPaneInput.setText("");
                    stopButton.doClick();
                    textPaneOutput.setText("");
                    newInstanceButton.doClick();
                    setTitle(title);
                    filePath = null;
                }
            }
        });

        ouvrir.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent ae)
            {
                int choice = JOptionPane.showConfirmDialog(null, "Voulez-vous sauvegarder votre travail ?", "Sauvegarder ?", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
                if(choice == JOptionPane.YES_OPTION)
                {
                    // As in New, Yes saves first and gives up when no file was saved.
                    enregistrer.doClick();
                    if(filePath == null)
                    {
                        return;
                    }
                    FileSystemView vueSysteme = FileSystemView.getFileSystemView();
                    File home = vueSysteme.getHomeDirectory();
                    JFileChooser homeChooser = new JFileChooser(home);
                    // Cancelling here leaves the editor, the interpreter and the just-saved path
                    // untouched.
                    if(homeChooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION)
                    {
                        return;
                    }
                    // The path is taken before the file is read.
                    filePath = homeChooser.getSelectedFile().getAbsolutePath();

                    String tmp = "";
                    String[] lines = from_file_to_string(homeChooser.getSelectedFile().getAbsolutePath());
                    if(lines != null)
                    {
                        for (String str : lines)
                        {
                            // Each line is rejoined with "\n", readLine having dropped line ends,
                            // so "a\r\nb" in the file becomes "a\nb\n" in the editor, with a
                            // newline after the last line.
                            tmp = tmp + str + "\n";
                        }
                        textPaneInput.setText(tmp);
                        setTitle(title + " - " + homeChooser.getSelectedFile().getName());
                    }
                    
                    // The interpreter is restarted for the loaded file, so definitions from the
                    // previous text do not carry over.
                    stopButton.doClick();
                    textPaneOutput.setText("");
                    newInstanceButton.doClick();
                }
                else if(choice == JOptionPane.NO_OPTION)
                {
                    FileSystemView vueSysteme = FileSystemView.getFileSystemView();
                    File home = vueSysteme.getHomeDirectory();
                    JFileChooser homeChooser = new JFileChooser(home);
                    if(homeChooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION)
                    {
                        return;
                    }
                    String tmp = "";
                    filePath = homeChooser.getSelectedFile().getAbsolutePath();
                    
                    String[] lines = from_file_to_string(homeChooser.getSelectedFile().getAbsolutePath());
                    if(lines != null)
                    {
                        for (String str : lines)
                        {
                            tmp = tmp + str + "\n";        
                        }
                        textPaneInput.setText(tmp);
                        setTitle(title + " - " + homeChooser.getSelectedFile().getName());
                    }
                    
                    stopButton.doClick();
                    textPaneOutput.setText("");
                    newInstanceButton.doClick();
                }
            }
        });        
        
        menuBar.add(fichier);
        menuBar.add(interrogation);

        try
        {
            // "32" or "64" on common JVMs, so a 64-bit runtime starts caml/bin/caml64.exe,
            // resolved against the working directory, with the bundled library directory.
            String systemBits = System.getProperty("sun.arch.data.model");
            String[] cmd = {"caml/bin/caml" + systemBits + ".exe", "-stdlib", "caml/lib/"};
            
            //Sous Linux, on utilise le camllight installé sur le système
            if("Linux".equals(System.getProperty("os.name")))
            {
               cmd = new String[] {"camllight", "camlgraph"};
            }

            ProcessBuilder builder = new ProcessBuilder(cmd);
            // Error output is merged into standard output so the reader thread shows messages and
            // results in the order Caml wrote them.
            builder.redirectErrorStream(true);
            process = builder.start();

            stdin = process.getOutputStream();
            stderr = process.getErrorStream();
            stdout = process.getInputStream();

            reader = new BufferedReader(new InputStreamReader(stdout));
            writer = new BufferedWriter(new OutputStreamWriter(stdin));

            // These two reads block until Caml prints two lines or ends; they run before the
            // reader thread exists, so the startup lines go straight into the pane.
            if((line = reader.readLine()) != null)
            {
                textPaneOutput.setText(textPaneOutput.getText() + line + "\n");
            }
            if((line = reader.readLine()) != null)
            {
                textPaneOutput.setText(textPaneOutput.getText() + line + "\n");
            }

            //permet d'obtenir la sortie de Caml dans un thread
            getCamlOutput = new GetCamlOutput();
            getCamlOutput.start();

            // The compile and Stop handlers are registered only once Caml has started, since a
            // failed start exits the program.
            compilButton.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent event)
                {
                    String input = null;
                    // Without a selection parseCommand picks the phrase around the caret; it
                    // returns "" after reporting a problem, so nothing is then sent.
                    if(textPaneInput.getSelectedText() == null)
                    {
                        input = parseCommand(textPaneInput.getText(), textPaneInput.getCaretPosition());
                    }
                    else
                    {
                        input = textPaneInput.getSelectedText();
                    }
                    
                    try
                    {
                        // The text goes as is, with no line end added, and is flushed so Caml
                        // receives it at once.
                        writer.write(input);
                        writer.flush();
                    }
                    catch(IOException ex)
                    {
                        textPaneOutput.setText(textPaneOutput.getText()+ "\n*********************\nErreur lors de l'envoi de la commande à Caml\n*********************\n\n");
                        textPaneOutput.setEditable(true);
                        textPaneOutput.setCaretPosition(textPaneOutput.getDocument().getLength());       
                        textPaneOutput.setEditable(false);
                    }
                    // Focus returns to the editor so Ctrl+Enter can be pressed again right away.
                    textPaneInput.grabFocus();
                }
            });

            stopButton.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent event)
                {
                    stop = true;
                    // After a stop only a restart is possible, also when Caml has already ended and
                    // the writes below fail; the restart handler reverses these three states.
                    newInstanceButton.setEnabled(true);
                    stopButton.setEnabled(false);
                    compilButton.setEnabled(false);
                    try
                    {
                        writer.write("()\\;");
                        writer.flush();
                        stdin.close();
                        // Caml is ended before the reader is closed: until its output ends, the
                        // reader thread holds the reader's lock in a blocking read.
                        process.destroy();
                        reader.close();
                        // With stop set, the reader thread now leaves its loop; it must be gone
                        // before a restart replaces the reader and line fields that it shares.
                        getCamlOutput.join();
                        writer.close();
                        stdout.close();
                        stderr.close();
                        textPaneOutput.setText(textPaneOutput.getText()+ "\n*********************\nÉxecution de CamlLight interrompu\n*********************\n\n");
                        textPaneOutput.setEditable(true);
                        textPaneOutput.setCaretPosition(textPaneOutput.getDocument().getLength());       
                        textPaneOutput.setEditable(false);
                    }
                    catch(IOException | InterruptedException ex)
                    {
                        textPaneOutput.setText(textPaneOutput.getText()+ "\n*********************\nErreur lors de l'interruption de Caml\n*********************\n\n");
                        textPaneOutput.setEditable(true);
                        textPaneOutput.setCaretPosition(textPaneOutput.getDocument().getLength());       
                        textPaneOutput.setEditable(false);
                    }
                }
            });
        }
        catch(IOException e)
        {
            // Reached when the process cannot be started or its first reads fail; the program then
            // ends with status 0.
            JOptionPane.showMessageDialog(null, "Caml light introuvable", "Erreur", JOptionPane.ERROR_MESSAGE);
            System.exit(0);
        }
            
        // Disabled after construction because an interpreter is already running.
        newInstanceButton.setEnabled(false);
        newInstanceButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent event)
            {
                try
                {
                    // Cleared before the new thread starts, or its loop would end after its first
                    // line.
                    stop = false;
                    newInstanceButton.setEnabled(false);
                    stopButton.setEnabled(true);
                    compilButton.setEnabled(true);

                    // Same command choice as at startup.
                    String systemBits = System.getProperty("sun.arch.data.model");
                    String[] cmd = {"caml/bin/caml" + systemBits + ".exe", "-stdlib", "caml/lib/"};
                    
                    //Sous Linux, on utilise le camllight installé sur le système
                    if("Linux".equals(System.getProperty("os.name")))
                    {
                       system = "Linux";
                       cmd = new String[] {"camllight", "camlgraph"};
                    }
                    
                    ProcessBuilder builder = new ProcessBuilder(cmd);
                    builder.redirectErrorStream(true);
                    // Replaces the process and every stream field; when Stop completed, the
                    // previous reader thread has already been joined, so no other thread uses
                    // these fields while they are replaced.
                    process = builder.start();
         
                    stdin = process.getOutputStream();
                    stderr = process.getErrorStream();
                    stdout = process.getInputStream();
         
                    reader = new BufferedReader(new InputStreamReader(stdout));
                    writer = new BufferedWriter(new OutputStreamWriter(stdin));
          
                    if((line = reader.readLine()) != null)
                    {
                        textPaneOutput.setText(textPaneOutput.getText() + line + "\n");
                    }
                    if((line = reader.readLine()) != null)
                    {
                        textPaneOutput.setText(textPaneOutput.getText() + line + "\n");
                    }
                    
                    //permet d'obtenir la sortie de Caml dans un thread
                    getCamlOutput = new GetCamlOutput();
                    // The new thread reads from the reader created just above.
                    getCamlOutput.start();                    
               }
               catch(IOException ex)
               {
                   textPaneOutput.setText(textPaneOutput.getText() + "\n*********************\nErreur lors de la création de la nouvelle instance de Caml\n*********************\n\n");
                   textPaneOutput.setEditable(true);
                   textPaneOutput.setCaretPosition(textPaneOutput.getDocument().getLength());       
                   textPaneOutput.setEditable(false);
               }
            }
        });   
    }
 
    // Classe Thread permettant de récupérer la sortie de Caml
    class GetCamlOutput extends Thread
    {
        public GetCamlOutput(){}

        @Override
        public void run()
        {
            // The loop ends when Caml's output ends or when a line arrives after stop is set; a
            // thread blocked in readLine can only see stop once the read returns, which Stop
            // forces by destroying the process and closing the reader.
            try
            {
                // readLine runs before the flag test, so a line read after stop is set is dropped
                // rather than shown.
                while(((line = reader.readLine()) != null) && !stop)
                {
                    // Only the event thread changes the output pane, so no line or message is lost.
                    final String text = line;
                    SwingUtilities.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            textPaneOutput.setText(textPaneOutput.getText() + text + "\n");
                            textPaneOutput.setEditable(true);
                            textPaneOutput.setCaretPosition(textPaneOutput.getDocument().getLength());       
                            textPaneOutput.setEditable(false);
                        }
                    });
                }
            }
            catch (IOException ex)
            {
                // A read that fails, for example on a reader closed by Stop, is reported in the
                // output pane.
                textPaneOutput.setText(textPaneOutput.getText() + "\n*********************\nErreur lors de la lecture de la sortie de Caml\n*********************\n\n");
                textPaneOutput.setEditable(true);
                textPaneOutput.setCaretPosition(textPaneOutput.getDocument().getLength()-1);       
                textPaneOutput.setEditable(false);
            }
        }
    }

    // Classe permettant de colorer la syntaxe de l'entrée source
    class SyntaxColor
    {
        /**
         * Each entry is a regular expression, with its symbols escaped, and is matched in its own
         * pass over the text.
         */
        private String[] modelStringToColor = {"rec", "let", "begin", "end", "match", "with", "and", "ref", "int", "float", ":", "::", "\\[", "\\]", "\\(", "\\)", "\\|", "\\[\\|", "\\|\\]", "if", "else", "\\<", "\\>", "\\+", "\\-", "\\*", "\\/", "\\@", "\\-\\>", "\\(\\*", "\\*\\)", "\\#", "\\<\\>", "\\<\\=", "\\>\\=", "\\=", "div", "mod", "do", "done", "for", "while", "failwith", "in", "then", "false", "true", "\\;\\;", "\\;", "type", "list", "char"};
       
        /**
         * All highlighting happens in the constructor and the object is then discarded; carriage
         * returns are removed so match offsets line up with document offsets, which count only
         * "\n".
         */
        public SyntaxColor(JTextPane pane)
        { 
            String text = pane.getText().replaceAll("\r", ""); 
            final StyledDocument doc = pane.getStyledDocument();
           
            final MutableAttributeSet normal = new SimpleAttributeSet(); 
            StyleConstants.setForeground(normal, Color.black);
            StyleConstants.setBold(normal, false);
           
            // Document changes are queued with invokeLater because a document cannot be modified
            // while it is notifying its listeners; the reset to plain black is queued first, so it
            // runs before the blue spans queued after it.
            SwingUtilities.invokeLater(new Runnable() 
                   {
                        public void run() 
                        {
                            doc.setCharacterAttributes(0, doc.getLength(), normal, true);
                        }
                    });
        
            int n = modelStringToColor.length;
            for(int i = 0; i<n; i++)
            {
                // A token counts only when it stands between whitespace or the start or end of the
                // whole text, as ^ and $ are not in multiline mode; in "let f x = x + 1;;" this
                // colors let, = and +, but not ";;", which touches the 1.
                Pattern p = Pattern.compile("(^|\\s+)("+ modelStringToColor[i] + ")(\\s+|$)");
                Matcher m = p.matcher(text);
                while(m.find())
                {
                    final MutableAttributeSet style = new SimpleAttributeSet(); 
                     
                    StyleConstants.setForeground(style, Color.blue);
                    StyleConstants.setBold(style, true);

                    // Only group 2 is styled, so the surrounding whitespace keeps the plain style.
                    final int start = m.start(2);
                    final int end = m.end(2);
                    final int length = end - start; 

                    SwingUtilities.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            // The final true replaces the span's attributes rather than merging
                            // them.
                            doc.setCharacterAttributes(start, length, style, true);
                        }
                    });
                }
            }
        }
    }
    
    /**
     * Fixed-text dialog that centers itself on the screen and becomes visible as soon as it is
     * constructed.
     */
    class About extends JDialog
    {
        private JTextPane pane = new JTextPane();
        private JPanel panel = new JPanel(new BorderLayout());
        
        public About(JFrame parent)
        {
           // The title shows the application name and the version field.
           setTitle(title + "  v " + version);
           setSize(400, 200);
           setResizable(true);
           setLocationRelativeTo(null);
           setContentPane(panel);
           
           panel.add(pane, BorderLayout.CENTER);
           pane.setEditable(false);
           pane.setText(pane.getText() + "Caml GUI est une application écrite en Java par DUPONT Martin.\n\n");
           pane.setText(pane.getText() + "Caml est distribué sous la licence dont les termes sont précisés dans le fichier \"\\Caml GUI\\CAML\\Copyright.txt\".\n");
           pane.setText(pane.getText() + "Merci à Paul Lefebvre pour la compilation de Caml 64 bits.");

           setVisible(true);
        }
    }
    
    /**
     * Same layout as the About dialog, with usage text for the three buttons and the Ctrl+Enter
     * shortcut.
     */
    class Help extends JDialog
    {
        private JTextPane pane = new JTextPane();
        private JPanel panel = new JPanel(new BorderLayout());
        
        public Help(JFrame parent)
        {
           setTitle(title + "  v " + version);
           setSize(400, 200);
           setResizable(true);
           setLocationRelativeTo(null);
           setContentPane(panel);
           
           panel.add(pane, BorderLayout.CENTER);
           pane.setEditable(false);
           pane.setText(pane.getText() + "Le bouton \"Compiler\" sert à envoyer à Caml le texte sélectionner ou la commande se trouvant" +
                                         " au niveau du curseur.\n" +
                                         "Il est aussi possible d'appuyer simultanément sur les touches \"Ctrl\" et \"Entrer\".\n" +
                                         "Le bouton \"Stop\" sert à tuer le processus \"Caml\" : utile en cas de boucle infinie.\n" +
                                         "Le bouton \"Relancer Caml\" permet de lancer une nouvelle instance de Caml.");
           setVisible(true);
        }
    }

    /**
     * Yes saves then exits, No exits without saving, Cancel or closing the dialog does nothing.
     * When Yes saves nothing, because the write fails or the chooser is cancelled, nothing happens
     * either, so no work is lost.
     */
    public void closeApp()
    {
        int choice = JOptionPane.showConfirmDialog(null, "Voulez-vous sauvegarder votre travail ?", "Sauvegarder ?", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
        if(choice == JOptionPane.YES_OPTION)
        {
            if(filePath != null)
            {
                if(saveToFile(new File(filePath), textPaneInput.getText()) == 0)
                {
                    return;
                }
                textPaneOutput.setText(textPaneOutput.getText()+ "\n*********************\nFichier enregistré\n*********************\n");
                textPaneOutput.setEditable(true);
                textPaneOutput.setCaretPosition(textPaneOutput.getDocument().getLength());       
                textPaneOutput.setEditable(false);
            }
            else
            {
                FileSystemView vueSysteme = FileSystemView.getFileSystemView();
                File home = vueSysteme.getHomeDirectory();
                JFileChooser homeChooser = new JFileChooser(home);
                int result = homeChooser.showSaveDialog(null) == JFileChooser.APPROVE_OPTION ? saveToFile(homeChooser.getSelectedFile(), textPaneInput.getText()) : 0;
                if(result == 1)
                {
                    filePath = homeChooser.getSelectedFile().getAbsolutePath();
                    setTitle(title + " - " + homeChooser.getSelectedFile().getName());
                    textPaneOutput.setText(textPaneOutput.getText()+ "\n*********************\nFichier enregistré\n*********************\n");
                    textPaneOutput.setEditable(true);
                    textPaneOutput.setCaretPosition(textPaneOutput.getDocument().getLength());       
                    textPaneOutput.setEditable(false);
                }
                else
                {
                    return;
                }
            }
            
            // Caml is ended and its streams closed before exiting; a failure is only reported in the
            // output pane.
            try
            {
                // Set first so the reader thread stops showing output once its current read
                // returns.
                stop = true;
                writer.write("()\\;");
                writer.flush();
                stdin.close();
                process.destroy();
                reader.close();
                writer.close();
                stdout.close();
                stderr.close();
    
            }
            catch(IOException ex)
            {
                textPaneOutput.setText(textPaneOutput.getText()+ "\n*********************\nErreur lors de la fermeture de l'application\n*********************\n\n");
                textPaneOutput.setEditable(true);
                textPaneOutput.setCaretPosition(textPaneOutput.getDocument().getLength());       
                textPaneOutput.setEditable(false);
            }
            // Reached only after a successful save, whether or not the shutdown above failed.
            System.exit(0);
        }
        else if(choice == JOptionPane.NO_OPTION)
        {
            // No skips saving but ends Caml the same way before exiting.
            try
            {
                stop = true;
                writer.write("()\\;");
                writer.flush();
                stdin.close();
                process.destroy();
                reader.close();
                writer.close();
                stdout.close();
                stderr.close();
    
            }
            catch(IOException ex)
            {
                textPaneOutput.setText(textPaneOutput.getText()+ "\n*********************\nErreur lors de la fermeture de l'application\n*********************\n\n");
                textPaneOutput.setEditable(true);
                textPaneOutput.setCaretPosition(textPaneOutput.getDocument().getLength());       
                textPaneOutput.setEditable(false);
            }
            System.exit(0);
        }
    }
 
    /**
     * Returns the ";;"-terminated phrase around the caret, or "" after writing a reason to the
     * output pane. The start is just after the last ";;" before pos, or 0; the end is just after
     * the first ";;" found from one character past the start. In "let a = 1;;\nlet b = 2;;" with
     * pos 15, the last ";;" before it is at 9, so the start is 11, the next ";;" is at 21, and the
     * result is "\nlet b = 2;;".
     */
    public String parseCommand(String text, int pos)
    {
        String result = null;
        // Caret offsets count no carriage returns, so they are removed to keep pos aligned with
        // indexes into cleanText.
        String cleanText = text.replaceAll("\r", "");
        int n = cleanText.length();
        
        int firstIndexBefore = cleanText.substring(0, pos).lastIndexOf(";;");
        
        // Texts of zero or one character give "".
        if(text.length() > 1)
        {
            // A caret at most two characters after a ";;", such as pos 11 just after "let a =
            // 1;;", belongs to the phrase that ";;" ends, so the search moves back to the ";;"
            // before that one; here there is none, the start becomes 0 and "let a = 1;;" is sent.
            if(pos - firstIndexBefore <= 2 && pos > 1)
            {
                firstIndexBefore = cleanText.substring(0, pos - 2).lastIndexOf(";;");
            }
            
            if(firstIndexBefore == -1)
            {
                firstIndexBefore = 0;
            }
            else
            {
                // Skips the two semicolons, so the phrase starts with whatever follows them, often
                // a newline.
                firstIndexBefore = firstIndexBefore + 2;
            }
            
            int indexAfter = cleanText.substring(firstIndexBefore + 1, cleanText.length()).indexOf(";;");
            // The index found in the substring is shifted by that substring's offset,
            // firstIndexBefore + 1, to index into cleanText.
            int firstIndexAfter = indexAfter == -1 ? -1 : indexAfter + firstIndexBefore + 1;
                      
            if(firstIndexAfter == -1)
            {
                textPaneOutput.setText(textPaneOutput.getText()+ "\nDouble point virgule manquant\n");
                textPaneOutput.setEditable(true);
                textPaneOutput.setCaretPosition(textPaneOutput.getDocument().getLength());       
                textPaneOutput.setEditable(false);
                result = "";
            }
            else
            {
                // The end is exclusive and lies past the closing ";;", which is therefore part of
                // the phrase.
                firstIndexAfter = firstIndexAfter + 2;
                
                result = cleanText.substring(firstIndexBefore, firstIndexAfter);
            }
                
            //Détection de commentaires "(*" et "*)"
            if(result.indexOf("(*") == -1 && result.indexOf("*)") != -1)
            {
                // A "*)" without its "(*" means the phrase began inside a comment, as when a
                // comment holds ";;"; the start moves left one character at a time until the span
                // contains "(*", keeping the same end.
                boolean fin = false;
                
                while(!fin && firstIndexBefore > 0)
                {
                    firstIndexBefore--;
                    
                    if(cleanText.substring(firstIndexBefore, firstIndexAfter).indexOf("(*") != -1)
                    {
                        fin = true;
                    }
                }

                // Reaching index 0 without finding "(*" leaves the comment unmatched, so nothing
                // is sent.
                if(!fin && firstIndexBefore == 0)
                {
                    textPaneOutput.setText(textPaneOutput.getText()+ "\n\n\"*)\" présent mais pas de \"(*\"\n\n");
                    textPaneOutput.setEditable(true);
                    textPaneOutput.setCaretPosition(textPaneOutput.getDocument().getLength());
                    textPaneOutput.setEditable(false);
                    result = "";                
                }
                else
                {
                    result = cleanText.substring(firstIndexBefore, firstIndexAfter);
                }
            }
            else if(result.indexOf("(*") != -1 && result.indexOf("*)") == -1)
            {
                // An opening "(*" without "*)" extends the end to the right, one character at a
                // time, until the span contains "*)" or the text ends.
                boolean fin = false;
                
                while(!fin && firstIndexAfter < n)
                {
                    firstIndexAfter++;
                    
                    if(cleanText.substring(firstIndexBefore, firstIndexAfter).indexOf("*)") != -1)
                    {
                        fin = true;
                    }
                }
                                
                // Unmatched up to the end of the text: the problem is reported and nothing is
                // sent.
                if(!fin && firstIndexAfter == n)
                {
                    textPaneOutput.setText(textPaneOutput.getText()+ "\n\n\"(*\" présent mais pas de \"*)\"\n\n");
                    textPaneOutput.setEditable(true);
                    textPaneOutput.setCaretPosition(textPaneOutput.getDocument().getLength());       
                    textPaneOutput.setEditable(false);
                    result = "";                
                }
                else
                {
                    // The widened span ends just after the closing "*)".
                    result = cleanText.substring(firstIndexBefore, firstIndexAfter);
                }
            }            
        }
        else
        {
            result = "";
        }
        
        return result;
    }
    
    /**
     * Writes content over the file with the platform's default encoding and returns 1 on success,
     * or 0 after reporting the failure in the output pane; callers test the number rather than a
     * boolean.
     */
    public int saveToFile(File file, String content)
    {
        int result = 0;
        try
        {
            FileWriter fw = new FileWriter(file);
            fw.write(content);
            fw.close();
            result = 1;
        }
        catch(IOException e)
        {
            textPaneOutput.setText(textPaneOutput.getText()+ "\n *********************\nErreur lors de l'enregistrement du fichier\n*********************\n\n");
            textPaneOutput.setEditable(true);
            textPaneOutput.setCaretPosition(textPaneOutput.getDocument().getLength());       
            textPaneOutput.setEditable(false);
        }

        return result;
    }
    
    /**
     * Reads the file twice: one pass counts its lines to size the array and a second fills it, so
     * a three-line file gives an array of length 3 with line ends removed. A null path gives null;
     * a failed first pass is reported in the output pane and yields an empty array.
     */
    public String[] from_file_to_string(String path)
    {    
        int lineC = 0;
        InputStreamReader streamReader;
        LineNumberReader lineReader;
        
        if(path == null)
        {
            return null;
        }
         
        try
        {
            streamReader = new InputStreamReader(new FileInputStream(path));
            lineReader = new LineNumberReader(streamReader);

            while(lineReader.readLine() != null)
            {
               lineC++;
            }
            lineReader.close();
        }
        catch(Exception e)
        {
            textPaneOutput.setText(textPaneOutput.getText()+ "\n *********************\nErreur lors du chargement du fichier\n*********************\n\n");
            textPaneOutput.setEditable(true);
            textPaneOutput.setCaretPosition(textPaneOutput.getDocument().getLength());       
            textPaneOutput.setEditable(false);
        }

        // The array length is fixed by the first pass; the second pass fills indexes from 0.
        String[] ligne = new String[lineC];
        lineC = 0;
        
        try
        {
            streamReader = new InputStreamReader(new FileInputStream(path));
            lineReader = new LineNumberReader(streamReader);

            String myLine;
            while ((myLine = lineReader.readLine()) != null)
            {
                ligne[lineC] = myLine;
                lineC++;
            }
            lineReader.close();
        }
        catch(Exception e)
        {
            System.err.println("Error : " + e.getMessage());
            textPaneOutput.setText(textPaneOutput.getText()+ "\n *********************\nErreur lors du chargement du fichier\n*********************\n\n");
            textPaneOutput.setEditable(true);
            textPaneOutput.setCaretPosition(textPaneOutput.getDocument().getLength());       
            textPaneOutput.setEditable(false);
            line = null;
        }
        return ligne;
    }

    /**
     * Constructing the window starts Caml; if that fails, the program exits with a message before
     * the window is shown.
     */
    public static void main(String[] args) throws IOException
    {
        BrareNix window = new BrareNix();
        window.setVisible(true);
    }
}
