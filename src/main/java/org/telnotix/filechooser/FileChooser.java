package org.telnotix.filechooser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Stack;

import org.telnotix.board.R;

/**
 * <pre>
 * Simple file chooser which can:
 *  select a directory
 *  select an existing file
 *  specify a file name to save (file may or not already exist!)
 *  go back to previous dir using back key
 * </pre>
 *
 * <p>
 * The following parameters can be passed via intent when starting the activity:<br>
 * <code>"startDir"</code>: the absolute path of the directory to open first<br>
 * <code>"startFile"</code>: the name of the default file to propose<br>
 * <code>"fileSelect"</code>: (boolean) whether an existing file can be selected<br>
 * <code>"dirSelect"</code>: (boolean) whether a directory can be selected<br>
 * <code>"fileSave"</code>: (boolean) whether a file name to be saved can be entered<br>
 * <code>"extension"</code>: the allowed extensions (a list of strings)<br>
 *
 * <p>Resources needed in strings.xml:<br>
 * <code>want_to_overwrite</code> (with the file name as argument), <code>ok</code>,
 * <code>cancel</code>, <code>cant_write_dir</code>
 */
public class FileChooser extends Activity implements View.OnClickListener, AdapterView.OnItemSelectedListener {

    /**
     * <code>"startDir"</code>: the absolute path of the directory to open first
     */
    public static final String START_DIR = "startDir";
    /**
     * <code>"startFile"</code>: the name of the default file to propose
     */
    public static final String START_FILE = "startFile";
    /**
     * <code>"fileSelect"</code>: (boolean) whether an existing file can be selected
     */
    public static final String FILE_SELECT = "fileSelect";
    /**
     * <code>"dirSelect"</code>: (boolean) whether a directory can be selected
     */
    public static final String DIR_SELECT = "dirSelect";
    /**
     * <code>"fileSave"</code>: (boolean) whether a file name to be saved can be entered
     */
    public static final String FILE_SAVE = "fileSave";
    /**
     * <code>"extension"</code>: the allowed extensions (a list of strings)
     */
    public static final String EXTENSION = "extension";

    // internal constants
    public static final String STATE_DIR = "stateDir";
    /**
     * Saved-state keys; the mode flags and extension list are saved under the public intent keys
     * instead, so a restore reads them back through the same names.
     */
    public static final String STATE_STACK = "stateStack";
    public static final String STATE_FILENAME = "stateFilename";

    // internal vars
    private File currentDir;
    /**
     * Directories left by tapping a row or by typing a directory name on save; the back key pops
     * them. It stays null until the first move, so every reader checks for null.
     */
    private Stack<File> historyFileList;
    /**
     * The entries shown in the last listing, excluding the "../" row. The save path searches it to
     * detect an existing file or directory of the typed name.
     */
    private List<File> currentFiles;
    private List<String> extensions;
    private boolean fileSelect = true;
    private boolean dirSelect = false;
    private boolean fileSave = false;

    // GUI
    private LayoutInflater inflater;
    private LinearLayout listView;
    private EditText fileNameText;
    private Spinner fileExtension;
    private Button okButton;
    private Button cancelButton;
    private AdView mAdView;

