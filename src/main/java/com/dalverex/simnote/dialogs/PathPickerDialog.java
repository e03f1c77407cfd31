package com.dalverex.simnote.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalverex.simnote.R;
import com.dalverex.simnote.model.Category;
import com.dalverex.simnote.model.CategoryNameComparator;
import com.dalverex.simnote.utils.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Folder browser. Select returns the current folder, never a clicked file. Cancel, back or an
 * outside touch closes it without a callback.
 */
public class PathPickerDialog extends Dialog implements View.OnClickListener {
    
    /** Interface */
    public interface PathSelectedListener {

        /**
         * Gets the selected path.
         *
         * @param path Chosen path by user.
         */
        void onPathSelected(String path);
    }

    /**
     * entries is the list handed to the adapter: ".." first, then sorted folders, then sorted
     * files.
     */
    private ArrayList<Category> entries;
    private ArrayList<Category> folderEntries;
    private ArrayList<Category> fileEntries;

    private TextView pathText;
    private ListView fileList;

    private String currentPath;
    private final String rootPath;
    private final String cancelLabel;
    private final String selectLabel;

    private final String title;
    private final String pathLabel;
    private final PathSelectedListener listener;

    /**
     * Constructor.
     *
     * @param context       Parent activity.
     * @param listener      For being called after selected path.
     * @param initialPath   User's preferred path.
     * @param title         Navigation dialog title.
     * @param selectLabel   Label of "Select" button.
     * @param cancelLabel   Label of "Cancel" button.
     */
    public PathPickerDialog(Context context, PathSelectedListener listener, String initialPath,
        String rootPath, String title, String selectLabel, String cancelLabel, String pathLabel) {
        super(context);

        this.listener = listener;
        this.title = title;
        this.selectLabel = selectLabel;
        this.cancelLabel = cancelLabel;
        this.pathLabel = pathLabel;
        // Must be non-null; onCreate calls isEmpty on it and then resolves it to a folder.
        currentPath = initialPath;
        this.rootPath = rootPath;
    }

