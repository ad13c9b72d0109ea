/*
 * Supplies the rows of a list widget, one for each File in the list handed to the constructor,
 * showing the file's name and a folder icon only when the entry is a directory. getView either
 * reuses a row the list passes back, reading its cached child views from the row's tag, or
 * inflates a new row and stores a fresh ViewHolder in that tag.
 */
package com.alrevel.hydronicapp.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrevel.hydronicapp.R;

import java.io.File;
import java.util.ArrayList;

public class FileListAdapter extends BaseAdapter
{
    private ArrayList<File> mFileList;
    private Context mContext;
    /**
     * Shared by every getView call and overwritten on each one, so it points at the current row
     * only while that call runs.
     */
    private FileListAdapter.ViewHolder holder;

    public FileListAdapter(Context context, ArrayList<File> fileList)
    {
        mContext = context;
        mFileList = fileList;
    }

    @Override
    public int getCount()
    {
        return mFileList.size();
    }

    @Override
    public File getItem(int position)
    {
        return mFileList.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The id is the position, so ids follow list order and change if the list is reordered.
        return position;
    }

    /**
     * @return Layout for a file list item.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        File currentFile = getItem(position);

        if (convertView == null)
        {
            holder = new FileListAdapter.ViewHolder();

            /* Inflate the adapter */
            LayoutInflater vi = (LayoutInflater)mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.file_list_adapter, parent, false);

            /* Map the view elements */
            holder.mFileName = convertView.findViewById(R.id.file_list_item_file_name_text);
            holder.mFolderIcon = convertView.findViewById(R.id.file_list_item_folder_icon);

            // Keeping the holder in the tag lets later reuses of this row skip the findViewById
            // lookups.
            convertView.setTag(holder);
        }
        else
        {
            holder = (FileListAdapter.ViewHolder)convertView.getTag();
        }

        /* Set visibility of the folder icon */
        if (currentFile.isDirectory())
        {
            holder.mFolderIcon.setVisibility(View.VISIBLE);
        }
        else
        {
            // Both branches set visibility because a reused row still carries the previous file's
            // icon state.
            holder.mFolderIcon.setVisibility(View.GONE);
        }

        holder.mFileName.setText(currentFile.getName());

        return convertView;
    }

    static class ViewHolder
    {
        private ImageView mFolderIcon;
        private TextView mFileName;
    }
}