    /**
     * {@inheritDoc}
     *
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // no title
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // requestWindowFeature must run before setContentView, or the platform throws, so the
        // order of these three calls matters.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_chooser);

        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // gets gui elements
        listView = (LinearLayout) findViewById(R.id.file_list);
        fileNameText = (EditText) findViewById(R.id.file_name);
        fileExtension = (Spinner) findViewById(R.id.file_extension);
        okButton = (Button) findViewById(R.id.ok);
        okButton.setOnClickListener(this);
        cancelButton = (Button) findViewById(R.id.cancel);
        cancelButton.setOnClickListener(this);

        String startPath = null;
        String startFile = null;

        // get parameters
        if (savedInstanceState != null) {
            // On restore the intent is ignored: directory, history, typed name and mode flags all
            // come from the saved bundle. startPath and startFile stay null on this path.
            currentDir = (File) savedInstanceState.getSerializable(STATE_DIR);
            historyFileList = (Stack<File>) savedInstanceState.getSerializable(STATE_STACK);
            String savedName = savedInstanceState.getString(STATE_FILENAME);
            if (savedName != null) {
                fileNameText.setText(savedName);
            }

            fileSelect = savedInstanceState.getBoolean(FILE_SELECT, true);
            dirSelect = savedInstanceState.getBoolean(DIR_SELECT, false);
            fileSave = savedInstanceState.getBoolean(FILE_SAVE, false);
            extensions = (List<String>) savedInstanceState.getSerializable(EXTENSION);
        } else {
            Intent intent = getIntent();
            startPath = intent.getStringExtra(START_DIR);
            startFile = intent.getStringExtra(START_FILE);
            fileSelect = intent.getBooleanExtra(FILE_SELECT, true);
            dirSelect = intent.getBooleanExtra(DIR_SELECT, false);
            fileSave = intent.getBooleanExtra(FILE_SAVE, false);
            extensions = (List<String>) intent.getSerializableExtra(EXTENSION);

            if (startPath == null) {
                // With no start directory given, the external storage root is used. If storage is
                // not mounted, currentDir stays null and the list shows nothing.
                startPath = getSdcardPath();
            }
            if (startPath != null) {
                currentDir = new File(startPath);
            }
            if (startFile != null) {
                fileNameText.setText(startFile);
            }
        }

        fileExtension.setOnItemSelectedListener(this);
        if (extensions == null || extensions.isEmpty()) {
            ViewGroup.LayoutParams params = fileExtension.getLayoutParams();
            // With no extensions, the spinner gets zero width instead of being hidden. It then has
            // no selection, so getSelectedItem returns null and no extension filter or suffix
            // applies.
            params.width = 0;
            fileExtension.setLayoutParams(params);
        } else {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            for (String ext : extensions) {
                adapter.add(ext);
            }
            fileExtension.setAdapter(adapter);
        }
        
        if (!fileSave) {
            // hide filename bar if not needed
            LinearLayout ll = (LinearLayout) findViewById(R.id.file_name_bar);
            ll.setVisibility(View.INVISIBLE);
            ViewGroup.LayoutParams params = ll.getLayoutParams();
            // Zero height with INVISIBLE keeps the bar in the layout but gives it no space, so the
            // list takes its room.
            params.width = ViewGroup.LayoutParams.FILL_PARENT;
            params.height = 0;
            ll.setLayoutParams(params);
        }
        // The OK button only acts in directory-select or save mode; with plain file selection,
        // tapping a file row ends the activity.
        if (!(dirSelect || fileSave)) {
            // hide button bar if not needed
            LinearLayout ll = (LinearLayout) findViewById(R.id.button_bar);
            ll.setVisibility(View.INVISIBLE);
            ViewGroup.LayoutParams params = ll.getLayoutParams();
            params.width = ViewGroup.LayoutParams.FILL_PARENT;
            params.height = 0;
            ll.setLayoutParams(params);
        }
        
        // Initialize Mobile Ads SDK
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {}
        });

        // Load ad into Banner View
        mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    /**
     * {@inheritDoc}
     *
     * @see android.app.Activity#onWindowFocusChanged(boolean)
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The list is rebuilt each time focus changes, including after dialogs and on resume, so a
        // listing never goes stale. This is also the first place it is drawn after onCreate.
        showFileList();
    }

    /**
     * {@inheritDoc}
     *
     * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putSerializable(FILE_SELECT, fileSelect);
        outState.putSerializable(DIR_SELECT, dirSelect);
        outState.putSerializable(FILE_SAVE, fileSave);
        outState.putSerializable(EXTENSION, (Serializable) extensions);

        outState.putSerializable(STATE_DIR, currentDir);
        outState.putSerializable(STATE_STACK, historyFileList);
        Editable editable = fileNameText.getText();
        // An empty name is not saved, so on restore the field keeps whatever the view system
        // restored, or stays empty.
        if (editable != null && editable.length() != 0) {
            outState.putString(STATE_FILENAME, editable.toString());
        }
    }

    /**
     * {@inheritDoc}
     *
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && historyFileList != null && !historyFileList.isEmpty()) {
            moveDir(historyFileList.pop(), false);
            // Back first walks the directory history. Only once the stack is empty does the
            // activity get the key and finish as usual.
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /** Show the current file list */
    private void showFileList() {
        // clear list
        listView.removeAllViews();
        if (currentFiles != null) {
            // Cleared even when currentDir is null, so a stale list is never searched by the save
            // check in onClick.
            currentFiles.clear();
        }
        if (currentDir == null) {
            return;
        }
        // current dir
        TextView currentDirText = (TextView) FileChooser.this.findViewById(R.id.current_dir);
        currentDirText.setText(currentDir.getAbsolutePath());

        // parent directory
        File parentDir = currentDir.getParentFile();
        if (parentDir != null) {
            addRow(parentDir, true);
        }

        // The parent row is added before these early returns, so an unreadable or unlistable
        // directory can still be left with "../".
        if (!currentDir.canRead()) {
            return;
        }
        // files and directories
        File[] files = currentDir.listFiles();
        if (files == null) {
            return;
        }

        // Directories sort before files; within each group, names use case-sensitive String order,
        // so "B" sorts before "a".
        Arrays.sort(files, new Comparator<File>() {
            public int compare(File f1, File f2) {
                if (f1.isDirectory() && !f2.isDirectory()) {
                    return -1;
                }
                if (!f1.isDirectory() && f2.isDirectory()) {
                    return +1;
                }
                return f1.getName().compareTo(f2.getName());
            }
        });

        if (currentFiles == null) {
            currentFiles = new ArrayList<File>();
        }
        loop: for (File file : files) {
            if (!file.isDirectory()) {
                // In save mode only the extension selected in the spinner filters files. Otherwise
                // a file must end with any of the listed extensions. Directories are never
                // filtered. Matching is a case-sensitive suffix test, so ".TXT" does not match
                // ".txt".
                if (fileSave) {
                    String ext = (String) fileExtension.getSelectedItem();
                    if (ext != null && ext.length() != 0) {
                        if (!file.getName().endsWith(ext)) {
                            continue loop;
                        }
                    }
                } else {
                    if (extensions != null && !extensions.isEmpty()) {
                        boolean found = false;
                        for (String ext : extensions) {
                            if (file.getName().endsWith(ext)) {
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            continue loop;
                        }
                    }
                }
            }
            addRow(file);
            currentFiles.add(file);
        }
    }

    private View addRow(final File file) {
        return addRow(file, false);
    }

    /**
     * Add a row in the file list
     * 
     * @param file the file to add
     * @param parent true if we are adding the parent directory
     */
    private View addRow(final File file, final boolean parent) {
        // Row
        View row = inflater.inflate(R.layout.file_chooser_item, null);

        // Icon
        TextView image = (TextView) row.findViewById(R.id.img1);
        TextView text = (TextView) row.findViewById(R.id.text1);

        if (parent) {
            image.setCompoundDrawablesWithIntrinsicBounds(R.drawable.fc_ic_up, 0, 0, 0);
        } else if (file.isDirectory()) {
            image.setCompoundDrawablesWithIntrinsicBounds(R.drawable.fc_ic_dir, 0, 0, 0);
        } else {
            image.setCompoundDrawablesWithIntrinsicBounds(R.drawable.fc_ic_file, 0, 0, 0);
        }

        // Text label
        String fileName = file.getName();
        if (parent) {
            // Shows, for example, "../sdcard" for the parent /sdcard; the parent of the root has
            // no such row because getParentFile returns null there.
            fileName = "../" + fileName;
        }
        text.setText(fileName);
        listView.addView(row, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        row.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (file.isDirectory()) {
                    FileChooser.this.moveDir(file, true);
                } else {
                    if (fileSave) {
                        // In save mode tapping a file only copies its name into the field.
                        // Confirmation still goes through OK, which handles the overwrite prompt.
                        FileChooser.this.fileNameText.setText(file.getName());
                    } else if (fileSelect) {
                        FileChooser.this.response(file);
                    }
                }
            }
        });
        return row;
    }

    /**
     * @return external SD card path
     */
    private String getSdcardPath() {
        String state = Environment.getExternalStorageState();
        File rootPath = Environment.getExternalStorageDirectory();
        if (!state.equals(Environment.MEDIA_MOUNTED)) {
            rootPath = null;
        }
        return rootPath == null ? null : rootPath.toString();
    }

    /**
     * Change directory and show its content
     * @param targetDir target directory
     * @param updateHistory whether to update history
     */
    private void moveDir(File targetDir, boolean updateHistory) {
        if (updateHistory) {
            if (historyFileList == null) {
                historyFileList = new Stack<File>();
            }
            // The directory being left is pushed, even if it is null.
            historyFileList.push(currentDir);
        }
        currentDir = targetDir;
        showFileList();
    }

    /**
     * {@inheritDoc}
     *
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    public void onClick(View v) {
        if (v.getId() == R.id.ok) {
            // If saving a file verify that a name
            // has been chosen
            if (fileSave) {
                Editable fileName = fileNameText.getText();
                if (fileName == null || fileName.length() == 0) {
                    return;
                }
                // cannot contain File.separator
                if (fileName.toString().contains(File.separator)) {
                    return;
                }
                if (currentDir == null || !currentDir.canWrite()) {
                    Toast.makeText(this, R.string.cant_write_dir, Toast.LENGTH_LONG).show();
                    return;
                }
                String ext = (String) fileExtension.getSelectedItem();
                if (ext != null && ext.length() != 0) {
                    // add the extension if not there!
                    if (!fileName.toString().endsWith(ext)) {
                        // Appends to the live Editable, so the field itself shows the added
                        // suffix. For example, "notes" with ".txt" becomes "notes.txt", and that
                        // full name is used below.
                        fileName.append(ext);
                    }
                }

                final String filePath = currentDir + File.separator + fileName.toString();
                // check if file exists
                boolean exists = false;
                // Existence is checked only against the filtered listing, so a file hidden by the
                // extension filter is not reported as existing.
                if (currentFiles != null) {
                    for (File file : currentFiles) {
                        if (file.getName().equals(fileName.toString())) {
                            if (file.isDirectory()) {
                                // navigates in directory (if exists)
                                moveDir(file, true);
                                return;
                            }
                            exists = true;
                            break;
                        }
                    }
                }
                if (exists) {
                    // asks for permission for overwrite
                    AlertDialog.Builder alert = new AlertDialog.Builder(this);
                    alert.setMessage(this.getString(R.string.want_to_overwrite, fileName.toString()));
                    alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // The activity ends here only once the user confirms; on cancel it
                            // stays open for another name.
                            FileChooser.this.response(new File(filePath));
                            finish();
                        }
                    });
                    alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            return;
                        }
                    });
                    alert.show();
                    return;
                }
                response(new File(filePath));
                finish();
            } else if (dirSelect && currentDir != null) {
                // return Dir
                response(currentDir);
            }
        } else if (v.getId() == R.id.cancel) {
            // No file/dir to return
            finish();
        }
    }

    /**
     * Return the file/dir as result to the calling module.
     * @param file file to return
     */
    private void response(File file) {
        Intent intent = new Intent();
        intent.setData(Uri.fromFile(file));
        setResult(RESULT_OK, intent);
        finish(); //activity ends.
    }

    /**
     * {@inheritDoc}
     *
     * @see android.widget.AdapterView.OnItemSelectedListener#onItemSelected(android.widget.AdapterView, android.view.View, int, long)
     */
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // Changing the extension refilters the listing in save mode; the first automatic selection
        // after setAdapter also triggers a listing.
        showFileList();
    }

    /**
     * {@inheritDoc}
     *
     * @see android.widget.AdapterView.OnItemSelectedListener#onNothingSelected(android.widget.AdapterView)
     */
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