    /**
     * Reads the folders and files.
     *
     * @param path Directory path.
     */
    private void loadDirectory(String path) {

        // Loads the path if path exists.
        File dir = new File(path);
        // listFiles returns null when the path is not a readable directory. In that case the lists,
        // the adapter, the path text and currentPath stay as they were.
        File[] files = dir.listFiles();
        if (files != null && dir.exists()) {
            fileEntries.clear();
            folderEntries.clear();
            entries.clear();
            currentPath = path;
            for (File file : files) {
                if (file.isDirectory())
                    folderEntries.add(new Category(true, file.getName(), 0));
                else
                    fileEntries.add(new Category(false, file.getName(), file.length()));
            }
            Collections.sort(folderEntries, new CategoryNameComparator());
            Collections.sort(fileEntries, new CategoryNameComparator());
            // If is not the rootPath, then prepare to go up.
            if (!path.equals(rootPath)) {
                // Added after sorting so ".." stays on top. The check is a plain string compare,
                // so "/a/" and "/a" count as different paths.
                folderEntries.add(0, new Category(true, "..", 0));
            }
            entries.addAll(folderEntries);
            entries.addAll(fileEntries);
            // A new adapter is built on each load over the same entries list.
            FileListAdapter adapter = new FileListAdapter(getContext(), entries);
            fileList.setAdapter(adapter);

            // Shows the current path.
            pathText.setText(pathLabel.concat(" ").concat(path));
        }
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.btn_pp_Cancel:

                // User canceled to change the path. Dismiss the pathPicker dialog.
                dismiss();
                break;
            case R.id.btn_pp_Select:

                // currentPath is always a folder here, because file clicks only change the path
                // text.
                if (listener != null)
                    listener.onPathSelected(currentPath);

                dismiss();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set "user interface elements" value.
        setContentView(R.layout.dialog_path_picker);
        if (getWindow() != null) {
            getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
        setTitle(title);
        setCancelable(true);
        setCanceledOnTouchOutside(true);

        // Required variables.
        entries = new ArrayList<>();
        fileEntries = new ArrayList<>();
        folderEntries = new ArrayList<>();

        // Show the navigated path.
        pathText = findViewById(R.id.tv_pp_Path);
        pathText.setVisibility(View.VISIBLE);

        // OK and Cancel buttons.
        Button selectButton = findViewById(R.id.btn_pp_Select);
        selectButton.setText(this.selectLabel);
        selectButton.setOnClickListener(this);
        Button cancelButton = findViewById(R.id.btn_pp_Cancel);
        cancelButton.setText(this.cancelLabel);
        cancelButton.setOnClickListener(this);

        // Full the directory list view.
        if (!currentPath.isEmpty()) {

            // Checking if the path exists or not.
            String path;
            // Resolution order: an existing file gives its parent folder, and an existing folder
            // gives its absolute path. A missing path whose parent exists gives that parent's
            // parent, and anything else falls back to rootPath. Example: a missing "/a/b/x.txt"
            // with "/a/b" present yields "/a".
            if (new File(currentPath).exists()) {
                // If path of a file is entered, then stores it's parent address.
                if (!new File(currentPath).isDirectory())
                    path = new File(currentPath).getParent();

                // If path of a folder is entered, then stores the folder address.
                else
                    path = new File(currentPath).getAbsolutePath();

            } else if (new File(currentPath).getParentFile() != null &&
                new File(currentPath).getParentFile().exists()) {
                // If only the parent folder exists, uses the parent of that folder.
                path = new File(currentPath).getParentFile().getParent();

            } else {
                // Else the root path will be used.
                path = rootPath;
            }
            currentPath = path;
        } else {
            // An empty initial path starts at rootPath.
            currentPath = rootPath;
        }

        // Get the directories and files.
        fileList = findViewById(R.id.lv_pp_FilesFolders);
        // The index maps straight into entries because the adapter shows that list in the same
        // order.
        fileList.setOnItemClickListener((adapterView, view, position, id) -> {

            // Name of the clicked folder or file.
            String clickedName = entries.get(position).getName();
            if (entries.get(position).isDirectory()) {
                // ".." moves up via File.getParent; other folders are appended with "/".
                loadDirectory(clickedName.equals("..") ? new File(currentPath).getParent()
                    : currentPath + "/" + clickedName);
            }

            // Selecting a file, so shows its path in pathText.
            else if (!pathText.getText().toString().endsWith(clickedName)) {
                // Runs only when the shown text does not already end with the clicked name.
                // currentPath is left unchanged.
                pathText.setText(currentPath.concat("/").concat(clickedName));
            }
        });
        // fileList must be assigned before this call, since loadDirectory sets its adapter.
        loadDirectory(currentPath);
    }

    /**
     * The ListView Adapter for the folders and files.
     */
    public class FileListAdapter extends ArrayAdapter<Category> {

        private final Context context;
        private final ArrayList<Category> items;

        FileListAdapter(Context context, ArrayList<Category> items) {
            super(context, R.layout.rec_file_row, items);

            this.context = context;
            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View formerView = convertView;
            FileRowHolder holder;
            // Rows are recycled: a row is inflated only when no convertView is given, and its
            // holder is kept in the view's tag.
            if (formerView == null) {

                holder = new FileRowHolder();

                // Rendering with contextual LayoutInflater.
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                formerView = inflater.inflate(R.layout.rec_file_row, parent, false);
                holder.nameText = formerView.findViewById(R.id.tv_fr_Name);
                holder.descText = formerView.findViewById(R.id.tv_fr_Desc);
                holder.iconView = formerView.findViewById(R.id.iv_fr_Icon);
                formerView.setTag(holder);

            } else {
                holder = (FileRowHolder) formerView.getTag();
            }
            boolean isDirectory = items.get(position).isDirectory();

            // Inser the values.
            holder.nameText.setText(items.get(position).getName());
            // ".." shows "Up", other folders show "Folder", and files show their size.
            holder.descText.setText(isDirectory ? (items.get(position).getName().equals("..")
                ? "Up" : "Folder") : AppUtils.humanReadableSize(items.get(position).getSize(), true));
            holder.iconView.setImageResource(isDirectory ? R.drawable.ic_file_folder
                    : R.drawable.ic_file_file);
            return formerView;
        }
    }

    /** This is for reusing the TextViews in list. */
    private static class FileRowHolder {

        /**
         * Cached row views, so findViewById runs only once per inflated row.
         */
        private TextView nameText;
        private TextView descText;
        private ImageView iconView;
    }
}
