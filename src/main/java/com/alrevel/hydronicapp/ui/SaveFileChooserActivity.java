/*
 * Lets the user browse visible subdirectories on external storage, type a file name, and returns
 * the full save path to the launching activity as a result. onCreate reads the extension and
 * starting directory from the intent extras, falling back to ".txt" and the Download folder, then
 * lists that directory and wires up the listeners. Tapping a folder or pressing the up button
 * changes mCurrentlySelectedFile and calls refresh, which relists the folder. The done button
 * builds directory + trimmed name + extension, asks before reusing an existing name, and
 * sendBackFile returns the path under FILE_RESULT_KEY in the bundle the caller supplied.
 */
package com.alrevel.hydronicapp.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alrevel.hydronicapp.R;
import com.alrevel.hydronicapp.adapters.FileListAdapter;
import com.alrevel.hydronicapp.util.UncaughtErrorHandler;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class SaveFileChooserActivity extends AppCompatActivity {

    /**
     * Holds either the chosen path with RESULT_OK or an error message string with
     * RESULT_FIRST_USER.
     */
    public static final String FILE_RESULT_KEY = "FileResultKey";
    /**
     * Read as a Serializable File; when it is absent, the default save folder is used.
     */
    public static final String STARTING_DIR_KEY = "StartingDirKey";
    /**
     * The extension is appended verbatim, so "data" with ".csv" gives "data.csv", while "csv"
     * without a dot would give "datacsv".
     */
    public static final String EXTENSION_NAME_KEY = "ExtensionNameKey";
    public static final String DEFAULT_SAVE_FOLDER = "Download";
    private static final String EXTENSION_NAME_DEFAULT = ".txt";

    private TextView mResultsText;
    private ListView mFileListView;
    private FileListAdapter mFileListAdapter;
    private Button mDoneButton;
    private ImageButton mUpButton;
    /**
     * The directory being shown. The done button saves into it, and the up button walks it through
     * getParentFile.
     */
    private File mCurrentlySelectedFile;
    private EditText mFileName;
    private String mExtensionName;
    /**
     * Kept in a field so the overwrite confirmation, which answers later, sends back exactly the
     * path that was checked for existence.
     */
    private String mFileResults;
    private File mStartingDirectory;
    /**
     * Kept so that a new blank-name toast replaces the previous one instead of queueing behind it.
     */
    private Toast mBlankNameToast;

    /**
     * The caller's own extras are reused as the result bundle, so any other keys the caller passed
     * come back with the result.
     */
    private Bundle mReturningBundle;

    private Toolbar mToolbar;
    private Window mWindow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_save_file_chooser);

        // Sets the default handler for all threads in the process, not just for this activity.
        Thread.setDefaultUncaughtExceptionHandler(new UncaughtErrorHandler(this, SaveFileChooserActivity.class));

        mToolbar = (Toolbar) findViewById(R.id.flow_conn_dialog_toolbar);
        setSupportActionBar(mToolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        mWindow = getWindow();
        // The screen stays on while the picker is open.
        mWindow.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mReturningBundle = getIntent().getExtras();

        // The storage root, then a separator, then "Download".
        String defaultSaveDirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + DEFAULT_SAVE_FOLDER;

        if (mReturningBundle == null) {
            mReturningBundle = new Bundle();
            mExtensionName = EXTENSION_NAME_DEFAULT;
            mStartingDirectory = new File(defaultSaveDirPath);
        }
        else {
            mExtensionName = mReturningBundle.getString(EXTENSION_NAME_KEY);
            // An empty extension is treated the same as a missing one.
            if (mExtensionName == null || mExtensionName.equals(""))
                mExtensionName = EXTENSION_NAME_DEFAULT;

            mStartingDirectory = (File) mReturningBundle.getSerializable(STARTING_DIR_KEY);
            if (mStartingDirectory == null)
                mStartingDirectory = new File(defaultSaveDirPath);
        }

        mResultsText = (TextView) findViewById(R.id.results_text);
        mFileListView = (ListView) findViewById(R.id.file_list);
        mDoneButton = (Button) findViewById(R.id.btn_done);
        mUpButton = (ImageButton) findViewById(R.id.btn_up_file);
        mFileName = (EditText) findViewById(R.id.file_name_edit_text);

        mCurrentlySelectedFile = null;
        if (mStartingDirectory != null)
            mCurrentlySelectedFile = mStartingDirectory;
        else
            mCurrentlySelectedFile = new File(defaultSaveDirPath);

        // Only non-hidden directories pass this filter, so existing files are never listed.
        FilenameFilter filenameFilter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                File file = new File(dir, filename);
                return file.isDirectory() && !file.isHidden();
            }
        };

        // listFiles returns null when the path is not a readable directory; the check below turns
        // that into an empty list. Unlike refresh, this first listing is not sorted.
        File[] filesInDir = mCurrentlySelectedFile.listFiles(filenameFilter);

        mResultsText.setText(mCurrentlySelectedFile.getAbsolutePath());

        ArrayList<File> results;
        if (filesInDir != null && filesInDir.length > 0) {
            results = new ArrayList<>(Arrays.asList(filesInDir));
        }
        else
            results = new ArrayList<>();

        mFileListAdapter = new FileListAdapter(this, results);
        mFileListView.setAdapter(mFileListAdapter);


        // Descending into a child folder always leaves a parent to return to, so the up button is
        // re-enabled.
        mFileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mCurrentlySelectedFile = (File) parent.getItemAtPosition(position);
                mUpButton.setEnabled(true);
                refresh();
            }
        });


        mUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The up button is disabled after refreshing at the root, so it cannot be pressed
                // again while getParentFile would return null.
                mCurrentlySelectedFile = mCurrentlySelectedFile.getParentFile();
                refresh();
                if (mCurrentlySelectedFile.getParentFile() == null)
                    mUpButton.setEnabled(false);
            }
        });

        mDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Surrounding spaces are dropped. For example, "  log " in the default folder
                // becomes Download/log.txt.
                String nameStr = mFileName.getText().toString().trim();
                if (mCurrentlySelectedFile != null) {
                    if (!nameStr.equals("")) {
                        mFileResults = mCurrentlySelectedFile.getAbsolutePath() + File.separator
                                + mFileName.getText().toString().trim() + mExtensionName;
                        File f = new File(mFileResults);
                        // A new name is returned at once. An existing file needs a Yes from the
                        // dialog first.
                        if (!f.exists()) {
                            sendBackFile(mFileResults);
                        }
                        else {
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SaveFileChooserActivity.this);
                            alertDialogBuilder.setTitle(R.string.duplicate_name_confirmation_title);
                            alertDialogBuilder.setMessage(R.string.duplicate_name_confirmation_message);
                            alertDialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The same path is returned, and the file is left for the
                                    // caller to overwrite.
                                    sendBackFile(mFileResults);
                                }
                            });
                            alertDialogBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });

                            // create alert dialog
                            AlertDialog alertDialog = alertDialogBuilder.create();

                            // show it
                            alertDialog.show();
                        }
                    }
                    else {
                        // The previous toast is cancelled so repeated taps do not stack messages.
                        if (mBlankNameToast != null)
                            mBlankNameToast.cancel();
                        mBlankNameToast = Toast.makeText(SaveFileChooserActivity.this,
                                getString(R.string.save_file_chooser_file_name_blank), Toast.LENGTH_LONG);
                        mBlankNameToast.show();
                    }
                }
                else {
                    // With no directory selected, the activity ends with RESULT_FIRST_USER and
                    // puts an error message, not a path, under FILE_RESULT_KEY.
                    Intent i = new Intent();
                    mReturningBundle.putString(FILE_RESULT_KEY, getString(R.string.save_file_chooser_could_not_export));
                    i.putExtras(mReturningBundle);
                    setResult(RESULT_FIRST_USER, i);
                    finish();
                }
            }
        });
    }


    /**
     * Stores the path in the caller's bundle, returns RESULT_OK, and closes the chooser. Both
     * done-button paths end here.
     */
    private void sendBackFile(String fileName) {
        Intent i = new Intent();
        mReturningBundle.putString(FILE_RESULT_KEY, fileName);
        i.putExtras(mReturningBundle);
        setResult(RESULT_OK, i);
        finish();
    }


    /**
     * Rebuilds the view for mCurrentlySelectedFile: it updates the path label, lists visible
     * subdirectories, sorts them by name ignoring case, and installs a fresh adapter.
     */
    private void refresh() {
        mResultsText.setText(mCurrentlySelectedFile.getAbsolutePath());

        FilenameFilter filenameFilter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                File file = new File(dir, filename);
                return file.isDirectory() && !file.isHidden();
            }
        };

        File[] filesInDir = mCurrentlySelectedFile.listFiles(filenameFilter);
        ArrayList<File> results;
        if (filesInDir != null && filesInDir.length > 0) {
            Arrays.sort(filesInDir, new Comparator<File>() {
                @Override
                public int compare(File o1, File o2) {
                    // A case-insensitive sort puts "beta" before "Docs", where a plain compareTo
                    // would put "Docs" first.
                    return o1.getName().compareToIgnoreCase(o2.getName());
                }
            });
            results = new ArrayList<>(Arrays.asList(filesInDir));
        }
        else
            results = new ArrayList<>();

        mFileListAdapter = new FileListAdapter(this, results);
        mFileListView.setAdapter(mFileListAdapter);
        mFileListAdapter.notifyDataSetChanged();
    }


    /**
     * Back counts as a cancel and returns no result data.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        setResult(RESULT_CANCELED);
        finish();
    }


    /**
     * The toolbar's home arrow is handled the same way as back, so the caller sees
     * RESULT_CANCELED.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            setResult(RESULT_CANCELED);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


}
