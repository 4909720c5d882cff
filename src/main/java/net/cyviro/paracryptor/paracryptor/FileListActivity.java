/*
 * Lets the user browse storage and pick a file, returning its absolute path as the "file" extra
 * with RESULT_OK. Browsing starts at external storage or at a path passed in the intent, and an
 * optional suffix filter narrows which files are shown. getFileList lists and sorts a directory,
 * rebuilds the breadcrumb bar of folder buttons and updates mCurrentPath as a side effect. The
 * shared mFiles list backs the FileAdapter, so every navigation clears and refills it in place and
 * then notifies the adapter. getOrigFileNames derives name patterns that the adapter uses to mark
 * files as unlocked. Sort mode and direction are static, so they persist across instances of this
 * activity.
 */
package net.cyviro.paracryptor.paracryptor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class FileListActivity extends AppCompatActivity {
    public static final String EXTRA_CURRENT_PATH = "curr_path";
    /**
     * The filter is compared with endsWith against the lower-cased file name, so a filter
     * containing upper-case letters matches no file.
     */
    public static final String EXTRA_NAME_EXT_FILTER = "ext_filter";
    public static final int ID = 100;
    /**
     * These indices must follow the order of R.array.sort_type, because the index chosen in the
     * sort dialog is stored directly in mSortMode.
     */
    private static final int SORT_NAME = 0;
    private static final int SORT_TYPE = 1;
    private static final int SORT_SIZE = 2;
    private static final int SORT_DATE = 3;
    /**
     * UP keeps the comparator's ascending result; DOWN negates it.
     */
    private static final int SORT_DIR_UP = 0;
    private static final int SORT_DIR_DOWN = 1;

    private String mFileEndsWith;
    private File mCurrentPath = Environment.getExternalStorageDirectory();
    /**
     * This exact list is handed to the adapter, so it must be changed in place with clear and
     * addAll, never replaced, or the adapter would keep showing stale entries.
     */
    private final List<File> mFiles = new ArrayList<>();
    private static int mSortMode;
    private static int mSortDirection;
    /**
     * Created lazily on the first breadcrumb button and then shared by all later buttons, so its
     * bounds are set only once.
     */
    private Drawable dFolderArrow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_list);

        Intent intent = getIntent();
        // Missing extras leave the defaults: no filter and the external storage root.
        if(intent.getStringExtra(EXTRA_NAME_EXT_FILTER) != null) mFileEndsWith = intent.getStringExtra(EXTRA_NAME_EXT_FILTER);
        if(intent.getStringExtra(EXTRA_CURRENT_PATH) != null) mCurrentPath = new File(intent.getStringExtra(EXTRA_CURRENT_PATH));

        ListView lv = findViewById(R.id.lvMain);
        // getFileList also rebuilds the breadcrumb bar and sets mCurrentPath, so it must run after
        // setContentView has created the views it looks up.
        mFiles.addAll(getFileList(mCurrentPath));
        FileAdapter adapter = new FileAdapter(FileListActivity.this, mFiles);
        // getFileList puts this same parent at index 0, which is what lets the adapter recognise
        // it and draw it as "[..]".
        adapter.setParentFile(mCurrentPath.getParentFile());
        adapter.setOriginalFileNames(getOrigFileNames(mCurrentPath));
        lv.setAdapter(adapter);

        lv.setOnItemClickListener((parent, v, pos, id) -> {
                FileAdapter adapter_ = (FileAdapter) parent.getAdapter();
                File obj = adapter_.getItem(pos);
                // The "[..]" entry is also a directory, so tapping it navigates up through this
                // same branch.
                if(obj.isDirectory()) {
                    List<File> fileList = getFileList(obj);
                    adapter_.setParentFile(obj.getParentFile());
                    mFiles.clear();
                    mFiles.addAll(fileList);
                    adapter_.setOriginalFileNames(getOrigFileNames(obj));
                    adapter_.notifyDataSetChanged();
                }
                else {
                    Intent data = new Intent();
                    data.putExtra("file", obj.getAbsolutePath());
                    setResult(Activity.RESULT_OK,data);
                    finish();
                }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_sorting) {
            String[] strSorts = getResources().getStringArray(R.array.sort_type);
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.action_sorting));
            final ListView lv = findViewById(R.id.lvMain);
            final FileAdapter adapter_ = (FileAdapter)lv.getAdapter();
            // Choosing an item only records the index; the list is re-sorted only when the
            // ascending or descending button is pressed, so dismissing the dialog keeps the new
            // mode without re-sorting.
            builder.setSingleChoiceItems(strSorts, mSortMode, (dialog, which) -> mSortMode = which);
            builder.setPositiveButton(getResources().getString(R.string.btn_asc), (dialog, which) -> {
                mSortDirection = SORT_DIR_UP;
                // Reloading through getFileList re-sorts with the new settings and also rebuilds
                // the breadcrumb bar for the same directory.
                List<File> fileList = getFileList(mCurrentPath);
                mFiles.clear();
                mFiles.addAll(fileList);
                adapter_.notifyDataSetChanged();
                dialog.cancel();

            });
            builder.setNegativeButton(getResources().getString(R.string.btn_des), (dialog, which) -> {
                mSortDirection = SORT_DIR_DOWN;
                List<File> fileList = getFileList(mCurrentPath);
                mFiles.clear();
                mFiles.addAll(fileList);
                adapter_.notifyDataSetChanged();
                dialog.cancel();

            });
            AlertDialog simpleDialog = builder.create();
            simpleDialog.show();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LinearLayout ll = findViewById(R.id.linearLayout);
        if (ll != null) ll.removeAllViews();
    }

    /**
     * Returns the chain of directories from the root down to targetDir, for example /a/b gives [/,
     * /a, /a/b]. The first pass counts the levels, and the second fills the array from its end.
     */
    private File[] getDirectoriesUpToRoot(File targetDir) {
        File dir = targetDir;
        int count = 0;
        while(dir != null) {
            count++;
            dir = dir.getParentFile();
        }
        File[] paths = new File[count];
        dir = targetDir;

        while(dir != null && count > 0) {
            count--;
            paths[count] = dir;
            dir = dir.getParentFile();
        }
        return paths;
    }

    private float getDensity() {
        return getApplicationContext().getResources().getDisplayMetrics().density;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_filelist, menu);
        return true;
    }

    private int dp(float value) {
        return (int) (getDensity() * value);
    }

    /**
     * For example, 0 gives 100dp and 2 gives 140dp, while any other count gives 100dp; here it is
     * called only with 0, so every button is 100dp wide.
     */
    private int pathFolderWidth(int itemCount) {
        if (itemCount >= 0 && itemCount <= 2) {
            return dp(100 + (itemCount * 20));
        } else {
            return dp(100);
        }
    }

    private void addFolderButton(File currentDir) {
        LinearLayout linearLayout = findViewById(R.id.linearLayout);
        linearLayout.removeAllViews();
        File[] dirs = getDirectoriesUpToRoot(currentDir);
        int pathFolderWidth = pathFolderWidth(0);
        for (File dir : dirs) {
            if (dFolderArrow == null) {
                dFolderArrow = ContextCompat.getDrawable(this, R.drawable.arrow2);
                // The arrow gets one sixth of the button width by 24dp, and the compound drawable
                // needs these explicit bounds to be drawn.
                dFolderArrow.setBounds(0, 0, pathFolderWidth / 6, dp(24));
            }
            TextView folderButtonView = new TextView(this);
            // The root has an empty name, so it is labelled with the path separator instead.
            if(dir.getParentFile() == null) folderButtonView.setText(File.separator);
            else folderButtonView.setText(dir.getName());
            folderButtonView.setGravity(Gravity.CENTER);
            folderButtonView.setTextSize(13);
            folderButtonView.setMaxLines(1);
            folderButtonView.setPadding(0, dp(4), dp(2), dp(4));
            folderButtonView.setEllipsize(TextUtils.TruncateAt.END);
            folderButtonView.setCompoundDrawables(null, null, dFolderArrow, null);
            // The current directory gets no tag, so clicking its button does nothing.
            if (!currentDir.equals(dir)) folderButtonView.setTag(dir);

            folderButtonView.setOnClickListener(view -> {
                if (view instanceof TextView) {
                    TextView selectedTextView = (TextView) view;
                    if (selectedTextView.getTag() != null && selectedTextView.getTag() instanceof File) {
                        ListView lv = findViewById(R.id.lvMain);
                        FileAdapter adapter_ = (FileAdapter)lv.getAdapter();
                        File obj = (File)selectedTextView.getTag();
                        if(obj.isDirectory()) {
                            List<File> fileList = getFileList(obj);
                            adapter_.setParentFile(obj.getParentFile());
                            mFiles.clear();
                            mFiles.addAll(fileList);
                            adapter_.setOriginalFileNames(getOrigFileNames(obj));
                            adapter_.notifyDataSetChanged();
                        }
                    }
                }
            });
            linearLayout.addView(folderButtonView, new ViewGroup.LayoutParams(pathFolderWidth, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        final HorizontalScrollView scrollView = findViewById(R.id.scroll);
        // The delay lets the new buttons be laid out before scrolling, so the deepest folder ends
        // up visible at the right.
        scrollView.postDelayed(() -> scrollView.fullScroll(View.FOCUS_RIGHT), 100L);
    }

    private List<File> getFileList(File dir) {
        // Updated here so that sorting reloads and later navigation refer to the directory just
        // listed.
        mCurrentPath = dir;
        List<File> fList = new ArrayList<>();
        addFolderButton(dir);
        File[] files = dir.listFiles((file, name) -> {
            File f = new File(file, name);
            // By operator precedence, directories always pass whatever the filter or readability,
            // while files must both match the filter and be readable.
            return ((mFileEndsWith == null) || name.toLowerCase().endsWith(mFileEndsWith)) && f.canRead() || f.isDirectory();
        });
        if (files != null && files.length > 0) {
            fList.addAll(Arrays.asList(files));
            // One buffer is reused by every comparison to extract extensions, so the comparator
            // allocates no builder per call.
            final StringBuilder strBuild = new StringBuilder("");
            Collections.sort(fList, (object1, object2) -> {
                boolean a1 = object1.isDirectory();
                boolean a2 = object2.isDirectory();
                // Directories always come before files and are ordered by path ascending, whatever
                // the sort mode and direction.
                if (a1 && object2.isFile()) return -1;
                if (object1.isFile() && a2) return 1;
                if (a1 && a2) return object1.getPath().compareToIgnoreCase(object2.getPath());
                int rc = 0;
                switch (mSortMode) {
                    case SORT_NAME:
                        rc = object1.getPath().compareToIgnoreCase(object2.getPath());
                        break;
                    case SORT_TYPE:
                        strBuild.setLength(0);
                        strBuild.append(object1.getPath());
                        // The extension is the text after the last dot of the path, kept only when
                        // the dot plus extension is at most 10 characters; for example
                        // "/x/photo.jpeg" gives "jpeg", and a file without one gets "" and sorts
                        // first when ascending.
                        int idx1 = strBuild.lastIndexOf(".");
                        String ext1 = "";
                        if (idx1 >= 0) {
                            int endChars = object1.getPath().length() - idx1;
                            if (endChars <= 10) ext1 = strBuild.substring(idx1 + 1, object1.getPath().length());
                        }
                        strBuild.setLength(0);
                        strBuild.append(object2.getPath());
                        int idx2 = strBuild.lastIndexOf(".");
                        String ext2 = "";
                        if (idx2 >= 0) {
                            int endChars = object2.getPath().length() - idx2;
                            if (endChars <= 10) ext2 = strBuild.substring(idx2 + 1, object2.getPath().length());
                        }
			rc = ext1.compareToIgnoreCase(ext2);
			// Files with equal extensions are ordered by path.
			if (rc == 0) rc = object1.getPath().compareToIgnoreCase(object2.getPath());
                        break;
                    case SORT_SIZE:
                        // Sizes are compared explicitly rather than subtracted, because the long
                        // difference could overflow an int result.
                        if (object1.length() > object2.length()) rc = 1;
                        else if (object1.length() < object2.length()) rc = -1;
                        else rc = 0;
                        break;
                    case SORT_DATE:
                        if (object1.lastModified() > object2.lastModified()) rc = 1;
                        else if (object1.lastModified() < object2.lastModified()) rc = -1;
                        else rc = 0;
                        break;
                }
                // The direction applies only to file-to-file comparisons; the directory rules
                // above return before this point.
                if (mSortDirection == SORT_DIR_UP) return rc;
                return -1 * rc;
            });
        }
        // The parent is inserted after sorting, at index 0, so it stays at the top as the up
        // entry; at the root nothing is added.
        if (dir.getParentFile() != null) fList.add(0, dir.getParentFile());
        return fList;
    }

    /**
     * Lists the non-directory entries that pass the suffix filter, without a readability check,
     * and maps each one through Utils.getOrigFileName. Null results are skipped and duplicates are
     * dropped, since FileRegExp equality compares only the name.
     */
    private List<FileRegExp> getOrigFileNames(File dir) {
        File[] files = dir.listFiles((file, name) -> {
                File f = new File(file, name);
                return ((mFileEndsWith == null) || name.toLowerCase().endsWith(mFileEndsWith)) && !f.isDirectory();
        });
        List<FileRegExp> origNames = new ArrayList<>(10);
	if(files != null && files.length > 0) {
            for(File inFile: files) {
                String curFileName = Utils.getOrigFileName(inFile);
		if(curFileName != null) {
                    FileRegExp origFileName = new FileRegExp(curFileName);
                    if (!origNames.contains(origFileName)) origNames.add(origFileName);
                }
            }
        }
	return origNames;
    }

}
