/*
 * Lets the user browse the file system and return one file path to the caller. The caller's extras
 * can name an extension to filter by and a starting directory, which defaults to the Download
 * folder on external storage. Tapping a directory lists its contents, tapping a file finishes with
 * RESULT_OK, and the Up button moves to the parent. The back button and the home arrow set
 * RESULT_CANCELED. mCurrentlySelectedFile is the state each of these steps reads and changes.
 */
package com.alrevel.hydronicapp.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.alrevel.hydronicapp.R;
import com.alrevel.hydronicapp.adapters.FileListAdapter;
import com.alrevel.hydronicapp.util.UncaughtErrorHandler;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class FileChooserActivity extends AppCompatActivity {

    public static final String FILE_RESULT_KEY = "FileResultKey";
    public static final String EXTENSION_NAME_KEY = "ExtensionNameKey";
    public static final String STARTING_DIR_KEY = "StartingDir";
    public static final String DEFAULT_SAVE_FOLDER = "Download";

    private Toolbar mToolbar;
    private Window mWindow;
    private TextView mResultsText;
    private ListView mFileListView;
    /**
     * Holds either the directory being shown or, just before returning, the file that was picked.
     */
    private File mCurrentlySelectedFile;
    private FileListAdapter mFileListAdapter;
    private ImageButton mUpButton;
    /**
     * Starts as the incoming extras, so any keys the caller passed come back with the result.
     */
    private Bundle mReturningBundle;
    private String mExtensionName;
    private File mStartingDirectory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_chooser);

        Thread.setDefaultUncaughtExceptionHandler(new UncaughtErrorHandler(this, FileChooserActivity.class));

        mToolbar = findViewById(R.id.flow_conn_dialog_toolbar);
        setSupportActionBar(mToolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        mWindow = getWindow();
        mWindow.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        mReturningBundle = getIntent().getExtras();
        String defSaveString = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + DEFAULT_SAVE_FOLDER;

        if (mReturningBundle == null) {
            mReturningBundle = new Bundle();
            mExtensionName = null;
            mStartingDirectory = new File(defSaveString);
        } else {
            mExtensionName = mReturningBundle.getString(FileChooserActivity.EXTENSION_NAME_KEY);
            // An empty extension is treated as no filter, the same as a missing one.
            if (mExtensionName == null || mExtensionName.equals("")) {
                mExtensionName = null;
            }
            mStartingDirectory = (File) mReturningBundle.getSerializable(STARTING_DIR_KEY);

            if (mStartingDirectory == null) {
                mStartingDirectory = new File(defSaveString);
            }
        }

        // Setup all of the views.
        mResultsText = findViewById(R.id.results_text);
        mFileListView = findViewById(R.id.file_list);
        mUpButton = findViewById(R.id.btn_up_file);

        mCurrentlySelectedFile = null;

        // Set starting directory to the correct directory based on extras
        if (mStartingDirectory != null) {
            mCurrentlySelectedFile = mStartingDirectory;
        } else {
            mCurrentlySelectedFile = new File(defSaveString);
        }

        // With no extension, every entry that is not hidden is shown. With an extension, hidden
        // entries are dropped and files must end with it, while directories always pass so they
        // can still be opened. For ".csv", "log.csv" and the folder "Data" are kept; "notes.txt"
        // and ".cache" are not.
        FilenameFilter filter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {

                File sel = new File(dir, filename);

                if (mExtensionName == null) {
                    return !sel.isHidden();
                } else {
                    return sel.isHidden() || (!sel.isDirectory() && !sel.getName().endsWith(mExtensionName)) ? false : true;
                }
            }
        };

        // listFiles returns null when the path is not a readable directory, and the check below
        // turns that into an empty list. This first listing is not sorted; only refresh sorts.
        File[] unSortedFiles = mCurrentlySelectedFile.listFiles(filter);

        mResultsText.setText(mCurrentlySelectedFile.getAbsolutePath());

        ArrayList<File> files;

        if (unSortedFiles == null || unSortedFiles.length <= 0) {
            files = new ArrayList<>();
        } else {
            files = new ArrayList<>(Arrays.asList(unSortedFiles));
        }
        mFileListAdapter = new FileListAdapter(this, files);
        mFileListView.setAdapter(mFileListAdapter);

        // Setup the listeners
        mFileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped entry becomes the current file before refresh decides whether to open
                // it as a directory or return it.
                mCurrentlySelectedFile = (File) parent.getItemAtPosition(position);

                // Enable the Up Button
                mUpButton.setEnabled(true);

                // Determine if a file was selected
                refresh();
            }
        });

        mUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set the Current File to its parent file, then refresh the directory.
                mCurrentlySelectedFile = mCurrentlySelectedFile.getParentFile();
                refresh();

                // If the new current file has no parent folder, then go ahead and disable the UP button.
                if (mCurrentlySelectedFile.getParentFile() == null) {
                    mUpButton.setEnabled(false);
                }
            }
        });
    }

    /**
     * Adds the path to the Bundle received at start, so the result carries the caller's own extras
     * too, then ends the activity with RESULT_OK.
     */
    private void sendBackFile(String filePath) {

        Intent intent = new Intent();
        mReturningBundle.putString(FILE_RESULT_KEY, filePath);
        intent.putExtras(mReturningBundle);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Shows the current path, then either relists a directory or, for anything that is not a
     * directory, returns its path. A blank path is not returned, and the screen stays open.
     */
    private void refresh() {

        mResultsText.setText(mCurrentlySelectedFile.getAbsolutePath());
        if (mCurrentlySelectedFile.isDirectory()) {

            FilenameFilter filter = new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {

                    File sel = new File(dir, filename);

                    if (mExtensionName == null) {
                        return !sel.isHidden();
                    } else {
                        return sel.isHidden() || (!sel.isDirectory() && !sel.getName().endsWith(mExtensionName)) ? false : true;
                    }
                }
            };

            File[] unSortedFiles = mCurrentlySelectedFile.listFiles(filter);
            ArrayList<File> files;

            if (unSortedFiles == null || unSortedFiles.length <= 0) {
                files = new ArrayList<>();
            } else {
                // Sort the files before adding them to the list
                Arrays.sort(unSortedFiles, new Comparator<File>() {
                    @Override
                    public int compare(File o1, File o2) {
                        // Names are compared ignoring case, so "A.csv", "b.csv" and "C.csv" appear
                        // in that order.
                        return o1.getName().compareToIgnoreCase(o2.getName());
                    }
                });
                files = new ArrayList<>(Arrays.asList(unSortedFiles));
            }

            // Each directory change builds a new adapter rather than updating the existing list.
            mFileListAdapter = new FileListAdapter(this, files);
            mFileListView.setAdapter(mFileListAdapter);
            mFileListAdapter.notifyDataSetChanged();
        } else {
            String absolutePath = mCurrentlySelectedFile.getAbsolutePath();
            if (!absolutePath.trim().equals("")) {
                sendBackFile(absolutePath);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                setResult(RESULT_CANCELED);
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
